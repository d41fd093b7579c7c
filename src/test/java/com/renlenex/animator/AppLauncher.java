package com.renlenex.animator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renlenex.animator.activities.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * The start: does the host's part only. Starts the stand-in servers, points the app at them,
 * starts the launcher screen and the analytics service it binds, and writes what the screen shows
 * to target/launch.png.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppLauncher {

    @BeforeClass
    public static void startServers() throws Exception {
        Fixtures.startServers();
    }

    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The host creates the analytics service the application binds, and hands it its commands.
        Fixtures.analyticsService();
        Fixtures.idle();
        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
