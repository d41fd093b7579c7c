/*
 * Lets the user pick a clip-art image and hands its path back to the calling activity. Categories
 * load from resources into a horizontal strip, and tapping one shows its items in a three-column
 * grid. If the category's name is in the stored "loadedCategoryName" preference, the grid is
 * filled at once; otherwise a ClipArtCategoryLoader runs and later passes the category to
 * CategoryItemsUpdater. selectedCategoryIndex ties the grid to a category, and item taps resolve
 * against it. Tapping an item finishes the activity with RESULT_OK and that item's path plus
 * ".svg".
 */
package com.renlenex.animator.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.adapters.CategoryIconAdapter;
import com.renlenex.animator.adapters.ClipartItemAdapter;
import com.renlenex.animator.utils.ClipArtCategory;
import com.renlenex.animator.utils.ClipArtCategoryLoader;

import java.io.File;
import java.util.ArrayList;

import garteto.touch.ItemClickTouchListener;

public class SelectClipartActivity extends Activity {

    /**
     * Static, so every instance shares it, and each onCreate resets it to the
     * "clipArtCategoryIcons" folder under the external cache directory.
     */
    public static String clipArtDirectory;

    /**
     * Position in categories of the category whose items fill the grid. It starts at 0 to match
     * the first category shown in onCreate.
     */
    private int selectedCategoryIndex = 0;
    private ArrayList<ClipArtCategory> categories;

    private RecyclerView categoryList;
    private RecyclerView itemList;

    private CategoryIconAdapter categoryAdapter;

    private ClipArtCategoryLoader categoryLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_clipart_activity);

        clipArtDirectory = getExternalCacheDir().getAbsolutePath() + "/clipArtCategoryIcons";
        File clipArtDir  = new File(clipArtDirectory);
        // mkdir creates only the last folder, so the external cache directory itself must already
        // exist.
        if (!clipArtDir.exists()) {
            clipArtDir.mkdir();
        }

        // Inside the anonymous listeners `this` is the listener, so the activity is captured here
        // for the adapters and loaders they create.
        final SelectClipartActivity activity = this;

        // The list must hold at least one category, because get(0) below reads the first one
        // unconditionally.
        categories = AppUtils.loadClipArtCategories(getResources(), "cliparts");

        categoryList = (RecyclerView) findViewById(R.id.clipart_category_list);
        itemList = (RecyclerView) findViewById(R.id.category_items_list);

        RecyclerView.LayoutManager categoryLayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        categoryList.setLayoutManager(categoryLayout);

        RecyclerView.LayoutManager itemLayout = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        itemList.setLayoutManager(itemLayout);

        categoryAdapter = new CategoryIconAdapter(this);
        categoryAdapter.setCategories(categories);
        categoryList.setAdapter(categoryAdapter);

        ClipArtCategory firstCategory = categories.get(0);
        String loadedCategories       = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("loadedCategoryName", "");
        // The preference is one string, and contains() is a substring test on it, not a lookup in
        // a list of names.
        if (loadedCategories.contains(firstCategory.name)) {
            ClipartItemAdapter itemAdapter = new ClipartItemAdapter(this);
            itemAdapter.setItems(firstCategory.items);
            itemList.setAdapter(itemAdapter);
        } else {
            // The thread pool lets several loads run at once instead of queueing.
            categoryLoader = new ClipArtCategoryLoader(this, firstCategory, itemsUpdater);
            categoryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        categoryList.addOnItemTouchListener(
                new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
                    @Override
                    public final void onItemClick(View view, int position) {
                        // Positions match the categories list the strip adapter was given, because
                        // both use the same list object.
                        ClipArtCategory category = categories.get(position);
                        String loadedCategories  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("loadedCategoryName", "");
                        if (loadedCategories.contains(category.name)) {
                            ClipartItemAdapter itemAdapter = new ClipartItemAdapter(activity);
                            itemAdapter.setItems(category.items);
                            itemList.setAdapter(itemAdapter);
                            selectedCategoryIndex = position;
                        } else {
                            // itemsUpdater sets the index once the loaded items are shown, so item
                            // clicks during the load still resolve against the items on screen.
                            categoryLoader = new ClipArtCategoryLoader(activity, category, itemsUpdater);
                            categoryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                })
        );

        itemList.addOnItemTouchListener(
                new ItemClickTouchListener(this, new ItemClickTouchListener.OnItemClickListener() {
                    @Override
                    public final void onItemClick(View view, int position) {
                        Intent result  = new Intent();
                        // category.itemPaths is read by the position of category.items in the
                        // grid, so the two lists must line up index for index.
                        ClipArtCategory category = categories.get(selectedCategoryIndex);
                        result.putExtra("selectedClipArtPath", category.itemPaths.get(position) + ".svg");
                        setResult(RESULT_OK, result);
                        finish();
                    }
                })
        );
    }

    /**
     * Field initializers run when the activity is constructed, before onCreate, so the loaders
     * created there always receive a non-null updater.
     */
    CategoryItemsUpdater itemsUpdater = new CategoryItemsUpdater(this);

    // Shows the items of a category once its loader has finished
    public static class CategoryItemsUpdater {

        /**
         * The class is static nested, so it reaches the activity only through this reference,
         * though it may still read and write the activity's private fields.
         */
        SelectClipartActivity activity;

        CategoryItemsUpdater(SelectClipartActivity activity) {
            this.activity = activity;
        }

        /**
         * Shows the items of the category whose loader has just finished and makes it the selected
         * one. Each category click replaces categoryLoader, so the category is passed in.
         */
        public void refreshItems(ClipArtCategory category) {
            ArrayList<String> items        = category.items;
            ClipartItemAdapter itemAdapter = new ClipartItemAdapter(activity);
            itemAdapter.setItems(items);
            activity.itemList.setAdapter(itemAdapter);
            // indexOf matches by equals against the shared categories list, so the category passed
            // in must be one taken from that list.
            activity.selectedCategoryIndex = activity.categories.indexOf(category);
        }
    }
}
