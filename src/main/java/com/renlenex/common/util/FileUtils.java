/*
 * Holds a class-name logging tag and an enum naming image file formats, including RAW and UNKNOWN
 * values.
 */
package com.renlenex.common.util;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();


    public enum ImageFileFormat {
        PNG,
        JPEG,
        GIF,
        RAW,
        UNKNOWN
    }


}
