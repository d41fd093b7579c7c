/*
 * Builds the layer_edit_clicked event with id and source params, dropping any null or empty value.
 */
package garteto.analytics;

import garteto.event.AnalyticsEvent;

public final class LayerEditEvent extends AnalyticsEvent {
    public LayerEditEvent(String id, String source) {
        super("layer_edit_clicked");
        addParam("id", id);
        addParam("source", source);
    }
}
