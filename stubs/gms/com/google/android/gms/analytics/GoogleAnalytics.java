/*
 * Stand-in for Google Play Services analytics, written for LR Shop: it does not talk to Google.
 * It keeps the opt-out flag and hands out trackers that only log their hits (see Tracker).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    boolean appOptOut;
    int localDispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
