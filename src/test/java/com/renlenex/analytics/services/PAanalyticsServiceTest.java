package com.renlenex.analytics.services;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.EventRecord;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.activities.MainActivity;
import com.renlenex.privateapi.PABaseApplicationInstance;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import garteto.analytics.AnalyticsTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix a 360 dp wide mdpi screen, which is why screen_resolution_x is expected to be
 * 360.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PAanalyticsServiceTest {

    /**
     * The default retry delay in milliseconds, 120 000; the backoff test expects it doubled to 240
     * 000.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000L;

    @BeforeClass
    public static void startServers() throws Exception {
        Fixtures.startServers();
    }

    @Before
    public void defaultSendDelay() {
        // Static, so a backoff of an earlier test would last.
        PAanalyticsService.retryDelayMillis = TWO_MINUTES;
    }

    @Test
    public void theFirstRunLogsTheInstallAndANewVersionTheUpdateWithTheDeviceAttributes() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PAanalyticsService> service = Fixtures.analyticsService();
        // events flattens every session in order, so this checks the exact sequence of the first
        // start: open, then install.
        assertEquals(Arrays.asList("app_open", "app_install"), events(service.get()));
        Map<String, Object> installed = attributes(service.get());
        // The map keeps insertion order, so this also checks the order in which the service wrote
        // the attributes.
        assertEquals(Arrays.asList("app_version", "version", "os_version", "country_code", "language_code", "app",
                "device_id", "install_date", "platform", "device_model", "manufacturer", "screen_resolution_x",
                "screen_resolution_y", "dpi"), new ArrayList<>(installed.keySet()));
        assertEquals(PABaseApplicationInstance.getInstance().getDeviceId(), installed.get("device_id"));
        assertEquals(360, installed.get("screen_resolution_x"));
        // version follows the package versionCode, which the next step raises to 2.
        assertEquals(1, installed.get("version"));

        // The app is updated to version 2 and started again.
        service.destroy();
        // The shadow's package info now reports a newer versionCode than the one stored, so the
        // next service start logs app_update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        service = Fixtures.analyticsService();
        assertEquals(Arrays.asList("app_open", "app_install", "app_open", "app_update"), events(service.get()));
        List<Attribute> all = all(service.get());
        List<String> updated = new ArrayList<>();
        // Attributes are split by position: the install wrote 14, so all.subList(14, size) holds
        // only what the update added.
        for (Attribute attribute : all.subList(installed.size(), all.size())) {
            updated.add(attribute.attributeName);
        }
        assertEquals(Arrays.asList("latest_update_date", "app_version", "version", "os_version", "country_code",
                "language_code"), updated);
        // The update's version attribute comes later in the list, so it is the one kept: 2.
        assertEquals(2, attributes(service.get()).get("version"));
    }

    @Test
    public void anEventOfAScreenIsPostedInTheNextBatchAndItsRowsAreDeletedAfterOk() throws Exception {
        Tracker tracker = ReflectionHelpers.getStaticField(AnalyticsTracker.class, "tracker");
        // The counts are taken before the action, so only hits and events added by this test are
        // checked.
        int hits = tracker.hits.size();
        int facebook = AppEventsLogger.events.size();
        Fixtures.freshDrafts();
        Fixtures.newProjectEditor();
        ServiceController<PAanalyticsService> service = Fixtures.analyticsService();
        assertTrue(events(service.get()).contains("create_project"));

        final int sent = Fixtures.analytics.getBodies().size();
        // After one minute of the two-minute delay nothing new is posted, so the send waits for
        // the full retry delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Fixtures.idle();
        assertEquals(sent, Fixtures.analytics.getBodies().size());
        // The second minute reaches the delay; the send is complete once the service has dropped
        // every session, and exactly one more body has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Fixtures.waitFor(() -> service.get().getSessionIds().isEmpty());
        assertEquals(sent + 1, Fixtures.analytics.getBodies().size());
        JSONObject created = null;
        // The body is a JSON array of objects, any of which may carry an events array; the loop
        // keeps the last create_project it finds.
        JSONArray batch = new JSONArray(Fixtures.analytics.getBodies().get(sent));
        for (int i = 0; i < batch.length(); i++) {
            JSONArray events = batch.getJSONObject(i).optJSONArray("events");
            for (int j = 0; events != null && j < events.length(); j++) {
                if (events.getJSONObject(j).getString("event_type").equals("create_project")) {
                    created = events.getJSONObject(j);
                }
            }
        }
        assertEquals("blank", created.getJSONObject("data").getString("source"));
        // Logged without a duration.
        assertFalse(created.has("duration"));

        // The same action reached the Google Analytics and Facebook stand-ins.
        assertEquals("create_project", tracker.hits.get(hits).get("&ec"));
        // Starting at the earlier count skips events that earlier tests logged.
        List<Pair<String, Bundle>> logged = AppEventsLogger.events.subList(facebook, AppEventsLogger.events.size());
        assertEquals("create_project", logged.get(0).first);
    }

    @Test
    public void aFailedSendKeepsTheRowsAndIsRetriedAfterTwiceTheDelay() throws Exception {
        ServiceController<PAanalyticsService> service = Fixtures.analyticsService();
        int rows = events(service.get()).size();
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so a send to that address fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        PAanalytics.INSTANCE.setEndpoint("http://127.0.0.1:" + port + "/");
        Fixtures.deliverAnalytics(service);
        // Two minutes on the main looper reach the first retry delay, so the send is attempted and
        // fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // The failure doubles the delay, so 120 000 becomes 240 000.
        Fixtures.waitFor(() -> PAanalyticsService.retryDelayMillis == 2 * TWO_MINUTES);
        assertEquals(rows, events(service.get()).size());

        // The server is back; the next try comes 4 minutes later.
        PAanalytics.INSTANCE.setEndpoint(Fixtures.analytics.getUrl());
        Fixtures.deliverAnalytics(service);
        int sent = Fixtures.analytics.getBodies().size();
        // Three minutes are short of the doubled four-minute delay, so no body is sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Fixtures.idle();
        assertEquals(sent, Fixtures.analytics.getBodies().size());
        // The fourth minute brings the send; its success puts the delay back to two minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Fixtures.waitFor(() -> service.get().getSessionIds().isEmpty());
        assertEquals(sent + 1, Fixtures.analytics.getBodies().size());
        assertEquals(TWO_MINUTES, PAanalyticsService.retryDelayMillis);
    }

    @Test
    public void aScreenOpenedWithinTheTimeoutKeepsTheSessionAndOneOpenedLaterStartsANewOne() {
        ServiceController<PAanalyticsService> service = Fixtures.analyticsService();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        Fixtures.deliverAnalytics(service);
        // Session id after a first screen was opened and backgrounded; the later checks compare
        // against it.
        String session = sessionId();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.deliverAnalytics(service);
        assertEquals(session, sessionId());

        // The session timeout is lowered to 1000 before the screen leaves, so the short wait below
        // is enough for a new session.
        PAanalytics.INSTANCE.setSessionTimeOut(1000);
        main.pause().stop();
        Fixtures.deliverAnalytics(service);
        // Waiting until System.currentTimeMillis()/1000 grows puts the next start in a later whole
        // second than the stop, e.g. stop at 100.9 s and start at 101.0 s.
        final long ended = System.currentTimeMillis() / 1000;
        Fixtures.waitFor(() -> System.currentTimeMillis() / 1000 > ended);
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.deliverAnalytics(service);
        assertNotEquals(session, sessionId());

        // Left and come back to later without being created again: a new session as well.
        session = sessionId();
        again.pause().stop();
        Fixtures.deliverAnalytics(service);
        final long left = System.currentTimeMillis() / 1000;
        Fixtures.waitFor(() -> System.currentTimeMillis() / 1000 > left);
        // restart, start and resume reuse the same activity instead of building a new one, so
        // onCreate does not run again.
        again.restart().start().resume();
        Fixtures.deliverAnalytics(service);
        assertNotEquals(session, sessionId());
    }

    @Test
    public void theQaDumpAnswersOnlyASenderHoldingTheAppsQaPermission() {
        Application app = RuntimeEnvironment.getApplication();
        Fixtures.analyticsService();
        // The dump the service writes for a QA broadcast, named after the package on external
        // storage.
        File dump = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "_qa_test_events.txt");
        Intent qa = new Intent("renlenex.qa.testing.request.action");
        app.sendBroadcast(qa);
        Fixtures.idle();
        // Without the permission, the broadcast is sent but no file exists after settling.
        assertFalse(dump.exists());

        // Granting the app's own QA_TESTING permission makes the same broadcast produce a
        // non-empty dump.
        shadowOf(app).grantPermissions(app.getPackageName() + ".permission.QA_TESTING");
        app.sendBroadcast(qa);
        Fixtures.waitFor(() -> dump.length() > 0);
    }

    @Test
    public void aDestroyedServiceEndsItsThreadItsNextSendAndItsLocationClient() throws Exception {
        ServiceController<PAanalyticsService> service = Fixtures.analyticsService();
        // The handlers and the static client are read by reflection, since the service exposes
        // none of them.
        Handler main = ReflectionHelpers.getField(service.get(), "mainHandler");
        Thread logging = ((Handler) ReflectionHelpers.getField(service.get(), "eventHandler")).getLooper().getThread();
        GoogleApiClient client = ReflectionHelpers.getStaticField(PAanalyticsService.class, "googleClient");
        // Before destroy, the next send is scheduled on the main handler and the client is
        // connected.
        assertTrue(main.hasCallbacks(PAanalyticsService.sendRunnable));
        assertTrue(client.connected);

        service.destroy();
        // join waits up to 5 s for the logging thread to end; a thread still alive after that
        // fails the next assertion.
        logging.join(5000);
        assertFalse(logging.isAlive());
        assertFalse(main.hasCallbacks(PAanalyticsService.sendRunnable));
        assertFalse(client.connected);
    }

    /**
     * The current session id is kept under SESSION_ID in the APPLICATION_SESSION preferences; null
     * if none is stored.
     */
    private static String sessionId() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APPLICATION_SESSION", 0)
                .getString("SESSION_ID", null);
    }

    /**
     * Event ids of every stored session, session by session, in the order getSessionIds returns
     * them.
     */
    private static List<String> events(PAanalyticsService service) {
        List<String> names = new ArrayList<>();
        for (String session : service.getSessionIds()) {
            for (EventRecord event : service.getEvents(session)) {
                names.add(event.eventId);
            }
        }
        return names;
    }

    /**
     * Attributes of every session concatenated in session order; the update test relies on this
     * order for its subList.
     */
    private static List<Attribute> all(PAanalyticsService service) {
        List<Attribute> attributes = new ArrayList<>();
        for (String session : service.getSessionIds()) {
            attributes.addAll(service.getAttributes(session));
        }
        return attributes;
    }

    /** Name to value; a later value of a name replaces the earlier one. */
    private static Map<String, Object> attributes(PAanalyticsService service) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Attribute attribute : all(service)) {
            // Each attribute's value is a JSON object; opt gives its value entry, or null when
            // that entry is absent.
            values.put(attribute.attributeName, attribute.value.opt("value"));
        }
        return values;
    }
}
