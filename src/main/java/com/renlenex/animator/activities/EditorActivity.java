/*
 * Runs the frame-by-frame drawing editor: a DrawingView canvas made of stacked bitmap layers, a
 * horizontal RecyclerView strip of frame thumbnails, tool buttons, and fragments for selection and
 * layer preview. onCreate creates the storage folders, reopens or restores the draft through the
 * ProjectManager singleton, and starts a DrawingView task that builds the drawing state while a
 * loading dialog shows. Strip positions map to layer items in reverse, so position p is layer item
 * itemCount - p. refreshFrameList puts the chosen frame's foreground into the selected layer and
 * the next and previous frames into drawing layers 2 and 3. currentFrameIndex and the neighbour
 * paths are copied into the selection fragment after each frame change. Child screens return
 * through onActivityResult, keyed by RequestCode ordinals.
 */
package com.renlenex.animator.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.renlenex.animator.adapters.FrameAdapter;
import com.renlenex.animator.colorpicker.ColorModel;
import com.renlenex.animator.colorpicker.ColorPickerDialog;
import com.renlenex.animator.colorpicker.ColorPickerPreview;
import com.renlenex.animator.common.RenlenexContext;
import com.renlenex.animator.draw.dialog.SelectBrushDialog;
import com.renlenex.animator.draw.dialog.SelectShapeDialog;
import com.renlenex.animator.drawing.DrawingSettings;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.brush.BrushHistory;
import com.renlenex.animator.drawing.brush.ShapeBrush;
import com.renlenex.animator.drawing.brush.StickerBrush;
import com.renlenex.animator.drawing.controller.ShapeOverlayController;
import com.renlenex.animator.drawing.controller.TextController;
import com.renlenex.animator.drawing.layer.BitmapLayer;
import com.renlenex.animator.drawing.overlay.LineOverlay;
import com.renlenex.animator.drawing.overlay.Overlay;
import com.renlenex.animator.drawing.overlay.ShapeOverlay;
import com.renlenex.animator.drawing.project.Project;
import com.renlenex.animator.drawing.state.DrawingState;
import com.renlenex.animator.drawing.svg.ShapeParams;
import com.renlenex.animator.drawing.svg.SvgLoader;
import com.renlenex.animator.drawing.util.LayerBitmapCache;
import com.renlenex.animator.drawing.util.ReverseList;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.items.FrameItem;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.select.SelectionFragment;
import com.renlenex.animator.util.Geom;
import com.renlenex.animator.util.ImageUtil;
import com.renlenex.animator.util.StickerResources;
import com.renlenex.animator.util.UiHelper;
import com.renlenex.animator.utils.GlideLoader;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import garteto.analytics.AnalyticsTracker;
import garteto.layers.LayersPreviewFragment;
import garteto.touch.DragSwipeCallback;
import garteto.touch.DrawTouchListener;
import garteto.touch.IndexListener;
import garteto.touch.MultiTouchSupport;
import garteto.touch.NoOpTouchListener;
import garteto.touch.SingleTapTouchListener;
import garteto.touch.TouchCallback;
import garteto.touch.TouchHandlerApi14;
import garteto.touch.TouchHandlerLegacy;

/**
 * The static helpers take the activity as an argument and read or write its package-private fields
 * directly; the listener objects built in this class are handed the activity in the same way.
 */
public class EditorActivity extends AnimatorBaseActivity {
    /**
     * Mutable ARGB_8888 copy of the current layer, taken by openSelection. Being static, it is
     * shared by every instance of the activity and outlives a recreated one.
     */
    static Bitmap selectionBitmap;
    /**
     * Working folders on external storage; onCreate creates the temp, projects and public ones
     * when they are absent.
     */
    public static final String animatorDirPath = Environment.getExternalStorageDirectory().getPath() + "/.Animator";
    public static final String projectsDirPath = Environment.getExternalStorageDirectory().getPath() + "/.Animator/projects";
    /**
     * Holds the thumbnail copies that cloneFrame writes under names from createThumbName.
     */
    public static final String tempResDirPath = Environment.getExternalStorageDirectory() + "/.tempRes";
    public static final String animatorPublicDirPath = Environment.getExternalStorageDirectory().getPath() + "/Animator";
    /**
     * Thumbnail drawables keyed by layer, read and filled by LayersAdapter.getView.
     */
    LayerBitmapCache bitmapCache;
    private MultiTouchSupport touchHandler;
    DrawingView drawingView;
    LayersAdapter layersAdapter;
    ColorPickerPreview colorPickerPreview;
    String drawSessionId;
    /**
     * Canvas size in pixels: taken from the project's frame size on a fresh start or from the
     * saved bundle on recreation, and used for the blank bitmaps that new and cloned frames start
     * from.
     */
    int canvasWidth;
    int canvasHeight;
    ImageView framesPreview;
    /**
     * Foreground bitmap paths of the neighbouring strip frames, or "" when there is none or
     * neighbour frames are off; they are copied into the selection fragment after each frame
     * change.
     */
    String prevFramePath;
    String nextFramePath;
    private String entrySource;
    ProgressDialog savingDialog;
    SelectionFragment selectionFragment;
    LayersPreviewFragment layersPreviewFragment;
    int screenWidth;
    private int screenHeight;
    ImageView rotateArrow;
    LinearLayout contextMenu;
    float bottomButtonsTop;
    int contextMenuHeight;
    LinearLayout topButtons;
    LinearLayout bottomButtons;
    ImageView drawSimulation;
    LinearLayout framesContainer;
    LinearLayout toolsContainer;
    private ImageButton moreToolsButton;
    private Dialog fullscreenDialog;
    DragSwipeCallback dragCallback;
    ItemTouchHelper itemTouchHelper;
    RecyclerView framesList;
    FrameAdapter framesAdapter;
    Bitmap backgroundBitmap;
    ImageView framesPreviewBg;
    /**
     * Cancelled when playback starts, so the two never run together.
     */
    AsyncTask scrollPreviewTask;
    /**
     * The ProjectManager singleton; its current layer, draft and project back every frame
     * operation here.
     */
    ProjectManager projectSession;
    boolean frameSwitching;
    /**
     * Runs the frame animation; onPause cancels it with interruption allowed and clears
     * playbackActive.
     */
    AsyncTask<Void, Integer, Void> playbackTask;
    SingleTapTouchListener editTouchListener;
    /**
     * Width of one strip cell in pixels; onCreate rounds it up to an even number.
     */
    int framesItemWidth;
    /**
     * Saved and restored with the instance state under "thumbScaleFactor".
     */
    float thumbScaleFactor;
    /**
     * Map returned by AppUtils.cacheBitmap for the background; onCreate finishes the editor unless
     * it holds a "path" key, and a recreated editor rebuilds backgroundBitmap from it.
     */
    private HashMap backgroundBufferData;
    Runnable restoreRunnable;
    /**
     * Pixels between neighbouring strip cells; one scroll step is framesItemWidth + frameGap.
     */
    int frameGap = 2;
    /**
     * When true, most tool buttons call restoreEditingMode before doing their own work.
     */
    boolean editModeChanged = false;
    /**
     * Last colour chosen; saved with the instance state and set when the colour picker opens or
     * the eye dropper finishes.
     */
    int lastColor = Color.BLACK;
    /**
     * The drawing mode whose BrushHistory selection the brush holds; null until the view is ready.
     */
    DrawingView.DrawingMode brushMode;
    /**
     * Actions that need an initialized DrawingView; SELECT_CLIPART queues its action here when the
     * view is not yet INITIALIZED.
     */
    final List<Runnable> pendingActions = new LinkedList<Runnable>();
    RectF thumbRect = new RectF();
    /**
     * Strip positions. startLoadingFrames resets currentFrameIndex to 1 and hasPreviousFrame
     * treats 1 as the first frame, so position 0 is never a drawing frame here.
     */
    int prevFrameIndex = 1;
    int currentFrameIndex = 1;
    /**
     * The strip position under the screen centre while the strip scrolls, read by the live
     * preview task on its own thread.
     */
    volatile int pendingFrameIndex = 1;
    boolean awaitingTouchDown = true;
    RecyclerView.OnScrollListener scrollListener = null;
    /**
     * When false, refreshFrameList and deleteFrame clear both neighbour paths instead of loading
     * layers 2 and 3.
     */
    boolean showNeighborFrames = true;
    /**
     * Pushes the drawing view's colour into the preview swatch; others reach it through
     * getUpdateColorPreview.
     */
    private Runnable updateColorPreview = new Runnable() {
        @Override
        public final void run() {
            refreshColorPreview(EditorActivity.this);
        }
    };
    boolean transitionRunning = false;
    /**
     * Cleared by snapToCenteredFrame once a frame sits exactly in the centre slot.
     */
    boolean scrollPending = false;
    /**
     * Set when the play button is pressed and cleared in onPause.
     */
    boolean playbackActive = false;
    private int frameMargin = 0;
    boolean pendingRefresh = false;
    int currentTool = 0;
    /**
     * Saved and restored with the instance state.
     */
    boolean medialLayersChecked = true;
    boolean selectionFragmentOpened = false;
    boolean layersFragmentOpened = false;
    /**
     * When true, onResume shows savingDialog again if it was hidden.
     */
    boolean saving = false;
    /**
     * Tracks the context menu arrow state; toggleContextMenu flips it before starting the
     * animation.
     */
    boolean contextMenuExpanded = false;
    /**
     * Set by markToolsPanelOpen and cleared at once by hideToolsPanel, before its collapse
     * animation ends.
     */
    private boolean toolsPanelOpen = false;
    private boolean moreToolsInitialized = false;
    boolean layersRevealed = false;
    SelectionFragment.SelectionListener selectionListener = new SelectionFragment.SelectionListener(this);
    RecyclerView.OnItemTouchListener playbackTouchListener = new NoOpTouchListener();
    private ColorModel.ColorSelectionHandler colorChangeCallback = new ColorModel.ColorSelectionHandler(this);
    private ColorModel.EditingModeSwitcher colorDismissCallback = new ColorModel.EditingModeSwitcher(this);
    /**
     * The editing mode that restoreEditingMode puts back; the brush, eraser, fill and shape paths
     * set it.
     */
    public DrawingView.EditingMode editingMode = DrawingView.EditingMode.BRUSH;
    /**
     * Lays out strip cells with the gap and end margins computed in FrameSpacingDecoration.
     */
    FrameSpacingDecoration frameDecoration = new FrameSpacingDecoration();

    /**
     * Flips the context menu arrow. It turns 180 degrees over 200 ms on open and back to 0 on close.
     * The listeners finish showing or hiding the menu.
     */
    static void toggleContextMenu(EditorActivity activity) {
        // The flag changes before the animation starts, so a second tap during the 200 ms sees the
        // new state and reverses it.
        if (!activity.contextMenuExpanded) {
            activity.contextMenuExpanded = true;
            activity.rotateArrow.animate().rotation(180.0F).setDuration(200L).setListener(new ContextMenuShowListener(activity));
        } else {
            activity.contextMenuExpanded = false;
            // No duration is set here, so the close uses the view animator's current duration.
            activity.rotateArrow.animate().rotation(0.0F).setListener(new ContextMenuHideListener(activity));
        }
    }

