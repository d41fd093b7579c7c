/*
 * Three constructors pick the event name by arity: none gives app_update with no params, a single
 * id gives new_project_clicked, and id with type gives editor_frame_action.
 */
package garteto.event;

public final class ActionEvent extends AnalyticsEvent {
    public ActionEvent() {
        super("app_update");
    }

    public ActionEvent(String id) {
        super("new_project_clicked");
        addParam("id", id);
    }

    public ActionEvent(String id, String type) {
        super("editor_frame_action");
        addParam("type", type);
        addParam("id", id);
    }
}
