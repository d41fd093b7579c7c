package com.renlenex.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renlenex.analytics.services.PAanalyticsService;

/**
 * Tells PAanalyticsService when the app comes to the front (app_resumed) and when its last started
 * activity stops (app_stoped), so that it can count the time spent in the app.
 */
final class PAanalyticsLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final Context context;
    private int startedActivities = 0;

    PAanalyticsLifecycleTracker(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        context.startService(new Intent(context, PAanalyticsService.class).setAction("app_resumed"));
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0) {
            context.startService(new Intent(context, PAanalyticsService.class).setAction("app_stoped"));
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
