/*
 * Robolectric tests drive the drafts screen end to end, from building MainActivity to the intent
 * it sends to EditorActivity. Each test starts the screen through start(), taps cards and their
 * buttons, and then checks the intent, the ProjectManager and DraftProvider singletons, and the
 * files under EditorActivity.projectsDirPath and animatorDirPath. Fixtures.startServers is called
 * once for the class and Fixtures.freshDrafts before every test. Loading and saving finish after
 * the click that starts them, so the tests wait with Fixtures.idle or poll with Fixtures.waitFor.
 * Tests that need a user draft first build one with savedUserDraft, which itself starts a drafts
 * screen and uses quick start.
 */
package com.renlenex.animator.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mobilelabs.animator.R;
import com.renlenex.animator.Fixtures;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers fix a 360 x 640 dp mdpi screen, so the card and view positions that taps and
 * pixel checks depend on are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainActivityTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // This runs once before any test of the class, not before each test.
        Fixtures.startServers();
    }

    @Before
    public void freshDrafts() {
        // This runs before every test. Tests that need more drafts add them after it, through
        // savedUserDraft or DraftProvider.
        Fixtures.freshDrafts();
    }

    @Test
    public void startsOnTheDraftsWithTheBundledAndTheRemoteCards() {
        MainActivity activity = start();
        RecyclerView drafts = (RecyclerView) activity.findViewById(R.id.drafts_list);
        // Only the two cards are expected here: the bundled "Sample" at position 0 and "Remote" at
        // position 1. Later tests that add a user draft find it at position 0, with these two
        // moved down.
        assertEquals(2, drafts.getAdapter().getItemCount());
        assertEquals("Sample", cardName(activity, 0));
        assertEquals("Remote", cardName(activity, 1));
    }

    @Test
    public void tappingASecondCardClosesTheFirst() {
        MainActivity main = start();
        tapChild(list(main), 0);
        tapChild(list(main), 1);
        // Opening card 1 must set the buttons of card 0 to INVISIBLE, so only one card shows its
        // buttons at a time.
        assertEquals(View.INVISIBLE, list(main).getChildAt(0).findViewById(R.id.buttons_layout).getVisibility());
        assertEquals(View.VISIBLE, list(main).getChildAt(1).findViewById(R.id.buttons_layout).getVisibility());
    }

    @Test
    public void aBlankProjectIsWrittenListedAndOpenedInTheEditor() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.btn_quick_start).performClick();

        // getNextStartedActivity removes the intent it returns, so a later call only sees
        // activities started afterwards.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("quick_start", intent.getStringExtra("cumming.from"));
        ProjectManager manager = ProjectManager.getInstance();
        // The new draft is inserted at the head of the list, and the manager must hold that same
        // object, not a copy.
        DraftMeta draft = DraftProvider.getInstance().getDrafts().get(0);
        assertSame(draft, manager.draft);
        File folder = new File(EditorActivity.projectsDirPath, draft.getLocalPath());
        JSONObject meta = new JSONObject(read(new File(folder, "meta.json")));
        // The draft's name is nested under project-data and then draft-meta in meta.json.
        assertEquals(draft.getName(), meta.getJSONObject("project-data").getJSONObject("draft-meta").getString("name"));
        JSONObject config = new JSONObject(read(new File(folder, "animator/proj_config.json")));
        // Layer 0 holds the background, as the paper test reads it, and layer 1 holds the frames,
        // as savedUserDraft fills it.
        assertEquals(2, config.getJSONArray("layers").length());
        JSONObject frames = config.getJSONArray("layers").getJSONObject(1);
        // Image and thumbnail paths in the config are relative to the project's res folder.
        assertTrue(new File(folder, "res/" + frames.getJSONArray("imagePaths").getString(0)).isFile());
        assertTrue(new File(folder, "res/" + frames.getJSONArray("thumbPaths").getString(0)).isFile());
        assertSame(manager.project.getLayer(1), manager.getCurrentLayer());

        openEditor(intent);
        // Only after the editor has opened does a freshly started drafts screen list the project,
        // as Untitled1 at the top.
        assertEquals("Untitled1", cardName(start(), 0));
    }

    @Test
    public void aPaperProjectStartsOnThePickedBackground() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.btn_paper).performClick();
        // The paper button starts SelectBackgroundActivity for a result. The picker is built from
        // that same request intent, so its extras reach it.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        SelectBackgroundActivity picker = Robolectric.buildActivity(SelectBackgroundActivity.class, request.intent).setup().get();
        Fixtures.idle();
        // Tapping the second background must finish the picker with the asset path of the chosen
        // image.
        tapChild((RecyclerView) picker.findViewById(R.id.bg_list), 1);
        assertTrue(picker.isFinishing());
        String path = shadowOf(picker).getResultIntent().getStringExtra("extra.bg.path");
        // receiveResult hands the picker's result back to MainActivity, and that is what starts
        // the editor checked next.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("paper", intent.getStringExtra("cumming.from"));
        InputStream in = main.getAssets().open(path);
        Bitmap paper = BitmapFactory.decodeStream(in);
        in.close();
        Bitmap background = ProjectManager.getInstance().project.getLayerItem(0, 0);
        assertEquals(paper.getWidth(), background.getWidth());
        // The background must match the asset's width and its centre pixel, which shows the chosen
        // image was decoded into layer 0, item 0.
        assertEquals(paper.getPixel(paper.getWidth() / 2, paper.getHeight() / 2), background.getPixel(paper.getWidth() / 2, paper.getHeight() / 2));
        openEditor(intent);
    }

    @Test
    public void theBundledDraftIsCopiedOutOfTheAssetsAndOpensOnItsFrames() throws Exception {
        MainActivity main = start();
        Intent intent = edit(main, 0);
        assertEquals("draft", intent.getStringExtra("cumming.from"));
        // The bundled draft is copied into a "sample" folder. The open draft is a separate copy
        // named Sample1 with its own meta.json, and its base project records "sample".
        assertTrue(new File(EditorActivity.projectsDirPath, "sample/animator/proj_config.json").isFile());
        DraftMeta copy = ProjectManager.getInstance().draft;
        assertEquals("Sample1", copy.getDisplayName());
        assertTrue(new File(EditorActivity.projectsDirPath, copy.getLocalPath() + "/meta.json").isFile());
        assertEquals("sample", ProjectManager.getInstance().project.getBaseProject(0));

        // The editor opens on the strip's first cell after the add cell: the last of the four
        // frames, whose circle is at (240, 150) of the 300 x 300 canvas, on the white background.
        DrawingView view = EditorActivity.getDrawingView(openEditor(intent));
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // The canvas rectangle places the 300 px project canvas inside the view. For example, a
        // 600 px wide rectangle gives a scale of 2, so canvas point (240, 150) is read at (left +
        // 480, top + 300).
        RectF canvas = view.getCanvasRect();
        float scale = canvas.width() / 300f;
        // The pixel inside the circle must have the circle's colour, and a point at (150, 40) must
        // show the white background.
        assertEquals(Color.rgb(63, 81, 181), shown.getPixel((int) (canvas.left + 240 * scale), (int) (canvas.top + 150 * scale)));
        assertEquals(Color.WHITE, shown.getPixel((int) (canvas.left + 150 * scale), (int) (canvas.top + 40 * scale)));
    }

    @Test
    public void aSecondCopyOfTheBundledDraftGetsItsOwnName() {
        // The first edit creates Sample1, which is listed at position 0, so the bundled card moves
        // to position 1.
        edit(start(), 0);
        MainActivity main = start();
        assertEquals("Sample1", cardName(main, 0));
        edit(main, 1);
        // Copying the bundled draft again gives the next number, Sample2, rather than reusing
        // Sample1.
        assertEquals("Sample2", ProjectManager.getInstance().draft.getDisplayName());
    }

    @Test
    public void aSavedUserDraftOpensAsAWorkingCopy() {
        DraftMeta saved = savedUserDraft(Color.RED);
        MainActivity main = start();
        edit(main, 0);
        ProjectManager manager = ProjectManager.getInstance();
        // Opening a saved draft makes a working copy. The copy has a new internal name but the
        // same display name, and its base project is the saved draft's name.
        assertNotEquals(saved.getName(), manager.draft.getName());
        assertEquals(saved.getDisplayName(), manager.draft.getDisplayName());
        assertEquals(saved.getName(), manager.project.getBaseProject(0));
        assertTrue(new File(EditorActivity.projectsDirPath, saved.getLocalPath() + "/meta.json").isFile());
        // Both folders stay on disk: the saved draft and the working copy.
        assertTrue(new File(EditorActivity.projectsDirPath, manager.draft.getLocalPath() + "/meta.json").isFile());
        // The red pixel shows that the saved frame's contents were loaded into the copy's frames
        // layer.
        assertEquals(Color.RED, manager.project.getLayerItem(1, 0).getPixel(10, 10));
    }

    @Test
    public void aRemoteDraftIsDownloadedAndOfflineTheNetworkSettingsAreOffered() {
        MainActivity main = start();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the test simulates being offline. The original info is kept
        // so it can be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapChild(list(main), 1);
        list(main).getChildAt(1).findViewById(R.id.btn_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do You want to open network settings?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        // The positive button of the offline prompt opens the Wi-Fi settings, and nothing is
        // downloaded.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(new File(EditorActivity.projectsDirPath, "remote_sample").exists());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // There is no tap here because card 1 is still open from the first attempt. The download
        // runs in the background, so the test waits for the editor to start.
        list(main).getChildAt(1).findViewById(R.id.btn_edit).performClick();
        Intent intent = waitForStart(main);
        assertEquals("draft", intent.getStringExtra("cumming.from"));
        assertTrue(new File(EditorActivity.projectsDirPath, "remote_sample/animator/proj_config.json").isFile());
        assertEquals("Remote1", ProjectManager.getInstance().draft.getDisplayName());
    }

    @Test
    public void aCorruptedDraftIsReportedAndNotOpened() {
        DraftMeta saved = savedUserDraft(Color.RED);
        // Deleting the project config makes the draft unreadable while it stays listed at position
        // 0.
        assertTrue(new File(EditorActivity.projectsDirPath, saved.getLocalPath() + "/animator/proj_config.json").delete());
        MainActivity main = start();
        tapChild(list(main), 0);
        list(main).getChildAt(0).findViewById(R.id.btn_edit).performClick();
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Draft is corrupted".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the corruption toast, no editor may have been started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aUserDraftWithNoLocalCopyClosesItsLoadingDialog() {
        // This draft is only in the list and has no folder on disk. Opening it must still close
        // the loading dialog and start nothing.
        DraftProvider.getInstance().addDraft(new DraftMeta("lost", "", false));
        MainActivity main = start();
        tapChild(list(main), 0);
        list(main).getChildAt(0).findViewById(R.id.btn_edit).performClick();
        Fixtures.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aListedDraftWithNoNameLetsANewProjectBeNamed() throws Exception {
        // The file's drafts_meta value is a string that holds a JSON array, and its one entry has
        // no displayName.
        String listed = "[{\"name\":\"old\",\"source\":\"user\",\"location\":\"local\",\"localPath\":\"old\"}]";
        write(new File(EditorActivity.animatorDirPath, "drafts_meta.json"),
                new JSONObject().put("version", "1.0").put("drafts_meta", listed).toString());
        MainActivity main = start();
        main.findViewById(R.id.btn_quick_start).performClick();
        assertEquals(EditorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The draft with no name must not stop quick start, which still names the new project
        // Untitled1.
        assertEquals("Untitled1", DraftProvider.getInstance().getDrafts().get(0).getDisplayName());
    }

    @Test
    public void anUnreadableProjectLeavesTheOtherDraftsListedWhenTheDraftsFileIsRebuilt() throws Exception {
        DraftMeta saved = savedUserDraft(Color.RED);
        File broken = new File(EditorActivity.projectsDirPath, "broken");
        broken.mkdirs();
        // This folder has a meta.json but no animator config, so it cannot be loaded as a project.
        write(new File(broken, "meta.json"), "{\"type\":\"animator\",\"version\":1,\"project-data\":"
                + "{\"draft-meta\":{\"name\":\"broken\",\"displayName\":\"Broken\",\"localPath\":\"broken\"}}}");
        assertTrue(new File(EditorActivity.animatorDirPath, "drafts_meta.json").delete());
        // Deleting the drafts file and clearing the in-memory list makes the screen rebuild its
        // list from the project folders.
        DraftProvider.getInstance().drafts.clear();
        MainActivity main = start();
        // Three cards must still be listed, with the saved draft first.
        assertEquals(3, list(main).getAdapter().getItemCount());
        assertEquals(saved.getDisplayName(), cardName(main, 0));
    }

    @Test
    public void aDeletedDraftLeavesTheListTheDraftsFileAndTheDisk() throws Exception {
        final DraftMeta saved = savedUserDraft(Color.RED);
        final MainActivity main = start();
        tapChild(list(main), 1);
        // Card 1 is the bundled Sample, whose delete button is GONE. Only the user draft at
        // position 0 can be deleted.
        assertEquals(View.GONE, list(main).getChildAt(1).findViewById(R.id.btn_delete).getVisibility());
        tapChild(list(main), 0);
        list(main).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.msg_delete_project_confirmation), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes in the background, so the test polls until the adapter holds the two
        // bundled cards again.
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(main).getAdapter().getItemCount() == 2;
            }
        });
        assertEquals("Sample", cardName(main, 0));
        assertFalse(new File(EditorActivity.projectsDirPath, saved.getLocalPath()).exists());
        // After the deletion, neither the folder nor the draft's name in drafts_meta.json may
        // remain.
        assertFalse(read(new File(EditorActivity.animatorDirPath, "drafts_meta.json")).contains(saved.getName()));
    }

    @Test
    public void theDraftsFileKeepsItsVersionAndDraftsAcrossARun() throws Exception {
        DraftMeta saved = savedUserDraft(Color.RED);
        JSONObject file = new JSONObject(read(new File(EditorActivity.animatorDirPath, "drafts_meta.json")));
        // Saving a draft writes the drafts file with version "1.0".
        assertEquals("1.0", file.getString("version"));
        // Clearing the in-memory list forces the next screen to reload the drafts from the file,
        // which must keep their order.
        DraftProvider.getInstance().drafts.clear();
        MainActivity main = start();
        assertEquals(3, list(main).getAdapter().getItemCount());
        assertEquals(saved.getDisplayName(), cardName(main, 0));
        assertEquals("Sample", cardName(main, 1));
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume. idle() then runs the
        // loading it posts, so the cards exist before the caller reads them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fixtures.idle();
        return main;
    }

    private static RecyclerView list(Activity main) {
        return (RecyclerView) main.findViewById(R.id.drafts_list);
    }

    private static String cardName(MainActivity main, int position) {
        // getChildAt counts the views attached to the list, which here matches the adapter
        // positions because every card fits on the 640 dp screen.
        return ((TextView) list(main).getChildAt(position).findViewById(R.id.draft_name)).getText().toString();
    }

    private static void tapChild(RecyclerView list, int position) {
        View child = list.getChildAt(position);
        // The tap is sent as a touch at the centre of the child's bounds, which are measured in
        // the list's coordinates.
        Fixtures.tap(list, child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f);
    }

    /** Taps the card and its edit button, and returns the intent of the editor it starts. */
    private static Intent edit(MainActivity main, int position) {
        tapChild(list(main), position);
        list(main).getChildAt(position).findViewById(R.id.btn_edit).performClick();
        return waitForStart(main);
    }

    private static Intent waitForStart(final MainActivity main) {
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in place. Polling with it waits for
                // the background load to start the editor without removing the intent.
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static EditorActivity openEditor(Intent intent) {
        EditorActivity editor = Fixtures.openEditor(intent).get();
        // The editor must not be finishing, which shows it accepted the intent.
        assertFalse(editor.isFinishing());
        return editor;
    }

    /** A new blank project whose first frame is filled with the colour, saved as a draft. */
    private static DraftMeta savedUserDraft(int color) {
        MainActivity main = start();
        main.findViewById(R.id.btn_quick_start).performClick();
        // The quick-start intent is removed here so that callers' later getNextStartedActivity
        // calls see only their own activity.
        shadowOf(main).getNextStartedActivity();
        ProjectManager manager = ProjectManager.getInstance();
        // The frame is the project's full frame size, filled entirely with the colour, and it
        // replaces frame 0 of the frames layer.
        Bitmap frame = Bitmap.createBitmap(manager.project.frameWidth, manager.project.frameHeight, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        manager.project.initLayerItem(1, 0, frame);
        // This is a one-element array so the anonymous listener can set it. onFailure leaves it
        // false, so a failed save never ends the wait that follows.
        final boolean[] saved = {false};
        manager.saveDraftAsync(manager.draft, new ProjectManager.TaskListener() {
            @Override
            public void onSuccess() {
                saved[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        Fixtures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved[0];
            }
        });
        return manager.draft;
    }

    private static void write(File file, String text) throws Exception {
        // The text is written as UTF-8 and replaces the whole file.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
