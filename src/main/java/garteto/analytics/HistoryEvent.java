/*
 * Two constructors build either selection_erased with a source, or editor_history_stepped with id
 * and type; the argument count picks which.
 */
package garteto.analytics;

import garteto.event.AnalyticsEvent;

public final class HistoryEvent extends AnalyticsEvent {
    public HistoryEvent(String source) {
        super("selection_erased");
        addParam("source", source);
    }

    public HistoryEvent(String id, String type) {
        super("editor_history_stepped");
        addParam("id", id);
        addParam("type", type);
    }
}
