package garteto.analytics;

import garteto.event.AnalyticsEvent;

public final class SettingsEvent extends AnalyticsEvent {
    public SettingsEvent(String str) {
        super("selection_operation");
        addParam("action", str);
    }

    /**
     * The second argument is the source and the first is the id.
     */
    public SettingsEvent(String str, String str2) {
        super("editor_settings_open");
        addParam("source", str2);
        addParam("id", str);
    }
}
