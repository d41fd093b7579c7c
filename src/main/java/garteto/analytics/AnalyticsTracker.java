/*
 * Reports each editor or project action to three sinks at once: a Google Analytics hit on the
 * shared Tracker, an AnalyticsEvent subclass passed to PAanalytics.INSTANCE, and a Facebook
 * AppEventsLogger event whose parameters go in a fresh Bundle. Both loggers are static fields
 * assigned when the class loads, so every public method relies on that shared state being in place
 * before it runs. In each method that reaches all three sinks, the PAanalytics event name equals
 * the Facebook event name, while the GA category and action follow their own naming. logSaveVideo
 * and trackScreen use only the GA tracker.
 */
package garteto.analytics;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.animator.AnimatorApplication;

import garteto.event.ActionEvent;
import garteto.event.EditorEvent;
import garteto.event.NavigationEvent;

public final class AnalyticsTracker {
    /**
     * Class initialization casts the application context to AnimatorApplication and takes its
     * Tracker. If that cast or call throws, the class fails to initialize, and every later call to
     * any method here throws as well. The first call to any method triggers this, so the
     * application context must be ready by then.
     */
    private static Tracker tracker = ((AnimatorApplication) AnimatorApplication.getAppContext()).getTracker();
    private static AppEventsLogger facebookLogger = AppEventsLogger.newLogger(AnimatorApplication.getAppContext());

    /**
     * GA files this under category add_frame_press, with source as the action and no id.
     * PAanalytics and Facebook receive editor_add_frame with both id and source.
     */
    public static void logAddFramePress(String id, String source) {
        Bundle bundle = new Bundle();
        tracker.send(new EventBuilder().setCategory("add_frame_press").setAction(source).build());
        PAanalytics.INSTANCE.logEvent(new EditorEvent(id, source));
        // Bundle.putString keeps a null value, whereas addParam drops null or empty ones, so the
        // Facebook event can carry a key that the PAanalytics event lacks.
        bundle.putString("id", id);
        bundle.putString("source", source);
        facebookLogger.logEvent("editor_add_frame", bundle);
    }

