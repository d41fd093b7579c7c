/*
 * Draws a stroke as a bundle of particles that are pulled toward sampled stroke points like damped
 * springs. drawSegment with startDist 0 seeds the particles through initParticles, and each later
 * call advances the same particles along further samples. Each particle keeps its whole curve in
 * path but paints only its newest piece from trailPath. snapshot copies the paths into a cached
 * brush whose draw replays them without simulating, and reset rewinds the paths and clears that
 * flag. The pos, tangent and bounds buffers are reused by every call.
 */
package com.renlenex.animator.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.renlenex.animator.drawing.stroke.Stroke;

public class SmokeBrush extends Brush
{

    protected Paint paint;


    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }


    public static Brush.Params defaultParams()
    {
        return new Brush.Params().setThickness(80f);
    }


    public static SmokeBrush create()
    {
        return new SmokeBrush();
    }


    protected SmokeBrush()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Fifty slots match bristleCount at thickness 128: 5 + 127·45/127 = 50.
        particles = new Particle[50];
        params = new Params();
        cached = false;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.5f);
    }


    @Override
    public final void setParams(Params brushParams)
    {
        this.params.set(brushParams);
    }


    @Override
    public final void copyParamsTo(Params brushParams)
    {
        brushParams.set(this.params);
    }


    @Override
    public final void draw(Stroke stroke, Canvas canvas)
    {
        // A cached brush ignores the stroke and repaints the full recorded path of each bristle.
        if (cached) {
            int bristleCount = bristleCount(params.getThickness());
            for (int i = 0; i < bristleCount; i++) {
                paint.setColor(particles[i].color);
                paint.setAlpha((int) (params.getAlpha() * 0.9f));
                canvas.drawPath(particles[i].path, paint);
            }
        }
        else {
            // An uncached brush re-simulates the whole stroke, and starting at 0 reseeds the
            // particles.
            drawSegment(0, stroke.getLength(), stroke, canvas, null);
        }
    }


    /**
     * Holds one bristle's simulation state. prevX and prevY feed the midpoint smoothing, path
     * accumulates the full curve, and trailPath holds only the segment not yet painted.
     */
    public final class Particle
    {
        protected float posX;
        protected float posY;
        protected float velX;
        protected float velY;
        protected float prevX;
        protected float prevY;
        protected float damping;
        protected int   color;
        protected Path  path;
        protected Path  trailPath;

        protected Particle()
        {
            path = new Path();
            trailPath = new Path();
            velX = 0;
            velY = 0;
            prevX = 0;
            prevY = 0;
        }

    }


    /**
     * Samples the stroke at multiples of step from the first one at or past startDist up to
     * endDist inclusive. Each particle moves once per sample and its new piece is painted. dirty,
     * if given, is grown to cover what was painted.
     */
    public final void drawSegment(float startDist, float endDist, Stroke stroke, Canvas canvas, RectF dirty)
    {
        if (stroke.getLength() == 0)
            return;

        final float step = 5f * RENDER_DENSITY;

        int bristleCount = bristleCount(params.getThickness());

        // Rounds up to the first sample at or after startDist. Example: startDist 12 and step 5
        // give i = 2, and since 10 < 12, i becomes 3, sampling at 15.
        int i = (int) (startDist / step);
        if ((i * step) < startDist)
            i++;

        float[] pos = this.pos;
        float[] tan = this.tangent;

        stroke.getPosTan(startDist, pos, tan);

        float dist;

        if (dirty != null)
            dirty.set(pos[0], pos[1], pos[0], pos[1]);

        // Particles are seeded only at distance 0. Later segments continue from the state the
        // previous call left, so segments must be drawn in order starting from 0.
        if (startDist == 0) {
            initParticles(pos, bristleCount);
            if (dirty != null)
                dirty.union(pos[0], pos[1]);
        }

        while ((dist = i * step) <= endDist) {
            stroke.getPosTan(dist, pos, tan);
            for (int j = 0; j < bristleCount; j++) {
                float vel = stroke.getVelocity(dist);
                // A NaN velocity skips this particle for this sample only.
                if (Float.isNaN(vel))
                    continue;

                // The pull scales with 1/velocity, so slower strokes pull harder. It is capped at
                // 20 (1/0.05) below a velocity of 0.05.
                float r = 1 / vel;
                if (vel < 0.05f)
                    r = 20;

                float forceX = 0.1f * (particles[j].posX - pos[0]) * r;
                float forceY = 0.1f * (particles[j].posY - pos[1]) * r;
                // Velocity accumulates the force and is scaled by damping, which is below 1.
                // Subtracting it then moves the particle toward the stroke point.
                particles[j].velX = (particles[j].velX + forceX) * particles[j].damping;
                particles[j].velY = (particles[j].velY + forceY) * particles[j].damping;

                particles[j].posX -= particles[j].velX;
                particles[j].posY -= particles[j].velY;

                // Uses the previous point as the control and ends at the midpoint between the
                // previous and new positions, which gives a smooth chain of quadratic curves.
                particles[j].path.quadTo(particles[j].prevX, particles[j].prevY, (particles[j].posX + particles[j].prevX) / 2, (particles[j].posY + particles[j].prevY) / 2);
                particles[j].trailPath.quadTo(particles[j].prevX, particles[j].prevY, (particles[j].posX + particles[j].prevX) / 2, (particles[j].posY + particles[j].prevY) / 2);
                // Only the bounds of the new piece are added to dirty.
                particles[j].trailPath.computeBounds(bounds, true);
                if (dirty != null)
                    dirty.union(bounds);

                paint.setColor(particles[j].color);
                paint.setAlpha((int) (params.getAlpha() * 0.9f));
                canvas.drawPath(particles[j].trailPath, paint);
                // After painting, trailPath is emptied and restarted at the midpoint, so the next
                // piece joins the last one.
                particles[j].trailPath.rewind();
                particles[j].trailPath.moveTo((particles[j].posX + particles[j].prevX) / 2, (particles[j].posY + particles[j].prevY) / 2);

                particles[j].prevX = particles[j].posX;
                particles[j].prevY = particles[j].posY;
            }
            i++;
        }
        // Grows dirty by 0.5 per side to cover the width of the drawn line.
        if (dirty != null)
            dirty.inset(-0.5f, -0.5f);
    }


    /**
     * Channels start at half the brush colour. The first half of the bristles brighten by 1/count
     * of the running value and the rest darken. Example: red 200 with 20 bristles starts at 100,
     * then becomes 105, 110 and so on.
     */
    protected void initParticles(float[] startPos, int bristleCount)
    {
        int color = params.getColor();
        int red = Color.red(color) / 2;
        int green = Color.green(color) / 2;
        int blue = Color.blue(color) / 2;

        for (int i = 0; i < bristleCount; i++) {
            particles[i] = new Particle();
            if (i < bristleCount / 2) {
                red = red + red / bristleCount;
                green = green + green / bristleCount;
                blue = blue + blue / bristleCount;
            }
            else {
                red = red - red / bristleCount;
                green = green - green / bristleCount;
                blue = blue - blue / bristleCount;

            }
            particles[i].path.moveTo(startPos[0], startPos[1]);
            particles[i].posX = startPos[0];
            particles[i].posY = startPos[1];

            particles[i].prevX = startPos[0];
            particles[i].prevY = startPos[1];
            particles[i].trailPath.moveTo(startPos[0], startPos[1]);
            // Damping rises by 0.006 per bristle, reaching 0.794 at index 49.
            particles[i].damping = 0.5f + i * 0.006f;
            particles[i].color = Color.rgb(red, green, blue);
        }
    }


    @Override
    public final void expandBounds(float startDist, float endDist, Stroke stroke, RectF bounds)
    {
    }


    /**
     * The null check covers bristles that were never seeded because no segment started at 0.
     */
    public final void reset()
    {
        cached = false;

        int bristleCount = bristleCount(params.getThickness());
        for (int i = 0; i < bristleCount; i++)
            if (particles[i] != null)
                particles[i].path.rewind();
    }


    /**
     * Copies only paint, params, the full paths and the colours, not positions or velocities. The
     * result can replay drawings but cannot continue simulating.
     */
    public SmokeBrush snapshot()
    {
        SmokeBrush snapshot = new SmokeBrush();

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

    protected static int bristleCount(float thickness)
    {
        // Maps thickness linearly from 1→5 to 128→50 bristles. The default of 80 gives (int)(5 +
        // 79·45/127) = (int)32.99 = 32.
        return (int) (5 + (thickness - 1) * 45f / 127f);
    }


    protected Particle particles[];
    protected Params   params;
    /**
     * True only for snapshots. It switches draw to replay mode.
     */
    protected boolean  cached;

    private float[] pos = new float[2];
    private float[] tangent = new float[2];
    private RectF   bounds = new RectF();


    @Override
    public Brush copy()
    {
        SmokeBrush copy = new SmokeBrush(this);
        // The params copied by the constructor are overwritten with baseParams.
        copy.setParams(baseParams);
        return copy;
    }


    /**
     * Particles stay empty and cached stays false, so the copy must draw from distance 0 first.
     */
    protected SmokeBrush(SmokeBrush from)
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        particles = new Particle[50];
        paint.set(from.paint);
        params = new Params();
        this.params.set(from.params);
    }


    @Override
    public String toString()
    {
        return "Smoke";
    }


    @Override
    public int getType()
    {
        return 5;
    }


    @Override
    public final void setXfermode(Xfermode xfermode)
    {
        paint.setXfermode(xfermode);
    }

}
