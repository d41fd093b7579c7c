package garteto.analytics;

import garteto.event.AnalyticsEvent;

/**
 * The one-argument form logs selection_made. The two-argument form logs editor_preview.
 */
public final class PreviewEvent extends AnalyticsEvent {
    public PreviewEvent(String str) {
        super("selection_made");
        addParam("source", str);
    }

    public PreviewEvent(String str, String str2) {
        super("editor_preview");
        addParam("id", str);
        addParam("source", str2);
    }
}
