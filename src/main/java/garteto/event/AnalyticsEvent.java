package garteto.event;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {
    public final JSONObject json;
    public final String name;
    public long sequence;
    private final HashMap<String, String> params;
    public long value = -1;

    public AnalyticsEvent(String str) {
        // Lowercased with the default locale, so every name is stored in lower case. A null name
        // throws NullPointerException.
        this.name = str.toLowerCase();
        this.params = new HashMap<>();
        this.json = new JSONObject();
        this.sequence = -1;
    }

    // Empty keys, null values and values with an empty string form are skipped.
    public final void addParam(String str, Object obj) {
        // A value of 0 or false is still recorded, because its text form is not empty.
        if (!(TextUtils.isEmpty(str) || obj == null || TextUtils.isEmpty(obj.toString()))) {
            // params keeps the text form, while json keeps the original object, so numbers stay
            // numeric in the JSON. Repeating a key overwrites it in both.
            this.params.put(str, obj.toString());
            try {
                this.json.put(str, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
