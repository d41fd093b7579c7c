/*
 * Builds the layers panel and keeps three parts of it in step: the preview playback, the per-layer
 * rows in two parallel lists, and the timeline. onCreateView inflates and sizes the views from the
 * display and fills both adapters from the project through loadLayers. onViewCreated then runs
 * ViewReadyListener at once, which attaches the adapters and touch listeners, drops cached
 * composed frames, slides the panel in and shows the current frame. Every committed edit of a
 * strip first stops the playback, then changes the ProjectManager's current layer, saves the
 * project, clears FrameCache from that layer up, resizes the strips and queues a new playback
 * through refresh. The ProjectManager singleton's project and layerIndex, and selectedPosition,
 * are the state all of these read and change.
 */
package garteto.layers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlenex.animator.util.AppUtils;

import com.mobilelabs.animator.R;
import com.renlenex.animator.activities.EditorActivity;
import com.renlenex.animator.adapters.LayerAdapter;
import com.renlenex.animator.adapters.LayerListAdapter;
import com.renlenex.animator.drawing.view.DrawingView;
import com.renlenex.animator.items.ItemState;
import com.renlenex.animator.items.LayerSettings;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectLayer;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.utils.LayerDetailsView;
import com.renlenex.animator.utils.LayersTimelineView;
import com.renlenex.animator.utils.PlaybackTask;

import java.util.ArrayList;

import garteto.analytics.AnalyticsTracker;
import garteto.touch.SelfRemovingScrollListener;

/**
 * The layers panel over the editor: the composed animation playing in a square preview, and below
 * it one row per layer (options on the left, start and duration strip on the right) with a
 * timeline. Rows map to layers as itemCount - position: row 1 is the top layer, the last row is
 * layer 1, and the background layer 0 has no row. Row 0 maps to no layer and is kept at zero
 * height.
 */
