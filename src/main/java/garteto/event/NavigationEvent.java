package garteto.event;

/**
 * The number of arguments selects the event. app_open carries no parameters.
 */
public final class NavigationEvent extends AnalyticsEvent {
    public NavigationEvent() {
        super("app_open");
    }

    public NavigationEvent(String str) {
        super("layer_rearrange");
        addParam("id", str);
    }

    public NavigationEvent(String str, String str2) {
        super("editor_closed");
        addParam("id", str);
        addParam("mode", str2);
    }
}
