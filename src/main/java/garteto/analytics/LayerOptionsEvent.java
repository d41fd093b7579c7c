package garteto.analytics;

import garteto.event.AnalyticsEvent;

public final class LayerOptionsEvent extends AnalyticsEvent {
    /**
     * The second argument is recorded under the key "method", matching the Facebook bundle.
     */
    public LayerOptionsEvent(String str, String str2) {
        super("layer_options_open");
        addParam("id", str);
        addParam("method", str2);
    }
}
