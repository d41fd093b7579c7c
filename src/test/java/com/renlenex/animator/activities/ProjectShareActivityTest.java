/*
 * Robolectric tests for the share screen. Each test reaches it through openShare, which names a
 * fresh draft in the preview, presses Done and builds the activity from the intent the preview
 * started. Tests tap through the window with tapOn and choose, and wait on toasts with
 * waitForToast. They then inspect what the screen produced: the files export locates (GIF frames,
 * delays and loop block through ImageIO, MP4 track metadata through jcodec), the intents recorded
 * by the activity's shadow, and the static lists of the Facebook share classes. Network info and
 * the codec list are changed globally, so those tests restore them in finally blocks.
 */
package com.renlenex.animator.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.privateapi.PABaseApplicationInstance;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import server.TokenServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share screen reached from the preview's Done on a saved draft "Walk" of two drawn frames: a
 * "\" stroke in frame 1 and a "/" stroke in frame 2, at the default speed (8 frames a second).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ProjectShareActivityTest {

    /**
     * Runs once before all tests; openShare later waits on settings the application loads, which
     * need these servers running.
     */
    @BeforeClass
    public static void servers() throws Exception {
        Fixtures.startServers();
    }

    private ProjectShareActivity openShare() {
        Fixtures.freshDrafts();
        final ActivityController<ProjectPreviewActivity> preview = ProjectPreviewActivityTest.openPreview(Fixtures.newProjectEditor());
        ((EditText) preview.get().findViewById(R.id.et_project_name)).setText("Walk");
        // Done saves the draft and starts the next screen; that started intent is what the share
        // activity is built from.
        preview.get().findViewById(R.id.btn_done).performClick();
        // A one-element array is used because the anonymous Callable below can only assign into a
        // final holder.
        final Intent[] started = new Intent[1];
        // Polls until the preview has started an activity and the application settings hold
        // cross-promotion items, so the share screen's list has data when it is created.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent from the shadow's queue, so it is kept
                // here for building the share activity.
                started[0] = shadowOf(preview.get()).getNextStartedActivity();
                // The cloud settings of the start screen, with the cross promotion.
                return started[0] != null && PABaseApplicationInstance.getInstance().getSettings().crossPromotionItems != null;
            }
        });
        // Pauses and stops the preview as a real move to the next screen would, before the share
        // activity is created on top.
        preview.pause().stop();
        // setup drives create, start, resume and visibility so the views are laid out and tapOn
        // can read their positions and sizes.
        ProjectShareActivity share = Robolectric.buildActivity(ProjectShareActivity.class, started[0]).setup().get();
        // Lets queued work from creation run first; the reset then leaves only toasts caused by
        // the test's own taps.
        Fixtures.idle();
        ShadowToast.reset();
        return share;
    }

    /** A finger tap on the middle of the view, through the window. */
    private static void tapOn(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The location is the view's top-left corner in window coordinates, plus half its size; a
        // view at (20, 100) sized 320x80 is tapped at (180, 140). Dispatching on the root goes
        // through hit testing, so a covered view would not get the tap.
        Fixtures.tap(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** Taps the share card, then its gif or video choice once it has slid in. */
    private static void choose(Activity activity, int card, int option) {
        View cardView = activity.findViewById(card);
        tapOn(cardView);
        View panel = cardView.findViewById(R.id.gif_or_video);
        // The gif/video panel must already be shown before its option can be tapped.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel's x must equal card width minus panel width, to half a pixel; a 320-wide card
        // with a 120-wide panel needs x = 200, meaning the slide has ended flush with the right
        // edge.
        assertEquals(cardView.getWidth() - panel.getWidth(), panel.getX(), 0.5f);
        tapOn(panel.findViewById(option));
    }

    /** Waits for the message; encoding a GIF on a busy machine takes a while. */
    private static void waitForToast(final String text) {
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast counts, so a matching toast followed by another one would
                // not end the wait.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 120000);
    }

    private static File export(String extension) {
        // Exports are named after the draft's local path with the extension, inside the public
        // animator directory.
        return new File(EditorActivity.animatorPublicDirPath, ProjectManager.getInstance().draft.getLocalPath() + "." + extension);
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering the package with the shadow package manager makes app-presence checks see it
        // as installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Dark pixels in the rectangle. */
    private static int dark(BufferedImage image, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int p = image.getRGB(x, y);
                // Red, green and blue are summed and alpha is ignored; black sums to 0 and counts,
                // while the watermark grey 0x888888 sums to 408 and does not.
                if (((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff) < 150) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void theGifOfTheComposedFramesLoopsAtTheProjectSpeedAndIsAddedToTheGallery() throws Exception {
        ProjectShareActivity activity = openShare();
        ShadowMediaScannerConnection.reset();
        choose(activity, R.id.save_to_gallery, R.id.gif);
        // The progress dialog counts one step per frame, so its maximum is 2 for the two frames.
        assertTrue(ShadowDialog.getShownDialogs().contains(activity.progressDialog));
        assertEquals(2, activity.progressDialog.getMax());
        waitForToast("Saved to gallery");
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(2, activity.progressDialog.getProgress());

        File gif = export("gif");
        // The scanner having the path means the GIF was handed to the media store for the gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gif.getAbsolutePath()));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        // Passing true makes the reader scan the whole file for the true frame count.
        assertEquals(2, reader.getNumImages(true));
        BufferedImage[] frames = {reader.read(0), reader.read(1)};
        assertEquals(600, frames[0].getWidth());
        assertEquals(600, frames[0].getHeight());
        // "\" on the left in frame 1, "/" on the right in frame 2; the grey watermark in the corner.
        assertTrue(dark(frames[0], 0, 0, 300, 150) > 2000 && dark(frames[0], 300, 0, 600, 150) == 0);
        assertTrue(dark(frames[1], 300, 0, 600, 150) > 2000 && dark(frames[1], 0, 0, 300, 150) == 0);
        // The packed RGB value is compared as one number within 0x080808 of 0x888888.
        assertEquals(0x888888, frames[0].getRGB(585, 535) & 0xffffff, 0x080808);
        for (int i = 0; i < 2; i++) {
            IIOMetadataNode image = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            // At 8 frames a second a frame lasts 1000 / 8 = 125 ms, which is 12.5 hundredths; GIF
            // stores whole hundredths, so 12 or 13 passes the 0.5 tolerance.
            int delay = Integer.parseInt(((IIOMetadataNode) image.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
            // Hundredths of a second: 125 ms a frame.
            assertEquals(12.5, delay, 0.5);
        }
        IIOMetadataNode first = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        IIOMetadataNode loop = (IIOMetadataNode) first.getElementsByTagName("ApplicationExtension").item(0);
        assertEquals("NETSCAPE", loop.getAttribute("applicationID"));
        // Sub-block 1, loop count 0: for ever.
        assertArrayEquals(new byte[]{1, 0, 0}, (byte[]) loop.getUserObject());

        // Already on disk: kept as it is, nothing is made again.
        long written = gif.lastModified();
        byte[] bytes = Files.readAllBytes(gif.toPath());
        // The second request must answer at once with a toast, never open the progress dialog, and
        // leave the file's timestamp and bytes unchanged after idling.
        choose(activity, R.id.save_to_gallery, R.id.gif);
        assertEquals("Already Saved", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.progressDialog.isShowing());
        Fixtures.idle();
        assertEquals(written, gif.lastModified());
        assertArrayEquals(bytes, Files.readAllBytes(gif.toPath()));
    }

    @Test
    public void theMp4HoldsTheFramesAtTheProjectSpeedAndSize() throws Exception {
        ProjectShareActivity activity = openShare();
        choose(activity, R.id.save_to_gallery, R.id.video);
        // Video export shows the generating dialog instead of the per-frame progress dialog.
        assertTrue(ShadowDialog.getShownDialogs().contains(activity.generatingDialog));
        waitForToast("Saved to gallery");
        assertFalse(activity.generatingDialog.isShowing());

        File mp4 = export("mp4");
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4));
        DemuxerTrackMeta meta = demuxer.getVideoTrack().getMeta();
        assertEquals(2, meta.getTotalFrames());
        // Two frames at 125 ms each give 0.25 s.
        assertEquals(0.25, meta.getTotalDuration(), 1e-6);
        assertEquals(600, meta.getVideoCodecMeta().getSize().getWidth());
        assertEquals(600, meta.getVideoCodecMeta().getSize().getHeight());
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(mp4));
        // Exactly two frames can be grabbed; a third read returns null.
        assertNotNull(grab.getNativeFrame());
        assertNotNull(grab.getNativeFrame());
        assertNull(grab.getNativeFrame());

        // Made again at 100 frames a second by the same shared encoder: both frames, 10 ms each.
        assertTrue(mp4.delete());
        // The speed is seconds per frame: 0.01 gives 10 ms frames, so the two frames total 0.02 s.
        activity.projectSession.project.setSpeed(0.01f);
        ShadowToast.reset();
        choose(activity, R.id.save_to_gallery, R.id.video);
        waitForToast("Saved to gallery");
        meta = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta();
        assertEquals(2, meta.getTotalFrames());
        assertEquals(0.02, meta.getTotalDuration(), 1e-6);

        // On a device whose codec list names no H.264 encoder, the fallback encoder makes it.
        assertTrue(mp4.delete());
        ShadowToast.reset();
        // An empty codec info array makes the codec list report no encoders; putting null back in
        // finally undoes this even if the wait fails.
        ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", new MediaCodecInfo[0]);
        try {
            choose(activity, R.id.save_to_gallery, R.id.video);
            waitForToast("Saved to gallery");
        } finally {
            ReflectionHelpers.setStaticField(MediaCodecList.class, "sRegularCodecInfos", null);
        }
        assertEquals(2, MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(mp4)).getVideoTrack().getMeta().getTotalFrames());
    }

    @Test
    public void theExportIsSentToTheChosenAppWhenItIsInstalledOrToTheChooser() {
        ProjectShareActivity activity = openShare();
        ShadowActivity shown = shadowOf(activity);
        // The URI every send intent in this test must carry.
        Uri video = Uri.fromFile(export("mp4"));
        install("com.google.android.youtube");
        tapOn(activity.findViewById(R.id.share_to_youtube));
        // The first YouTube tap has to export the video, so it waits for the save toast before the
        // intent is checked.
        waitForToast("Saved to gallery");
        Intent send = shown.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.google.android.youtube", send.getPackage());
        assertEquals("video/mp4", send.getType());
        assertEquals(video, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Messenger is not installed: a message, nothing is started.
        choose(activity, R.id.share_to_messenger, R.id.video);
        // Without Messenger the screen only shows this toast, and no intent is queued.
        assertEquals("Application is disabled or not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(shown.getNextStartedActivity());
        // YouTube again, then Messenger once installed.
        tapOn(activity.findViewById(R.id.share_to_youtube));
        // The video now exists, so YouTube's intent is checked at once with no wait for a toast.
        assertEquals("com.google.android.youtube", shown.getNextStartedActivity().getPackage());
        install("com.facebook.orca");
        choose(activity, R.id.share_to_messenger, R.id.video);
        send = shown.getNextStartedActivity();
        assertEquals("com.facebook.orca", send.getPackage());
        assertEquals(video, send.getParcelableExtra(Intent.EXTRA_STREAM));

        choose(activity, R.id.btn_more, R.id.video);
        // "More" wraps a package-less send intent in a chooser, so the user picks the app.
        Intent chooser = shown.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNull(send.getPackage());
        assertEquals("video/mp4", send.getType());
        assertEquals(video, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void offlineTheNetworkTargetsOfferTheNetworkSettings() {
        ProjectShareActivity activity = openShare();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is what the screen treats as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            // Each network-dependent card must show the offline dialog; its negative button
            // dismisses it and nothing is started.
            for (int card : new int[]{R.id.share_to_facebook, R.id.share_to_messenger, R.id.share_to_youtube, R.id.share_to_mail}) {
                ShadowAlertDialog.reset();
                tapOn(activity.findViewById(card));
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("No network connection!", shadowOf(dialog).getTitle().toString());
                tapOn(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
                assertFalse(dialog.isShowing());
                assertNull(shadowOf(activity).getNextStartedActivity());
            }
            // The mail card's gif/video panel stays hidden, so the network check happens before
            // the choice is offered.
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.share_to_mail).findViewById(R.id.gif_or_video).getVisibility());
            // No video has been written, so no card tap reached an export.
            assertFalse(export("mp4").exists());

            tapOn(activity.findViewById(R.id.share_to_mail));
            tapOn(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            // The dialog's positive button opens the Wi-Fi settings screen.
            assertEquals("android.settings.WIFI_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
            // Gallery and "more" need no network.
            choose(activity, R.id.btn_more, R.id.video);
            waitForToast("Saved to gallery");
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        } finally {
            // Restores the saved network info so later tests run online.
            shadowOf(connectivity).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void facebookTakesTheGifThroughTheTokenServiceAndTheVideoThroughItsDialogOrALogin() throws Exception {
        final ProjectShareActivity activity = openShare();
        // The token server is shared across tests, so uploads are counted from a baseline.
        int uploads = Fixtures.token.getUploads().size();
        choose(activity, R.id.share_to_facebook, R.id.gif);
        waitForToast("Saved to gallery");
        // The loading dialog covers the upload after the GIF is saved.
        assertTrue(ShadowDialog.getShownDialogs().contains(activity.loadingDialog));
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.loadingDialog.isShowing();
            }
        });
        assertEquals(uploads + 1, Fixtures.token.getUploads().size());
        TokenServer.Upload upload = Fixtures.token.getUploads().get(uploads);
        assertEquals("image/gif", upload.contentType);
        // The upload body must be the exported GIF's exact bytes.
        assertArrayEquals(Files.readAllBytes(export("gif").toPath()), upload.body);

        // With the Facebook app: its share dialog gets the video.
        Uri video = Uri.fromFile(export("mp4"));
        install("com.facebook.katana");
        ShadowToast.reset();
        // ShareDialog.shown is a static list, so this test also counts from a baseline.
        int dialogs = ShareDialog.shown.size();
        choose(activity, R.id.share_to_facebook, R.id.video);
        waitForToast("Saved to gallery");
        assertEquals(dialogs + 1, ShareDialog.shown.size());
        // The dialog's video content points at the exported MP4.
        assertEquals(video, ((ShareVideoContent) ShareDialog.shown.get(dialogs)).getVideo().getLocalUrl());

        // Without it: a login that asks to publish, then the post.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.facebook.katana");
        choose(activity, R.id.share_to_facebook, R.id.video);
        // Without the Facebook app the screen starts a login for a result instead of the dialog.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_ACTION, login.intent.getAction());
        assertEquals(64206, login.requestCode);
        assertTrue(login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS).contains("publish_actions"));
        int posts = ShareApi.shared.size();
        // Returning an access token completes the login, and the video is posted through ShareApi.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "user-token"));
        assertEquals(posts + 1, ShareApi.shared.size());
        assertEquals(video, ((ShareVideoContent) ShareApi.shared.get(posts)).getVideo().getLocalUrl());
        // The dialog count is unchanged, so this post went only through ShareApi.
        assertEquals(dialogs + 1, ShareDialog.shown.size());
    }

    @Test
    public void theCrossPromotionListShowsTheServedAppsAndATapOpensOne() {
        final ProjectShareActivity activity = openShare();
        // The header is shown because the settings served one cross-promotion item.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_more_by_labs).getVisibility());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.cross_prom_rec_view);
        assertEquals(1, list.getChildCount());
        View item = list.getChildAt(0);
        assertEquals("Sketch", ((TextView) item.findViewById(R.id.cross_prom_item_title)).getText().toString());
        assertEquals("Draw and paint on your phone.", ((TextView) item.findViewById(R.id.cross_prom_item_text)).getText().toString());
        final ImageView icon = (ImageView) item.findViewById(R.id.cross_prom_item_image);
        // The icon loads asynchronously, so the test waits for a drawable before tapping.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return icon.getDrawable() != null;
            }
        });

        tapOn(item);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The tap opens the served app's store page through a market link.
        assertEquals("market://details?id=com.mobilelabs.sketch", open.getDataString());

        // No app on the device opens the link: a message, and the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapOn(item);
        assertEquals("Application is disabled or not installed.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startOverOpensTheDraftsAndBackSavesTheDraftBeforeLeaving() throws Exception {
        final ProjectShareActivity activity = openShare();
        tapOn(activity.findViewById(R.id.btn_start_over));
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // CLEAR_TOP returns to the existing main screen and removes the screens above it.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        File meta = new File(ProjectManager.getInstance().project.projectPath, "meta.json");
        // A modification time of 0 lets any rewrite of meta.json be detected.
        assertTrue(meta.setLastModified(0));
        tapOn(activity.findViewById(R.id.btn_back));
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // Leaving with back must not leave the generating dialog open.
        assertFalse(activity.generatingDialog.isShowing());
        assertTrue(meta.lastModified() > 0);
        // The saved title is the name typed in the preview.
        assertEquals("Walk", new JSONObject(new String(Files.readAllBytes(meta.toPath()), "UTF-8")).getString("title"));
    }
}
