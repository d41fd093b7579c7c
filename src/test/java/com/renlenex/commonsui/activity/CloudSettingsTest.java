/*
 * Checks the settings request MainActivity makes when it resumes against a SettingsServer: what is
 * applied, who is told, when it is asked again and how a new project uses it. Before each test the
 * app's settings are reset to Settings.emptySettings and the drafts renewed; each test builds
 * MainActivity with Robolectric and waits until settingsChecked is set or the server has answered.
 * The failure tests point the request builder's main and backup URLs at a server reading a given
 * file, and answered waits both for the request count and for ModernAsyncTask's executor to be
 * idle before Fixtures.idle.
 */
package com.renlenex.commonsui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.activities.MainActivity;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.common.util.ModernAsyncTask;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.RequestBuilder;
import com.renlenex.privateapi.model.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import server.SettingsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The settings fetch every screen makes on resume (BaseActivity), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CloudSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServers() throws Exception {
        Fixtures.startServers();
    }

    @Before
    public void noSettingsYet() {
        // Resetting to the shared empty instance lets assertSame tell whether any fetched answer
        // replaced it.
        PABaseApplicationInstance.getInstance().setSettings(Settings.emptySettings);
        Fixtures.freshDrafts();
    }

    @Test
    public void servedSettingsAreAppliedAnnouncedAndUsedByANewProject() throws Exception {
        // One-element arrays serve as counters the anonymous receiver and observer can change.
        final int[] broadcasts = {0};
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter(PABaseApplicationInstance.APP_SETTINGS_RECEIVED));
        final int[] observed = {0};
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                observed[0]++;
            }
        };
        PABaseApplicationInstance.getInstance().addObserver(observer);
        // Fixtures.settings is a static server used by every test, so requests are counted from
        // here.
        int requests = Fixtures.settings.getSettingsRequests();

        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.get().settingsChecked;
            }
        });
        // Removed before the checks so later tests do not notify this observer.
        PABaseApplicationInstance.getInstance().deleteObserver(observer);
        Settings settings = PABaseApplicationInstance.getInstance().getSettings();
        assertEquals("success", settings.status);
        assertEquals("watermark_2.png", settings.waterMarkSettings.getWatermarks().get(0).getWatermarkName());
        assertEquals("Sketch", settings.crossPromotionItems.get(0).title);
        assertEquals(Fixtures.settings.getUrl() + "promo_icon.png", settings.crossPromotionItems.get(0).iconUrl);
        // The applied answer notifies the observers once and sends the broadcast once.
        assertEquals(1, observed[0]);
        assertEquals(1, broadcasts[0]);

        // Checked: the next resume asks nothing.
        main.pause().resume();
        Fixtures.idle();
        assertEquals(requests + 1, Fixtures.settings.getSettingsRequests());

        // Quick start creates a project whose watermark comes from the served settings:
        // watermark_2.png at scale 0.2, also written as watermarkName into the draft's
        // animator/proj_config.json.
        main.get().findViewById(R.id.btn_quick_start).performClick();
        assertEquals("watermark_2.png", ProjectManager.getInstance().project.getWatermark().watermarkName);
        assertEquals(0.2f, ProjectManager.getInstance().project.getWatermark().scale, 1e-6f);
        File config = new File(EditorActivity.projectsDirPath, ProjectManager.getInstance().draft.getLocalPath() + "/animator/proj_config.json");
        assertEquals("watermark_2.png", new JSONObject(new String(Files.readAllBytes(config.toPath()), "UTF-8")).getString("watermarkName"));
    }

    @Test
    public void aFailingServerIsAskedAgainOnTheNextResume() throws Exception {
        File file = new File(folder.getRoot(), "settings.json");
        // The file does not exist yet when the server starts.
        SettingsServer failing = serve(file);
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            // Every attempt of the request fails with a server error.
            int attempts = answered(failing, 1);
            assertFalse(main.get().settingsChecked);
            assertSame(Settings.emptySettings, PABaseApplicationInstance.getInstance().getSettings());

            // With the default settings copied into the file, the next request succeeds.
            Files.copy(new File(SettingsServer.DEFAULT_SETTINGS).toPath(), file.toPath());
            main.pause().resume();
            // Waiting for one request beyond all failed attempts, retries included, shows the
            // resume made a new request.
            answered(failing, attempts + 1);
            assertTrue(main.get().settingsChecked);
            assertEquals("success", PABaseApplicationInstance.getInstance().getSettings().status);
        } finally {
            failing.stop();
        }
    }

    @Test
    public void anAnswerWithoutSuccessIsNotApplied() throws Exception {
        File file = new File(folder.getRoot(), "settings.json");
        String served = new String(Files.readAllBytes(new File(SettingsServer.DEFAULT_SETTINGS).toPath()), "UTF-8");
        // Inserts a maintenance status as the first key of the first object in the served JSON;
        // the rest stays as in the default answer.
        Files.write(file.toPath(), served.replaceFirst("\\{", "{\"status\": \"maintenance\",").getBytes("UTF-8"));
        SettingsServer server = serve(file);
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            answered(server, 1);
            assertFalse(main.get().settingsChecked);
            assertSame(Settings.emptySettings, PABaseApplicationInstance.getInstance().getSettings());
        } finally {
            server.stop();
        }
    }

    /** A stand-in settings server on the file, which the app asks from now on. */
    private static SettingsServer serve(File file) throws Exception {
        SettingsServer server = SettingsServer.start(0, file);
        // Both the main and the backup URL point at this server, so a request falling back to the
        // backup also reaches it.
        RequestBuilder.getInstance().setApiBaseUrl(server.getUrl());
        RequestBuilder.getInstance().setApiBackupUrl(server.getUrl());
        return server;
    }

    /**
     * Waits until the server has had at least that many requests and the app has handled the
     * answers; returns the number of requests.
     */
    private static int answered(final SettingsServer server, final int requests) {
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The request count alone is not enough: the app handles the answer on
                // ModernAsyncTask's executor, so the wait also needs no active task there.
                return server.getSettingsRequests() >= requests
                        && ((ThreadPoolExecutor) ModernAsyncTask.EXECUTOR).getActiveCount() == 0;
            }
        });
        Fixtures.idle();
        // May exceed the number asked for when the app retries.
        return server.getSettingsRequests();
    }
}
