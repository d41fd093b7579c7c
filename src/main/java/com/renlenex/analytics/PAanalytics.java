package com.renlenex.analytics;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.services.PAanalyticsService;

import java.util.ArrayList;
import java.util.List;

import garteto.event.AnalyticsEvent;
import garteto.listeners.Listener;

import org.json.JSONObject;

/**
 * Process-wide singleton. Every method except init throws IllegalStateException until init has
 * run, and each command reaches the service as its own Intent.
 */
public enum PAanalytics {

    INSTANCE;

    public final String INCREMENTAL_ATTRIBUTE_TYPE = "$inc";
    public final String OVERWRITE_ATTRIBUTE_TYPE = "$overwrite";

    /**
     * Static and never reset, so init can succeed only once per process.
     */
    private static boolean isInitialized = false;
    private Listener listener;
    private Context context;

    /**
     * Initialize {@link PAanalyticsService}
     * @param context
     * @param deviceId a String which represents unique id of current user's device
     * @param market a String which represents market for which application is build
     * @param oldVersion an int which represents current old application version
     * @param listener a {@link  Listener} that provides callbacks
     */
    public final void init(final Context context, final String deviceId, final String market, final int oldVersion, final Listener listener) {
        if (isInitialized) {
            throw new IllegalStateException("PAanalyticsService is already initialized!!");
        }
        // The flag is set before binding, so a second init always throws, whatever happens to the
        // first bind.
        isInitialized = true;
        this.context = context;
        this.listener = listener;
        // Device id, market and version reach the service only through this bind intent.
        final Intent intent = new Intent(context, PAanalyticsService.class)
                .putExtra("device_id", deviceId)
                .putExtra("market", market)
                .putExtra("app_old_version", oldVersion);
        // BIND_AUTO_CREATE creates the service if it is not running. The cast below requires the
        // context to be the Application itself; any other Context throws ClassCastException.
        context.bindService(intent, new PAanalyticsConnection(), Context.BIND_AUTO_CREATE);
        ((Application) context).registerActivityLifecycleCallbacks(new PAanalyticsLifecycleTracker(
                context));
    }

