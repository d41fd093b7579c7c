package garteto.layers;

import android.app.Fragment;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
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
import com.renlenex.animator.items.ItemState;
import com.renlenex.animator.items.LayerSettings;
import com.renlenex.animator.project.AnimatorProjectFile;
import com.renlenex.animator.project.FrameCache;
import com.renlenex.animator.project.ProjectLayer;
import com.renlenex.animator.project.ProjectManager;
import com.renlenex.animator.utils.LayersTimelineView;
import com.renlenex.animator.utils.PlaybackTask;

import java.util.ArrayList;

import garteto.analytics.AnalyticsTracker;

/**
 * The layers panel over the editor: the composed animation playing in a square preview, and below
 * it one row per layer (options on the left, start and duration strip on the right) with a
 * timeline. Rows map to layers as itemCount - position: row 1 is the top layer, the last row is
 * layer 1, and the background layer 0 has no row. Row 0 maps to no layer and is kept at zero
 * height.
 */
public class LayersPreviewFragment extends Fragment {
    public int frameIndex;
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
    float speedPanelX;
    boolean speedPanelVisible;
    boolean animatePanel;
    boolean leftScrolled;
    int screenSize;
    int margin;
    int panelBottomY;
    int selectedPosition;
    int lastTouchedPosition;
    RecyclerView.OnScrollListener mainScrollListener = new LayersPreviewFragment$2(this);
    RecyclerView.OnScrollListener scrollSyncListener = new LayersPreviewFragment$15(this);
    RecyclerView.OnItemTouchListener layerDragListener = new LayersPreviewFragment$16();
    private HorizontalScrollView timelineScrollView;
    private View timelineContent;
    private ImageView previewView;
    private ViewTreeObserver.OnScrollChangedListener timelineScrollListener;
    private boolean playbackQueued;
    private int cellWidth;
    private int handlesWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_layers_preview, container, false);
        contentView = rootView.findViewById(R.id.layers_content);
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        screenSize = size.x;
        panelBottomY = size.y;
        margin = (int) getResources().getDimension(R.dimen.layers_panel_margin);
        cellWidth = getResources().getDrawable(R.drawable.layer).getIntrinsicWidth();
        handlesWidth = getResources().getDrawable(R.drawable.btn_start).getIntrinsicWidth() + getResources().getDrawable(R.drawable.btn_end).getIntrinsicWidth();

        FrameLayout previewFrame = (FrameLayout) rootView.findViewById(R.id.layers_preview_frame);
        previewFrame.getLayoutParams().height = screenSize;
        previewView = (ImageView) rootView.findViewById(R.id.layers_preview);
        previewView.setOnTouchListener(new LayersPreviewFragment$9(this));

        speedPanel = rootView.findViewById(R.id.layers_speed_panel);
        rootView.findViewById(R.id.btn_speed).setOnClickListener(new LayersPreviewFragment$5(this));
        rootView.findViewById(R.id.btn_speed_close).setOnClickListener(new LayersPreviewFragment$6(this));
        TextView speedLabel = (TextView) rootView.findViewById(R.id.layers_speed_text);
        SeekBar speedBar = (SeekBar) rootView.findViewById(R.id.layers_speed_bar);
        int fps = Math.round(1.0f / getController(this).project.getSpeed());
        speedBar.setProgress(fps - 1);
        speedLabel.setText(String.valueOf(fps));
        speedBar.setOnSeekBarChangeListener(new LayersPreviewFragment$8(this, speedLabel));

        layerPanel = rootView.findViewById(R.id.layers_panel);
        layerPanel.getLayoutParams().height = panelBottomY - screenSize;
        rootView.findViewById(R.id.layers_resize_handle).setOnTouchListener(new LayersPreviewFragment$10(this, (LinearLayout) layerPanel, previewFrame));
        animatePanel = savedInstanceState == null;
        if (animatePanel) {
            // Starts at the screen's bottom edge; LayersPreviewFragment$1 slides it up under the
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
        leftList.addOnChildAttachStateChangeListener(new LayersPreviewFragment$7(this, leftList));
        rightList.addOnChildAttachStateChangeListener(new LayersPreviewFragment$7(this, rightList));
        leftAdapter = new LayerListAdapter(getActivity());
        leftAdapter.itemClickListener = new LayersPreviewFragment$12(this);
        leftAdapter.actionListener = new LayersPreviewFragment$14(this);
        rightAdapter = new LayerAdapter(getActivity());
        rightAdapter.listener = new LayersPreviewFragment$17(this);
        loadLayers();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new LayersPreviewFragment$1(this).onViewReady();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onPause() {
        if (playbackTask != null) {
            playbackTask.stop(null);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (timelineScrollListener != null) {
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
            playbackQueued = true;
            rootView.post(new LayersPreviewFragment$11(this));
        }
    }

    final void startPlayback() {
        playbackQueued = false;
        if (!isResumed()) {
            return;
        }
        // A stopped task no longer shows or reads anything, so a new one may start beside it.
        if (playbackTask != null && playbackTask.getStatus() != AsyncTask.Status.FINISHED && !playbackTask.isCancelled()) {
            return;
        }
        int fps = Math.round(1.0f / getController(this).project.getSpeed());
        playbackTask = new PlaybackTask(1000 / fps, previewView, true);
        playbackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the timeline from the project and sizes the strips: the frames of the whole animation
     * plus one visible width, so an end handle can always be dragged further.
     */
    public final void refreshPanels() {
        AnimatorProjectFile project = getController(this).project;
        timeline.setLayersData(project.getLayersCount() - 1, project.getFramesLength(), project.getLayersStart());
        int visibleWidth = screenSize - (int) getResources().getDimension(R.dimen.layer_list_wrapper_width);
        int width = visibleWidth + handlesWidth + project.getFramesLength() * cellWidth;
        rightList.getLayoutParams().width = width;
        timelineContent.getLayoutParams().width = width;
        rightList.requestLayout();
        timelineContent.requestLayout();
    }

    /**
     * Leaves the panel for the editor, which then shows the frames of the selected layer.
     */
    final void openEditor() {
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
        states.add(new ItemState());
        settings.add(new LayerSettings());
        for (int i = project.getLayersCount() - 1; i >= 1; i--) {
            ProjectLayer layer = project.getLayer(i);
            ItemState state = new ItemState(layer.getItemThumbPath(0));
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
        selectedPosition = leftAdapter.getItemCount() - projectManager.layerIndex;
        lastTouchedPosition = selectedPosition;
    }

    final int rowHeight(int position) {
        return position == 0 ? 0 : (int) getResources().getDimension(R.dimen.layer_list_item_size);
    }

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
    static void access$6700(LayersPreviewFragment fragment, PlaybackTask.PlaybackListener listener) {
        if (fragment.playbackTask != null) {
            fragment.playbackTask.stop(listener);
        } else {
            listener.onStopped();
        }
    }

    /**
     * Redraws the strip of one row with its start and the given duration.
     */
    static void access$6600(LayersPreviewFragment fragment, int position, int duration) {
        LayerAdapter.LayerViewHolder holder = (LayerAdapter.LayerViewHolder) fragment.rightList.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.detailsView.setStart(((LayerSettings) fragment.rightAdapter.getItem(position)).start);
            holder.detailsView.setDuration(duration);
        }
    }

    /**
     * Puts a copy of the selected layer just above it and selects the copy.
     */
    static void access$8200(LayersPreviewFragment fragment) {
        ProjectManager projectManager = getController(fragment);
        AnalyticsTracker.logLayerOptionChanged(projectManager.project.getProjectRealName(), "drawing", "copy");
        ProjectLayer copy = new ProjectLayer(projectManager.getCurrentLayer());
        projectManager.project.insertLayer(copy, projectManager.layerIndex + 1);
        projectManager.setCurrentLayer(copy);
        projectManager.project.save();
        FrameCache.getInstance().clearFrom(projectManager.layerIndex);
    }

    /**
     * Rebuilds the rows from the project, then hands over to the listener.
     */
    static void access$6800(LayersPreviewFragment fragment, ColorChangeListener listener) {
        fragment.loadLayers();
        fragment.leftList.getLayoutParams().width = (int) fragment.getResources().getDimension(R.dimen.layer_list_wrapper_width);
        listener.onLayersLoaded(fragment);
    }

    /**
     * Touch handling of the lists and the timeline, once the lists have their adapters.
     */
    static void access$7700(LayersPreviewFragment fragment) {
        fragment.leftList.addOnItemTouchListener(new LayersPreviewFragment$13(fragment));
        fragment.rightList.setOnTouchListener(new LayersPreviewFragment$4(fragment));
        fragment.timelineScrollListener = new LayersPreviewFragment$3(fragment);
        fragment.timelineScrollView.getViewTreeObserver().addOnScrollChangedListener(fragment.timelineScrollListener);
    }

    /**
     * Drops the composed frames from the edited layer up, so the playback shows the latest
     * drawing.
     */
    static void access$7600() {
        ProjectManager projectManager = ProjectManager.getInstance();
        FrameCache.getInstance().clearFrom(projectManager.layerIndex);
    }

    /**
     * Shows the editor's current frame composed, brings the selected row into view and, when the
     * panel does not slide in, starts the playback.
     */
    static void access$8100(LayersPreviewFragment fragment) {
        ProjectManager projectManager = getController(fragment);
        ProjectLayer layer = projectManager.getCurrentLayer();
        String path = FrameCache.getInstance().getFramePath(projectManager.project.getLayersCount() - 1, layer.getStart() + layer.getScale() * fragment.frameIndex, true);
        fragment.previewView.setImageBitmap(AppUtils.loadBitmap(path));
        fragment.leftList.scrollToPosition(fragment.selectedPosition);
        fragment.rightList.scrollToPosition(fragment.selectedPosition);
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
            EditorActivity.setLayersFragmentOpened(activity, false);
            // Makes the editor reload its frames strip, from the layer now selected.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("is.from.preview", true).apply();
            activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            EditorActivity.showDrawingAfterPreview(activity);
        }
    }

    /**
     * Finishes a layer copy once the rows are rebuilt; made inside the copy's stop callback.
     */
    static final class ColorChangeListener {
        ColorChangeListener(PlaybackTask.PlaybackListener stopListener) {
        }

        final void onLayersLoaded(LayersPreviewFragment fragment) {
            fragment.refreshPanels();
            fragment.refresh();
        }
    }
}
