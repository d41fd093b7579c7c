package com.renlenex.animator;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;
import com.renlenex.analytics.services.PAanalyticsService;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.activities.MainActivity;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.privateapi.PABaseApplicationInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import server.AnalyticsServer;
import server.DraftServer;
import server.SettingsServer;
import server.TokenServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in servers, waiting for the app's background work, opening the
 * editor on a new project as a user does, and touches.
 */
public final class Fixtures {

    public static SettingsServer settings;
    public static DraftServer drafts;
    public static AnalyticsServer analytics;
    public static TokenServer token;

    private Fixtures() {
    }

    /**
     * Starts the stand-in servers once and points the app at them. Call it from @BeforeClass: the
     * application reads the addresses when it is created.
     */
    public static synchronized void startServers() throws IOException {
        if (settings != null) {
            return;
        }
        settings = SettingsServer.start(0, new File(SettingsServer.DEFAULT_SETTINGS));
        drafts = DraftServer.start(0, new File(DraftServer.DEFAULT_ROOT));
        analytics = AnalyticsServer.start(0, null);
        token = TokenServer.start(0);
        System.setProperty("animator.api.url", settings.getUrl());
        System.setProperty("animator.drafts.url", drafts.getUrl());
        System.setProperty("animator.analytics.url", analytics.getUrl());
        System.setProperty("animator.token.url", token.getUrl());
    }

    /**
     * Starts the drafts from scratch: no projects on disk and only the bundled drafts listed. The
     * app's folders are fixed when EditorActivity is loaded, while Robolectric gives each test a new
     * storage folder, and DraftProvider keeps its list between tests.
     */
    public static void freshDrafts() {
        delete(new File(EditorActivity.animatorDirPath));
        new File(EditorActivity.projectsDirPath).mkdirs();
        DraftProvider.getInstance().drafts.clear();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Runs the analytics service as the system would: Robolectric only records the app's bind
     * (made once a run, by the first application's PAanalytics.init) and its commands. Creates and
     * binds the service with the extras AnimatorApplication's init gives, then hands it the
     * commands started so far.
     */
    public static ServiceController<PAanalyticsService> analyticsService() {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), PAanalyticsService.class)
                .putExtra("device_id", PABaseApplicationInstance.getInstance().getDeviceId())
                .putExtra("market", PABaseApplicationInstance.market)
                .putExtra("app_old_version", 0);
        ServiceController<PAanalyticsService> service =
                Robolectric.buildService(PAanalyticsService.class, bind).create().bind();
        deliverAnalytics(service);
        return service;
    }

    /** Hands the analytics service each command started since, until its "EventLoggingThread" has written them. */
    public static void deliverAnalytics(ServiceController<PAanalyticsService> service) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Handler logging = ReflectionHelpers.getField(service.get(), "eventHandler");
        do {
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                service.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(logging.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        } while (app.peekNextStartedService() != null);
    }

    /** Runs the main looper and lets background tasks go on until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        waitFor(condition, 10000);
    }

    /** Like waitFor, for slow work (e.g. encoding a GIF): millis at most. */
    public static void waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app settle: the main looper and the background tasks it starts. */
    public static void idle() {
        final long end = System.currentTimeMillis() + 300;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /** Starts the app, taps the blank new project, and opens the editor it starts, ready to draw. */
    public static ActivityController<EditorActivity> newProjectEditor() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btn_quick_start).performClick();
        return openEditor(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Opens the editor the app starts with the intent, and waits until it is ready to draw. */
    public static ActivityController<EditorActivity> openEditor(Intent intent) {
        final ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EditorActivity.getDrawingView(editor.get()).initState == DrawingView.State.INITIALIZED;
            }
        });
        idle();
        return editor;
    }

    /** One finger from (x0, y0) to (x1, y1) in view coordinates, in steps, then lifted. */
    public static void drag(View view, float x0, float y0, float x1, float y1, int steps) {
        release(view, move(view, x0, y0, x1, y1, steps), steps, x1, y1);
    }

    /** A tap at (x, y) in view coordinates. */
    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        dispatch(view, down, down, MotionEvent.ACTION_DOWN, x, y);
        dispatch(view, down, down + 50, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Like drag, but the finger stays down at (x1, y1); lift it with release. Returns the down time. */
    public static long press(View view, float x0, float y0, float x1, float y1, int steps) {
        long down = move(view, x0, y0, x1, y1, steps);
        shadowOf(Looper.getMainLooper()).idle();
        return down;
    }

    /** Lifts the finger of a press of that many steps at (x, y). */
    public static void release(View view, long down, int steps, float x, float y) {
        dispatch(view, down, down + 40L * (steps + 1), MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** One finger put down at (x0, y0) and moved to (x1, y1) in steps; returns the down time. */
    private static long move(View view, float x0, float y0, float x1, float y1, int steps) {
        long down = SystemClock.uptimeMillis();
        dispatch(view, down, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            dispatch(view, down, down + 40L * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t);
        }
        return down;
    }

    /**
     * Two fingers on a horizontal line through (cx, cy), d0 apart, spread to d1 apart while their
     * midpoint moves by (dx, dy), in steps; then both are lifted.
     */
    public static void pinch(View view, float cx, float cy, float d0, float d1, float dx, float dy, int steps) {
        long down = SystemClock.uptimeMillis();
        dispatch(view, down, down, MotionEvent.ACTION_DOWN, 1, cx - d0 / 2, cy, 0, 0);
        dispatch(view, down, down + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                cx - d0 / 2, cy, cx + d0 / 2, cy);
        float x = cx;
        float y = cy;
        float d = d0;
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            d = d0 + (d1 - d0) * t;
            x = cx + dx * t;
            y = cy + dy * t;
            dispatch(view, down, down + 10 + 40L * i, MotionEvent.ACTION_MOVE, 2, x - d / 2, y, x + d / 2, y);
        }
        long end = down + 10 + 40L * (steps + 1);
        dispatch(view, down, end, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                x - d / 2, y, x + d / 2, y);
        dispatch(view, down, end + 10, MotionEvent.ACTION_UP, 1, x - d / 2, y, 0, 0);
        idle();
    }

    private static void dispatch(View view, long down, long time, int action, int count, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].pressure = 1;
            coords[i].size = 1;
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = i == 0 ? y0 : y1;
        }
        MotionEvent event = MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void dispatch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
