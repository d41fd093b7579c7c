package com.renlenex.animator;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.RequestBuilder;

import garteto.app.PAApplication;

/**
 * The application: creates the cloud settings holder and starts the analytics client.
 */
public class AnimatorApplication extends PAApplication {

    private static AnimatorApplication instance;
    /** Both singletons below refuse a second start, and a host may create several applications. */
    private static boolean started;
    private Tracker tracker;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (!started) {
            started = true;
            PABaseApplicationInstance settings = new PABaseApplicationInstance(this);
            // No older version is known here: the service keeps the last version it saw.
            PAanalytics.INSTANCE.init(this, settings.getDeviceId(), PABaseApplicationInstance.market, 0, null);
        }
        // The settings server address, e.g. the local stand-in's.
        String apiUrl = System.getProperty("animator.api.url");
        if (apiUrl != null) {
            RequestBuilder.getInstance().setApiBaseUrl(apiUrl);
            RequestBuilder.getInstance().setApiBackupUrl(apiUrl);
        }
        // The analytics server address, e.g. the local stand-in's.
        String analyticsUrl = System.getProperty("animator.analytics.url");
        if (analyticsUrl != null) {
            PAanalytics.INSTANCE.setEndpoint(analyticsUrl);
        }
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
