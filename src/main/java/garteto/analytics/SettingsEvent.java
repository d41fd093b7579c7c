/*
 * One argument builds selection_operation, stored under the key action; id and source build
 * editor_settings_open.
 */
package garteto.analytics;

import garteto.event.AnalyticsEvent;

public final class SettingsEvent extends AnalyticsEvent {
    public SettingsEvent(String action) {
        super("selection_operation");
        addParam("action", action);
    }

    public SettingsEvent(String id, String source) {
        super("editor_settings_open");
        addParam("source", source);
        addParam("id", id);
    }
}
