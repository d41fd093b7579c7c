package garteto.analytics;

import garteto.event.AnalyticsEvent;

public final class LayerAddedEvent extends AnalyticsEvent {
    /**
     * The parameters are id and type. addParam drops null or empty values.
     */
    public LayerAddedEvent(String str, String str2) {
        super("layer_added");
        addParam("id", str);
        addParam("type", str2);
    }
}
