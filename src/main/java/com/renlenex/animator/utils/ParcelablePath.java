/*
 * Extends Path so it can be written to a Parcel: each overridden drawing call updates the geometry
 * and also records a verb byte and its float operands. writeToParcel writes both lists with a
 * leading count. The private constructor reads them back in that order and replays the verbs on a
 * fresh Path before copying it into this one. Only operations made through these overrides are
 * recorded; other Path calls change the geometry without reaching the parcel.
 */
package com.renlenex.animator.utils;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelablePath extends Path implements Parcelable
{
    /**
     * Verb codes: 0 moveTo, 1 lineTo, 2 quadTo, 3 transform, 4 addCircle, 5 addRect. pathPoints
     * holds their operands back to back in the same order, 2, 2, 4, 9, 4 and 5 floats per verb.
     */
    private List<Byte> pathVerbs = new ArrayList<Byte>();
    private List<Float> pathPoints = new ArrayList<Float>();

    public static final Parcelable.Creator<ParcelablePath> CREATOR = new Creator<ParcelablePath>() {
        @Override
        public ParcelablePath createFromParcel(Parcel source) {
            return new ParcelablePath(source);
        }

        @Override
        public ParcelablePath[] newArray(int size) {
            return new ParcelablePath[size];
        }
    };

    public ParcelablePath()
    {
        super();
        this.pathVerbs = new ArrayList<Byte>();
        this.pathPoints = new ArrayList<Float>();
    }

    private ParcelablePath(Parcel in)
    {
        super();
        // Rebuilt on a plain Path so the overrides below do not record the operations twice
        Path path = new Path();
        int i, j, pointsMax, verbMax;
        verbMax = in.readInt();
        for(i = 0; i < verbMax; i++)
        {
            this.pathVerbs.add(in.readByte());
        }
        pointsMax = in.readInt();
        for(i = 0; i < pointsMax; i++)
        {
            this.pathPoints.add(in.readFloat());
        }
        // j walks pathPoints in step with the verbs, moving on by each verb's operand count; for
        // example, moveTo then quadTo reads floats 0-1, then 2-5.
        for(i = 0, j = 0; i < this.pathVerbs.size(); i++)
        {
            switch(this.pathVerbs.get(i))
            {
                case 0:     // moveTo
                    path.moveTo(this.pathPoints.get(j), this.pathPoints.get(j + 1));
                    j += 2;
                    break;
                case 1:     // lineTo
                    path.lineTo(this.pathPoints.get(j), this.pathPoints.get(j + 1));
                    j += 2;
                    break;
                case 2:     // quadTo
                    path.quadTo(this.pathPoints.get(j), this.pathPoints.get(j + 1), this.pathPoints.get(j + 2), this.pathPoints.get(j + 3));
                    j += 4;
                    break;
                case 3:     // transform
                {
                    Matrix matrix = new Matrix();
                    float[] floats = new float[9];
                    for(int k = 0; k < 9; k++)
                    {
                        // The nine values come back in the row-major order Matrix.getValues
                        // produced them in.
                        floats[k] = this.pathPoints.get(j + k);
                    }
                    matrix.setValues(floats);
                    path.transform(matrix);
                    j += 9;
                }
                    break;
                case 4:     // addCircle
                    // The direction is stored as a float: 1 for clockwise, anything else replays
                    // as counter-clockwise.
                    path.addCircle(this.pathPoints.get(j), this.pathPoints.get(j + 1), this.pathPoints.get(j + 2), this.pathPoints.get(j + 3) == 1 ? Path.Direction.CW : Path.Direction.CCW);
                    j += 4;
                    break;
                case 5:     // addRect
                    path.addRect(new RectF(this.pathPoints.get(j), this.pathPoints.get(j + 1), this.pathPoints.get(j + 2), this.pathPoints.get(j + 3)), this.pathPoints.get(j + 4) == 1 ? Path.Direction.CW : Path.Direction.CCW);
                    j += 5;
                    break;
            }
        }
        set(path);
    }

    public ParcelablePath(ParcelablePath p)
    {
        super(p);
        // The lists are copied, so later drawing on either path does not change the other's
        // recording.
        this.pathVerbs = new ArrayList<Byte>(p.pathVerbs);
        this.pathPoints = new ArrayList<Float>(p.pathPoints);
    }

    @Override
    public void addCircle(float x, float y, float radius, Path.Direction dir)
    {
        super.addCircle(x, y, radius, dir);
        this.pathVerbs.add((byte) 4);
        this.pathPoints.add(x);
        this.pathPoints.add(y);
        this.pathPoints.add(radius);
        // Encodes the direction as 1 for clockwise and 2 for counter-clockwise, which the parcel
        // constructor maps back.
        this.pathPoints.add(dir == Path.Direction.CW ? 1.0f : 2.0f);
    }

    @Override
    public void addRect(float left, float top, float right, float bottom, Path.Direction dir)
    {
        super.addRect(left, top, right, bottom, dir);
        this.pathVerbs.add((byte) 5);
        this.pathPoints.add(left);
        this.pathPoints.add(top);
        this.pathPoints.add(right);
        this.pathPoints.add(bottom);
        this.pathPoints.add(dir == Path.Direction.CW ? 1.0f : 2.0f);
    }

    @Override
    public void reset()
    {
        super.reset();
        // Both reset and rewind empty the recording along with the geometry, so a parcel written
        // afterwards describes only later calls.
        this.pathVerbs = new ArrayList<Byte>();
        this.pathPoints = new ArrayList<Float>();
    }

    @Override
    public void rewind()
    {
        super.rewind();
        this.pathVerbs.clear();
        this.pathPoints.clear();
    }

    @Override
    public void moveTo(float x, float y)
    {
        super.moveTo(x, y);
        this.pathVerbs.add((byte) 0);
        this.pathPoints.add(x);
        this.pathPoints.add(y);
    }

    @Override
    public void lineTo(float x, float y)
    {
        super.lineTo(x, y);
        this.pathVerbs.add((byte) 1);
        this.pathPoints.add(x);
        this.pathPoints.add(y);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2)
    {
        super.quadTo(x1, y1, x2, y2);
        this.pathVerbs.add((byte) 2);
        this.pathPoints.add(x1);
        this.pathPoints.add(y1);
        this.pathPoints.add(x2);
        this.pathPoints.add(y2);
    }

    @Override
    public void transform(Matrix matrix)
    {
        super.transform(matrix);
        this.pathVerbs.add((byte) 3);
        float[] floats = new float[9];
        matrix.getValues(floats);
        for(float f : floats)
        {
            this.pathPoints.add(f);
        }
    }

    @Override
    public int describeContents()
    {
        // 0 because the parcel holds only plain numbers and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Layout: verb count, the verb bytes, point count, then the floats; the parcel constructor
        // reads in exactly this order.
        out.writeInt(this.pathVerbs.size());
        for(Byte b : this.pathVerbs)
        {
            out.writeByte(b);
        }
        out.writeInt(this.pathPoints.size());
        for(Float f : this.pathPoints)
        {
            out.writeFloat(f);
        }
    }
}
