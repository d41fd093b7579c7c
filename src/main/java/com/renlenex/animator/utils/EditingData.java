package com.renlenex.animator.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Editing state that can be passed between components as a parcel.
 */
public class EditingData implements Parcelable {
    
    /**
     * Label of the gif.
     */
    private String label;
    
    /**
     * Image file path.
     */
    private String filePath;
    
    /**
     * Gif animation mode.
     */
    public int mode;  
    
    /**
     * Canvas width.
     */
    private int width;
    
    /**
     * Canvas height.
     */
    private int height;
    
    /**
     * Image rotation in the canva.
     */
    private int rotation;
    
    /**
     * Image x offset in the canva.
     */
    private int offsetX;
    
    /**
     * Image y offset in the canva.
     */
    private int offsetY;
    
    /**
     * Image zoom in the canva.
     */
    private int zoom;
    /**
     * Canva background color. 
     */
    private int color;
    
    /**
     * Layer index. 
     */
    private int layer;
    
    /**
     * Extra data.
     */
    private Bundle extraData;
    
    /**
     * Editor version. 
     */
    private int version;
    
    /**
     * Session related data.
     */
    public Bundle sessionData;
    
    /**
     * Animation start time.
     */
    private double startTime = -1d;
    
    /**
     * Animation end time.
     */
    private double endTime = -1d;
    
    /**
     * Timestamp indexes for recording mode.
     */
    private List<Long> timestamps = new ArrayList<Long>();
    
    public int describeContents() {
        return 0;
    }
    
    /**
     * Fields are written in a fixed order that the Parcel constructor reads back one for one. A
     * new field must go at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(label);
        out.writeString(filePath);
        out.writeInt(mode);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(rotation);
        out.writeInt(offsetX);
        out.writeInt(offsetY);
        out.writeInt(zoom);
        out.writeInt(color);
        out.writeInt(layer);
        out.writeBundle(extraData);
        out.writeInt(version);
        out.writeBundle(sessionData);
        out.writeDouble(startTime);
        out.writeDouble(endTime);
        // Timestamps travel as a JSON array string. A null list is written as an empty array, so
        // the copy that is read back holds an empty list rather than null.
        JSONArray array = new JSONArray();
        if(timestamps != null) {
            for(Long timestamp: timestamps) {
                array.put(timestamp);
            }
        }
        out.writeString(JSONArrayInstrumentation.toString(array));
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    private EditingData(Parcel in) {
        label = in.readString();
        filePath = in.readString();
        mode = in.readInt();
        width = in.readInt();
        height = in.readInt();
        rotation = in.readInt();
        offsetX = in.readInt();
        offsetY = in.readInt();
        zoom = in.readInt();
        color = in.readInt();
        layer = in.readInt();
        extraData = in.readBundle();
        version = in.readInt();
        sessionData = in.readBundle();
        startTime = in.readDouble();
        endTime = in.readDouble();
        // If the string cannot be parsed, timestamps keeps its empty initial list.
        try {
            timestamps = parseTimestamps(JSONArrayInstrumentation.init(in.readString()));
        } catch (JSONException e) {
            e.getMessage();
        }
    }
    
    /**
     * Parsing stops at the first entry that is not a number and returns what was read so far; for
     * example, [10, "x", 30] yields [10].
     */
    private static List<Long> parseTimestamps(JSONArray array) {
        List<Long> parsed = new ArrayList<Long>();
        if(array.length() != 0) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    parsed.add(array.getLong(i));
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }
        return parsed;
    }
    
    /** Static field used to regenerate object, individually or as arrays */
    public static final Parcelable.Creator<EditingData> CREATOR = new Parcelable.Creator<EditingData>() {
        public EditingData createFromParcel(Parcel in) {
            return new EditingData(in);
        }
        
        public EditingData[] newArray(int size) {
            return new EditingData[size];
        }
    };
}
