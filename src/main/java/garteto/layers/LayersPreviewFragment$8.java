package garteto.layers;

import android.widget.SeekBar;
import android.widget.TextView;

final class LayersPreviewFragment$8 implements SeekBar.OnSeekBarChangeListener
{
    private LayersPreviewFragment fragment;
    private TextView label;
    
    LayersPreviewFragment$8(final LayersPreviewFragment fragment, final TextView label) {
        this.fragment = fragment;
        this.label = label;
    }
    
    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
        // Progress is zero-based: n = 11 shows 12, sets frameDelay to 83 (integer division) and
        // speed to 1/12.
        this.label.setText(String.valueOf(n + 1));
        // A running task takes the new delay at once; the project speed is set and saved on every
        // change.
        if (this.fragment.playbackTask != null) {
            this.fragment.playbackTask.frameDelay = 1000 / (n + 1);
        }
        LayersPreviewFragment.getController(this.fragment).project.setSpeed(1.0f / (n + 1));
        LayersPreviewFragment.getController(this.fragment).project.save();
    }
    
    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }
    
    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