public class LayersPreviewFragment extends Fragment {
    /**
     * The editor's frame within the selected layer; showCurrentFrame turns it into a frame of the
     * whole animation as start + scale × frameIndex.
     */
    public int frameIndex;
    /**
     * Must be set before openEditor runs, which calls it without a null check.
     */
    public FrameCallback frameCallback;
    public View contentView;
    View rootView;
    View layerPanel;
    View speedPanel;
    RecyclerView leftList;
    RecyclerView rightList;
    LayerListAdapter leftAdapter;
    LayerAdapter rightAdapter;
    LayersTimelineView timeline;
    PlaybackTask playbackTask;
    /**
     * The off-screen x the speed panel returns to, set on opening to minus its measured width.
     */
    float speedPanelX;
    /**
     * Becomes true only when the slide-in animation ends, so a close click during the slide-in
     * does nothing.
     */
    boolean speedPanelVisible;
    /**
     * True on a first creation; the panel then slides in and PanelShownListener starts the
     * playback, otherwise showCurrentFrame starts it.
     */
    boolean animatePanel;
    /**
     * Set by LeftListFollower each time it scrolls the left list.
     */
    boolean leftScrolled;
    /**
     * The display width in pixels; it is also the height of the square preview and the y the panel
     * slides up to.
     */
    int screenSize;
    int margin;
    /**
     * The display height in pixels; the panel waits at this y, below the screen, and goes back
     * there on a swipe down.
     */
    int panelBottomY;
    /**
     * The row of the selected layer, itemCount - layerIndex; RowClickListener moves it and
     * showCurrentFrame scrolls to it.
     */
    int selectedPosition;
    int lastTouchedPosition;
    /**
     * Scrolls the left list by the same dx and dy as the list it listens to;
     * TimelineScrollListener removes it from the right list.
     */
    RecyclerView.OnScrollListener mainScrollListener = new LeftListFollower(this);
    /**
     * Scrolls the right list by the same dx and dy, so its strips stay level with the option rows.
     */
    RecyclerView.OnScrollListener scrollSyncListener = new RightListFollower(this);
    /**
     * A StripDragBlocker, for the right list while a strip handle is dragged.
     */
    RecyclerView.OnItemTouchListener layerDragListener = new StripDragBlocker();
    private HorizontalScrollView timelineScrollView;
    private View timelineContent;
    private ImageView previewView;
    private ViewTreeObserver.OnScrollChangedListener timelineScrollListener;
    /**
     * Keeps at most one PlaybackStarter waiting on the main thread; startPlayback clears it.
     */
    private boolean playbackQueued;
    /**
     * The intrinsic width of one layer cell drawable, used as the width of one frame in the
     * strips.
     */
    private int cellWidth;
    /**
     * The start and end handle widths added together, reserved in each strip beside the frames.
     */
    private int handlesWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_layers_preview, container, false);
        contentView = rootView.findViewById(R.id.layers_content);
        Point size = new Point();
        // The display size in pixels: x is the width, y the height.
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        screenSize = size.x;
        panelBottomY = size.y;
        margin = (int) getResources().getDimension(R.dimen.layers_panel_margin);
        cellWidth = getResources().getDrawable(R.drawable.layer).getIntrinsicWidth();
        handlesWidth = getResources().getDrawable(R.drawable.btn_start).getIntrinsicWidth() + getResources().getDrawable(R.drawable.btn_end).getIntrinsicWidth();

        FrameLayout previewFrame = (FrameLayout) rootView.findViewById(R.id.layers_preview_frame);
        // Height equal to the display width makes the preview frame square.
        previewFrame.getLayoutParams().height = screenSize;
        previewView = (ImageView) rootView.findViewById(R.id.layers_preview);
        previewView.setOnTouchListener(new PreviewSwipeListener(this));

        speedPanel = rootView.findViewById(R.id.layers_speed_panel);
        rootView.findViewById(R.id.btn_speed).setOnClickListener(new SpeedOpenClickListener(this));
        rootView.findViewById(R.id.btn_speed_close).setOnClickListener(new SpeedCloseClickListener(this));
        TextView speedLabel = (TextView) rootView.findViewById(R.id.layers_speed_text);
        SeekBar speedBar = (SeekBar) rootView.findViewById(R.id.layers_speed_bar);
        // The project speed is seconds per frame, so its inverse is frames per second: a speed of
        // 1/12 gives 12, shown as progress 11 because progress is zero-based.
        int fps = Math.round(1.0f / getController(this).project.getSpeed());
        speedBar.setProgress(fps - 1);
        speedLabel.setText(String.valueOf(fps));
        speedBar.setOnSeekBarChangeListener(new SpeedBarListener(this, speedLabel));

        layerPanel = rootView.findViewById(R.id.layers_panel);
        // The panel fills the height left below the square preview, e.g. 1920 - 1080 = 840 on a
        // 1080 × 1920 display.
        layerPanel.getLayoutParams().height = panelBottomY - screenSize;
        rootView.findViewById(R.id.layers_resize_handle).setOnTouchListener(new PanelResizeTouchListener(this, (LinearLayout) layerPanel, previewFrame));
        // No saved state means a first creation, the only case in which the panel slides in.
        animatePanel = savedInstanceState == null;
        if (animatePanel) {
            // Starts at the screen's bottom edge; ViewReadyListener slides it up under the
            // preview.
            layerPanel.setY(panelBottomY);
        }

        timeline = (LayersTimelineView) rootView.findViewById(R.id.layers_timeline);
        timeline.setListener(new LayersTimelineView.TimelineListener(this));
        timelineScrollView = (HorizontalScrollView) rootView.findViewById(R.id.layers_timeline_scroll);
        timelineContent = rootView.findViewById(R.id.layers_timeline_content);

        leftList = (RecyclerView) rootView.findViewById(R.id.layers_left_list);
        rightList = (RecyclerView) rootView.findViewById(R.id.layers_right_list);
        leftList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rightList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Row heights are set as each row attaches, so row 0 always collapses to zero height, in
        // both lists alike.
        leftList.addOnChildAttachStateChangeListener(new RowHeightSetter(this, leftList));
        rightList.addOnChildAttachStateChangeListener(new RowHeightSetter(this, rightList));
        leftAdapter = new LayerListAdapter(getActivity());
        // Clicks select a row or, on the selected row, toggle its lock.
        leftAdapter.itemClickListener = new RowClickListener(this);
        leftAdapter.actionListener = new LayerOptionsListener(this);
        rightAdapter = new LayerAdapter(getActivity());
        // Start and duration edits of a strip arrive here.
        rightAdapter.listener = new StripEditListener(this);
        // The adapters are filled here but attached only in ViewReadyListener.onViewReady.
        loadLayers();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewReady runs at once on the main thread, right after the view hierarchy exists.
        new ViewReadyListener(this).onViewReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback is stopped in onPause, so every resume queues a new start.
        refresh();
    }

    @Override
    public void onPause() {
        if (playbackTask != null) {
            // A null listener means nothing waits for the stop to finish.
            playbackTask.stop(null);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (timelineScrollListener != null) {
            // The guard covers a view destroyed before attachTouchListeners set this listener.
            timelineScrollView.getViewTreeObserver().removeOnScrollChangedListener(timelineScrollListener);
        }
        super.onDestroyView();
    }

    /**
     * Starts the playback again after a change, unless it is already running. The start waits for
     * the main thread's next turn, so the rest of the change is done before it.
     */
    public final void refresh() {
        if (!playbackQueued) {
            // Several refresh calls in one turn of the main thread queue a single start.
            playbackQueued = true;
            rootView.post(new PlaybackStarter(this));
        }
    }

    final void startPlayback() {
        // Cleared before the checks, so a later refresh can queue again even when this start
        // returns early.
        playbackQueued = false;
        // A start while paused is dropped; onResume calls refresh again.
        if (!isResumed()) {
            return;
        }
        // A stopped task no longer shows or reads anything, so a new one may start beside it.
        if (playbackTask != null && playbackTask.getStatus() != AsyncTask.Status.FINISHED && !playbackTask.isCancelled()) {
            return;
        }
        // The frame rate is read again here, so a speed changed on the seek bar applies to the
        // next task.
        int fps = Math.round(1.0f / getController(this).project.getSpeed());
        // The frame delay in milliseconds is 1000 / fps in integer division, e.g. 12 fps gives 83.
        playbackTask = new PlaybackTask(1000 / fps, previewView, true);
        // THREAD_POOL_EXECUTOR lets the playback run beside other AsyncTasks instead of waiting in
        // the serial queue.
        playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the timeline from the project and sizes the strips: the frames of the whole animation
     * plus one visible width, so an end handle can always be dragged further.
     */
    public final void refreshPanels() {
        AnimatorProjectFile project = getController(this).project;
        // The timeline gets the layer count minus one, since the background layer 0 has no row.
        timeline.setLayersData(project.getLayersCount() - 1, project.getFramesLength(), project.getLayersStart());
        int visibleWidth = screenSize - (int) getResources().getDimension(R.dimen.layer_list_wrapper_width);
        // E.g. a 1080-pixel screen with a 300-pixel option column leaves 780; with 80 pixels of
        // handles and 30 frames of 30 pixels the width is 780 + 80 + 900 = 1760.
        int width = visibleWidth + handlesWidth + project.getFramesLength() * cellWidth;
        rightList.getLayoutParams().width = width;
        // The timeline content takes the same width as the strips, so both cover the same frames.
        timelineContent.getLayoutParams().width = width;
        rightList.requestLayout();
        timelineContent.requestLayout();
    }

    /**
     * Leaves the panel for the editor, which then shows the frames of the selected layer.
     */
    final void openEditor() {
        // The playback stops before the fragment leaves, so it no longer draws into the preview.
        if (playbackTask != null) {
            playbackTask.stop(null);
        }
        frameCallback.openEditor(this);
    }

    private void loadLayers() {
        ProjectManager projectManager = getController(this);
        AnimatorProjectFile project = projectManager.project;
        ArrayList<ItemState> states = new ArrayList<>();
        ArrayList<LayerSettings> settings = new ArrayList<>();
        // Row 0 gets an empty state and empty settings, keeping list positions equal to itemCount
        // - layer index.
        states.add(new ItemState());
        settings.add(new LayerSettings());
        // Walking from the top layer down to 1 puts the top layer in row 1 and leaves out layer 0.
        for (int i = project.getLayersCount() - 1; i >= 1; i--) {
            ProjectLayer layer = project.getLayer(i);
            ItemState state = new ItemState(layer.getItemThumbPath(0));
            // Here visible marks the selected row: only the row of the current layer index is
            // true, and RowClickListener moves the mark.
            state.visible = i == projectManager.layerIndex;
            states.add(state);
            settings.add(new LayerSettings(layer.getImageThumbPaths(), layer.getStart(), layer.getCount(), layer.getScale(), layer.getDuration(), layer.isAutoReverse()));
        }
        leftAdapter.clear();
        leftAdapter.addAll(states);
        leftAdapter.notifyDataSetChanged();
        rightAdapter.clear();
        rightAdapter.addAll(settings);
        rightAdapter.notifyDataSetChanged();
        // E.g. four project layers give three rows plus row 0, so itemCount is 4, and layer index
        // 3 sits in row 1 while layer index 1 sits in row 3.
        selectedPosition = leftAdapter.getItemCount() - projectManager.layerIndex;
        lastTouchedPosition = selectedPosition;
    }

    final int rowHeight(int position) {
        // Row 0 is zero high; every other row takes the list item size.
        return position == 0 ? 0 : (int) getResources().getDimension(R.dimen.layer_list_item_size);
    }

    /**
     * The shared ProjectManager singleton, whichever fragment is passed.
     */
    public static ProjectManager getController(LayersPreviewFragment fragment) {
        return ProjectManager.getInstance();
    }

    public static HorizontalScrollView getTimelineScrollView(LayersPreviewFragment fragment) {
        return fragment.timelineScrollView;
    }

    public static View getTimelineContent(LayersPreviewFragment fragment) {
        return fragment.timelineContent;
    }

    /**
     * Stops the playback; the listener runs once it has ended.
     */
    static void stopPlayback(LayersPreviewFragment fragment, PlaybackTask.PlaybackListener listener) {
        if (fragment.playbackTask != null) {
            // The task calls the listener once it has stopped.
            fragment.playbackTask.stop(listener);
        } else {
            // Without a task there is nothing to wait for, so the listener runs at once, on the
            // caller's thread.
            listener.onStopped();
        }
    }

    /**
     * Redraws the strip of one row with its start and the given duration.
     */
    static void updateRowStrip(LayersPreviewFragment fragment, int position, int duration) {
        // The holder is null for a row that is not laid out on screen, and then only the adapter
        // data, set by the caller, changes.
        LayerAdapter.LayerViewHolder holder = (LayerAdapter.LayerViewHolder) fragment.rightList.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.detailsView.setStart(((LayerSettings) fragment.rightAdapter.getItem(position)).start);
            holder.detailsView.setDuration(duration);
        }
    }

    /**
     * Puts a copy of the selected layer just above it and selects the copy.
     */
    static void copySelectedLayer(LayersPreviewFragment fragment) {
        ProjectManager projectManager = getController(fragment);
        AnalyticsTracker.logLayerOptionChanged(projectManager.project.getProjectRealName(), "drawing", "copy");
        ProjectLayer copy = new ProjectLayer(projectManager.getCurrentLayer());
        // The copy goes in one index above the current layer, which puts its row one position
        // higher in the lists.
        projectManager.project.insertLayer(copy, projectManager.layerIndex + 1);
        projectManager.setCurrentLayer(copy);
        // The project is saved before cached frames are dropped, so the next composition reads the
        // copy.
        projectManager.project.save();
        // Composed frames from the current layer index up are dropped, so the playback composes
        // them again with the copy.
        FrameCache.getInstance().clearFrom(projectManager.layerIndex);
    }

    /**
     * Rebuilds the rows from the project, then hands over to the listener.
     */
    static void reloadLayers(LayersPreviewFragment fragment, LayersReloadedListener listener) {
        fragment.loadLayers();
        // Resets the option column to its normal width, undoing the full width a locked row sets.
        fragment.leftList.getLayoutParams().width = (int) fragment.getResources().getDimension(R.dimen.layer_list_wrapper_width);
        listener.onLayersLoaded(fragment);
    }

    /**
     * Touch handling of the lists and the timeline, once the lists have their adapters.
     */
    static void attachTouchListeners(LayersPreviewFragment fragment) {
        // Row drags on the left list and touches on the strips are added only once the adapters
        // are attached.
        fragment.leftList.addOnItemTouchListener(new LayerRowDragListener(fragment));
        fragment.rightList.setOnTouchListener(new LayerStripTouchListener(fragment));
        fragment.timelineScrollListener = new TimelineScrollListener(fragment);
        // Kept in a field so onDestroyView can remove it from the view tree observer.
        fragment.timelineScrollView.getViewTreeObserver().addOnScrollChangedListener(fragment.timelineScrollListener);
    }

    /**
     * Drops the composed frames from the edited layer up, so the playback shows the latest
     * drawing.
     */
    static void clearEditedFrames() {
        ProjectManager projectManager = ProjectManager.getInstance();
        // Anything drawn in the editor since the frames were last composed shows on the next
        // playback.
        FrameCache.getInstance().clearFrom(projectManager.layerIndex);
    }

    /**
     * Shows the editor's current frame composed, brings the selected row into view and, when the
     * panel does not slide in, starts the playback.
     */
    static void showCurrentFrame(LayersPreviewFragment fragment) {
        ProjectManager projectManager = getController(fragment);
        ProjectLayer layer = projectManager.getCurrentLayer();
        // E.g. a layer with start 5 and scale 2 on editor frame 3 shows frame 5 + 2 × 3 = 11,
        // composed up to the top layer.
        String path = FrameCache.getInstance().getFramePath(projectManager.project.getLayersCount() - 1, layer.getStart() + layer.getScale() * fragment.frameIndex, true);
        fragment.previewView.setImageBitmap(AppUtils.loadBitmap(path));
        // Both lists scroll to the same row, so the selected option row and its strip stay level.
        fragment.leftList.scrollToPosition(fragment.selectedPosition);
        fragment.rightList.scrollToPosition(fragment.selectedPosition);
        // When the panel slides in, PanelShownListener starts the playback after the slide.
        if (!fragment.animatePanel) {
            fragment.refresh();
        }
    }

    /**
     * Set by the editor each time it shows the panel.
     */
    public static final class FrameCallback {
        private final EditorActivity activity;

        public FrameCallback(EditorActivity activity) {
            this.activity = activity;
        }

        final void openEditor(LayersPreviewFragment fragment) {
            // Tells the editor activity that the panel is closed before the fragment is removed.
            EditorActivity.setLayersFragmentOpened(activity, false);
            // Makes the editor reload its frames strip, from the layer now selected.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("is.from.preview", true).apply();
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            EditorActivity.showDrawingAfterPreview(activity);
        }
    }

    /**
     * Finishes a layer copy once the rows are rebuilt; made inside the copy's stop callback.
     */
    static final class LayersReloadedListener {
        LayersReloadedListener(PlaybackTask.PlaybackListener stopListener) {
        }

        final void onLayersLoaded(LayersPreviewFragment fragment) {
            // The strips are resized for the new layer set before the playback is queued again.
            fragment.refreshPanels();
            fragment.refresh();
        }
    }

    static final class ViewReadyListener implements DrawingView.ReadyListener
    {
        final LayersPreviewFragment fragment;

        ViewReadyListener(final LayersPreviewFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Adapters are attached only here, once the fragment's views and rows are built.
         */
        @Override
        public final void onViewReady() {
            // Setting the adapters here lets the rows attach, and RowHeightSetter then sizes each
            // one.
            this.fragment.leftList.setAdapter(this.fragment.leftAdapter);
            this.fragment.rightList.setAdapter(this.fragment.rightAdapter);
            LayersPreviewFragment.attachTouchListeners(this.fragment);
            LayersPreviewFragment.clearEditedFrames();
            if (this.fragment.animatePanel) {
                // The panel rises from the bottom edge to y = screenSize, just under the square
                // preview, in 200 ms.
                this.fragment.layerPanel.animate().y(this.fragment.screenSize).setDuration(200L).setListener(new PanelShownListener(this));
            }
            // The strips are sized after the adapters are set, from the project's current frame
            // count.
            this.fragment.refreshPanels();
            LayersPreviewFragment.showCurrentFrame(this.fragment);
        }
    }

    static final class PanelShownListener extends AnimatorListenerAdapter
    {
        private ViewReadyListener outer;

        PanelShownListener(final ViewReadyListener outer) {
            this.outer = outer;
        }

        @Override
        public final void onAnimationEnd(final Animator animator) {
            super.onAnimationEnd(animator);
            // The playback starts only once the panel is in place.
            this.outer.fragment.refresh();
        }
    }

    static final class LeftListFollower extends SelfRemovingScrollListener
    {
        private LayersPreviewFragment fragment;

        LeftListFollower(final LayersPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            this.fragment.leftScrolled = true;
            // The left list follows the scrolled list by the same offsets, keeping rows level.
            this.fragment.leftList.scrollBy(dx, dy);
        }
    }

    static final class TimelineScrollListener implements ViewTreeObserver.OnScrollChangedListener
    {
        private int lastScrollX;
        private LayersPreviewFragment fragment;

        TimelineScrollListener(final LayersPreviewFragment fragment) {
            this.lastScrollX = 0;
            this.fragment = fragment;
        }

        @Override
        public final void onScrollChanged() {
            if (LayersPreviewFragment.getTimelineScrollView(this.fragment) != null) {
                // A change of scroll x means a horizontal scroll of the timeline; only then is the
                // right list's follower removed.
                if (this.lastScrollX != LayersPreviewFragment.getTimelineScrollView(this.fragment).getScrollX()) {
                    this.lastScrollX = LayersPreviewFragment.getTimelineScrollView(this.fragment).getScrollX();
                    this.fragment.rightList.removeOnScrollListener(this.fragment.mainScrollListener);
                }
                if (this.fragment.timeline != null) {
                    // The pointer goes to the scrolled fraction of the overflow, e.g. 440 / (1760
                    // - 1080) ≈ 0.65.
                    this.fragment.timeline.setTimeLinePointerPosition((float)LayersPreviewFragment.getTimelineScrollView(this.fragment).getScrollX() / (LayersPreviewFragment.getTimelineContent(this.fragment).getWidth() - LayersPreviewFragment.getTimelineScrollView(this.fragment).getWidth()));
                }
            }
        }
    }

    static final class SpeedOpenClickListener implements View.OnClickListener
    {
        final LayersPreviewFragment fragment;

        SpeedOpenClickListener(final LayersPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            // Posting waits for the panel's layout, so its measured width is known when the slide
            // is set up.
            this.fragment.speedPanel.post(new SpeedPanelSlideIn(this));
        }
    }

    static final class SpeedPanelSlideIn implements Runnable
    {
        final SpeedOpenClickListener outer;

        SpeedPanelSlideIn(final SpeedOpenClickListener outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // The panel starts exactly its own width to the left of the screen, then slides to x =
            // 0.
            this.outer.fragment.speedPanelX = -this.outer.fragment.speedPanel.getMeasuredWidth();
            this.outer.fragment.speedPanel.setX(this.outer.fragment.speedPanelX);
            this.outer.fragment.speedPanel.animate().x(0.0f).setListener(new SpeedPanelOpenedListener(this));
        }
    }

    static final class SpeedPanelOpenedListener extends AnimatorListenerAdapter
    {
        private SpeedPanelSlideIn runnable;

        SpeedPanelOpenedListener(final SpeedPanelSlideIn runnable) {
            this.runnable = runnable;
        }

        @Override
        public final void onAnimationEnd(final Animator animator) {
            this.runnable.outer.fragment.speedPanelVisible = true;
        }

        @Override
        public final void onAnimationStart(final Animator animator) {
            // The speed button hides as the panel starts sliding in.
            this.runnable.outer.fragment.rootView.findViewById(R.id.btn_speed).setVisibility(View.INVISIBLE);
            this.runnable.outer.fragment.speedPanel.setVisibility(View.VISIBLE);
        }
    }

    static final class SpeedCloseClickListener implements View.OnClickListener
    {
        final LayersPreviewFragment fragment;

        SpeedCloseClickListener(final LayersPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(final View view) {
            if (this.fragment.speedPanelVisible) {
                // Slides back to the x saved on opening.
                this.fragment.speedPanel.animate().x(this.fragment.speedPanelX).setListener(new SpeedPanelClosedListener(this));
            }
        }
    }

    static final class SpeedPanelClosedListener extends AnimatorListenerAdapter
    {
        private SpeedCloseClickListener clickListener;

        SpeedPanelClosedListener(final SpeedCloseClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public final void onAnimationEnd(final Animator animator) {
            // The panel hides and the speed button comes back only once the slide-out ends.
            this.clickListener.fragment.speedPanel.setVisibility(View.INVISIBLE);
            this.clickListener.fragment.rootView.findViewById(R.id.btn_speed).setVisibility(View.VISIBLE);
            this.clickListener.fragment.speedPanelVisible = false;
        }
    }

    /**
     * Gives each row attached to a list its height: row 0 maps to no layer, so it gets none and can
     * never be touched.
     */
    static final class RowHeightSetter implements RecyclerView.OnChildAttachStateChangeListener
    {
        private LayersPreviewFragment fragment;
        private RecyclerView list;

        RowHeightSetter(final LayersPreviewFragment fragment, final RecyclerView list) {
            this.fragment = fragment;
            this.list = list;
        }

        @Override
        public final void onChildViewAttachedToWindow(final View view) {
            // The row's layout position decides its height: zero for row 0, the item size
            // otherwise.
            view.getLayoutParams().height = this.fragment.rowHeight(this.list.getChildLayoutPosition(view));
        }

        @Override
        public final void onChildViewDetachedFromWindow(final View view) {
        }
    }

    static final class SpeedBarListener implements SeekBar.OnSeekBarChangeListener
    {
        private LayersPreviewFragment fragment;
        private TextView label;

        SpeedBarListener(final LayersPreviewFragment fragment, final TextView label) {
            this.fragment = fragment;
            this.label = label;
        }

        @Override
        public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Progress is zero-based: progress = 11 shows 12, sets frameDelay to 83 (integer
            // division) and speed to 1/12.
            this.label.setText(String.valueOf(progress + 1));
            if (this.fragment.playbackTask != null) {
                // A running task takes the new delay at once, without a restart.
                this.fragment.playbackTask.frameDelay = 1000 / (progress + 1);
            }
            // The speed is stored as seconds per frame and the project saved on every step of the
            // bar, not only when the drag ends.
            LayersPreviewFragment.getController(this.fragment).project.setSpeed(1.0f / (progress + 1));
            LayersPreviewFragment.getController(this.fragment).project.save();
        }

        @Override
        public final void onStartTrackingTouch(final SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(final SeekBar seekBar) {
        }
    }

    static final class PreviewSwipeListener implements View.OnTouchListener
    {
        final LayersPreviewFragment fragment;
        private int accumulated;
        private float deltaY;
        private boolean dismissed;
        private float startY;
        private int threshold;

        PreviewSwipeListener(final LayersPreviewFragment fragment) {
            this.fragment = fragment;
            // A downward swipe of 50 pixels within one gesture closes the panel.
            this.threshold = 50;
            this.dismissed = false;
        }

        @Override
        public final boolean onTouch(final View view, final MotionEvent motionEvent) {
            // After the first dismissal every later touch is ignored, so the editor opens once.
            if (!this.dismissed) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        // Each move adds its vertical step to the total: down counts up, up counts
                        // down, e.g. +20, +20 and +15 reach 55, past the threshold.
                        this.deltaY = motionEvent.getY() - this.startY;
                        this.startY = motionEvent.getY();
                        this.accumulated = (int)(this.accumulated + this.deltaY);
                        if (this.accumulated >= this.threshold) {
                            this.accumulated = 0;
                            this.dismissed = true;
                            // The panel slides back below the screen, and the editor opens only
                            // when that slide ends.
                            this.fragment.layerPanel.animate().y(this.fragment.panelBottomY).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public final void onAnimationEnd(final Animator animator) {
                                    super.onAnimationEnd(animator);
                                    PreviewSwipeListener.this.fragment.openEditor();
                                }
                            });
                            break;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_DOWN: {
                        this.startY = motionEvent.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Lifting the finger resets the total, so the distance must be covered in
                        // a single gesture.
                        this.accumulated = 0;
                        break;
                    }
                }
            }
            // Returning false leaves every event to the view's own handling.
            return false;
        }
    }

    /**
     * Starts the playback when run.
     */
    static final class PlaybackStarter implements Runnable
    {
        private LayersPreviewFragment fragment;

        PlaybackStarter(final LayersPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void run() {
            this.fragment.startPlayback();
        }
    }

    static final class RowClickListener implements LayerListAdapter.ItemClickListener
    {
        private LayersPreviewFragment fragment;

        RowClickListener(final LayersPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onItemClick(final int position) {
            final ItemState selected = this.fragment.leftAdapter.getItem(this.fragment.selectedPosition);
            final ItemState clicked = this.fragment.leftAdapter.getItem(position);
            // A click on the already selected row toggles its lock instead of changing the
            // selection.
            if (clicked.visible) {
                clicked.locked = !clicked.locked;
                if (clicked.locked) {
                    AnalyticsTracker.logLayerOptionsOpen(LayersPreviewFragment.getController(this.fragment).project.getProjectRealName(), "click");
                    // A locked row widens the list to full width.
                    this.fragment.leftList.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                else {
                    this.fragment.leftList.getLayoutParams().width = (int)this.fragment.getResources().getDimension(R.dimen.layer_list_wrapper_width);
                }
                // Rebinds the row so it shows its new lock state.
                this.fragment.leftAdapter.notifyItemChanged(position);
                return;
            }
            // The old selection loses both its mark and its lock.
            selected.visible = false;
            selected.locked = false;
            this.fragment.leftAdapter.notifyItemChanged(this.fragment.selectedPosition);
            // The row maps to layer itemCount - position, e.g. row 2 of four gives layer 2.
            LayersPreviewFragment.getController(this.fragment).setCurrentLayer(LayersPreviewFragment.getController(this.fragment).project.getLayer(this.fragment.leftAdapter.getItemCount() - position));
            // The project is saved so the new current layer is kept.
            LayersPreviewFragment.getController(this.fragment).project.save();
            clicked.visible = true;
            this.fragment.leftAdapter.notifyItemChanged(position);
            // The clicked row becomes the one the lists scroll to.
            this.fragment.selectedPosition = position;
        }
    }

    static final class RightListFollower extends SelfRemovingScrollListener
    {
        private LayersPreviewFragment fragment;

        RightListFollower(final LayersPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            // Same offsets as the list that scrolled, so the strips follow the option rows.
            this.fragment.rightList.scrollBy(dx, dy);
        }
    }

    /**
     * Attached to the right list while a strip handle is dragged: the list then takes every event
     * from its rows and does not scroll. The drag itself is followed by the list's touch listener.
     */
    static final class StripDragBlocker implements RecyclerView.OnItemTouchListener
    {
        @Override
        public final boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
            // True steals every event from the rows while the blocker is attached.
            return true;
        }

        @Override
        public final void onTouchEvent(final RecyclerView recyclerView, final MotionEvent motionEvent) {
        }

        @Override
        public final void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        }
    }

    /**
     * Start and duration edits from a details view: committed edits run in the onStopped callback
     * passed to stopPlayback, drags update the timeline directly.
     */
    static final class StripEditListener implements LayerDetailsView.LayerDetailsListener
    {
        final LayersPreviewFragment fragment;

        StripEditListener(final LayersPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onDurationChanged(final int newDuration) {
            LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
                @Override
                public final void onStopped() {
                    // The edited strip is always the current layer's row, itemCount - layerIndex,
                    // looked up again after the stop.
                    final int position = StripEditListener.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(StripEditListener.this.fragment).layerIndex;
                    ((LayerSettings)StripEditListener.this.fragment.rightAdapter.getItem(position)).duration = newDuration;
                    // The adapter row and the project layer get the same duration, so the strip
                    // and the playback agree.
                    LayersPreviewFragment.getController(StripEditListener.this.fragment).getCurrentLayer().setDuration(newDuration);
                    LayersPreviewFragment.updateRowStrip(StripEditListener.this.fragment, position, newDuration);
                    LayersPreviewFragment.getController(StripEditListener.this.fragment).project.save();
                    // A new duration can change the animation's length, so the markers are rebuilt
                    // for the new frame count.
                    StripEditListener.this.fragment.timeline.rebuildMarkers(LayersPreviewFragment.getController(StripEditListener.this.fragment).project.getFramesLength());
                    StripEditListener.this.fragment.timeline.invalidate();
                    // Composed frames from the edited layer up are stale and are dropped before
                    // the next playback.
                    FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(StripEditListener.this.fragment).layerIndex);
                    StripEditListener.this.fragment.refreshPanels();
                    StripEditListener.this.fragment.refresh();
                }
            });
        }

        @Override
        public final void onDurationDragged(final int newDuration) {
        }

        @Override
        public final void onStartChanged(final int newStart) {
            LayersPreviewFragment.stopPlayback(this.fragment, new PlaybackTask.PlaybackListener() {
                @Override
                public final void onStopped() {
                    final int position = StripEditListener.this.fragment.rightAdapter.getItemCount() - LayersPreviewFragment.getController(StripEditListener.this.fragment).layerIndex;
                    final LayerSettings layerSettings = (LayerSettings)StripEditListener.this.fragment.rightAdapter.getItem(position);
                    layerSettings.start = newStart;
                    // Row data and project layer change together, as for the duration.
                    LayersPreviewFragment.getController(StripEditListener.this.fragment).getCurrentLayer().setStart(newStart);
                    LayersPreviewFragment.updateRowStrip(StripEditListener.this.fragment, position, layerSettings.duration);
                    LayersPreviewFragment.getController(StripEditListener.this.fragment).project.save();
                    FrameCache.getInstance().clearFrom(LayersPreviewFragment.getController(StripEditListener.this.fragment).layerIndex);
                    // A new start moves the layer's place on the timeline, so the timeline takes
                    // all starts and the frame count again.
                    StripEditListener.this.fragment.timeline.setLayersData(LayersPreviewFragment.getController(StripEditListener.this.fragment).project.getLayersCount() - 1, LayersPreviewFragment.getController(StripEditListener.this.fragment).project.getFramesLength(), LayersPreviewFragment.getController(StripEditListener.this.fragment).project.getLayersStart());
                    StripEditListener.this.fragment.refreshPanels();
                    StripEditListener.this.fragment.refresh();
                }
            });
        }

        @Override
        public final void onStartDragged(final int newStart) {
            final LayersTimelineView view = this.fragment.timeline;
            // Timeline markers begin at layer 1, so layer index n uses marker n - 1.
            final int layerIndex = LayersPreviewFragment.getController(this.fragment).layerIndex - 1;
            // The track's pixel width, spread over the frames below.
            final float trackWidth = view.trackRect.right - view.trackRect.left;
            // When newStart × frameWidth exceeds frameCount, markers are rebuilt for frameCount +
            // newStart frames; otherwise frameWidth becomes track width over frameCount, e.g.
            // 900 / 30 = 30.
            if (newStart * view.frameWidth > view.frameCount) {
                view.rebuildMarkers(view.frameCount + newStart);
            }
            else {
                view.frameWidth = trackWidth / view.frameCount;
            }
            // The selected marker shifts right by frameWidth × newStart, e.g. 30 × 2 = 60.
            view.markerRects.get(layerIndex).offset(view.frameWidth * newStart, 0.0f);
            view.invalidate();
        }
    }
}
