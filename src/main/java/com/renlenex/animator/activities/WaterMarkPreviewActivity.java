/*
 * Lets the user pick a watermark image and a watermark color for the current project, whose
 * watermark is reached through the shared ProjectManager instance. A three-column grid shows
 * watermark entries read from the asset pairs, and a horizontal list shows the default colors with
 * exactly one marked enabled. Tapping a color saves it to the project at once and recolors the
 * grid, while the screen stays open. Tapping a watermark stores its path and scale, saves, calls
 * FrameCache.clearFrom(0) and closes the screen. Pressing back also saves and clears the cache
 * from 0.
 */
package com.renlenex.animator.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.adapters.ColorAdapter;
import com.renlenex.animator.adapters.WatermarkAdapter;
import com.renlenex.animator.items.LayerIndex;
import com.renlenex.animator.items.PathScale;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;

import java.util.ArrayList;

import garteto.touch.ItemClickTouchListener;

public class WaterMarkPreviewActivity extends AnimatorBaseActivity {
    public WatermarkAdapter watermarkAdapter;
    private RecyclerView watermarkList;
    private RecyclerView colorList;
    public ColorAdapter colorAdapter;
    /**
     * Set only by the color click handler, to the color of the last tapped entry.
     */
    private int selectedColor;
    ProjectManager projectManager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark_chooser);
        projectManager = ProjectManager.getInstance();

        findViewById(R.id.btn_go_back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        watermarkList = (RecyclerView) findViewById(R.id.watermarks_list);
        // Three columns per row.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        watermarkList.setLayoutManager(layoutManager);

        watermarkAdapter = new WatermarkAdapter(this, (int) getResources().getDimension(R.dimen.watermark_item_size));
        // The grid starts with the color already stored in the project's watermark, the same color
        // setupColorList marks enabled.
        watermarkAdapter.setColor(projectManager.project.getWatermark().color);

        // Fill items with data from xml resources
        ArrayList<Pair<String, Float>> items = AppUtils.readAssetPairs(getResources(), "watermark", "watermark_name", "data", "scale");
        for (int i = 0; i < items.size(); i++) {
            final Pair<String, Float> itemPair = items.get(i);

            // The first value gets ".png" appended to form the path, and the second is kept as the
            // scale, so a pair ("star", 1.5f) becomes PathScale("star.png", 1.5f).
            PathScale item = new PathScale(itemPair.first + ".png", itemPair.second);
            watermarkAdapter.add(item);
        }
        watermarkList.setAdapter(watermarkAdapter);

        watermarkList.addItemDecoration(
                new RecyclerView.ItemDecoration() {
                    @Override public void getItemOffsets(final Rect outRect, final View view,
                                                               final RecyclerView parent, final RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        // Rect offsets are raw pixels, not dp, so two neighbouring cells end up 16
                        // px apart.
                        outRect.set(8, 8, 8, 8);
                    }
                });

        // Add main list item listener
        watermarkList.addOnItemTouchListener(new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
            @Override public void onItemClick(final View childView, final int position) {
                String path = watermarkAdapter.getItem(position).path;
                float scale = watermarkAdapter.getItem(position).scale;
                if (path != null) {
                    projectManager.project.getWatermark().setWatermarkName(path);
                    projectManager.project.getWatermark().scale = scale;
                    projectManager.project.save();
                    // The cache is cleared from 0 only after the new watermark has been saved.
                    FrameCache.getInstance().clearFrom(0);
                }

                finish();
            }
        }));

        // Runs after watermarkAdapter exists, because the color click handler calls
        // watermarkAdapter.setColor.
        setupColorList();
    }

    private void setupColorList() {
        colorList = (RecyclerView) findViewById(R.id.colors_list);
        colorAdapter = new ColorAdapter(this);

        // Fill items with data from xml resources
        int[] colors = getResources().getIntArray(R.array.default_colors);

        for (int i = 0; i < colors.length; i++) {
            // LayerIndex carries the color value in its index field, which the click handler later
            // reads back as the chosen color.
            colorAdapter.add(new LayerIndex(colors[i]));
        }
        // Marks the entry matching the stored watermark color so the list opens with that color
        // selected.
        LayerIndex layerIndex = colorAdapter.getItem(colorAdapter.indexOfColor(projectManager.project.getWatermark().color));
        layerIndex.enabled = true;

        final LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        colorList.setLayoutManager(horizontalLayoutManager);
        colorList.setAdapter(colorAdapter);

        colorList.addItemDecoration(
                new RecyclerView.ItemDecoration() {
                    @Override public void getItemOffsets(final Rect outRect, final View view,
                                                               final RecyclerView parent, final RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        // Two pixels on every side, so neighbouring swatches sit 4 px apart.
                        outRect.set(2, 2, 2, 2);
                    }
                });

        // Add color list item listener
        colorList.addOnItemTouchListener(new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {

            @Override public void onItemClick(final View childView, final int position) {
                for (int i = 0; i < colorAdapter.getItemCount(); i++) {
                    LayerIndex layerIndex = colorAdapter.getItem(i);
                    if (layerIndex.enabled) {
                        layerIndex.enabled = false;
                        colorAdapter.notifyItemChanged(i);
                    }
                }
                colorAdapter.getItem(position).enabled = true;
                colorAdapter.notifyItemChanged(position);

                selectedColor = colorAdapter.getItem(position).index;
                // The color is saved as soon as it is tapped, and watermarkAdapter.setColor
                // recolors the grid while the screen stays open.
                projectManager.project.getWatermark().setColor(selectedColor);
                projectManager.project.save();
                watermarkAdapter.setColor(selectedColor);
            }
        }));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed. Passes the watermark's own color field back through
        // setColor, then saves and clears the cache from 0.
        this.projectManager.project.getWatermark().setColor(this.projectManager.project.getWatermark().color);
        this.projectManager.project.save();
        FrameCache.getInstance().clearFrom(0);
    }
}
