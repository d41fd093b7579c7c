package garteto.analytics;

import garteto.event.AnalyticsEvent;

public final class LayerEditEvent extends AnalyticsEvent {
    /**
     * The parameters are id and source. addParam drops null or empty values.
     */
    public LayerEditEvent(String str, String str2) {
        super("layer_edit_clicked");
        addParam("id", str);
        addParam("source", str2);
    }
}
