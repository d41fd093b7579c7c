package com.renlenex.privateapi.model;

import java.util.ArrayList;

/**
 * Watermark position (fractions of the free space) and the watermarks on offer with their scale.
 */
public class WaterMarkSettings {
    private float x;
    private float y;
    private ArrayList<WatermarkData> watermarks = new ArrayList<>();

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public ArrayList<WatermarkData> getWatermarks() {
        return watermarks;
    }

    public static class WatermarkData {
        private String watermarkName;
        private Float waterMarkScale;

        public String getWatermarkName() {
            return watermarkName;
        }

        public Float getWaterMarkScale() {
            return waterMarkScale;
        }
    }
}
