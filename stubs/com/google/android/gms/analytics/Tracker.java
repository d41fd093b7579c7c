/*
 * Stand-in for Google Analytics' Tracker (Google Play services, not available here): it keeps the
 * hits it is sent instead of sending them to Google.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (screenName != null) {
            copy.put("&cd", screenName);
        }
        hits.add(copy);
    }
}
