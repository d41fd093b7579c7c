/*
 * Gives repeatable pseudo-random floats from a table of 2048 values, filled once from a Random
 * seeded with 0, so every instance and every run sees the same table. A seed picks a stride
 * through the table, and sample maps a position to a table entry scaled into the range.
 */
package com.renlenex.animator.drawing.util;

import java.util.Random;

public final class NoiseSource {
    
    private static final int TABLE_SIZE = 2048;
    private static final float[] noiseTable = new float[TABLE_SIZE];
    static {
        Random random = new Random(0);
        for (int i = 0; i < TABLE_SIZE; i++) {
            noiseTable[i] = random.nextFloat();
        }
    }

    private int step;
    private float min;
    private float max;

    public NoiseSource() {
        setSeed(0);
        setRange(0, 1);
    }
    
    public NoiseSource(float rangeLow, float rangeHigh) {
        setSeed(0);
        setRange(rangeLow, rangeHigh);
    }

    public final void setSeed(int seed) {
        // large seeds are halved so that doubling them cannot overflow; the step is always odd
        step = (Math.abs(seed) > 536870911 ? Math.abs(seed) / 2 : Math.abs(seed)) * 2 + 1;
        // 2048 is even, so the odd step stays odd after the modulo and shares no factor with 2048.
        // Positions 0 to 2047 therefore reach every entry exactly once. For example, seed 3 gives
        // step 7.
        step %= TABLE_SIZE;
    }

    public final void setRange(float rangeLow, float rangeHigh) {
        min = rangeLow;
        max = rangeHigh;
    }
    
    public final float sample(int position) {
        // For example, position 5 with step 7 reads entry 35. A table value v in [0,1) becomes min
        // + v*(max-min).
        return noiseTable[Math.abs(position) * step % TABLE_SIZE] * (max - min) + min;
    }
}
