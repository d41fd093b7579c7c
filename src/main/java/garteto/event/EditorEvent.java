/*
 * Constructors build the named events that most editor actions send, with each name fixed by which
 * overload runs; the no-argument one gives app_install with no params. Overloads differ only by
 * parameter types, so the argument types decide the event. For example, (id, 3) picks
 * cross_promotion_clicked with an int rank, while (id, 3f) picks layer_layout_changed with a float
 * ratio.
 */
package garteto.event;

public final class EditorEvent extends AnalyticsEvent {
    public EditorEvent() {
        super("app_install");
    }

    public EditorEvent(String id) {
        super("editor_selection_open");
        addParam("id", id);
    }

    public EditorEvent(String id, float ratio) {
        super("layer_layout_changed");
        addParam("id", id);
        // A ratio of 1.5f is stored as "1.5" in params and as a Float in json.
        addParam("ratio", ratio);
    }

    public EditorEvent(String bundleId, int rank) {
        super("cross_promotion_clicked");
        addParam("bundle_id", bundleId);
        addParam("rank", rank);
    }

    public EditorEvent(String id, String source) {
        super("editor_add_frame");
        addParam("source", source);
        addParam("id", id);
    }

    public EditorEvent(String id, String type, String option) {
        super("layer_option_changed");
        addParam("id", id);
        addParam("type", type);
        addParam("option", option);
    }

    public EditorEvent(String id, String source, String type, float size) {
        super("share_clicked");
        addParam("id", id);
        addParam("source", source);
        addParam("type", type);
        addParam("size", size);
    }

    public EditorEvent(String id, String source, String orientation, String sourceType, int framesNumber) {
        super("create_project");
        addParam("source", source);
        addParam("id", id);
        // A frame count of 0 is kept, because its text "0" is not empty; only null or empty
        // values, such as an empty orientation, are dropped.
        addParam("frames_number", framesNumber);
        addParam("source_type", sourceType);
        addParam("orientation", orientation);
    }

    public EditorEvent(String id, String source, String location, String baseId, boolean temporary) {
        super("edit_project");
        addParam("source", source);
        addParam("location", location);
        addParam("id", id);
        addParam("base_id", baseId);
        // The boolean is never dropped: it is stored as "true" or "false" in params and as a
        // Boolean in json.
        addParam("temporary", temporary);
    }

    public EditorEvent(String id, int layersNumber, int framesNumber, int maxStartPosition, float speed) {
        super("save_project");
        addParam("id", id);
        addParam("layers_number", layersNumber);
        addParam("frames_number", framesNumber);
        addParam("max_start_position", maxStartPosition);
        addParam("speed", speed);
    }
}