    /**
     * Sets layersRevealed and always returns true; showDrawingAfterPreview clears the flag again.
     */
    static boolean markLayersRevealed(EditorActivity activity) {
        activity.layersRevealed = true;
        return true;
    }

    /**
     * Shows the current frame's image in the drawSimulation view over the canvas, then starts a
     * 200 ms transition; the listeners fade the bars and finish the switch to the layer preview.
     */
    static void openLayersPreview(EditorActivity activity) {
        int start = activity.projectSession.getCurrentLayer().getStart();
        int scale = activity.projectSession.getCurrentLayer().getScale();
        // Strip position maps to layer item start + scale * (count - currentFrameIndex); with
        // start 0, scale 1, count 10 and currentFrameIndex 3 this reads item 7.
        int offset = activity.projectSession.getCurrentLayer().getCount() - activity.currentFrameIndex;
        String framePath = FrameCache.getInstance().getFramePath(activity.projectSession.layerIndex, start + scale * offset, false);
        Bitmap frameBitmap = null;
        // A missing cached path leaves the image view with whatever it showed before.
        if (framePath != null) {
            frameBitmap = AppUtils.loadBitmap(framePath);
        }
        // The image is placed at the canvas rectangle, shifted down by the on-screen bottom edge
        // of the top bar.
        final Rect rect = new Rect();
        activity.topButtons.getGlobalVisibleRect(rect);
        final RectF canvasRect = activity.drawingView.getCanvasRect();
        activity.drawSimulation.setX(canvasRect.left);
        activity.drawSimulation.setY(rect.bottom + canvasRect.top);
        activity.drawSimulation.getLayoutParams().width = (int) canvasRect.width();
        activity.drawSimulation.getLayoutParams().height = (int) canvasRect.height();
        if (frameBitmap != null) {
            activity.drawSimulation.setImageBitmap(frameBitmap);
        }
        // Width and height were written into the layout params directly, so a new layout pass is
        // needed for them to take effect.
        activity.drawSimulation.requestLayout();
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(200L);
        animator.addListener(new LayersPreviewTransitionListener(activity, animator));
        animator.addUpdateListener(new BarsFadeOutListener(activity));
        animator.start();
    }

    public static Runnable getUpdateColorPreview(EditorActivity activity) {
        return activity.updateColorPreview;
    }

    public static boolean markEditModeChanged(EditorActivity activity) {
        activity.editModeChanged = true;
        return true;
    }

    /**
     * Starts the brush picker with the current colour, brush history, eraser flag and session id;
     * the result comes back as SELECT_BRUSH.
     */
    static void openBrushDialog(EditorActivity activity) {
        final Intent intent = new Intent(activity, SelectBrushDialog.class);
        intent.putExtra("extra.brush.color", activity.drawingView.color);
        // The project folder is set on BrushHistory before the history is written into the intent.
        BrushHistory.setProjectFolderPath(activity.drawingView.drawingState.project.getRootFolder().getPath() + "/");
        intent.putExtra("extra.brush.history", activity.drawingView.brushHistory);
        intent.putExtra("extra.is.eraser", activity.drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE);
        intent.putExtra("extra.draw.session.id", activity.drawSessionId);
        activity.startActivityForResult(intent, RequestCode.SELECT_BRUSH.toInt());
    }

    /**
     * Picks the shape settings to show first: the controller's currentParams, otherwise the params
     * of a ShapeOverlay or LineOverlay that has them, otherwise black, thickness 20, stroke.
     */
    static void openShapeDialog(EditorActivity activity) {
        ShapeOverlayController shapeController = activity.drawingView.shapeController;
        Overlay overlay = shapeController.overlay;
        ShapeParams currentParams;
        if (shapeController.currentParams != null) {
            currentParams = shapeController.currentParams;
        } else if (overlay != null && (!(overlay instanceof ShapeOverlay) || ((ShapeOverlay) overlay).getParams() != null)
                && (!(overlay instanceof LineOverlay) || ((LineOverlay) overlay).getParams() != null)) {
            if (overlay instanceof ShapeOverlay) {
                currentParams = ((ShapeOverlay) overlay).getParams();
            } else if (overlay instanceof LineOverlay) {
                currentParams = ((LineOverlay) overlay).getParams();
            } else {
                // An overlay of any other type leaves currentParams null, so the dialog gets the
                // fixed values below.
                currentParams = null;
            }
        } else {
            ShapeParams.Builder builder = new ShapeParams.Builder().setOpacity(255);
            builder.color = Color.BLACK;
            builder.thickness = 20.0F;
            builder.stroke = true;
            currentParams = builder.build();
        }
        final Intent intent = new Intent(activity, SelectShapeDialog.class);
        intent.putExtra("extra.brush.color", activity.drawingView.color);
        intent.putExtra("drawingSessionId", activity.drawSessionId);
        intent.putExtra("extra_eraser_mode", activity.drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE);
        if (currentParams != null) {
            // Opacity is taken as the alpha byte of the params colour, e.g. 0x80FF0000 gives 128.
            intent.putExtra("extra.previous.opacity", Color.alpha(currentParams.getColor()));
            intent.putExtra("extra.previous.thickness", currentParams.getSize());
            intent.putExtra("extra.previous.stroke", currentParams.isStroke());
        } else {
            intent.putExtra("extra.previous.opacity", 255);
            intent.putExtra("extra.previous.thickness", 20);
            intent.putExtra("extra.previous.stroke", true);
        }
        activity.startActivityForResult(intent, RequestCode.SELECT_SHAPE.toInt());
    }

    /**
     * Copies the drawing view's colour into the preview swatch.
     */
    static void refreshColorPreview(EditorActivity activity) {
        activity.colorPickerPreview.setColor(activity.drawingView.color);
    }

    // Finds the frame under the screen center and either selects it or scrolls it into the center.
    static void snapToCenteredFrame(EditorActivity activity, int direction) {
        // The probe point is the horizontal screen centre, 30 pixels below the strip's top.
        View child = activity.framesList.findChildViewUnder(activity.screenWidth / 2, activity.framesList.getY() + 30.0F);
        int[] location = new int[2];
        // No child under the centre means the probe hit a gap, so a neighbour is looked up
        // instead.
        if (child != null) {
            activity.currentFrameIndex = activity.framesList.getChildPosition(child);
            child.getLocationOnScreen(location);
        } else {
            View neighbor;
            // The first retry moves the probe by frameGap in the scroll direction.
            if (direction > 0) {
                neighbor = activity.framesList.findChildViewUnder(activity.screenWidth / 2 + activity.frameGap, activity.framesList.getY() + 30.0F);
            } else {
                neighbor = activity.framesList.findChildViewUnder(activity.screenWidth / 2 - activity.frameGap, activity.framesList.getY() + 30.0F);
            }
            // The second retry moves one cell width right, or left when the right-hand view is
            // position 0.
            if (neighbor == null) {
                neighbor = activity.framesList.findChildViewUnder(activity.screenWidth / 2 + activity.framesItemWidth, activity.framesList.getY() + 30.0F);
                if (activity.framesList.getChildPosition(neighbor) == 0) {
                    neighbor = activity.framesList.findChildViewUnder(activity.screenWidth / 2 - activity.framesItemWidth, activity.framesList.getY() + 30.0F);
                }
            }
            // Nothing found either way leaves the strip as it is.
            if (neighbor == null) {
                return;
            }
            activity.currentFrameIndex = activity.framesList.getChildPosition(neighbor);
            neighbor.getLocationOnScreen(location);
        }
        // Distance from the centre slot's left edge, (screenWidth - framesItemWidth) / 2, to the
        // child; with a 1080 screen and 200 cell the slot starts at 440, so a child at 400 gives
        // offset 40.
        int offset = (activity.screenWidth - activity.framesItemWidth) / 2 - location[0];
        // Only an exact centre selects the frame; any other offset only starts a scroll and leaves
        // scrollPending set.
        if (offset == 0) {
            activity.scrollPending = false;
            activity.refreshFrameList(activity.currentFrameIndex);
            // The open selection fragment is switched to the new frame: its overlay, controller
            // and cut bitmap are reset and both bitmaps reloaded from the frame's foreground.
            if (activity.selectionFragmentOpened) {
                FrameItem item = (FrameItem) activity.framesAdapter.getItem(activity.currentFrameIndex);
                if (item != null) {
                    activity.selectionFragment.frameIndex = activity.currentFrameIndex;
                    activity.selectionFragment.nextFramePath = activity.nextFramePath;
                    activity.selectionFragment.prevFramePath = activity.prevFramePath;
                    activity.selectionFragment.selectionOverlay.reset();
                    activity.selectionFragment.selectionController.clear();
                    activity.selectionFragment.cutBitmap = null;
                    activity.selectionFragment.setSourceBitmap(AppUtils.loadBitmap(item.getForegroundBitmapPath()));
                    activity.selectionFragment.setFrameBitmap(AppUtils.loadBitmap(item.getForegroundBitmapPath()));
                }
            }
            // The scroll preview is hidden after 250 ms.
            activity.drawingView.postDelayed(new ScrollPreviewHider(activity), 250L);
        } else if (direction < 0) {
            // Scrolling back with the child right of centre: offset -40 and a 202 step scroll by
            // -162, which centres the item before the found one.
            if (offset < 0) {
                activity.framesList.smoothScrollBy(-(offset + (activity.framesItemWidth + activity.frameGap)), 0);
            } else {
                // Scrolling back with the child left of centre: offset 40 scrolls by -40 and
                // centres the found child.
                activity.framesList.smoothScrollBy(-offset, 0);
            }
        } else if (offset < 0) {
            // Scrolling forward with offset -40 scrolls by 40, centring the found child.
            activity.framesList.smoothScrollBy(-offset, 0);
        } else {
            // Scrolling forward with offset 40 scrolls by 202 - 40 = 162, centring the item after
            // the found one.
            activity.framesList.smoothScrollBy(activity.framesItemWidth + activity.frameGap - offset, 0);
        }
    }

