package garteto.resources;

import com.mobilelabs.animator.R;

/**
 * Attribute arrays of the app's custom views (declare-styleable in res/values/editor.xml).
 */
public final class StyleableRes {
    public static final int[] FloatSeekBar = R.styleable.FloatSeekBar;
    public static final int FloatSeekBar_min_value = R.styleable.FloatSeekBar_min_value;
    public static final int FloatSeekBar_max_value = R.styleable.FloatSeekBar_max_value;

    private StyleableRes() {
    }
}
