/*
 * Base event that holds a lowercased name plus each parameter twice: as text in a private HashMap
 * and with its original type in the public JSONObject. timestamp and duration start at -1 and are
 * public for callers to set.
 */
package garteto.event;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {
    public final JSONObject json;
    public final String name;
    public long timestamp;
    private final HashMap<String, String> params;
    public long duration = -1;

    public AnalyticsEvent(String name) {
        this.name = name.toLowerCase();
        this.params = new HashMap<>();
        this.json = new JSONObject();
        this.timestamp = -1;
    }

    // Empty keys, null values and values with an empty string form are skipped.
    public final void addParam(String key, Object value) {
        if (!(TextUtils.isEmpty(key) || value == null || TextUtils.isEmpty(value.toString()))) {
            this.params.put(key, value.toString());
            try {
                // JSONObject rejects a NaN or infinite number with a JSONException, which is only
                // printed, so such a value stays in params but not in json.
                this.json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
