package garteto.event;

/**
 * Each constructor's parameter types pick a fixed event name. Callers choose the event only by
 * which argument types they pass.
 */
public final class EditorEvent extends AnalyticsEvent {
    public EditorEvent() {
        // This event carries no parameters.
        super("app_install");
    }

    public EditorEvent(String str) {
        super("editor_selection_open");
        addParam("id", str);
    }

    public EditorEvent(String str, float f) {
        super("layer_layout_changed");
        addParam("id", str);
        addParam("ratio", f);
    }

    public EditorEvent(String str, int i) {
        super("cross_promotion_clicked");
        addParam("bundle_id", str);
        addParam("rank", i);
    }

    public EditorEvent(String str, String str2) {
        super("editor_add_frame");
        addParam("source", str2);
        addParam("id", str);
    }

    public EditorEvent(String str, String str2, String str3) {
        super("layer_option_changed");
        addParam("id", str);
        addParam("type", str2);
        addParam("option", str3);
    }

    public EditorEvent(String str, String str2, String str3, float f) {
        super("share_clicked");
        addParam("id", str);
        addParam("source", str2);
        addParam("type", str3);
        addParam("size", f);
    }

    /**
     * The third argument is the orientation and the fourth is source_type.
     */
    public EditorEvent(String str, String str2, String str3, String str4, int i) {
        super("create_project");
        addParam("source", str2);
        addParam("id", str);
        addParam("frames_number", i);
        addParam("source_type", str4);
        addParam("orientation", str3);
    }

    /**
     * The boolean is always recorded, even when false, because "false" is not empty.
     */
    public EditorEvent(String str, String str2, String str3, String str4, boolean z) {
        super("edit_project");
        addParam("source", str2);
        addParam("location", str3);
        addParam("id", str);
        addParam("base_id", str4);
        addParam("temporary", z);
    }

    /**
     * Integer counts of 0 are kept. Only null or empty values are dropped.
     */
    public EditorEvent(String str, int i, int i2, int i3, float f) {
        super("save_project");
        addParam("id", str);
        addParam("layers_number", i);
        addParam("frames_number", i2);
        addParam("max_start_position", i3);
        addParam("speed", f);
    }
}
