package com.renlenex.animator.drawing.svg;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Xfermode;

import com.renlenex.animator.common.Logger;
import com.renlenex.animator.drawing.brush.Brush;
import com.renlenex.animator.drawing.stroke.Stroke;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * SVG shapes by asset path (e.g. "svgs/shape_1.svg"), read once with SvgParser and kept.
 * A shape is drawn through a matrix that maps its SVG units onto the canvas.
 */
public final class SvgLoader {

    private static final String TAG = SvgLoader.class.getSimpleName();

    /**
     * Distance between the points an outline is traced with, in canvas pixels.
     */
    private static final float OUTLINE_STEP = 2f;

    private static AssetManager assets;
    private static final Map<String, SvgParser> shapes = new HashMap<>();

    private SvgLoader() {
    }

    public static void init(Context context) {
        assets = context.getApplicationContext().getAssets();
    }

    public static float getWidth(String name) {
        return get(name).width;
    }

    public static float getHeight(String name) {
        return get(name).height;
    }

    /**
     * Fills the shape in color (alpha included) with the given xfermode, null for plain drawing.
     */
    public static void draw(String name, Canvas canvas, Matrix matrix, int color, Xfermode xfermode) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setXfermode(xfermode);
        Path transformed = new Path();
        for (Path path : get(name).paths) {
            path.transform(matrix, transformed);
            canvas.drawPath(transformed, paint);
        }
    }

    /**
     * Draws the outline of the shape with the brush: every contour, mapped onto the canvas, is
     * traced as a stroke.
     */
    public static void drawOutline(String name, Canvas canvas, Matrix matrix, Brush brush) {
        Path transformed = new Path();
        float[] pos = new float[2];
        for (Path path : get(name).paths) {
            path.transform(matrix, transformed);
            PathMeasure measure = new PathMeasure(transformed, false);
            do {
                float length = measure.getLength();
                if (length == 0) {
                    continue;
                }
                Stroke stroke = Stroke.obtain();
                measure.getPosTan(0, pos, null);
                stroke.setStartPoint(pos[0], pos[1], 1f, 0f);
                for (float d = OUTLINE_STEP; d < length; d += OUTLINE_STEP) {
                    measure.getPosTan(d, pos, null);
                    stroke.addPoint(pos[0], pos[1], 0f, 1f);
                }
                measure.getPosTan(length, pos, null);
                stroke.addPoint(pos[0], pos[1], 0f, 1f);
                brush.draw(stroke, canvas);
            } while (measure.nextContour());
        }
    }

    /**
     * Reads SVG data under a name of the caller's choice (e.g. clip art), replacing any shape of
     * that name.
     */
    public static synchronized void load(String name, InputStream input) {
        shapes.put(name, parse(input));
    }

    private static synchronized SvgParser get(String name) {
        SvgParser shape = shapes.get(name);
        if (shape == null) {
            InputStream input = null;
            try {
                input = assets.open(name);
                shape = parse(input);
            } catch (IOException e) {
                Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
                shape = new SvgParser();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            shapes.put(name, shape);
        }
        return shape;
    }

    private static SvgParser parse(InputStream input) {
        SvgParser parser = new SvgParser();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
            parser.readSize(root);
            parser.parseShapes(root);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            Logger.log(TAG, "Got unexpected exception: " + e.getMessage());
        }
        return parser;
    }
}
