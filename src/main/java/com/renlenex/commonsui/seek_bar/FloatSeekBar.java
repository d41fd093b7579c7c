/*
 * Converts between a float interval and the bar's integer progress, which is fixed at 1000 steps.
 * The constructor installs the bar as its own SeekBar listener, reads min_value and max_value from
 * styled attributes (defaulting to 0 and 1), and stores them through setValueInterval. setValue
 * clamps a float and scales it to progress, and getValue scales progress back. onProgressChanged
 * forwards the converted value to the single OnValueChangedListener. Changing the interval later
 * does not move the thumb, so the same progress then reports a different value.
 */
package com.renlenex.commonsui.seek_bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.mobilelabs.animator.R;

import junit.framework.Assert;

/**
 * SeekBar whose integer progress 0..1000 stands for a float between minValue and maxValue. The bar
 * is always its own change listener; outside code listens through setOnValueChangedListener.
 */
public class FloatSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    //**********************************************************************************************
    //region Static Fields


    private static  final String TAG = FloatSeekBar.class.getSimpleName();

    //endregion
    //**********************************************************************************************


    //**********************************************************************************************
    //region Fields


    public float           maxValue;
    /**
     * Public and writable, so direct writes to either bound skip the min < max assertion in
     * setValueInterval.
     */
    public float           minValue;
    private OnValueChangedListener onValueChangedListener;

    //endregion
    //**********************************************************************************************


    //**********************************************************************************************
    //region Constructors


    public FloatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Calls the superclass method directly because this class's own override throws, and the
        // change callbacks are what drive onValueChanged.
        super.setOnSeekBarChangeListener(this);

        // Every conversion below hard-codes 1000, so the progress maximum must stay at this value.
        setMax(1000);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.FloatSeekBar, defStyleAttr, R.style.Widget_Renlenex_SeekBar_Float);
        int n = a.getIndexCount();
        // These are the bounds used when the XML sets neither attribute.
        float minValue = 0, maxValue = 1f;
        // Loops only over the attributes actually present, which is why the defaults above are
        // needed.
        for (int i = 0; i < n; ++i) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.FloatSeekBar_min_value) {
                minValue = a.getFloat(i, 0.0f);
            } else if (attr == R.styleable.FloatSeekBar_max_value) {
                maxValue = a.getFloat(i, 1.f);
            }
        }

        // Recycles the TypedArray after the last read and before any other work.
        a.recycle();
        // Inflation fails the assertion if the XML gives min >= max, for example 2 and 2.
        setValueInterval(minValue, maxValue);
    }

    public FloatSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }


    public FloatSeekBar(Context context) {
        this(context, null);
    }

    //endregion
    //**********************************************************************************************


    //**********************************************************************************************
    //region Public Methods


    public void setValueInterval(float min, float max) {
        // Rejects equal bounds as well, since they would make setValue divide by zero.
        Assert.assertTrue(min < max);
        this.minValue = min;
        this.maxValue = max;
    }

    public void setValue(float val) {
        float min = minValue, max = maxValue;
        final float newVal;
        if (val < min) {
            newVal = min;
        }  else if (val > max) {
            newVal = max;
        } else {
            newVal = val;
        }
        // For the interval -1..1, setValue(0.25) gives round(1000 * 1.25 / 2) = 625; setValue(5)
        // is clamped to 1 and gives 1000.
        int pos = Math.round(1000 * (newVal - minValue) / (maxValue - minValue));
        setProgress(pos);
    }

    public float getValue() {
        // Float arithmetic: progress 625 on -1..1 gives -1 + 625 * 2 / 1000 = 0.25. A round trip
        // can be off by up to half a step, which is (max - min) / 2000.
        return minValue + getProgress() * (maxValue - minValue) / 1000;
    }

    //endregion
    //**********************************************************************************************


    //**********************************************************************************************
    //region Override Methods

    @Override
    public void onProgressChanged(
            SeekBar seekBar, int progress, boolean fromUser) {
        // Also fires when progress is set in code, for example through setValue; fromUser tells
        // the two cases apart.
        if (onValueChangedListener != null) {
            onValueChangedListener.onValueChanged(this, getValue(), fromUser);
        }
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener ) {
        // Blocks raw listeners so the bar always stays its own listener; outside code must use
        // setOnValueChangedListener.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    //endregion
    //**********************************************************************************************

    //**********************************************************************************************
    //region Listeners

    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        // Holds one listener at a time; each call replaces the previous one, and null stops
        // notifications.
        this.onValueChangedListener = onValueChangedListener;
    }

    public interface OnValueChangedListener {
        void onValueChanged(FloatSeekBar seekBar, float value, boolean fromUser);
    }

    //endregion
    //**********************************************************************************************
}
