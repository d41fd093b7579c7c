package garteto.event;

public final class ActionEvent extends AnalyticsEvent {
    public ActionEvent() {
        super("app_update");
    }

    public ActionEvent(String str) {
        super("new_project_clicked");
        addParam("id", str);
    }

    /**
     * The second argument is the type and the first is the id.
     */
    public ActionEvent(String str, String str2) {
        super("editor_frame_action");
        addParam("type", str2);
        addParam("id", str);
    }
}
