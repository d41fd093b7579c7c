/*
 * Catalogs the shape choices and maps each one to a drawable resource id. shapeNames lists the two
 * non-SVG entries "line" and "arrow", then the same 25 SVG asset paths that svgPaths holds in the
 * same order, so svgPaths[i] equals shapeNames[i + 2]. getDrawableId accepts any of these strings
 * and returns its R.drawable id, which lets a caller go from a chosen shape name to its image.
 */
package com.renlenex.animator.draw.shape;

import com.mobilelabs.animator.R;

public final class ShapeResources {
    /**
     * Holds 27 entries, and the two non-SVG names come first, so every SVG path sits two places
     * later here than in svgPaths; adding a shape means updating both arrays and getDrawableId
     * together.
     */
    public static final String[] shapeNames = {"line", "arrow", "svgs/src_3_rect.svg", "svgs/src_2_round_rect.svg", "svgs/src_1_oval.svg", "svgs/shape_22.svg", "svgs/shape_1.svg", "svgs/shape_2.svg", "svgs/shape_3.svg", "svgs/shape_4.svg", "svgs/shape_5.svg", "svgs/shape_6.svg", "svgs/shape_7.svg", "svgs/shape_8.svg", "svgs/shape_9.svg", "svgs/shape_10.svg", "svgs/shape_11.svg", "svgs/shape_12.svg", "svgs/shape_13.svg", "svgs/shape_14.svg", "svgs/shape_15.svg", "svgs/shape_16.svg", "svgs/shape_17.svg", "svgs/shape_18.svg", "svgs/shape_19.svg", "svgs/shape_20.svg", "svgs/shape_21.svg"};
    /**
     * The 25-entry SVG-only tail of shapeNames; for example svgPaths[0] is the rectangle, which is
     * shapeNames[2].
     */
    public static final String[] svgPaths = {"svgs/src_3_rect.svg", "svgs/src_2_round_rect.svg", "svgs/src_1_oval.svg", "svgs/shape_22.svg", "svgs/shape_1.svg", "svgs/shape_2.svg", "svgs/shape_3.svg", "svgs/shape_4.svg", "svgs/shape_5.svg", "svgs/shape_6.svg", "svgs/shape_7.svg", "svgs/shape_8.svg", "svgs/shape_9.svg", "svgs/shape_10.svg", "svgs/shape_11.svg", "svgs/shape_12.svg", "svgs/shape_13.svg", "svgs/shape_14.svg", "svgs/shape_15.svg", "svgs/shape_16.svg", "svgs/shape_17.svg", "svgs/shape_18.svg", "svgs/shape_19.svg", "svgs/shape_20.svg", "svgs/shape_21.svg"};

    /**
     * Tests name against each known string in turn with exact equality, calling equals on the
     * literal so a null name throws nothing and just matches no branch.
     */
    public static int getDrawableId(String name) {
        // Fallback for a null or unlisted name, so for example "circle" returns the same id as
        // "svgs/shape_21.svg".
        int resId = R.drawable.shape_21;

        if ("line".equals(name)) {
            resId = R.drawable.shape_line;
        } else if ("arrow".equals(name)) {
            resId = R.drawable.shape_arrow;
        } else if ("svgs/src_3_rect.svg".equals(name)) {
            resId = R.drawable.shape_01;
        } else if ("svgs/src_2_round_rect.svg".equals(name)) {
            resId = R.drawable.shape_02;
        } else if ("svgs/src_1_oval.svg".equals(name)) {
            resId = R.drawable.shape_03;
        } else if ("svgs/shape_22.svg".equals(name)) {
            resId = R.drawable.shape_22;
        } else if ("svgs/shape_1.svg".equals(name)) {
            resId = R.drawable.shape_1;
        } else if ("svgs/shape_2.svg".equals(name)) {
            resId = R.drawable.shape_2;
        } else if ("svgs/shape_3.svg".equals(name)) {
            resId = R.drawable.shape_3;
        } else if ("svgs/shape_4.svg".equals(name)) {
            resId = R.drawable.shape_4;
        } else if ("svgs/shape_5.svg".equals(name)) {
            resId = R.drawable.shape_5;
        } else if ("svgs/shape_6.svg".equals(name)) {
            resId = R.drawable.shape_6;
        } else if ("svgs/shape_7.svg".equals(name)) {
            resId = R.drawable.shape_7;
        } else if ("svgs/shape_8.svg".equals(name)) {
            resId = R.drawable.shape_8;
        } else if ("svgs/shape_9.svg".equals(name)) {
            resId = R.drawable.shape_9;
        } else if ("svgs/shape_10.svg".equals(name)) {
            resId = R.drawable.shape_10;
        } else if ("svgs/shape_11.svg".equals(name)) {
            resId = R.drawable.shape_11;
        } else if ("svgs/shape_12.svg".equals(name)) {
            resId = R.drawable.shape_12;
        } else if ("svgs/shape_13.svg".equals(name)) {
            resId = R.drawable.shape_13;
        } else if ("svgs/shape_14.svg".equals(name)) {
            resId = R.drawable.shape_14;
        } else if ("svgs/shape_15.svg".equals(name)) {
            resId = R.drawable.shape_15;
        } else if ("svgs/shape_16.svg".equals(name)) {
            resId = R.drawable.shape_16;
        } else if ("svgs/shape_17.svg".equals(name)) {
            resId = R.drawable.shape_17;
        } else if ("svgs/shape_18.svg".equals(name)) {
            resId = R.drawable.shape_18;
        } else if ("svgs/shape_19.svg".equals(name)) {
            resId = R.drawable.shape_19;
        } else if ("svgs/shape_20.svg".equals(name)) {
            resId = R.drawable.shape_20;
        } else if ("svgs/shape_21.svg".equals(name)) {
            resId = R.drawable.shape_21;
        }
        return resId;
    }
}