    /**
     * Set up {@link  PAanalyticsService} user id
     * @param userId long which represent current userId
     */
    public final void setUserId(long userId) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // Each command is identified only by its action string, so these strings must stay in step
        // with those handled by PAanalyticsService.
        Intent intent = new Intent(context, PAanalyticsService.class).setAction("renlenex.analytics.update.user.action").putExtra("user_id", userId);
        context.startService(intent);
    }

    /**
     * Set up {@link  PAanalyticsService} segment service
     * @param segments a String ArrayList which represents segment tags
     */
    public final void setSegment(List<String> segments) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // The list must be an ArrayList, or the cast throws ClassCastException; null passes
        // through the cast unchanged.
        Intent intent = new Intent(context, PAanalyticsService.class).setAction("renlenex" +
                ".analytics.update.segment.action").putStringArrayListExtra("segment", (ArrayList) segments);
        context.startService(intent);
    }

    /**
     * Set up {@link  PAanalyticsService} experiment service
     * @param experiments list of {@link Experiment}
     */
    public final void setExperiments(List<Experiment> experiments) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // The list must be an ArrayList, or the cast throws. It travels as a Serializable extra,
        // so its elements must be serializable too.
        Intent intent = new Intent(context, PAanalyticsService.class).setAction("renlenex" +
                ".analytics.update.experiments.action").putExtra("experiments", (ArrayList) experiments);
        context.startService(intent);
    }

    /**
     * Pass the event, attributes to {@link  PAanalyticsService} for logging.
     * @param event An Instance of {@link  AnalyticsEvent} wich contains an event
     */
    public final void logEvent(AnalyticsEvent event) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // A timestamp of -1 means the event has no timestamp of its own, so the current wall-clock
        // time is used. The JSON is sent as a string, and event.duration is the duration extra.
        Intent intent = new Intent(context, PAanalyticsService.class).setAction("renlenex.analytics.log.event.action").putExtra("data", event.json.toString()).putExtra("timeStamp", event.timestamp != -1 ? event.timestamp : System.currentTimeMillis()).putExtra("event_id", event.name).putExtra("duration", event.duration);
        context.startService(intent);
    }

    /**
     * Pass the event into {@link  PAanalyticsService} for logging and attach duration
     * @param event An Instance of {@link  AnalyticsEvent} which contains an event
     * @param duration represents time of action completion
     */
    public final void logTimedEvent(AnalyticsEvent event, Long duration) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // This writes into the caller's event, so the object keeps this duration afterwards.
        event.duration = duration;
        logEvent(event);
    }

    /**
     * Pass the event into {@link  PAanalyticsService} for logging and attach duration
     * @param event An Instance of {@link  AnalyticsEvent} which contains an event to be
     * logged
     * @param duration An instance of {@link  TimeInterval} which specifies time interval
     * between two event calls
     */
    public final void logTimedEvent(AnalyticsEvent event, TimeInterval duration) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // Whole seconds, truncated. Example: started 2500 ms ago with elapsedBefore 1000 gives
        // (2500 + 1000) / 1000 = 3.
        event.duration = (System.currentTimeMillis() - duration.startTime + duration.elapsedBefore) /
                1000;
        logEvent(event);
    }

    /**
     * Pass the attribute to {@link  PAanalyticsService} for logging
     * @param attribute An attribute to be logged
     */
    public final void logAttribute(Attribute attribute) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        Intent intent = new Intent(context, PAanalyticsService.class).setAction
                ("renlenex.analytics.log.attribute.action").putExtra("attribute_name", attribute.attributeName).putExtra("attribute_type", attribute.getType()).putExtra("attribute_value", attribute.value.toString());
        context.startService(intent);
    }

    /**
     * Start new session for current user
     */
    public final void startSession() {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        Intent intent = new Intent(context, PAanalyticsService.class).setAction("renlenex.analytics.start.session.action");
        context.startService(intent);
    }

    /**
     * End current session
     */
    public final void stopSession() {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        Intent intent = new Intent(context, PAanalyticsService.class).setAction("renlenex.analytics.end.session.action");
        context.startService(intent);
    }

    /**
     * Switch service to debug mode
     * @param debugMode a boolean value which specifies debug mode status
     */
    public final void setDebugMode(boolean debugMode) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        final Intent intent = new Intent(context, PAanalyticsService.class)
                .putExtra("debug_mode", debugMode)
                .setAction("renlenex.analytics.debug.mode.action");
        context.startService(intent);
    }

    /**
     * Send or not current event directly to server
     * @param directSend boolean which represents direct send mode state
     */
    public final void setDirectSendMode(boolean directSend) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        final Intent intent = new Intent(context, PAanalyticsService.class)
                .putExtra("direct_send", directSend)
                .setAction("renlenex.analytics.direct.send.action");
        context.startService(intent);
    }

    /**
     * Set up time intrval when new session should be started
     * @param timeOut int which represents time interval while session will be active
     */
    public final void setSessionTimeOut(int timeOut) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        final Intent intent = new Intent(context, PAanalyticsService.class)
                .putExtra("session_timeout", timeOut)
                .setAction("renlenex.analytics.session.timeout.action");
        context.startService(intent);
    }


    /**
     * Set {@link  PAanalyticsService} isConfigurableFromServer mode
     * @param enabled isConfigurableFromServer mode enabled status
     */
    public final void setConfigurableFromServer(boolean enabled) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        final Intent intent = new Intent(context, PAanalyticsService.class)
                .putExtra("is_enabled", enabled)
                .setAction("renlenex.analytics.configurable.action");;
        context.startService(intent);
    }

    /**
     * Set up {@link  PAanalyticsService} endpoint
     * @param url String which represents endpoint of sever
     */
    public final void setEndpoint(String url) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        final Intent intent = new Intent(context, PAanalyticsService.class)
                .putExtra("analytics_url", url)
                .setAction("renlenex.analytics.endpoint.action");;
        context.startService(intent);
    }
}