    /**
     * Inserts a copy of the frame at sourcePosition at strip position position, copies its
     * thumbnail and selects the new frame.
     */
    static void cloneFrame(EditorActivity activity, int position, int sourcePosition) {
        String thumbName = createThumbName();
        FrameItem item = (FrameItem) activity.framesAdapter.getItem(position);
        // Both layer indexes use the adapter count before insertItem; with 6 items, position 2 and
        // source 3, a blank item goes in at index 4 and takes the item at index 3.
        activity.projectSession.getCurrentLayer()
                .insertItemWithImage(Bitmap.createBitmap(activity.canvasWidth, activity.canvasHeight, Bitmap.Config.ARGB_8888),
                activity.framesAdapter.getItemCount() - position);
        activity.projectSession.getCurrentLayer().setItem(activity.framesAdapter.getItemCount() - position,
                activity.projectSession.getCurrentLayer().getItem(activity.framesAdapter.getItemCount() - sourcePosition));
        // The project is saved before the thumbnail copy, so a failed copy leaves the layer
        // changed but the strip without the new item.
        activity.projectSession.project.save();
        if (item.getFrameThumbPath() != null) {
            File sourceThumb = new File(item.getFrameThumbPath());
            File thumbCopy = new File(tempResDirPath + "/" + thumbName);
            try {
                thumbCopy.createNewFile();
                AppUtils.copyFile(sourceThumb, thumbCopy);
                // Java evaluates the arguments first, so getItemPath also sees the count from
                // before the insertion.
                activity.framesAdapter.insertItem(position,
                        new FrameItem(activity.projectSession.getCurrentLayer().getItemPath(activity.framesAdapter.getItemCount() - position),
                        tempResDirPath + "/" + thumbName,
                        new GlideLoader.GlideSignature(new Random().nextInt())));
                activity.framesAdapter.notifyItemInserted(position);
                // refreshFrameList runs before currentFrameIndex becomes position, so its
                // neighbour checks read the old index.
                activity.refreshFrameList(position);
                // Shifts the strip by whole cells; with currentFrameIndex 5, position 3 and a 202
                // step it scrolls 404 pixels.
                activity.framesList.scrollBy((activity.currentFrameIndex - position) * (activity.framesItemWidth + activity.frameGap), 0);
                activity.currentFrameIndex = position;
                if (activity.selectionFragmentOpened) {
                    FrameItem currentItem = (FrameItem) activity.framesAdapter.getItem(activity.currentFrameIndex);
                    if (currentItem != null) {
                        activity.selectionFragment.frameIndex = activity.currentFrameIndex;
                        activity.selectionFragment.nextFramePath = activity.nextFramePath;
                        activity.selectionFragment.prevFramePath = activity.prevFramePath;
                        activity.selectionFragment.selectionOverlay.reset();
                        activity.selectionFragment.selectionController.clear();
                        activity.selectionFragment.cutBitmap = null;
                        activity.selectionFragment.setSourceBitmap(AppUtils.loadBitmap(currentItem.getForegroundBitmapPath()));
                        activity.selectionFragment.setFrameBitmap(AppUtils.loadBitmap(currentItem.getForegroundBitmapPath()));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(activity, "Something went wrong.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds and shows a colour picker with opacity and history enabled, seeded with color as both
     * the initial and current colour.
     */
    static void showColorPicker(EditorActivity activity, ColorModel.ColorSelectionHandler selectionHandler,
            ColorModel.EditingModeSwitcher modeSwitcher, int color) {
        final ColorPickerDialog.ColorPickerBuilder builder = new ColorPickerDialog.ColorPickerBuilder();
        builder.selectionHandler = selectionHandler;
        builder.initialColor = color;
        builder.currentColor = color;
        builder.showOpacity = true;
        builder.showHistory = true;
        builder.modeSwitcher = modeSwitcher;
        final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(activity, builder.selectionHandler, builder.modeSwitcher,
                builder.initialColor, builder.currentColor, builder.showOpacity, builder.showHistory, (byte) 0);
        if (!colorPickerDialog.isShowing()) {
            colorPickerDialog.show();
        }
    }

    /**
     * Sets transitionRunning and returns the same value.
     */
    public static boolean setTransitionRunning(EditorActivity activity, boolean running) {
        activity.transitionRunning = running;
        return running;
    }

    static boolean markMoreToolsInitialized(EditorActivity activity) {
        activity.moreToolsInitialized = true;
        return true;
    }

    static boolean markToolsPanelOpen(EditorActivity activity) {
        activity.toolsPanelOpen = true;
        return true;
    }

    /**
     * Reuses the fragment tagged "LayersPreviewMainFragment" if one exists, gives it the current
     * frame and a callback, and adds or shows it.
     */
    static void showLayersPreviewFragment(EditorActivity activity) {
        activity.layersPreviewFragment = (LayersPreviewFragment) activity.getFragmentManager().findFragmentByTag("LayersPreviewMainFragment");
        if (activity.layersPreviewFragment == null) {
            activity.layersPreviewFragment = new LayersPreviewFragment();
        }
        // The fragment counts frames the other way; 6 items with currentFrameIndex 2 give
        // frameIndex 3.
        activity.layersPreviewFragment.frameIndex = activity.framesAdapter.getItemCount() - 1 - activity.currentFrameIndex;
        activity.layersPreviewFragment.frameCallback = new LayersPreviewFragment.FrameCallback(activity);
        final FragmentTransaction beginTransaction = activity.getFragmentManager().beginTransaction();
        // An added but hidden fragment is shown again instead of being added twice.
        if (!activity.layersPreviewFragment.isAdded()) {
            beginTransaction.add(R.id.layers_preview_fragment, activity.layersPreviewFragment, "LayersPreviewMainFragment");
        } else if (!activity.layersPreviewFragment.isVisible()) {
            beginTransaction.show(activity.layersPreviewFragment);
        }
        beginTransaction.commit();
    }

    /**
     * The adapter gets a read-only view of the drawing layers wrapped in ReverseList; getCount
     * still reads the live list's size.
     */
    static void createLayersAdapter(EditorActivity activity) {
        List layers = Collections.unmodifiableList(activity.drawingView.drawingState.layers);
        ReverseList reversedLayers = new ReverseList<>(layers);
        activity.layersAdapter = activity.new LayersAdapter(reversedLayers);
    }

    static void notifyLayersChanged(EditorActivity activity) {
        activity.layersAdapter.notifyDataSetChanged();
    }

    public static DrawingView getDrawingView(EditorActivity activity) {
        return activity.drawingView;
    }

    /**
     * Removes the strip item and its layer item, saves, then moves the selection or reloads the
     * neighbours depending on where the deleted frame was.
     */
    static void deleteFrame(EditorActivity activity, int position) {
        // Count before removal; it is decremented below to give the last position before removal.
        int itemCount = activity.framesAdapter.getItemCount();
        activity.framesAdapter.removeItem(position);
        // Uses the count after removal: 6 items, delete position 2, so layer index 5 - 2 = 3 is
        // set to null.
        activity.projectSession.getCurrentLayer().setItem(activity.framesAdapter.getItemCount() - position, null);
        activity.projectSession.project.save();
        if (position == activity.currentFrameIndex) {
            // Deleting the current frame when it was the last one steps back one position;
            // otherwise the next frame slides into the same position.
            if (position == --itemCount) {
                activity.currentFrameIndex--;
            }
            activity.refreshFrameList(activity.currentFrameIndex);
            if (activity.selectionFragmentOpened) {
                FrameItem item = (FrameItem) activity.framesAdapter.getItem(activity.currentFrameIndex);
                if (item != null) {
                    activity.selectionFragment.frameIndex = activity.currentFrameIndex;
                    activity.selectionFragment.nextFramePath = activity.nextFramePath;
                    activity.selectionFragment.prevFramePath = activity.prevFramePath;
                    activity.selectionFragment.selectionOverlay.reset();
                    activity.selectionFragment.selectionController.clear();
                    activity.selectionFragment.cutBitmap = null;
                    activity.selectionFragment.setSourceBitmap(AppUtils.loadBitmap(item.getForegroundBitmapPath()));
                    activity.selectionFragment.setFrameBitmap(AppUtils.loadBitmap(item.getForegroundBitmapPath()));
                }
            }
        } else {
            // A deleted frame before the current one moves the current frame down one position;
            // the strip is scrolled one cell unless the current frame was the last position.
            if (position < activity.currentFrameIndex) {
                if (activity.currentFrameIndex != --itemCount) {
                    activity.framesList.scrollBy(activity.framesItemWidth + activity.frameGap, 0);
                }
                activity.currentFrameIndex--;
            }
            // The current frame is unchanged, so only layers 2 and 3 need reloading for the new
            // neighbours.
            if (activity.showNeighborFrames) {
                FrameItem nextItem = (FrameItem) activity.framesAdapter.getItem(activity.currentFrameIndex + 1);
                if (activity.hasNextFrame() && nextItem != null && nextItem.getForegroundBitmapPath() != null) {
                    activity.nextFramePath = nextItem.getForegroundBitmapPath();
                    activity.loadLayerBitmap(2, nextItem.getForegroundBitmapPath());
                } else {
                    activity.nextFramePath = "";
                    Collections.unmodifiableList(activity.drawingView.drawingState.layers).get(2).clear();
                }
                FrameItem prevItem = (FrameItem) activity.framesAdapter.getItem(activity.currentFrameIndex - 1);
                if (activity.hasPreviousFrame() && prevItem != null && prevItem.getForegroundBitmapPath() != null) {
                    activity.prevFramePath = prevItem.getForegroundBitmapPath();
                    activity.loadLayerBitmap(3, prevItem.getForegroundBitmapPath());
                } else {
                    activity.prevFramePath = "";
                    Collections.unmodifiableList(activity.drawingView.drawingState.layers).get(3).clear();
                }
                activity.drawingView.invalidate();
            } else {
                activity.nextFramePath = "";
                activity.prevFramePath = "";
            }
            // The open selection keeps its work and only has its frame index, neighbour paths and
            // neighbour frames updated.
            if (activity.selectionFragmentOpened) {
                activity.selectionFragment.selectionController.frameIndex = activity.currentFrameIndex;
                activity.selectionFragment.nextFramePath = activity.nextFramePath;
                activity.selectionFragment.prevFramePath = activity.prevFramePath;
                activity.selectionFragment.selectionController.nextFramePath = activity.nextFramePath;
                activity.selectionFragment.selectionController.prevFramePath = activity.prevFramePath;
                activity.selectionFragment.selectionController.reloadFrames();
                activity.selectionFragment.selectionController.selectionView.invalidate();
            }
        }
    }

    /**
     * Sets layersFragmentOpened and returns the same value.
     */
    public static boolean setLayersFragmentOpened(EditorActivity activity, boolean opened) {
        activity.layersFragmentOpened = opened;
        return opened;
    }

    public static LinearLayout getTopButtons(EditorActivity activity) {
        return activity.topButtons;
    }

    /**
     * Inserts a blank frame of canvas size at strip position position and makes it the current
     * frame.
     */
    static void insertEmptyFrame(EditorActivity activity, int position) {
        Bitmap emptyBitmap = Bitmap.createBitmap(activity.canvasWidth, activity.canvasHeight, Bitmap.Config.ARGB_8888);
        // Same reversed index rule as cloneFrame: with 6 items and position 2 the blank item is
        // layer index 4.
        activity.projectSession.getCurrentLayer().insertItemWithImage(emptyBitmap, activity.framesAdapter.getItemCount() - position);
        activity.projectSession.project.save();
        // The new item gets a random Glide signature so a cached thumbnail for the same path is
        // not reused.
        activity.framesAdapter.insertItem(position,
                new FrameItem(activity.projectSession.getCurrentLayer().getItemPath(activity.framesAdapter.getItemCount() - position),
                activity.projectSession.getCurrentLayer().getItemThumbPath(activity.framesAdapter.getItemCount() - position),
                new GlideLoader.GlideSignature(new Random().nextInt())));
        activity.framesAdapter.notifyItemInserted(position);
        // The strip is shifted by whole cells before currentFrameIndex is overwritten, since the
        // shift needs the old index.
        activity.framesList.scrollBy((activity.currentFrameIndex - position) * (activity.framesItemWidth + activity.frameGap), 0);
        activity.currentFrameIndex = position;
        activity.refreshFrameList(position);
        if (activity.selectionFragmentOpened) {
            FrameItem item = (FrameItem) activity.framesAdapter.getItem(activity.currentFrameIndex);
            if (item != null) {
                activity.selectionFragment.frameIndex = activity.currentFrameIndex;
                activity.selectionFragment.nextFramePath = activity.nextFramePath;
                activity.selectionFragment.prevFramePath = activity.prevFramePath;
                activity.selectionFragment.selectionOverlay.reset();
                activity.selectionFragment.selectionController.clear();
                activity.selectionFragment.cutBitmap = null;
                activity.selectionFragment.setSourceBitmap(AppUtils.loadBitmap(item.getForegroundBitmapPath()));
                activity.selectionFragment.setFrameBitmap(AppUtils.loadBitmap(item.getForegroundBitmapPath()));
            }
        }
    }

    public static LinearLayout getBottomButtons(EditorActivity activity) {
        return activity.bottomButtons;
    }

    public static ProjectManager getProjectSession(EditorActivity activity) {
        return activity.projectSession;
    }

    /**
     * Sets lastColor and returns the same value.
     */
    public static int setLastColor(EditorActivity activity, int color) {
        activity.lastColor = color;
        return color;
    }

    public static FrameAdapter getFramesAdapter(EditorActivity activity) {
        return activity.framesAdapter;
    }

    /**
     * Hides the editor bars and canvas and opens a selection fragment on a copy of the current
     * layer, with the neighbour paths, canvas rectangle and camera bounds.
     */
    static void openSelection(EditorActivity activity) {
        // The shape controller's overlay is applied before the layer bitmap is copied.
        activity.drawingView.shapeController.applyOverlay();
        activity.topButtons.setVisibility(View.INVISIBLE);
        activity.bottomButtons.setVisibility(View.INVISIBLE);
        activity.drawingView.setVisibility(View.INVISIBLE);
        activity.drawingView.invalidate();
        selectionBitmap = activity.drawingView.drawingState.currentLayer.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        activity.selectionFragment = new SelectionFragment();
        // Bitmap.copy returns null when the copy fails; the fragment then gets no frame data.
        if (selectionBitmap != null) {
            activity.selectionFragment.frameIndex = activity.currentFrameIndex;
            final SelectionFragment fragment = activity.selectionFragment;
            final Bitmap sourceBitmap = fragment.sourceBitmap = selectionBitmap;
            // A fragment whose view already exists is given the bitmap at once; otherwise only the
            // field is set.
            if (fragment.viewCreated) {
                fragment.setSourceBitmap(sourceBitmap);
            }
            activity.selectionFragment.nextFramePath = activity.nextFramePath;
            activity.selectionFragment.prevFramePath = activity.prevFramePath;
            final RectF canvasRect = activity.drawingView.getCanvasRect();
            // A copy is passed, so later changes to the canvas rectangle do not reach the
            // fragment.
            activity.selectionFragment.drawingRect = new RectF(canvasRect);
            activity.selectionFragment.frameRect = activity.drawingView.camera.bounds;
        }
        final Intent intent = activity.getIntent();
        if (intent.hasExtra("editing_data")) {
            activity.selectionFragment.editingData = intent.getParcelableExtra("editing_data");
        }
        // A retained fragment survives a configuration change along with its fields.
        activity.selectionFragment.setRetainInstance(true);
        activity.selectionFragment.selectionListener = activity.selectionListener;
        final FragmentTransaction beginTransaction = activity.getFragmentManager().beginTransaction();
        // The tag is what onBackPressed uses to find and remove this fragment.
        beginTransaction.replace(R.id.selection_fragment, activity.selectionFragment, "SelectionMainFragment");
        activity.selectionFragmentOpened = true;
        beginTransaction.commit();
    }

    /**
     * Gives the drawing view the brush that BrushHistory holds for the current drawing mode, and
     * records that mode in brushMode.
     */
    static void applyBrushSelection(EditorActivity activity) {
        final DrawingView drawingView = activity.drawingView;
        final BrushHistory brushHistory = drawingView.brushHistory;
        final boolean eraser = drawingView.getDrawingMode() == DrawingView.DrawingMode.ERASE;
        final int selectedBrushId = brushHistory.getSelectedBrushId(eraser);
        final Brush brush = Brush.create(activity, selectedBrushId);
        final Brush.Params brushSelectedParams = brushHistory.getBrushSelectedParams(selectedBrushId, eraser);
        if (brush != null) {
            // Brush id 21 is cast to StickerBrush and gets the selected sticker's key, decoded
            // bitmap and index.
            if (selectedBrushId == 21) {
                final int selectedStickerIndex = brushHistory.getSelectedStickerIndex();
                final StickerResources stickers = StickerResources.get(activity, "drawing");
                ((StickerBrush) brush).setImageKey(stickers.getSticker(selectedStickerIndex));
                ((StickerBrush) brush).setStickerBitmap(ImageUtil.decode(stickers.getStickerData(selectedStickerIndex)));
                ((StickerBrush) brush).stampIndex = selectedStickerIndex;
            }
            else if (selectedBrushId == 22) {
                ((ShapeBrush) brush).shapePath = brushHistory.getSelectedShapeName();
            }
        }
        drawingView.setBrush(brush);
        // The history's stored params take the drawing view's current colour before being applied.
        brushSelectedParams.setColorRGB(drawingView.color);
        drawingView.setBrushParams(brushSelectedParams);
        activity.brushMode = drawingView.getDrawingMode();
    }

    /**
     * Puts back the editing mode kept in editingMode and clears editModeChanged.
     */
    static void restoreEditingMode(EditorActivity activity) {
        activity.drawingView.setEditingMode(activity.editingMode);
        activity.drawingView.invalidate();
        activity.editModeChanged = false;
    }

    public static boolean isToolsPanelOpen(EditorActivity activity) {
        return activity.toolsPanelOpen;
    }

    public static int getCurrentFrameIndex(EditorActivity activity) {
        return activity.currentFrameIndex;
    }

    /**
     * Reverses openLayersPreview: hides the simulated frame, shows the canvas and fades the bars
     * back to full alpha.
     */
    public static void showDrawingAfterPreview(EditorActivity editorActivity) {
        editorActivity.drawSimulation.setVisibility(View.INVISIBLE);
        editorActivity.drawingView.setVisibility(View.VISIBLE);
        editorActivity.drawingView.invalidate();
        editorActivity.bottomButtons.animate().alpha(1.0f);
        editorActivity.framesContainer.animate().alpha(1.0f);
        editorActivity.topButtons.animate().alpha(1.0f);
        editorActivity.layersRevealed = false;
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(editorActivity);
        // onBackPressed sets this flag when the layer preview closes, so the frames are reloaded
        // from the project.
        if (defaultSharedPreferences.getBoolean("is.from.preview", false)) {
            editorActivity.showLoadingDialog();
            editorActivity.startLoadingFrames(new FramesReloadCallback(editorActivity, defaultSharedPreferences));
        }
    }

    /**
     * Clears selectionFragmentOpened and always returns false.
     */
    public static boolean clearSelectionFragmentOpened(EditorActivity activity) {
        activity.selectionFragmentOpened = false;
        return false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Full screen is set before the content view exists.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Both initialisers run before super.onCreate and before the content view exists.
        RenlenexContext.init(this);
        SvgLoader.init(this);
        super.onCreate(bundle);
        setContentView(R.layout.editor_activity);
        // Screen size in pixels; the strip centring and the layer preview slide use it.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point point = new Point();
        defaultDisplay.getSize(point);
        this.screenWidth = point.x;
        this.screenHeight = point.y;
        this.projectSession = ProjectManager.getInstance();
        this.framesContainer = (LinearLayout)this.findViewById(R.id.frames_container);
        this.rotateArrow = (ImageView)this.findViewById(R.id.rotate_anim);
        this.contextMenu = (LinearLayout)this.findViewById(R.id.context_menu);
        this.contextMenuHeight = this.contextMenu.getLayoutParams().height;
        this.contextMenu.setVisibility(View.INVISIBLE);
        this.drawSimulation = (ImageView)this.findViewById(R.id.draw_simulation);
        // Cleared on every create, so the first onResume after it does not reload frames.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is.from.preview", false).apply();
        this.drawingView = (DrawingView)this.findViewById(R.id.draw_bg);
        this.framesItemWidth = (int)this.getResources().getDimension(R.dimen.frames_list_wrapper_size);
        // An odd cell width is made even, e.g. 201 becomes 202, so half the cell is a whole number
        // of pixels.
        if (this.framesItemWidth % 2 != 0) {
            ++this.framesItemWidth;
        }

        // Creates the temp, projects and public folders when they are absent; mkdir makes only the
        // last folder of each path.
        File file = new File(tempResDirPath);
        if (!file.exists()){
            file.mkdir();
        }

        file = new File(projectsDirPath);
        if (!file.exists()){
            file.mkdir();
        }

        file = new File(animatorPublicDirPath);
        if (!file.exists()){
            file.mkdir();
        }

        // Keeps the bundle so the tool state can be restored once the drawing view is ready.
        this.restoreRunnable = new ToolStateRestorer(this, bundle);
        Project activeProject = null;
        // A non-null bundle means the activity is being recreated; the saved project and fields
        // are read back from it.
        if (bundle != null) {
            activeProject = (Project)bundle.getSerializable("activeProject");
            // The session lost its draft or project, so it is reopened from the saved DraftMeta;
            // without one, or if opening fails, the user is sent back to MainActivity.
            if (this.projectSession.draft == null || this.projectSession.project == null) {
                final DraftMeta activeDraftMeta = (DraftMeta)bundle.getSerializable("activeDraftMeta");
                DraftProvider.getInstance().getDrafts();
                if (activeDraftMeta == null) {
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                    final Intent intent = new Intent(this, MainActivity.class);
                    // MainActivity is reused and the activities above it are closed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    this.finish();
                    return;
                }
                if (!this.projectSession.openDraft(activeDraftMeta)) {
                    Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
                    final Intent intent2 = new Intent(this, MainActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent2);
                    this.finish();
                    return;
                }
            }
            this.selectionFragmentOpened = bundle.getBoolean("isSelectionFragmentOpened");
            this.layersFragmentOpened = bundle.getBoolean("isLayersFragmentOpened");
            this.medialLayersChecked = bundle.getBoolean("isMedialLayersChecked");
            this.saving = bundle.getBoolean("isSaving");
            // The saving dialog is rebuilt first so its saved state has a dialog to go into.
            if (bundle.containsKey("progressDialog")) {
                this.showSavingDialog();
                this.savingDialog.onRestoreInstanceState(bundle.getBundle("progressDialog"));
            }
            this.lastColor = bundle.getInt("lastColor");
            this.prevFrameIndex = bundle.getInt("prevFrameIndex");
            this.currentFrameIndex = bundle.getInt("currentFrameIndex");
            this.canvasWidth = bundle.getInt("canvasWidth");
            this.canvasHeight = bundle.getInt("canvasHeight");
            this.thumbScaleFactor = bundle.getFloat("thumbScaleFactor");
            // The background is rebuilt from the cached data at the restored canvas size.
            if (bundle.containsKey("backgroundLayerBitmapBufferData")) {
                this.backgroundBufferData = (HashMap) bundle.getSerializable("backgroundLayerBitmapBufferData");
                if (this.backgroundBufferData != null) {
                    this.backgroundBitmap = AppUtils.restoreBitmap(this.backgroundBufferData, this.canvasWidth, this.canvasHeight);
                }
            }
        }
        // Thumbnail bounds from the layer thumbnail dimensions.
        this.thumbRect.set(0.0f, 0.0f, (int)this.getResources().getDimension(R.dimen.drawing_layers_thumbnail_width), (int)this.getResources().getDimension(R.dimen.drawing_layers_thumbnail_height));
        this.drawingView.setUiFreeRectCallable(new Callable() {
            @Override
            public final Object call() throws Exception {
                RectF freeRect;
                // In landscape the free area excludes the top bar's width on the left and the undo
                // button plus frame list on the right. Portrait uses the whole drawing view.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    final int width = getTopButtons(EditorActivity.this).getWidth();
                    final int listWidth = findViewById(R.id.frame_list).getWidth();
                    final int rightWidth = findViewById(R.id.btn_undo).getWidth() + listWidth;
                    freeRect = new RectF(width, 0.0f, getDrawingView(EditorActivity.this).getWidth() - rightWidth, getDrawingView(EditorActivity.this).getHeight());
                } else {
                    freeRect = new RectF(0.0f, 0.0f, getDrawingView(EditorActivity.this).getWidth(), getDrawingView(EditorActivity.this).getHeight());
                }
                return freeRect;
            }
        });

        this.framesPreview = (ImageView)this.findViewById(R.id.frames_preview);
        this.framesPreviewBg = (ImageView)this.findViewById(R.id.frames_preview_bg);
        this.drawingView.setOnInitializedListener(new DrawingViewReadyListener(this));
        this.drawingView.setTextEditListener(new DrawModeChangeListener(this));
        // A colour taken with the eye dropper becomes the last colour, which a recreated editor keeps.
        this.drawingView.completeCallback = new Runnable() {
            @Override
            public final void run() {
                setLastColor(EditorActivity.this, drawingView.color);
            }
        };
        this.drawingView.callbacks.add(new DrawingView.DrawingViewCallback(this));
        // No saved project: a fresh start that builds the canvas from the session's project.
        if (activeProject == null) {
            final Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                this.entrySource = extras.getString("cumming.from");
                if (this.entrySource != null) {
                    // Opening a draft or an unsaved project is logged as an edit; any other entry
                    // source is logged as a new project.
                    if (this.entrySource.equals("draft") || this.entrySource.equals("from_non_saved-project")) {
                        AnalyticsTracker.logEditProject(this.projectSession.project.getProjectRealName(), this.projectSession.draft.getSource().toString(), this.projectSession.draft.getLocation().toString(), this.projectSession.project.getBaseProject(0), this.entrySource.equals("from_non_saved-project"));
                    }
                    else {
                        AnalyticsTracker.logCreateProject(this.projectSession.project.getProjectRealName(), this.entrySource, "portrait", "photo", this.projectSession.project.getFramesLength());
                    }
                }
            }
            Bitmap layerItem = null;
            if (this.projectSession.project != null) {
                // Layer item (0, 0) becomes the background, and the project's frame size becomes
                // the canvas size.
                layerItem = this.projectSession.project.getLayerItem(0, 0);
                this.canvasWidth = this.projectSession.project.frameWidth;
                this.canvasHeight = this.projectSession.project.frameHeight;
            }
            if (layerItem != null) {
                this.backgroundBufferData = AppUtils.cacheBitmap(this.getString(R.string.tmp_dir_common), "drawing_bg_" + System.currentTimeMillis(), layerItem, this);
                // The background must be cached to a file; without a "path" entry the editor shows
                // a message and finishes.
                if (this.backgroundBufferData == null || !this.backgroundBufferData.containsKey("path")) {
                    UiHelper.showMessageFromResource(this, R.string.try_again);
                    // finish only schedules closing, so the view wiring below still runs.
                    this.finish();
                }
                else {
                    this.backgroundBitmap = layerItem.copy(Bitmap.Config.ARGB_8888, false);
                    final DrawingView view1 = this.drawingView;
                    final DrawingSettings settings = new DrawingSettings();
                    final int width = layerItem.getWidth();
                    final int height = layerItem.getHeight();
                    // Old layers are released and the view is reset to UNINITIALIZED before
                    // prepare.
                    if (view1.drawingState != null) {
                        view1.drawingState.releaseLayers();
                    }
                    view1.initState = DrawingView.State.UNINITIALIZED;
                    view1.prepare();
                    // The INITIALIZING check stops a second build task from being started.
                    if (view1.initState != DrawingView.State.INITIALIZING) {
                        view1.initState = DrawingView.State.INITIALIZING;
                        final DrawingView.NewProjectTask sourceTask = new DrawingView.NewProjectTask(view1, width, height, layerItem, settings);
                        final Void[] params = new Void[0];
                        // The task goes through AsyncTaskInstrumentation when it is an AsyncTask;
                        // otherwise its own execute is called.
                        if (!(sourceTask instanceof AsyncTask)) {
                            sourceTask.execute(params);
                        } else {
                            AsyncTaskInstrumentation.execute((AsyncTask) sourceTask, params);
                        }
                    }
                }
            }
            else {
                UiHelper.showMessageFromResource(this, R.string.try_again);
                this.finish();
            }
        }
        else {
            // Recreation path: the saved project's history is restored instead of building a new
            // canvas.
            final DrawingView view1 = this.drawingView;
            if (view1.drawingState != null) {
                view1.drawingState.releaseLayers();
            }
            view1.initState = DrawingView.State.UNINITIALIZED;
            view1.prepare();
            if (view1.initState != DrawingView.State.INITIALIZING) {
                view1.initState = DrawingView.State.INITIALIZING;
                new DrawingView.RestoreHistoryTask(view1, activeProject).start(new Void[0]);
            }
        }
        this.topButtons = (LinearLayout)this.findViewById(R.id.top_buttons);
        this.findViewById(R.id.btn_undo).setOnClickListener(new UndoClickListener(this));
        this.findViewById(R.id.btn_redo).setOnClickListener(new RedoClickListener(this));
        final ImageButton doneButton = (ImageButton)this.findViewById(R.id.btn_done);
        this.findViewById(R.id.btn_home).setOnClickListener(this.createToolListener(R.id.btn_home));
        doneButton.setOnClickListener(this.createToolListener(R.id.btn_done));
        this.findViewById(R.id.btn_delete_context).setOnClickListener(new DeleteFrameClickListener(this));
        this.findViewById(R.id.btn_new_context).setOnClickListener(new NewFrameClickListener(this));
        this.findViewById(R.id.btn_clone_context).setOnClickListener(new CloneFrameClickListener(this));
        this.bottomButtons = (LinearLayout)this.findViewById(R.id.bottom_buttons);
        // Posted so it runs after the top bar has been laid out.
        this.topButtons.post(new DrawingViewInitializer(this));
        this.toolsContainer = (LinearLayout)this.findViewById(R.id.tools_container);
        final ImageButton brushesButton = (ImageButton)this.findViewById(R.id.btn_brushes);
        brushesButton.setSelected(true);
        final FrameLayout colorPickerButton = (FrameLayout)this.findViewById(R.id.btn_color_picker);
        final ImageButton eraserButton = (ImageButton)this.findViewById(R.id.btn_eraser);
        final ImageButton shapesButton = (ImageButton)this.findViewById(R.id.btn_shapes);
        final ImageButton layersButton = (ImageButton)this.findViewById(R.id.btn_layers);
        this.moreToolsButton = (ImageButton)this.findViewById(R.id.btn_more_tools);
        this.moreToolsButton.setOnClickListener(this.createToolListener(R.id.btn_more_tools));
        // The shapes tool is hidden on API 16 and below and gets no click listener there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            shapesButton.setVisibility(View.GONE);
        }
        else {
            shapesButton.setOnClickListener(this.createToolListener(R.id.btn_shapes));
        }
        layersButton.setOnClickListener(this.createToolListener(R.id.btn_layers));
        eraserButton.setOnClickListener(this.createToolListener(R.id.btn_eraser));
        colorPickerButton.setOnClickListener(this.createToolListener(R.id.btn_color_picker));
        brushesButton.setOnClickListener(this.createToolListener(R.id.btn_brushes));
        this.findViewById(R.id.btn_selection).setOnClickListener(this.createToolListener(R.id.btn_selection));
        this.findViewById(R.id.btn_play_preview).setOnClickListener(this.createToolListener(R.id.btn_play_preview));
        this.findViewById(R.id.btn_fill).setOnClickListener(this.createToolListener(R.id.btn_fill));
        this.findViewById(R.id.btn_clipart).setOnClickListener(this.createToolListener(R.id.btn_clipart));
        // API 14 and newer get TouchHandlerApi14; older devices use TouchHandlerLegacy.
        this.touchHandler = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? new TouchHandlerApi14() : new TouchHandlerLegacy();
        this.touchHandler.setTouchCallback(this.drawingView, new TouchCallback(this));
        // The draw touch listener is attached only when multi-touch is supported.
        if (MultiTouchSupport.isMultiTouchSupported()) {
            this.touchHandler.setDrawTouchListener(this.drawingView, new DrawTouchListener(this));
        }
        this.colorPickerPreview = (ColorPickerPreview)this.findViewById(R.id.color_picker_preview);
        this.colorPickerPreview.setColor(this.drawingView.color);
        // Shown on every create and dismissed in onDestroy or by dismissLoadingDialog.
        this.showLoadingDialog();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Set when the layer preview closed; frames are reloaded with a loading dialog.
        if (defaultSharedPreferences.getBoolean("is.from.preview", false)) {
            this.showLoadingDialog();
            this.startLoadingFrames(new PreviewScreenReloadCallback(this, defaultSharedPreferences));
        }
        // A save that was running when the activity was paused shows its dialog again.
        if (this.saving && this.savingDialog != null && !this.savingDialog.isShowing()) {
            this.savingDialog.show();
        }
        AnalyticsTracker.trackScreen("editor_screen");
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed while the activity window still exists.
        this.dismissLoadingDialog();
        this.dismissSavingDialog();
        super.onDestroy();
    }

    /**
     * Points the strip item at new foreground and thumbnail paths and a new Glide signature, then
     * redraws that cell; a missing item is ignored.
     */
    public final void updateFrameItem(String foregroundPath, String thumbPath, int position, GlideLoader.GlideSignature signature) {
        FrameItem item = (FrameItem) framesAdapter.getItem(position);
        if (item != null) {
            item.setForegroundBitmapPath(foregroundPath);
            item.setFrameThumbPath(thumbPath);
            item.setSignature(signature);
            framesAdapter.notifyItemChanged(position);
        }
    }

    /**
     * Loads the frame at position into the drawing view: the frame below from FrameCache into
     * layer 1, its foreground into the selected layer, and its neighbours into layers 2 and 3.
     */
    public final void refreshFrameList(int position) {
        int start = projectSession.getCurrentLayer().getStart();
        int scale = projectSession.getCurrentLayer().getScale();
        // Same reversed mapping as openLayersPreview; start 0, scale 1, count 10 and position 4
        // read item 6.
        int offset = projectSession.getCurrentLayer().getCount() - position;
        FrameItem item = (FrameItem) framesAdapter.getItem(position);
        if (item != null) {
            // The FrameCache lookup uses layerIndex - 1, the layer below the current one.
            String framePath = FrameCache.getInstance().getFramePath(projectSession.layerIndex - 1, start + scale * offset, false);
            if (framePath != null && new File(framePath).exists()) {
                Bitmap frameBitmap = AppUtils.loadBitmap(framePath);
                if (frameBitmap != null) {
                    // Layer 1 keeps its old bitmap when the cached file is missing or fails to
                    // decode.
                    Collections.unmodifiableList(drawingView.drawingState.layers).get(1).setBitmap(frameBitmap);
                }
            }
            String foregroundBitmapPath = item.getForegroundBitmapPath();
            if (foregroundBitmapPath != null) {
                if (new File(foregroundBitmapPath).exists()) {
                    // Undo and redo are enabled from the history only after the new bitmap is set.
                    drawingView.setSelectedLayerBitmap(AppUtils.loadBitmap(foregroundBitmapPath), new Runnable() {
                        @Override
                        public final void run() {
                            getDrawingView(EditorActivity.this).refreshHistory();
                            findViewById(R.id.btn_undo)
                                    .setEnabled(getDrawingView(EditorActivity.this).drawingState.historyManager.canUndo());
                            findViewById(R.id.btn_redo)
                                    .setEnabled(getDrawingView(EditorActivity.this).drawingState.historyManager.canRedo());
                        }
                    });
                }
            } else {
                drawingView.clearSelectedLayer();
                drawingView.refreshHistory();
            }
            if (showNeighborFrames) {
                FrameItem nextItem = (FrameItem) framesAdapter.getItem(position + 1);
                // hasNextFrame and hasPreviousFrame test currentFrameIndex, not position.
                if (hasNextFrame() && nextItem != null && nextItem.getForegroundBitmapPath() != null) {
                    nextFramePath = nextItem.getForegroundBitmapPath();
                    loadLayerBitmap(2, nextItem.getForegroundBitmapPath());
                } else {
                    nextFramePath = "";
                    Collections.unmodifiableList(drawingView.drawingState.layers).get(2).clear();
                }
                FrameItem prevItem = (FrameItem) framesAdapter.getItem(position - 1);
                if (hasPreviousFrame() && prevItem != null && prevItem.getForegroundBitmapPath() != null) {
                    prevFramePath = prevItem.getForegroundBitmapPath();
                    loadLayerBitmap(3, prevItem.getForegroundBitmapPath());
                } else {
                    prevFramePath = "";
                    Collections.unmodifiableList(drawingView.drawingState.layers).get(3).clear();
                }
            } else {
                nextFramePath = "";
                prevFramePath = "";
            }
            drawingView.invalidate();
        }
    }

    /**
     * The last strip position is itemCount - 1; with 6 items, index 5 has no next frame.
     */
    public final boolean hasNextFrame() {
        return currentFrameIndex != framesAdapter.getItemCount() - 1;
    }

    /**
     * Position 1 is the first drawing frame, so it has no previous one.
     */
    public final boolean hasPreviousFrame() {
        return currentFrameIndex != 1;
    }

    /**
     * Loads a file into a drawing layer and makes it visible; a missing file or failed decode
     * leaves the layer as it was.
     */
    public final void loadLayerBitmap(int layerIndex, String path) {
        if (new File(path).exists()) {
            Bitmap bitmap = AppUtils.loadBitmap(path);
            if (bitmap != null) {
                BitmapLayer layer = Collections.unmodifiableList(drawingView.drawingState.layers).get(layerIndex);
                layer.setBitmap(bitmap);
                layer.visible = true;
            }
        }
    }

    @Override
    protected void onPause() {
        // Cancelling with interruption stops playback when the activity leaves the foreground.
        if (playbackTask != null) {
            playbackTask.cancel(true);
            playbackActive = false;
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // RequestCode.fromInt returns null for codes outside the enum, so those results are
        // ignored.
        final RequestCode request = RequestCode.fromInt(requestCode);
        Bundle extras;
        if (intent != null) {
            extras = intent.getExtras();
        }
        else {
            extras = null;
        }
        // Cancelled results and results without extras are ignored.
        if (resultCode == RESULT_OK && request != null && extras != null) {
            switch (request) {
                case SELECT_CLIPART: {
                    final String clipArtPath = intent.getStringExtra("selectedClipArtPath");
                    // Clip art bytes are read from assets now, even when applying them must wait.
                    final byte[] clipArtData = AppUtils.readAssetBytes(this.getResources(), clipArtPath);
                    final Runnable runnable = new Runnable() {
                        @Override
                        public final void run() {
                            getDrawingView(EditorActivity.this).setDrawingMode(DrawingView.DrawingMode.DRAW);
                            getDrawingView(EditorActivity.this).setEditingMode(DrawingView.EditingMode.SHAPE);
                            getDrawingView(EditorActivity.this).setClipArtData(clipArtData);
                        }
                    };
                    // Applied at once when the view is INITIALIZED, otherwise queued in
                    // pendingActions.
                    if (this.drawingView.initState == DrawingView.State.INITIALIZED) {
                        runnable.run();
                        break;
                    }
                    this.pendingActions.add(runnable);
                    break;
                }
                case SELECT_BRUSH: {
                    // The picker's history replaces the current one before applyBrushSelection
                    // reads from it.
                    drawingView.setBrushHistory((BrushHistory) extras.getSerializable("extra.brush.history"));
                    drawingView.setEditingMode(DrawingView.EditingMode.BRUSH);
                    applyBrushSelection(this);
                    break;
                }
                case SELECT_SHAPE: {
                    final String shapeName = extras.getString("extra.shape.name");
                    // A missing thickness gives 1.0 and a missing opacity gives 255.
                    final float thickness = extras.getFloat("extra.shape.thickness", 1.0f);
                    final int opacity = extras.getInt("extra.shape.opacity", 255);
                    final boolean stroke = extras.getBoolean("extra.shape.style");
                    this.editingMode = DrawingView.EditingMode.SHAPE;
                    int shapeKind;
                    // "line" and "arrow" are drawn as LINE and ARROW shapes; any other name is
                    // loaded as an SVG.
                    switch (shapeName) {
                        case "line":
                            shapeKind = 0;
                            break;
                        case "arrow":
                            shapeKind = 1;
                            break;
                        default:
                            shapeKind = -1;
                            break;
                    }
                    switch (shapeKind) {
                        case 0: {
                            drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
                            final ShapeParams.Builder builder = new ShapeParams.Builder();
                            builder.thickness = thickness;
                            this.drawingView.setShape(ShapeOverlayController.ShapeType.LINE, null, builder.setOpacity(opacity).setColor(this.drawingView.color).build());
                            break;
                        }
                        case 1: {
                            drawingView.setDrawingMode(DrawingView.DrawingMode.DRAW);
                            final ShapeParams.Builder builder = new ShapeParams.Builder();
                            builder.thickness = thickness;
                            this.drawingView.setShape(ShapeOverlayController.ShapeType.ARROW, null, builder.setOpacity(opacity).setColor(this.drawingView.color).build());
                            break;
                        }
                        // Only SVG shapes take the stroke flag; lines and arrows ignore it.
                        default: {
                            drawingView.setEditingMode(DrawingView.EditingMode.SHAPE);
                            final ShapeParams.Builder builder = new ShapeParams.Builder();
                            builder.thickness = thickness;
                            final ShapeParams.Builder coloredBuilder = builder.setColor(this.drawingView.color);
                            coloredBuilder.stroke = stroke;
                            this.drawingView.setShape(ShapeOverlayController.ShapeType.SVG, shapeName, coloredBuilder.setOpacity(opacity).build());
                            break;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The adapter is null until the first frames load.
        if (this.framesAdapter != null) {
            this.framesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Saves the editor flags, frame indexes, canvas size, background data and draft; the keys read
     * in onCreate must keep these names.
     */
    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        bundle.putBoolean("isSelectionFragmentOpened", this.selectionFragmentOpened);
        bundle.putBoolean("isLayersFragmentOpened", this.layersFragmentOpened);
        bundle.putBoolean("isMedialLayersChecked", this.medialLayersChecked);
        bundle.putBoolean("isSaving", this.saving);
        bundle.putInt("lastColor", this.lastColor);
        if (this.savingDialog != null) {
            bundle.putBundle("progressDialog", this.savingDialog.onSaveInstanceState());
        }
        // onCreate reopens the draft from this when the session has lost it.
        bundle.putSerializable("activeDraftMeta", this.projectSession.draft);
        bundle.putInt("prevFrameIndex", this.prevFrameIndex);
        bundle.putInt("currentFrameIndex", this.currentFrameIndex);
        bundle.putInt("canvasWidth", this.canvasWidth);
        bundle.putInt("canvasHeight", this.canvasHeight);
        bundle.putSerializable("backgroundLayerBitmapBufferData", this.backgroundBufferData);
        bundle.putFloat("thumbScaleFactor", this.thumbScaleFactor);
        if (this.drawingView != null) {
            bundle.putSerializable("drawMode", this.drawingView.getDrawingMode());
            bundle.putSerializable("editMode", this.drawingView.getEditingMode());
            // Saved only when the drawing state has a project, which onCreate then uses to restore
            // history.
            if (this.drawingView.drawingState != null && this.drawingView.drawingState.project != null) {
                bundle.putSerializable("activeProject", this.drawingView.drawingState.project);
            }
            // Each editing mode saves its controller's data in its own bundle.
            if (this.drawingView.getEditingMode() != null) {
                switch (this.drawingView.getEditingMode()) {
                    case TEXT: {
                        final TextController textController = this.drawingView.textController;
                        final Bundle textData = new Bundle();
                        textData.putSerializable("style", textController.textStyle);
                        textData.putParcelable("styleData", textController.savedState);
                        textData.putSerializable("text", textController.text);
                        bundle.putBundle("textOverlayControllerData", textData);
                        break;
                    }
                    case PHOTO: {
                        final Overlay overlay = this.drawingView.photoController.overlay;
                        Bundle saveData;
                        // With no photo overlay a null bundle is stored under the key.
                        if (overlay == null) {
                            saveData = null;
                        }
                        else {
                            saveData = new Bundle();
                            saveData.putSerializable("overlayTransform", overlay.getTransform());
                            if (overlay instanceof ShapeOverlay) {
                                saveData.putSerializable("overlayParams", ((ShapeOverlay)overlay).getParams());
                            }
                            else if (overlay instanceof LineOverlay) {
                                saveData.putSerializable("overlayParams", ((LineOverlay)overlay).getParams());
                            }
                            saveData.putSerializable("overlay", overlay);
                        }
                        bundle.putBundle("imageOverlayControllerData", saveData);
                        break;
                    }
                    case SHAPE: {
                        final ShapeOverlayController shapeController = this.drawingView.shapeController;
                        final Bundle shapeData = new Bundle();
                        final Overlay shapeOverlay = shapeController.overlay;
                        shapeData.putString("shapeName", shapeController.shapeName);
                        shapeData.putSerializable("svg", shapeController.svg);
                        shapeData.putSerializable("shapeType", shapeController.shapeType);
                        shapeData.putSerializable("editMode", shapeController.editMode);
                        shapeData.putSerializable("currentParams", shapeController.currentParams);
                        if (shapeOverlay != null) {
                            shapeData.putSerializable("overlay", shapeOverlay);
                        }
                        bundle.putBundle("shapeOverlayControllerData", shapeData);
                        break;
                    }
                    // Brush and colour picker modes save only the current colour.
                    case BRUSH:
                    case COLOR_PICKER: {
                        bundle.putInt("currentColor", this.drawingView.color);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onBackPressed() {
        // The tools panel is closed without returning, so the same press also handles any open
        // fragment or the exit prompt.
        if (toolsPanelOpen) {
            hideToolsPanel();
        }
        // The selection fragment is removed by its tag and the editor views are shown again.
        if (selectionFragmentOpened) {
            final FragmentManager fragmentManager = this.getFragmentManager();
            final Fragment fragmentByTag = fragmentManager.findFragmentByTag("SelectionMainFragment");
            final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            beginTransaction.remove(fragmentByTag);
            // commitAllowingStateLoss lets the removal run even after the state has been saved.
            beginTransaction.commitAllowingStateLoss();
            this.topButtons.setVisibility(View.VISIBLE);
            this.bottomButtons.setVisibility(View.VISIBLE);
            this.drawingView.setVisibility(View.VISIBLE);
            this.drawingView.invalidate();
            this.selectionFragmentOpened = false;
            return;
        }
        // The layer preview slides to the screen bottom and is removed when the slide ends.
        if (layersFragmentOpened) {
            layersFragmentOpened = false;
            final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // The flag makes showDrawingAfterPreview reload the frames.
            edit.putBoolean("is.from.preview", true);
            edit.apply();
            layersPreviewFragment.contentView.animate().y(screenHeight).setListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(final Animator animator) {
                    super.onAnimationEnd(animator);
                    final FragmentManager fragmentManager = getFragmentManager();
                    final Fragment fragmentByTag = fragmentManager.findFragmentByTag("LayersPreviewMainFragment");
                    final FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
                    beginTransaction.remove(fragmentByTag);
                    beginTransaction.commitAllowingStateLoss();
                    showDrawingAfterPreview(EditorActivity.this);
                }
            });
            return;
        }
        confirmExit();
    }

    /**
     * Returns the click listener for a tool button id, or null for an id not handled below.
     */
    private View.OnClickListener createToolListener(final int buttonId) {
        View.OnClickListener onClickListener = null;
        if (buttonId == R.id.btn_more_tools) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // On the first click the tools container is moved to the button's left edge on
                    // screen.
                    if (!moreToolsInitialized) {
                        final Rect rect = new Rect();
                        moreToolsButton.getGlobalVisibleRect(rect);
                        toolsContainer.setX(rect.left);
                        toolsContainer.requestLayout();
                        markMoreToolsInitialized(EditorActivity.this);
                    }
                    // An open context menu is folded before the panel toggles.
                    if (contextMenuExpanded) {
                        toggleContextMenu(EditorActivity.this);
                    }
                    if (isToolsPanelOpen(EditorActivity.this)) {
                        hideToolsPanel();
                    }
                    else {
                        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                        animator.setDuration(200L);
                        animator.addUpdateListener(new ToolsPanelOpenListener(EditorActivity.this));
                        animator.start();
                        markToolsPanelOpen(EditorActivity.this);
                    }
                }
            };
        }
        else if (buttonId == R.id.btn_home) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    confirmExit();
                }
            };
        }
        else if (buttonId == R.id.btn_done) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // A changed editing mode is restored first, then the project is saved before
                    // the preview activity opens with the entry source.
                    if (editModeChanged) {
                        restoreEditingMode(EditorActivity.this);
                    }
                    if (isToolsPanelOpen(EditorActivity.this)) {
                        hideToolsPanel();
                    }
                    getProjectSession(EditorActivity.this).project.save();
                    final Intent intent = new Intent(EditorActivity.this, ProjectPreviewActivity.class);
                    intent.putExtra("cumming.from", entrySource);
                    startActivity(intent);
                }
            };
        }
        else if (buttonId == R.id.btn_color_picker) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    if (editModeChanged) {
                        restoreEditingMode(EditorActivity.this);
                    }
                    if (isToolsPanelOpen(EditorActivity.this)) {
                        hideToolsPanel();
                    }
                    // lastColor takes the colour in use before the picker can change it.
                    setLastColor(EditorActivity.this, getDrawingView(EditorActivity.this).color);
                    showColorPicker(EditorActivity.this, colorChangeCallback, colorDismissCallback, getDrawingView(EditorActivity.this).color);
                    AnalyticsTracker.logEditorSettingsOpen(getProjectSession(EditorActivity.this).project.getProjectRealName(), "color_picker");
                }
            };
        }
        else if (buttonId == R.id.btn_brushes) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    if (editModeChanged) {
                        restoreEditingMode(EditorActivity.this);
                    }
                    if (isToolsPanelOpen(EditorActivity.this)) {
                        hideToolsPanel();
                    }
                    // Tapping brushes when a draw-mode brush is already active opens the brush
                    // settings; otherwise the tap only switches to the brush.
                    if (getDrawingView(EditorActivity.this).getDrawingMode() == DrawingView.DrawingMode.DRAW
                            && getDrawingView(EditorActivity.this).getEditingMode() == DrawingView.EditingMode.BRUSH) {
                        openBrushDialog(EditorActivity.this);
                        AnalyticsTracker.logEditorSettingsOpen(getProjectSession(EditorActivity.this).project.getProjectRealName(), "brush");
                    }
                    editingMode = DrawingView.EditingMode.BRUSH;
                    getDrawingView(EditorActivity.this).setEditingMode(DrawingView.EditingMode.BRUSH);
                    getDrawingView(EditorActivity.this).setDrawingMode(DrawingView.DrawingMode.DRAW);
                }
            };
        }
        else if (buttonId == R.id.btn_eraser) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    if (editModeChanged) {
                        restoreEditingMode(EditorActivity.this);
                    }
                    if (isToolsPanelOpen(EditorActivity.this)) {
                        hideToolsPanel();
                    }
                    // Tapping the eraser when it is already the active brush opens its settings;
                    // otherwise the tap only switches to the eraser.
                    if (getDrawingView(EditorActivity.this).getDrawingMode() == DrawingView.DrawingMode.ERASE
                            && getDrawingView(EditorActivity.this).getEditingMode() == DrawingView.EditingMode.BRUSH) {
                        openBrushDialog(EditorActivity.this);
                        AnalyticsTracker.logEditorSettingsOpen(getProjectSession(EditorActivity.this).project.getProjectRealName(), "eraser");
                    }
                    editingMode = DrawingView.EditingMode.BRUSH;
                    getDrawingView(EditorActivity.this).setEditingMode(DrawingView.EditingMode.BRUSH);
                    getDrawingView(EditorActivity.this).setDrawingMode(DrawingView.DrawingMode.ERASE);
                }
            };
        }
        else if (buttonId == R.id.btn_fill) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    if (editModeChanged) {
                        restoreEditingMode(EditorActivity.this);
                    }
                    editingMode = DrawingView.EditingMode.BUCKET_FILL;
                    getDrawingView(EditorActivity.this).setEditingMode(DrawingView.EditingMode.BUCKET_FILL);
                    // The panel is hidden even if it is not open.
                    hideToolsPanel();
                }
            };
        }
        else if (buttonId == R.id.btn_shapes) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // Unlike most tools, the shapes button does not call restoreEditingMode.
                    if (isToolsPanelOpen(EditorActivity.this)) {
                        hideToolsPanel();
                    }
                    openShapeDialog(EditorActivity.this);
                    AnalyticsTracker.logEditorSettingsOpen(getProjectSession(EditorActivity.this).project.getProjectRealName(), "shapes");
                }
            };
        }
        else if (buttonId == R.id.btn_clipart) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    if (isToolsPanelOpen(EditorActivity.this)) {
                        hideToolsPanel();
                    }
                    // The pick comes back through onActivityResult as SELECT_CLIPART.
                    startActivityForResult(new Intent(EditorActivity.this, SelectClipartActivity.class), RequestCode.SELECT_CLIPART.toInt());
                }
            };
        }
        else if (buttonId == R.id.btn_selection) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    if (editModeChanged) {
                        restoreEditingMode(EditorActivity.this);
                    }
                    if (isToolsPanelOpen(EditorActivity.this)) {
                        hideToolsPanel();
                    }
                    if (contextMenuExpanded) {
                        toggleContextMenu(EditorActivity.this);
                    }
                    // Tools panel and context menu are folded first, then the selection fragment
                    // opens.
                    openSelection(EditorActivity.this);
                    AnalyticsTracker.logEditorSelectionOpen(getProjectSession(EditorActivity.this).project.getProjectRealName());
                }
            };
        }
        else if (buttonId == R.id.btn_layers) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    if (editModeChanged) {
                        restoreEditingMode(EditorActivity.this);
                    }
                    if (isToolsPanelOpen(EditorActivity.this)) {
                        hideToolsPanel();
                    }
                    // restoreEditingMode and the panel close run before the preview starts.
                    openLayersPreview(EditorActivity.this);
                }
            };
        }
        else if (buttonId == R.id.btn_play_preview) {
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // The button stays unclickable until playback re-enables it, so a second tap
                    // cannot start another task.
                    view.setClickable(false);
                    playbackActive = true;
                    if (editModeChanged) {
                        restoreEditingMode(EditorActivity.this);
                    }
                    if (isToolsPanelOpen(EditorActivity.this)) {
                        hideToolsPanel();
                    }
                    // The scroll preview is cancelled so it cannot run alongside playback.
                    if (scrollPreviewTask != null && !scrollPreviewTask.isCancelled()) {
                        scrollPreviewTask.cancel(true);
                    }
                    framesPreview.setVisibility(View.VISIBLE);
                    framesPreviewBg.setVisibility(View.VISIBLE);
                    getDrawingView(EditorActivity.this).setVisibility(View.GONE);
                    framesList.stopScroll();
                    // The strip jumps to the last position before playback starts.
                    framesList.getLayoutManager().scrollToPosition(getFramesAdapter(EditorActivity.this).getItemCount() - 1);
                    if (contextMenuExpanded) {
                        contextMenu.setVisibility(View.INVISIBLE);
                    }
                    // Strip touches go to a no-op listener while playback runs.
                    framesList.removeOnItemTouchListener(editTouchListener);
                    framesList.addOnItemTouchListener(playbackTouchListener);
                    playbackTask = new FramesPlaybackTask(EditorActivity.this);
                    // Runs on the thread pool executor, so other AsyncTasks can run alongside
                    // playback.
                    AsyncTaskInstrumentation.executeOnExecutor(playbackTask, AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    AnalyticsTracker.logEditorPreview(projectSession.project.getProjectRealName(), "play_button");
                }
            };
        }
        return onClickListener;
    }

    /**
     * Collapses the tools panel to zero height over 200 ms. startHeight is captured once when the
     * listener is built, so the shrink starts from the height at the moment of the call.
     * toolsPanelOpen is cleared at once, before the animation ends.
     */
    public final void hideToolsPanel() {
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(200L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float startHeight = toolsContainer.getLayoutParams().height;

            @Override
            public final void onAnimationUpdate(final ValueAnimator valueAnimator) {
                EditorActivity.this.toolsContainer.getLayoutParams().height = (int)Geom.lerp(this.startHeight, 0.0f, valueAnimator.getAnimatedFraction());
                EditorActivity.this.toolsContainer.requestLayout();
            }
        });
        animator.start();
        this.toolsPanelOpen = false;
    }

    /**
     * Asks to save a modified project as a new draft; otherwise clears the frame cache and saves,
     * with EditorCloseCallback called when done.
     */
    private void confirmExit() {
        if (this.projectSession.modified) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Do you want to save changes to a new draft?");
            alertDialogBuilder.setPositiveButton("Save As", new SaveAsOnExitListener(this));
            alertDialogBuilder.setNegativeButton("Don't Save", new DiscardOnExitListener(this));
            alertDialogBuilder.create().show();
            return;
        }
        FrameCache.getInstance().clearFrom(0);
        this.projectSession.saveProjectAsync(new EditorCloseCallback(this));
    }

    @Override
    public void finish() {
        // commit writes the flag synchronously before the activity finishes.
        AppUtils.editDefaultPreferences(this).putBoolean("from_editor", true).commit();
        super.finish();
    }

    private void showLoadingDialog() {
        (this.fullscreenDialog = new AppCompatDialog(this, R.style.Theme_Renlenex_Dialog_Fullscreen)).setContentView(R.layout.dialog_content_loading);
        this.fullscreenDialog.setCancelable(false);
        this.fullscreenDialog.setCanceledOnTouchOutside(false);
        AppUtils.showDialog(this, this.fullscreenDialog);
    }

    final void dismissLoadingDialog() {
        if (this.fullscreenDialog != null && this.fullscreenDialog.isShowing()) {
            AppUtils.dismissDialog(this, this.fullscreenDialog);
        }
    }

    final void showSavingDialog() {
        (this.savingDialog = new ProgressDialog(this)).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.savingDialog.setTitle(R.string.msg_saving);
        // The progress maximum is the frame count capped at 5: 12 frames give 5, 3 frames give 3.
        this.savingDialog.setMax(Math.min(5, this.projectSession.project.getFramesLength()));
        this.savingDialog.setCanceledOnTouchOutside(false);
        this.savingDialog.setCancelable(false);
        this.savingDialog.show();
    }

    final void dismissSavingDialog() {
        if (this.savingDialog != null && this.savingDialog.isShowing()) {
            AppUtils.dismissDialog(this, this.savingDialog);
        }
    }

    /**
     * Builds a thumbnail name from the current time in milliseconds.
     */
    static String createThumbName() {
        return "thumb_" + System.currentTimeMillis();
    }

    /**
     * Resets the selection to position 1 and reloads all frames into a new adapter on a background
     * task, calling onFinishedCallback when it ends.
     */
    private void startLoadingFrames(final OnFinishedCallback onFinishedCallback) {
        this.currentFrameIndex = 1;
        // The reorder listener set after the first load goes on to the new adapter.
        final IndexListener indexListener = (this.framesAdapter != null) ? this.framesAdapter.listener : null;
        this.framesAdapter = new FrameAdapter(this);
        this.framesAdapter.listener = indexListener;
        AsyncTaskInstrumentation.executeOnExecutor(new FramesLoadTask(this, onFinishedCallback), AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Marks the toolbar buttons for a mode pair; null modes and modes not listed leave the buttons
     * as they are.
     */
    public static void updateToolButtons(EditorActivity activity, DrawingView.EditingMode editMode, DrawingView.DrawingMode drawMode) {
        if (editMode != null && drawMode != null) {
            switch (drawMode) {
                case DRAW: {
                    switch (editMode) {
                        case BRUSH:
                            activity.findViewById(R.id.btn_brushes).setSelected(true);
                            activity.findViewById(R.id.btn_eraser).setSelected(false);
                            activity.findViewById(R.id.btn_shapes).setSelected(false);
                            activity.findViewById(R.id.btn_fill).setSelected(false);
                            activity.findViewById(R.id.btn_more_tools).setSelected(false);
                            break;
                        // A shape in draw mode marks shapes, brushes and more tools together.
                        case SHAPE:
                            activity.findViewById(R.id.btn_shapes).setSelected(true);
                            activity.findViewById(R.id.btn_brushes).setSelected(true);
                            activity.findViewById(R.id.btn_more_tools).setSelected(true);
                            activity.findViewById(R.id.btn_fill).setSelected(false);
                            break;
                        case BUCKET_FILL:
                            activity.findViewById(R.id.btn_brushes).setSelected(false);
                            activity.findViewById(R.id.btn_shapes).setSelected(false);
                            activity.findViewById(R.id.btn_fill).setSelected(true);
                            activity.findViewById(R.id.btn_more_tools).setSelected(true);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case ERASE: {
                    switch (editMode) {
                        case BRUSH:
                            activity.findViewById(R.id.btn_brushes).setSelected(false);
                            activity.findViewById(R.id.btn_eraser).setSelected(true);
                            activity.findViewById(R.id.btn_shapes).setSelected(false);
                            activity.findViewById(R.id.btn_fill).setSelected(false);
                            activity.findViewById(R.id.btn_more_tools).setSelected(false);
                            break;
                        case SHAPE:
                            activity.findViewById(R.id.btn_shapes).setSelected(true);
                            activity.findViewById(R.id.btn_eraser).setSelected(true);
                            activity.findViewById(R.id.btn_fill).setSelected(false);
                            activity.findViewById(R.id.btn_more_tools).setSelected(true);
                            break;
                        case BUCKET_FILL:
                            activity.findViewById(R.id.btn_eraser).setSelected(false);
                            activity.findViewById(R.id.btn_shapes).setSelected(false);
                            activity.findViewById(R.id.btn_fill).setSelected(true);
                            activity.findViewById(R.id.btn_more_tools).setSelected(true);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Called when a background frame load ends.
     */
    public interface OnFinishedCallback
    {
        void onFinished();
    }

    /**
     * Gives the strip cells their spacing: position 0 and the last position get wide margins,
     * every other cell gets frameGap on its left.
     */
    final class FrameSpacingDecoration extends RecyclerView.ItemDecoration
    {
        @Override
        public final void getItemOffsets(final Rect rect, final View view, final RecyclerView recyclerView, final RecyclerView.State state) {
            super.getItemOffsets(rect, view, recyclerView, state);
            // With a 1080 screen, 200 cell and gap 2, the margin is (1080 - 200 - 2) / 2 = 439.
            frameMargin = (screenWidth - framesItemWidth - frameGap) / 2;
            if (recyclerView.getChildPosition(view) == 0) {
                // Position 0 gets left 2 and right 439 - 200 - 1 = 238 with those numbers.
                rect.set(frameGap, 0, frameMargin - framesItemWidth - frameGap / 2, 0);
            }
            else if (recyclerView.getChildPosition(view) == getFramesAdapter(EditorActivity.this).getItemCount() - 1) {
                // The last position gets left 439 + 1 = 440.
                rect.set(frameMargin + frameGap / 2, 0, 0, 0);
            }
            else {
                rect.set(frameGap, 0, 0, 0);
            }
        }
    }

    /**
     * Request codes are the constants' ordinals, so SELECT_BRUSH is 7 and SELECT_CLIPART is 10;
     * reordering the constants changes the codes.
     */
    enum RequestCode
    {
        SAVE_TO_SD,
        EXPORT,
        CANCEL_CONFIRM,
        CHOOSE_PIC_FOR_LAYER,
        CHOOSE_PIC_FOR_ADD_PHOTO,
        CROP_IMG_FOR_LAYER,
        CROP_IMAGE_FOR_ADD_PHOTO,
        SELECT_BRUSH,
        SELECT_TEXT,
        SELECT_SHAPE,
        SELECT_CLIPART;

        public static RequestCode fromInt(int n) {
            // Out-of-range codes, such as -1 or 11, give null.
            return ((n >= 0) && (n < values().length)) ? values()[n] : null;
        }

        public final int toInt() {
            return this.ordinal();
        }
    }

    /**
     * List adapter for the drawing layers; it highlights the current layer and shows a cached
     * thumbnail for each.
     */
    final class LayersAdapter extends BaseAdapter
    {
        List<BitmapLayer> layers;

        public LayersAdapter(List<BitmapLayer> layers) {
            this.layers = layers;
        }

        @Override
        public final int getCount() {
            // The count is the live layer list's size rather than the stored view's size.
            return getDrawingView(EditorActivity.this).drawingState.layers.size();
        }

        @Override
        public final Object getItem(final int position) {
            // Items are not exposed; getView reads the layer list directly.
            return null;
        }

        @Override
        public final long getItemId(final int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View view, final ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.drawing_layers_list_item, null);
            }
            final BitmapLayer bitmapLayer = this.layers.get(position);
            // The current layer gets the gray background, all others the white selector.
            if (getDrawingView(EditorActivity.this).drawingState.currentLayer == bitmapLayer) {
                view.setBackgroundResource(R.color.gray_9b);
            }
            else {
                view.setBackgroundResource(R.drawable.si_ui_selector_white);
            }
            // A new visibility listener is set on every bind, including recycled views.
            view.findViewById(R.id.layer_visibility).setOnClickListener(new LayerVisibilityClickListener());
            final DrawingState drawingState = getDrawingView(EditorActivity.this).drawingState;
            view.findViewById(R.id.layer_thumbnail_camera).setVisibility(View.GONE);
            final ImageView imageView = (ImageView)view.findViewById(R.id.layer_thumbnail);
            final LayerBitmapCache cache = EditorActivity.this.bitmapCache;
            final BitmapDrawable thumbnail;
            // A layer seen for the first time gets a blank drawable stored in the cache, and later
            // binds reuse it.
            if (cache.drawables.containsKey(bitmapLayer)) {
                thumbnail = cache.drawables.get(bitmapLayer);
            }
            else {
                thumbnail = new BitmapDrawable(cache.createBlankBitmap());
                cache.drawables.put(bitmapLayer, thumbnail);
            }
            imageView.setImageDrawable(thumbnail);
            return view;
        }
    }
}
