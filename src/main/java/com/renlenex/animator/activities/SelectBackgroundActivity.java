/*
 * Lists the bundled background images in a grid and returns the chosen image's asset path to the
 * caller. Names come from an asset index read by AppUtils, and each becomes a PathHolder in
 * BackgroundAdapter. A tap puts that holder's path in the result intent and finishes the activity.
 */
package com.renlenex.animator.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.adapters.BackgroundAdapter;
import com.renlenex.animator.items.PathHolder;

import garteto.touch.ItemClickTouchListener;

import org.json.JSONArray;

public class SelectBackgroundActivity extends AnimatorBaseActivity {

    BackgroundAdapter backgroundAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_backgroung_activity);

        final Activity activity = this;

        findViewById(R.id.btn_go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        RecyclerView bgsListView = (RecyclerView) findViewById(R.id.bg_list);


        backgroundAdapter = new BackgroundAdapter(this);

        // The column count is a resource integer, so it can differ between configurations.
        int columnCount = getResources().getInteger(R.integer.backgrounds_list_column_count);
        bgsListView.setLayoutManager(new GridLayoutManager(getApplicationContext(), columnCount, GridLayoutManager.VERTICAL, false));

        String folder = "backgrounds";
        String prefix = "images";
        JSONArray names = AppUtils.readAssetIndex(getResources(), folder, prefix);
        for (int i = 0; i < names.length(); i++) {
            // Each path joins prefix, folder and the entry's name field with slashes: a name of
            // sky.png gives images/backgrounds/sky.png.
            String name = prefix + '/' + folder + '/' + AppUtils.optString(names, i, "name");
            backgroundAdapter.add(new PathHolder(name));
        }

        bgsListView.setAdapter(backgroundAdapter);


        bgsListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every cell gets a 6 px margin on each side.
                outRect.set(6, 6, 6, 6);
            }
        });
        bgsListView.addOnItemTouchListener(new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {

                Intent intent = new Intent(SelectBackgroundActivity.this, EditorActivity.class);
                // The path goes back under extra.bg.path, and setResult delivers it to whichever
                // activity started this one.
                intent.putExtra("extra.bg.path", ((PathHolder) backgroundAdapter.getItem(position)).path);
                setResult(RESULT_OK, intent);
                finish();

            }
        }));

    }
}
