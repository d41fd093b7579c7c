package garteto.analytics;

import garteto.event.AnalyticsEvent;

/**
 * The one-argument form logs selection_erased. The two-argument form logs editor_history_stepped.
 */
public final class HistoryEvent extends AnalyticsEvent {
    public HistoryEvent(String str) {
        super("selection_erased");
        addParam("source", str);
    }

    public HistoryEvent(String str, String str2) {
        super("editor_history_stepped");
        addParam("id", str);
        addParam("type", str2);
    }
}
