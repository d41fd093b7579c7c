/*
 * The drafts grid is filled by loadDrafts from DraftProvider and reloaded in onResume when the
 * editor has set the "from_editor" preference. Both start buttons end in createProject. Quick
 * start passes a blank bitmap straight in. Paper waits for SelectBackgroundActivity to return an
 * asset path, which onActivityResult decodes. createProject writes the project, records the draft
 * and the current layer in ProjectManager, saves, and only then opens EditorActivity.
 */
package com.renlenex.animator.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.adapters.DraftAdapter;
import com.renlenex.animator.items.DraftMetaHolder;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.ProjectManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import garteto.touch.ItemClickTouchListener;

/**
 * The drafts screen, where the app starts: the drafts as cards, and the two ways to start a new
 * project, a blank canvas ("quick_start") or a background picked in SelectBackgroundActivity
 * ("paper").
 */
public class MainActivity extends AnimatorBaseActivity {
    /**
     * Lets onActivityResult pick out the background picker's result from any other request.
     */
    private static final int REQUEST_BACKGROUND = 1;
    /**
     * The quick-start canvas is BLANK_SIZE by BLANK_SIZE pixels, so 600 x 600.
     */
    private static final int BLANK_SIZE = 600;

    DraftAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Nothing else creates the app folder and its projects folder.
        new File(EditorActivity.projectsDirPath).mkdirs();

        // Each card image fills its column less 16 dp. For example, a 1080 px wide screen with 2
        // columns, where 16 dp is 48 px, gives 1080 / 2 - 48 = 492 px.
        int columns = getResources().getInteger(R.integer.drafts_list_column_count);
        int imageSize = getResources().getDisplayMetrics().widthPixels / columns - AppUtils.dpToPx(this, 16.0f);
        RecyclerView draftsList = (RecyclerView) findViewById(R.id.drafts_list);
        draftsList.setLayoutManager(new GridLayoutManager(this, columns));
        // The draft listeners take the adapter's context for the activity.
        adapter = new DraftAdapter(this, imageSize);
        draftsList.setAdapter(adapter);
        draftsList.addOnItemTouchListener(new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap only toggles the buttons on the tapped card. It does not open the editor.
                adapter.toggleButtons(view, position);
            }
        }));

        findViewById(R.id.btn_quick_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new bitmap starts fully transparent, so it is painted white to act as the
                // background.
                Bitmap blank = Bitmap.createBitmap(BLANK_SIZE, BLANK_SIZE, Bitmap.Config.ARGB_8888);
                blank.eraseColor(Color.WHITE);
                createProject(blank, "quick_start");
            }
        });
        findViewById(R.id.btn_paper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen background comes back through onActivityResult with this request
                // code.
                startActivityForResult(new Intent(MainActivity.this, SelectBackgroundActivity.class), REQUEST_BACKGROUND);
            }
        });

        loadDrafts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The editor may have added or changed drafts.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("from_editor", false)) {
            // The flag is cleared before reloading, so later resumes do not reload again until the
            // editor sets it anew.
            AppUtils.editDefaultPreferences(this).putBoolean("from_editor", false).commit();
            loadDrafts();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing intent creates nothing.
        if (requestCode == REQUEST_BACKGROUND && resultCode == RESULT_OK && data != null) {
            Bitmap background = null;
            try {
                // The extra holds a path inside the app's assets, not a file on disk.
                InputStream in = getAssets().open(data.getStringExtra("extra.bg.path"));
                background = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                // If the asset cannot be opened, background stays null and no project is made. An
                // undecodable stream also gives null.
                e.printStackTrace();
            }
            if (background != null) {
                // Decoded bitmaps are immutable by default, so a mutable ARGB_8888 copy is handed
                // on.
                createProject(background.copy(Bitmap.Config.ARGB_8888, true), "paper");
            }
        }
    }

    /**
     * The cards follow the order of DraftProvider's drafts, which the card listeners rely on.
     */
    private void loadDrafts() {
        // Clearing first stops a reload from adding the same drafts twice.
        adapter.clear();
        ArrayList<DraftMetaHolder> holders = new ArrayList<>();
        for (DraftMeta draftMeta : DraftProvider.getInstance().getDrafts()) {
            holders.add(new DraftMetaHolder(draftMeta));
        }
        adapter.addAll(holders);
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates the project on disk with the background as layer 0 and a frames layer with one empty
     * frame, lists it as a new draft, and opens the editor on it.
     */
    private void createProject(Bitmap background, String source) {
        // This one name serves as the project file name and as both names of the DraftMeta below.
        String name = AnimatorProjectFile.uniqueFileNameForPath();
        AnimatorProjectFile project = AnimatorProjectFile.create(EditorActivity.projectsDirPath + "/" + name, background);
        // The empty frame is sized to the project's frame dimensions, not to the background
        // bitmap.
        project.initLayerItem(1, 0, Bitmap.createBitmap(project.frameWidth, project.frameHeight, Bitmap.Config.ARGB_8888));
        ProjectManager manager = ProjectManager.getInstance();
        // The editor starts with the frames layer, layer 1, as the current layer.
        manager.setCurrentLayer(project.getLayer(1));
        DraftMeta draft = new DraftMeta(name, name, true);
        DraftProvider.getInstance().addDraft(draft);
        project.title = draft.getDisplayName();
        project.setDraftMeta(draft);
        manager.draft = draft;
        // Saved before the editor starts, so the editor finds the project on disk.
        project.save();

        Intent intent = new Intent(this, EditorActivity.class);
        // Tells the editor which button created the project, "quick_start" or "paper".
        intent.putExtra("cumming.from", source);
        startActivity(intent);
    }
}
