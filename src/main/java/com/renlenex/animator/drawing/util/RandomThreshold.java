/*
 * Accepts or rejects integers with a repeatable pseudo-random test: a value passes when its noise
 * sample in [0,1) is below the threshold. The same seed and value always give the same answer.
 */
package com.renlenex.animator.drawing.util;

import junit.framework.Assert;

public final class RandomThreshold {
    private NoiseSource noise;
    private float threshold;

    public RandomThreshold() {
        this(0.5f);
    }

    public RandomThreshold(float initialThreshold) {
        setThreshold(initialThreshold);
        noise = new NoiseSource();
        setSeed(0);
    }

    public final void setSeed(int seed) {
        noise.setSeed(seed);
    }

    public final void setThreshold(float threshold) {
        // The JUnit assert throws for values outside 0 to 1. Threshold 0 rejects everything;
        // threshold 1 accepts everything, since samples stay below 1.
        Assert.assertTrue(0 <= threshold && threshold <= 1);
        this.threshold = threshold;
    }

    /**
     * With threshold 0.5, a value passes when its table entry is under 0.5.
     */
    public final boolean accept(int value) {
        return noise.sample(value) < threshold;
    }

}
