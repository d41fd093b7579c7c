/*
 * Builds the layer_options_open event, carrying id and the method string as params.
 */
package garteto.analytics;

import garteto.event.AnalyticsEvent;

public final class LayerOptionsEvent extends AnalyticsEvent {
    public LayerOptionsEvent(String id, String method) {
        super("layer_options_open");
        addParam("id", id);
        addParam("method", method);
    }
}
