/*
 * Builds the layer_added event, storing id and type as params under addParam's skipping rules.
 */
package garteto.analytics;

import garteto.event.AnalyticsEvent;

public final class LayerAddedEvent extends AnalyticsEvent {
    public LayerAddedEvent(String id, String type) {
        super("layer_added");
        addParam("id", id);
        addParam("type", type);
    }
}
