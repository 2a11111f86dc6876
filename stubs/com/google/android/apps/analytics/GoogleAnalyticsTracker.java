/*
 * dispatch() returns a fixed false; every other method has an empty body.
 */
package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for Google's analytics tracker (an analytics service, not rebuilt here): it takes the
 * calls RemoteService makes and sends nothing anywhere.
 */
public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, Context context) {
    }

    public void trackEvent(String category, String action, String label, int value) {
    }

    public void trackPageView(String page) {
    }

    public boolean dispatch() {
        return false;
    }

    public void stopSession() {
    }
}
