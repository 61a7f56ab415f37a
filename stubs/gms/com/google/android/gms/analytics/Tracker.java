/*
 * Stand-in for Google Play Services analytics, written for LR Shop: it does not talk to Google.
 * A sent hit is only logged, and nothing is logged while the app has opted out.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void setAnonymizeIp(boolean anonymize) {
        fields.put("&aip", anonymize ? "1" : "0");
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void enableExceptionReporting(boolean enable) {
        fields.put("exceptionReporting", String.valueOf(enable));
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        fields.put("&ate", enable ? "1" : "0");
    }

    public void enableAutoActivityTracking(boolean enable) {
        fields.put("autoActivityTracking", String.valueOf(enable));
    }

    public void send(Map<String, String> params) {
        if (analytics.appOptOut) {
            return;
        }
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
