/*
 * Holds one custom user property: its name, an update type and a JSON value of the form
 * {"data_type": ..., "value": ...}. The with-methods replace that value and return the same object
 * for chaining. PAanalytics.logAttribute sends the name, getType() and the value's string form to
 * the service.
 */
package com.renlenex.analytics.data;

import com.renlenex.analytics.PAanalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attribute is used to track custom user properties: a name, an update type and a value
 * tagged with its data type.
 */
public final class Attribute {
    public int id;

    public String sessionId;
    public String attributeName;
    public String type;
    public JSONObject value = new JSONObject();

    public Attribute() {
    }

    public Attribute(String sessionId, String attributeName, String type, JSONObject value) {
        this.sessionId = sessionId;
        this.attributeName = attributeName;
        this.type = type;
        this.value = value;
    }

    public String getType() {
        // A null type falls back to "$overwrite"; any other string passes through unchecked.
        return type == null ? PAanalytics.INSTANCE.OVERWRITE_ATTRIBUTE_TYPE : type;
    }

    public Attribute withIntegerValue(int value) {
        // For example, withIntegerValue(5) stores {"data_type":"integer","value":5} and drops any
        // earlier value.
        this.value = new TypedValue(ValidValueTypes.INTEGER, value).toJson();
        return this;
    }

    public Attribute withStringValue(String value) {
        this.value = new TypedValue(ValidValueTypes.STRING, value).toJson();
        return this;
    }

    public final static class TypedValue {

        private ValidValueTypes valueType;
        private Object value;

        public TypedValue(ValidValueTypes valueType, Object value) {
            this.valueType = valueType;
            this.value = value;
        }

        /**
         * If a put throws, the error is printed and the partly filled object is still returned.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("data_type", valueType.getName());
                json.put("value", value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
    }

    public enum ValidValueTypes {
        INTEGER("integer"),
        LONG("long"),
        DOUBLE("double"),
        STRING("string"),
        BOOLEAN("boolean");

        private String type;

        private ValidValueTypes(String type) {
            this.type = type;
        }

        public String getName() {
            return type;
        }

        /**
         * valueOf expects the constant name such as "INTEGER", not the lowercase getName() text,
         * and throws IllegalArgumentException for unknown names.
         */
        public static ValidValueTypes getValue(String val) {
            return ValidValueTypes.valueOf(val);
        }
    }

}
