/*
 * Chooses the event name by arity: none gives app_open, an id alone gives layer_rearrange, and id
 * with mode gives editor_closed.
 */
package garteto.event;

public final class NavigationEvent extends AnalyticsEvent {
    public NavigationEvent() {
        super("app_open");
    }

    public NavigationEvent(String id) {
        super("layer_rearrange");
        addParam("id", id);
    }

    public NavigationEvent(String id, String mode) {
        super("editor_closed");
        addParam("id", id);
        addParam("mode", mode);
    }
}
