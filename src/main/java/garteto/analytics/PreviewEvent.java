/*
 * One source argument builds selection_made; id plus source builds editor_preview. Null or empty
 * values are left out of both.
 */
package garteto.analytics;

import garteto.event.AnalyticsEvent;

public final class PreviewEvent extends AnalyticsEvent {
    public PreviewEvent(String source) {
        super("selection_made");
        addParam("source", source);
    }

    public PreviewEvent(String id, String source) {
        super("editor_preview");
        addParam("id", id);
        addParam("source", source);
    }
}
