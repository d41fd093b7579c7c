package com.renlenex.animator.select;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.mobilelabs.animator.R;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.project.ProjectLayer;
import com.renlenex.animator.utils.EditingData;
import com.renlenex.animator.utils.GlideLoader;

import java.util.Random;

/**
 * Selection over the editor's canvas: select part of the frame, cut or copy it, move, scale,
 * rotate or flip the piece, and apply it to the frame through selectionListener. The editor sets
 * the fields before the fragment is added and again when the frame changes.
 */
public class SelectionFragment extends Fragment implements View.OnClickListener {
    private static final int[] TOOL_IDS = {R.id.selection_tool_brush, R.id.selection_tool_eraser,
            R.id.selection_tool_rectangle, R.id.selection_tool_oval, R.id.selection_tool_lasso};

    public int frameIndex;
    public String nextFramePath;
    public String prevFramePath;
    public Bitmap sourceBitmap;
    /** The piece cut or copied out of the frame, null until then. */
    public Bitmap cutBitmap;
    public boolean viewCreated = false;
    /** The canvas rect in the editor's view. */
    public RectF drawingRect;
    public RectF frameRect;
    public EditingData editingData;
    public SelectionListener selectionListener;
    public CropOverlay selectionOverlay;
    public SelectionDrawController selectionController;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        selectionController = new SelectionDrawController(context, this);
        selectionOverlay = selectionController.overlay;
        FrameLayout root = new FrameLayout(context);
        SelectionView view = new SelectionView(context, selectionController);
        view.setId(R.id.selection_view);
        root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addBar(root, Gravity.TOP, new int[] {R.id.selection_tool_brush, R.id.selection_tool_eraser,
                R.id.selection_tool_rectangle, R.id.selection_tool_oval, R.id.selection_tool_lasso, R.id.selection_undo},
                new int[] {R.string.selection_tool_brush, R.string.selection_tool_eraser, R.string.selection_tool_rectangle,
                        R.string.selection_tool_oval, R.string.selection_tool_lasso, R.string.selection_undo});
        addBar(root, Gravity.BOTTOM, new int[] {R.id.selection_cut, R.id.selection_copy, R.id.selection_flip_horizontal,
                R.id.selection_flip_vertical, R.id.selection_apply, R.id.selection_cancel},
                new int[] {R.string.selection_cut, R.string.selection_copy, R.string.selection_flip_horizontal,
                        R.string.selection_flip_vertical, R.string.selection_apply, R.string.selection_cancel});
        rootView = root;
        showTool(R.id.selection_tool_brush);
        viewCreated = true;
        setSourceBitmap(sourceBitmap);
        return root;
    }

    private void addBar(FrameLayout root, int gravity, int[] ids, int[] labels) {
        Context context = root.getContext();
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < ids.length; i++) {
            Button button = new Button(context);
            button.setId(ids[i]);
            button.setText(labels[i]);
            button.setOnClickListener(this);
            bar.addView(button);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setBackgroundColor(0x99000000);
        scroll.addView(bar);
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    /** The chosen tool's button is shown fully, the others faded. */
    private void showTool(int id) {
        for (int toolId : TOOL_IDS) {
            rootView.findViewById(toolId).setAlpha(toolId == id ? 1.0f : 0.5f);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.selection_tool_brush) {
            selectionController.setTool(SelectionDrawController.TOOL_BRUSH);
        } else if (id == R.id.selection_tool_eraser) {
            selectionController.setTool(SelectionDrawController.TOOL_ERASER);
        } else if (id == R.id.selection_tool_rectangle) {
            selectionController.setTool(SelectionDrawController.TOOL_RECTANGLE);
        } else if (id == R.id.selection_tool_oval) {
            selectionController.setTool(SelectionDrawController.TOOL_OVAL);
        } else if (id == R.id.selection_tool_lasso) {
            selectionController.setTool(SelectionDrawController.TOOL_LASSO);
        } else if (id == R.id.selection_undo) {
            selectionController.undo();
        } else if (id == R.id.selection_cut) {
            selectionController.cropSelection(true);
        } else if (id == R.id.selection_copy) {
            selectionController.cropSelection(false);
        } else if (id == R.id.selection_flip_horizontal) {
            selectionController.flip(true);
        } else if (id == R.id.selection_flip_vertical) {
            selectionController.flip(false);
        } else if (id == R.id.selection_apply) {
            apply();
        } else if (id == R.id.selection_cancel) {
            getActivity().onBackPressed();
        }
        if (id == R.id.selection_tool_brush || id == R.id.selection_tool_eraser || id == R.id.selection_tool_rectangle
                || id == R.id.selection_tool_oval || id == R.id.selection_tool_lasso) {
            showTool(id);
        }
    }

    /**
     * Hands the frame with the piece in place to the listener; with no piece lifted there is
     * nothing to apply and the selection closes as Back does.
     */
    public void apply() {
        Bitmap result = selectionController.buildResult();
        if (result != null && selectionListener != null) {
            selectionListener.onApply(result, selectionController.frameIndex);
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Shows a new frame: its paths and index go to the controller, which starts over on it.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        if (selectionController != null) {
            selectionController.frameIndex = frameIndex;
            selectionController.nextFramePath = nextFramePath;
            selectionController.prevFramePath = prevFramePath;
            selectionController.setSourceBitmap(bitmap);
            selectionController.reloadFrames();
        }
    }

    public void setFrameBitmap(Bitmap bitmap) {
        if (selectionController != null) {
            selectionController.setFrameBitmap(bitmap);
        }
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        if (selectionController != null) {
            // also deletes the files of the piece history
            selectionController.clear();
        }
        super.onDestroyView();
    }

    /**
     * Applies a selection to the editor's current layer and closes the selection.
     */
    public static class SelectionListener {
        private final EditorActivity activity;

        public SelectionListener(EditorActivity activity) {
            this.activity = activity;
        }

        /**
         * Saves bitmap as the frame at the frames list position, refreshes its thumbnail, sets it
         * as the selected layer's bitmap, which is one undo step, and closes.
         */
        public void onApply(Bitmap bitmap, int position) {
            ProjectLayer layer = EditorActivity.getProjectSession(activity).getCurrentLayer();
            // list positions run in reverse of layer slots, after the add-frame item at 0
            int slot = EditorActivity.getFramesAdapter(activity).getItemCount() - 1 - position;
            layer.setItem(slot, bitmap);
            activity.updateFrameItem(layer.getItemPath(slot), layer.getItemThumbPath(slot), position,
                    new GlideLoader.GlideSignature(new Random().nextInt()));
            // as the fill tool does; the history's observers update undo and redo
            EditorActivity.getDrawingView(activity).setSelectedLayerBitmap(bitmap, null);
            close();
        }

        /**
         * Removes the fragment and brings the editor's bars and canvas back, as Back does.
         */
        public void close() {
            FragmentManager fragmentManager = activity.getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag("SelectionMainFragment");
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
            EditorActivity.getTopButtons(activity).setVisibility(View.VISIBLE);
            EditorActivity.getBottomButtons(activity).setVisibility(View.VISIBLE);
            EditorActivity.getDrawingView(activity).setVisibility(View.VISIBLE);
            EditorActivity.getDrawingView(activity).invalidate();
            EditorActivity.clearSelectionFragmentOpened(activity);
        }
    }
}
