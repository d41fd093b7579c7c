package com.renlenex.animator;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mobilelabs.animator.R;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.activities.MainActivity;
import com.renlenex.animator.drawing.view.DrawingView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

    /** Runs the main looper and lets background tasks go on until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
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
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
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
        long down = SystemClock.uptimeMillis();
        dispatch(view, down, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            dispatch(view, down, down + 40L * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * t, y0 + (y1 - y0) * t);
        }
        dispatch(view, down, down + 40L * (steps + 1), MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    /** A tap at (x, y) in view coordinates. */
    public static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        dispatch(view, down, down, MotionEvent.ACTION_DOWN, x, y);
        dispatch(view, down, down + 50, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private static void dispatch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
