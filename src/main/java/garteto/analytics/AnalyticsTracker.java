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

/**
 * Each method reports one action to three sinks: the Google Analytics tracker, PAanalytics and the
 * Facebook logger. Bundle keys mirror the parameter names of the matching event class.
 */
public final class AnalyticsTracker {
    /**
     * These initialize on first use of this class. The application context must already be an
     * AnimatorApplication, or class initialization fails.
     */
    private static Tracker tracker = ((AnimatorApplication) AnimatorApplication.getAppContext()).getTracker();
    private static AppEventsLogger facebookLogger = AppEventsLogger.newLogger(AnimatorApplication.getAppContext());

    public static void logAddFramePress(String str, String str2) {
        Bundle bundle = new Bundle();
        // The GA category "add_frame_press" differs from the "editor_add_frame" name the other two
        // sinks use.
        tracker.send(new EventBuilder().setCategory("add_frame_press").setAction(str2).build());
        PAanalytics.INSTANCE.logEvent(new EditorEvent(str, str2));
        // Bundle takes null or empty strings as given, while addParam drops them from the
        // PAanalytics event.
        bundle.putString("id", str);
        bundle.putString("source", str2);
        facebookLogger.logEvent("editor_add_frame", bundle);
    }

    public static void logContextMenuOpen(String str, String str2) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new ActionEvent(str, str2));
        // The GA category "context_menu_open" differs from the "editor_frame_action" name the
        // other two sinks use.
        tracker.send(new EventBuilder().setCategory("context_menu_open").setAction(str2).build());
        bundle.putString("id", str);
        bundle.putString("type", str2);
        facebookLogger.logEvent("editor_frame_action", bundle);
    }

    public static void logCrossPromotionClicked(String str, int i) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(str, i));
        // The rank is also sent as the GA value, which makes it numeric there.
        tracker.send(new EventBuilder().setCategory("cross_promotion_clicked").setAction(str).setValue(i).build());
        bundle.putString("bundle_id", str);
        bundle.putInt("rank", i);
        facebookLogger.logEvent("cross_promotion_clicked", bundle);
    }

    // "quick_start" and "paper" are reported under the sources "blank" and "background".
    public static void logCreateProject(String str, String str2, String str3, String str4, int i) {
        Bundle bundle = new Bundle();
        // GA receives the raw source before mapping, so GA shows "quick_start" and "paper" where
        // the other sinks show "blank" and "background".
        tracker.send(new EventBuilder().setCategory("create_project").setAction(str2).build());
        // str2 must be non-null. Otherwise this throws after the GA hit was already sent.
        if (str2.equals("quick_start")) {
            PAanalytics.INSTANCE.logEvent(new EditorEvent(str, "blank", str3, str4, i));
            // The Facebook bundle here carries no id, while the PAanalytics event does.
            bundle.putString("source", "blank");
            bundle.putString("orientation", str3);
            bundle.putString("source_type", str4);
            bundle.putInt("frames_number", i);
            facebookLogger.logEvent("create_project", bundle);
        } else if (str2.equals("paper")) {
            PAanalytics.INSTANCE.logEvent(new EditorEvent(str, "background", str3, str4, i));
            bundle.putString("source", "background");
            bundle.putString("orientation", str3);
            bundle.putString("source_type", str4);
            bundle.putInt("frames_number", i);
            facebookLogger.logEvent("create_project", bundle);
        } else {
            PAanalytics.INSTANCE.logEvent(new EditorEvent(str, str2, str3, str4, i));
            bundle.putString("source", str2);
            bundle.putString("orientation", str3);
            bundle.putString("source_type", str4);
            bundle.putInt("frames_number", i);
            facebookLogger.logEvent("create_project", bundle);
        }
    }

    public static void logEditProject(String str, String str2, String str3, String str4, boolean z) {
        Bundle bundle = new Bundle();
        tracker.send(new EventBuilder().setCategory("edit_project").setAction(str2).build());
        PAanalytics.INSTANCE.logEvent(new EditorEvent(str, str2, str3, str4, z));
        bundle.putString("id", str);
        bundle.putString("source", str2);
        bundle.putString("location", str3);
        bundle.putString("base_id", str4);
        // The temporary flag reaches only PAanalytics. The Facebook bundle has no entry for it.
        facebookLogger.logEvent("edit_project", bundle);
    }

    public static void logEditorClosed(String str, String str2) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new NavigationEvent(str, str2));
        tracker.send(new EventBuilder().setCategory("editor_closed").setAction(str2).build());
        bundle.putString("id", str);
        bundle.putString("mode", str2);
        facebookLogger.logEvent("editor_closed", bundle);
    }

    public static void logEditorPreview(String str, String str2) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new PreviewEvent(str, str2));
        tracker.send(new EventBuilder().setCategory("editor_preview").setAction(str2).build());
        bundle.putString("id", str);
        bundle.putString("source", str2);
        facebookLogger.logEvent("editor_preview", bundle);
    }

    public static void logEditorSelectionOpen(String str) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(str));
        tracker.send(new EventBuilder().setCategory("editor_selection_open").setAction(str).build());
        bundle.putString("id", str);
        facebookLogger.logEvent("editor_selection_open", bundle);
    }

    public static void logEditorSettingsOpen(String str, String str2) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new SettingsEvent(str, str2));
        tracker.send(new EventBuilder().setCategory("editor_settings_open").setAction(str2).build());
        bundle.putString("id", str);
        bundle.putString("source", str2);
        facebookLogger.logEvent("editor_settings_open", bundle);
    }

    public static void logHistoryStepped(String str, String str2) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new HistoryEvent(str, str2));
        tracker.send(new EventBuilder().setCategory("history_stepped").setAction(str2).build());
        bundle.putString("id", str);
        bundle.putString("type", str2);
        // The Facebook and PAanalytics name "editor_history_stepped" differs from the GA category
        // "history_stepped".
        facebookLogger.logEvent("editor_history_stepped", bundle);
    }

    public static void logLayerAdded(String str, String str2) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new LayerAddedEvent(str, str2));
        tracker.send(new EventBuilder().setCategory("layer_added").setAction(str2).build());
        bundle.putString("id", str);
        bundle.putString("type", str2);
        facebookLogger.logEvent("layer_added", bundle);
    }

    public static void logLayerEditClicked(String str, String str2) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new LayerEditEvent(str, str2));
        tracker.send(new EventBuilder().setCategory("layer_edit_clicked").setAction(str2).build());
        bundle.putString("id", str);
        bundle.putString("source", str2);
        facebookLogger.logEvent("layer_edit_clicked", bundle);
    }

    public static void logLayerLayoutChanged(String str, float f) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(str, f));
        // The GA action is text, so the ratio is sent in its String.valueOf form, for example
        // "1.5".
        tracker.send(new EventBuilder().setCategory("layer_layout_changed").setAction(String.valueOf(f)).build());
        bundle.putString("id", str);
        bundle.putFloat("ratio", f);
        facebookLogger.logEvent("layer_layout_changed", bundle);
    }

    public static void logLayerOptionChanged(String str, String str2, String str3) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(str, str2, str3));
        tracker.send(new EventBuilder().setCategory("layer_option_changed").setAction(str2).build());
        bundle.putString("id", str);
        bundle.putString("type", str2);
        bundle.putString("option", str3);
        facebookLogger.logEvent("layer_option_changed", bundle);
    }

    public static void logLayerOptionsOpen(String str, String str2) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new LayerOptionsEvent(str, str2));
        tracker.send(new EventBuilder().setCategory("layer_options_open").setAction(str2).build());
        bundle.putString("id", str);
        // The key is "method", not "source" or "type".
        bundle.putString("method", str2);
        facebookLogger.logEvent("layer_options_open", bundle);
    }

    public static void logLayerRearrange(String str) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new NavigationEvent(str));
        tracker.send(new EventBuilder().setCategory("layer_rearrange").setAction(str).build());
        bundle.putString("id", str);
        facebookLogger.logEvent("layer_rearrange", bundle);
    }

    public static void logNewProjectClicked(String str) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new ActionEvent(str));
        tracker.send(new EventBuilder().setCategory("new_project_clicked").setAction(str).build());
        bundle.putString("id", str);
        facebookLogger.logEvent("new_project_clicked", bundle);
    }

    public static void logSaveProject(String str, int i, int i2, int i3, float f) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(str, i, i2, i3, f));
        // The GA action is the layer count as text and the GA value is the frame count.
        // max_start_position and speed reach only PAanalytics and Facebook.
        tracker.send(new EventBuilder().setCategory("save_project").setAction(String.valueOf(i)).setValue(i2).build());
        bundle.putString("id", str);
        bundle.putInt("layers_number", i);
        bundle.putInt("frames_number", i2);
        bundle.putInt("max_start_position", i3);
        bundle.putFloat("speed", f);
        facebookLogger.logEvent("save_project", bundle);
    }

    public static void logSaveVideo(String str, int i, float f) {
        // This sends only a GA hit, under the save_project category with action "video". Custom
        // dimensions 1, 2 and 3 carry i, f and str as text.
        tracker.send(new EventBuilder().setCategory("save_project").setAction("video").setCustomDimension(1, String.valueOf(i)).setCustomDimension(2, String.valueOf(f)).setCustomDimension(3, str).build());
    }

    public static void logSelectionErased(String str) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new HistoryEvent(str));
        tracker.send(new EventBuilder().setCategory("selection_erased").setAction(str).build());
        // The single argument is reported under the key "source".
        bundle.putString("source", str);
        facebookLogger.logEvent("selection_erased", bundle);
    }

    public static void logSelectionMade(String str) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new PreviewEvent(str));
        tracker.send(new EventBuilder().setCategory("selection_made").setAction(str).build());
        bundle.putString("source", str);
        facebookLogger.logEvent("selection_made", bundle);
    }

    public static void logSelectionOperation(String str) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new SettingsEvent(str));
        tracker.send(new EventBuilder().setCategory("selection_operation").setAction(str).build());
        // The single argument is reported under the key "action".
        bundle.putString("action", str);
        facebookLogger.logEvent("selection_operation", bundle);
    }

    public static void logShareClicked(String str, String str2, String str3, float f) {
        Bundle bundle = new Bundle();
        PAanalytics.INSTANCE.logEvent(new EditorEvent(str, str2, str3, f));
        tracker.send(new EventBuilder().setCategory("share_clicked").setAction(str2).build());
        bundle.putString("id", str);
        bundle.putString("source", str2);
        bundle.putString("type", str3);
        bundle.putFloat("size", f);
        facebookLogger.logEvent("share_clicked", bundle);
    }

    public static void trackScreen(String str) {
        // The screen name stays set on the shared tracker, so later event hits carry it too.
        tracker.setScreenName(str);
        tracker.send(new ScreenViewBuilder().build());
    }
}
