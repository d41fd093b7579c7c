/*
 * A NumberPicker built on a context wrapped with the NumberPickerTextColorStyle theme, so both
 * constructors get that styling.
 */
package com.renlenex.animator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.NumberPicker;

import com.mobilelabs.animator.R;

/**
 * The number picker class themed according to
 * {@link com.mobilelabs.animator.R.style#NumberPickerTextColorStyle}
 */
public class ThemedNumberPicker extends NumberPicker {

    public ThemedNumberPicker(Context context) {
        this(context, null);
    }

    public ThemedNumberPicker(Context context, AttributeSet attrs) {
        // Wrapping happens inside the call to super, since nothing may run before it.
        super(new ContextThemeWrapper(context, R.style.NumberPickerTextColorStyle), attrs);
    }
}