    /**
     * The two-string ActionEvent constructor yields editor_frame_action, matching the Facebook
     * name; GA instead uses context_menu_open with type as the action.
     */
    public static void logContextMenuOpen(String id, String type) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new ActionEvent(id, type));
        tracker.send(new EventBuilder().setCategory("context_menu_open").setAction(type).build());
        bundle.putString("id", id);
        bundle.putString("type", type);
        facebookLogger.logEvent("editor_frame_action", bundle);
    }

    /**
     * rank goes to GA as the numeric event value, widened to long, and also to both other sinks.
     * For rank 3, GA gets value 3, PAanalytics stores "3" in params and the Integer 3 in its JSON,
     * and the Bundle holds int 3.
     */
    public static void logCrossPromotionClicked(String bundleId, int rank) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(bundleId, rank));
        tracker.send(new EventBuilder().setCategory("cross_promotion_clicked").setAction(bundleId).setValue(rank).build());
        bundle.putString("bundle_id", bundleId);
        bundle.putInt("rank", rank);
        facebookLogger.logEvent("cross_promotion_clicked", bundle);
    }

    // "quick_start" and "paper" are reported under the sources "blank" and "background".
    public static void logCreateProject(String id, String source, String orientation, String sourceType, int framesNumber) {
        Bundle bundle = new Bundle();
        // The GA hit goes out before source is remapped, so GA keeps the raw value. For source
        // "paper", GA records action "paper" while PAanalytics and Facebook get "background".
        tracker.send(new EventBuilder().setCategory("create_project").setAction(source).build());
        // source must be non-null. Otherwise this throws after the GA hit was already sent.
        if (source.equals("quick_start")) {
            PAanalytics.INSTANCE.logEvent(new EditorEvent(id, "blank", orientation, sourceType, framesNumber));
            bundle.putString("source", "blank");
            bundle.putString("orientation", orientation);
            bundle.putString("source_type", sourceType);
            bundle.putInt("frames_number", framesNumber);
            facebookLogger.logEvent("create_project", bundle);
        } else if (source.equals("paper")) {
            PAanalytics.INSTANCE.logEvent(new EditorEvent(id, "background", orientation, sourceType, framesNumber));
            bundle.putString("source", "background");
            bundle.putString("orientation", orientation);
            bundle.putString("source_type", sourceType);
            bundle.putInt("frames_number", framesNumber);
            facebookLogger.logEvent("create_project", bundle);
        } else {
            PAanalytics.INSTANCE.logEvent(new EditorEvent(id, source, orientation, sourceType, framesNumber));
            bundle.putString("source", source);
            bundle.putString("orientation", orientation);
            bundle.putString("source_type", sourceType);
            bundle.putInt("frames_number", framesNumber);
            facebookLogger.logEvent("create_project", bundle);
        }
    }

    /**
     * temporary reaches only the PAanalytics event, where it is stored as "true" or "false" in
     * params and as a Boolean in JSON; the GA hit carries only source.
     */
    public static void logEditProject(String id, String source, String location, String baseId, boolean temporary) {
        Bundle bundle = new Bundle();
        tracker.send(new EventBuilder().setCategory("edit_project").setAction(source).build());
        PAanalytics.INSTANCE.logEvent(new EditorEvent(id, source, location, baseId, temporary));
        bundle.putString("id", id);
        bundle.putString("source", source);
        bundle.putString("location", location);
        bundle.putString("base_id", baseId);
        facebookLogger.logEvent("edit_project", bundle);
    }

    /**
     * mode is the GA action; the two-string NavigationEvent constructor names the PAanalytics
     * event editor_closed.
     */
    public static void logEditorClosed(String id, String mode) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new NavigationEvent(id, mode));
        tracker.send(new EventBuilder().setCategory("editor_closed").setAction(mode).build());
        bundle.putString("id", id);
        bundle.putString("mode", mode);
        facebookLogger.logEvent("editor_closed", bundle);
    }

    /**
     * The two-argument PreviewEvent constructor yields editor_preview, while its one-argument form
     * is used for selection_made, so the argument count picks the event.
     */
    public static void logEditorPreview(String id, String source) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new PreviewEvent(id, source));
        tracker.send(new EventBuilder().setCategory("editor_preview").setAction(source).build());
        bundle.putString("id", id);
        bundle.putString("source", source);
        facebookLogger.logEvent("editor_preview", bundle);
    }

    /**
     * With id as the GA action, GA groups these hits by the id value itself.
     */
    public static void logEditorSelectionOpen(String id) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(id));
        tracker.send(new EventBuilder().setCategory("editor_selection_open").setAction(id).build());
        bundle.putString("id", id);
        facebookLogger.logEvent("editor_selection_open", bundle);
    }

    /**
     * The two-string SettingsEvent constructor yields editor_settings_open; GA gets only source,
     * while id also goes to PAanalytics and Facebook.
     */
    public static void logEditorSettingsOpen(String id, String source) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new SettingsEvent(id, source));
        tracker.send(new EventBuilder().setCategory("editor_settings_open").setAction(source).build());
        bundle.putString("id", id);
        bundle.putString("source", source);
        facebookLogger.logEvent("editor_settings_open", bundle);
    }

    /**
     * The GA category history_stepped differs from the editor_history_stepped name used by
     * PAanalytics and Facebook; type is the GA action.
     */
    public static void logHistoryStepped(String id, String type) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new HistoryEvent(id, type));
        tracker.send(new EventBuilder().setCategory("history_stepped").setAction(type).build());
        bundle.putString("id", id);
        bundle.putString("type", type);
        facebookLogger.logEvent("editor_history_stepped", bundle);
    }

    public static void logLayerAdded(String id, String type) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new LayerAddedEvent(id, type));
        tracker.send(new EventBuilder().setCategory("layer_added").setAction(type).build());
        bundle.putString("id", id);
        bundle.putString("type", type);
        facebookLogger.logEvent("layer_added", bundle);
    }

    public static void logLayerEditClicked(String id, String source) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new LayerEditEvent(id, source));
        tracker.send(new EventBuilder().setCategory("layer_edit_clicked").setAction(source).build());
        bundle.putString("id", id);
        bundle.putString("source", source);
        facebookLogger.logEvent("layer_edit_clicked", bundle);
    }

    /**
     * GA needs a text action, so the ratio is formatted with String.valueOf: 1.5f becomes "1.5"
     * and 0.75f becomes "0.75". PAanalytics stores the same text in params and keeps the Float in
     * JSON.
     */
    public static void logLayerLayoutChanged(String id, float ratio) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(id, ratio));
        tracker.send(new EventBuilder().setCategory("layer_layout_changed").setAction(String.valueOf(ratio)).build());
        bundle.putString("id", id);
        bundle.putFloat("ratio", ratio);
        facebookLogger.logEvent("layer_layout_changed", bundle);
    }

    /**
     * option goes only to PAanalytics and Facebook; GA sees just type as the action.
     */
    public static void logLayerOptionChanged(String id, String type, String option) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(id, type, option));
        tracker.send(new EventBuilder().setCategory("layer_option_changed").setAction(type).build());
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("option", option);
        facebookLogger.logEvent("layer_option_changed", bundle);
    }

    public static void logLayerOptionsOpen(String id, String method) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new LayerOptionsEvent(id, method));
        tracker.send(new EventBuilder().setCategory("layer_options_open").setAction(method).build());
        bundle.putString("id", id);
        bundle.putString("method", method);
        facebookLogger.logEvent("layer_options_open", bundle);
    }

    /**
     * The one-argument NavigationEvent constructor yields layer_rearrange; GA reuses id as the
     * action.
     */
    public static void logLayerRearrange(String id) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new NavigationEvent(id));
        tracker.send(new EventBuilder().setCategory("layer_rearrange").setAction(id).build());
        bundle.putString("id", id);
        facebookLogger.logEvent("layer_rearrange", bundle);
    }

    /**
     * The one-argument ActionEvent constructor yields new_project_clicked.
     */
    public static void logNewProjectClicked(String id) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new ActionEvent(id));
        tracker.send(new EventBuilder().setCategory("new_project_clicked").setAction(id).build());
        bundle.putString("id", id);
        facebookLogger.logEvent("new_project_clicked", bundle);
    }

    /**
     * GA fits two numbers into one hit, with layersNumber as the text action and framesNumber as
     * the value: 3 layers and 24 frames give action "3" and value 24. maxStartPosition and speed
     * reach only PAanalytics and Facebook.
     */
    public static void logSaveProject(String id, int layersNumber, int framesNumber, int maxStartPosition, float speed) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(id, layersNumber, framesNumber, maxStartPosition, speed));
        tracker.send(new EventBuilder().setCategory("save_project").setAction(String.valueOf(layersNumber)).setValue(framesNumber).build());
        bundle.putString("id", id);
        bundle.putInt("layers_number", layersNumber);
        bundle.putInt("frames_number", framesNumber);
        bundle.putInt("max_start_position", maxStartPosition);
        bundle.putFloat("speed", speed);
        facebookLogger.logEvent("save_project", bundle);
    }

    /**
     * For 24 frames at 12.5f fps, dimensions 1 and 2 read "24" and "12.5".
     */
    public static void logSaveVideo(String source, int framesNumber, float fps) {
        // This sends only a GA hit, under the save_project category with action "video". Custom
        // dimensions 1, 2 and 3 carry framesNumber, fps and source as text.
        tracker.send(new EventBuilder().setCategory("save_project").setAction("video").setCustomDimension(1, String.valueOf(framesNumber)).setCustomDimension(2, String.valueOf(fps)).setCustomDimension(3, source).build());
    }

    /**
     * The one-argument HistoryEvent constructor yields selection_erased. This and the two
     * selection methods below carry no id in any sink.
     */
    public static void logSelectionErased(String source) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new HistoryEvent(source));
        tracker.send(new EventBuilder().setCategory("selection_erased").setAction(source).build());
        bundle.putString("source", source);
        facebookLogger.logEvent("selection_erased", bundle);
    }

    /**
     * The one-argument PreviewEvent constructor yields selection_made.
     */
    public static void logSelectionMade(String source) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new PreviewEvent(source));
        tracker.send(new EventBuilder().setCategory("selection_made").setAction(source).build());
        bundle.putString("source", source);
        facebookLogger.logEvent("selection_made", bundle);
    }

    /**
     * The one-argument SettingsEvent constructor yields selection_operation, with the string
     * stored under the key action.
     */
    public static void logSelectionOperation(String action) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new SettingsEvent(action));
        tracker.send(new EventBuilder().setCategory("selection_operation").setAction(action).build());
        bundle.putString("action", action);
        facebookLogger.logEvent("selection_operation", bundle);
    }

    /**
     * size is not in the GA hit; PAanalytics keeps it as text in params and as a Float in JSON,
     * and the Bundle holds it as a float.
     */
    public static void logShareClicked(String id, String source, String type, float size) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(id, source, type, size));
        tracker.send(new EventBuilder().setCategory("share_clicked").setAction(source).build());
        bundle.putString("id", id);
        bundle.putString("source", source);
        bundle.putString("type", type);
        bundle.putFloat("size", size);
        facebookLogger.logEvent("share_clicked", bundle);
    }

    /**
     * The screen name is set on the shared Tracker, so it stays there for later hits sent through
     * it, including the event hits above, until another screen name is set.
     */
    public static void trackScreen(String screenName) {
        tracker.setScreenName(screenName);
        tracker.send(new ScreenViewBuilder().build());
    }
}
