/*
 * Stand-in for the Facebook SDK's AppEventsLogger (a sign-in and ads service, not available here):
 * it keeps the events it is given instead of sending them to Facebook.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {

    public static final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        events.add(new Pair<>(eventName, parameters));
    }
}
