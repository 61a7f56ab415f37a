/*
 * Stand-in for Google Play Services, written for LR Shop: it does not talk to Google.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
