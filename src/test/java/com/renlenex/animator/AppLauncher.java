package com.renlenex.animator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.renlenex.animator.activities.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import server.AnalyticsServer;
import server.DraftServer;
import server.SettingsServer;
import server.TokenServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part only. Starts the stand-in servers, points the app at them,
 * starts the launcher screen and writes what it shows to target/launch.png.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher {

    private static SettingsServer settings;
    private static DraftServer drafts;
    private static AnalyticsServer analytics;
    private static TokenServer token;

    @BeforeClass
    public static void startServers() throws Exception {
        settings = SettingsServer.start(0, new File(SettingsServer.DEFAULT_SETTINGS));
        drafts = DraftServer.start(0, new File(DraftServer.DEFAULT_ROOT));
        analytics = AnalyticsServer.start(0, null);
        token = TokenServer.start(0);
        System.setProperty("animator.api.url", settings.getUrl());
        System.setProperty("animator.drafts.url", drafts.getUrl());
        System.setProperty("animator.analytics.url", analytics.getUrl());
        System.setProperty("animator.token.url", token.getUrl());
    }

    @AfterClass
    public static void stopServers() {
        settings.stop();
        drafts.stop();
        analytics.stop();
        token.stop();
    }

    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
