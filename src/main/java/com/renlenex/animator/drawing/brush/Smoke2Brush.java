/*
 * A smoke brush that differs from its parent only in how bristles are seeded. Colours darken a
 * little from one bristle to the next, and damping gets a random part. Its snapshots and copies
 * come back as Smoke2Brush instances, so the type code 6 survives duplication.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Color;

public final class Smoke2Brush extends SmokeBrush
{

    @Override
    public final Object clone() throws CloneNotSupportedException
    {
        return copy();
    }


    @Override
    public final SmokeBrush snapshot()
    {
        return snapshotSmoke2();
    }


    public static Brush.Params smokeParams()
    {
        return new Brush.Params().setThickness(80f);
    }


    public Smoke2Brush()
    {
        super();
    }


    private Smoke2Brush(Smoke2Brush from)
    {
        super(from);
    }


    /**
     * Loops only up to the bristle count for the current thickness, so slots past that stay null
     * in the snapshot. Setting cached makes draw replay the copied paths instead of re-simulating.
     */
    public final Smoke2Brush snapshotSmoke2()
    {
        Smoke2Brush snapshot = new Smoke2Brush();

        snapshot.cached = true;
        snapshot.paint.set(paint);
        snapshot.params.set(params);

        int bristleCount = bristleCount(params.getThickness());
        for (int i = 0; i < bristleCount; i++) {
            snapshot.particles[i] = new Particle();
            snapshot.particles[i].path.set(particles[i].path);
            snapshot.particles[i].color = particles[i].color;
        }

        return snapshot;
    }


    @Override
    protected final void initParticles(float[] startPos, int bristleCount)
    {
        int color = params.getColor();
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        for (int i = 0; i < bristleCount; i++) {
            particles[i] = new Particle();
            // Each bristle is darkened by 1/(2·count) of the current channel value, using integer
            // division. Example: red 200 with 40 bristles gives 200 − 200/80 = 198 for the first
            // particle. Channels below 2·count stop changing, because the quotient is 0.
            red = red - red / (bristleCount * 2);
            green = green - green / (bristleCount * 2);
            blue = blue - blue / (bristleCount * 2);
            particles[i].path.moveTo(startPos[0], startPos[1]);
            particles[i].posX = startPos[0];
            particles[i].posY = startPos[1];

            particles[i].prevX = startPos[0];
            particles[i].prevY = startPos[1];
            particles[i].trailPath.moveTo(startPos[0], startPos[1]);
            // Damping is random in the range 0.5 to 0.5 + i·0.006. At i = 40 it ranges up to 0.74,
            // so later bristles can trail further while staying irregular.
            particles[i].damping = (float) (0.5f + i * 0.006f * Math.random());
            particles[i].color = Color.rgb(red, green, blue);
        }
    }


    @Override
    public final int getType()
    {
        return 6;
    }


    @Override
    public final Brush copy()
    {
        Smoke2Brush copy = new Smoke2Brush(this);
        // The constructor copies the current params, but they are then overwritten with
        // baseParams.
        copy.setParams(baseParams);
        return copy;
    }


    @Override
    public final String toString()
    {
        return "Smoke2";
    }

}
