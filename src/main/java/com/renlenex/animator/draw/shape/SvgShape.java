/*
 * Builds a drawable shape from an SVG stored as a raw resource. The constructor parses the
 * resource into a DOM and hands the root element to SvgParser, which reads the document size and
 * collects its outlines. The outlines are merged into one Path inside a ShapeDrawable sized in the
 * parsed units, and the public paint and size fields are filled from that result.
 */
package com.renlenex.animator.draw.shape;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

import com.mobilelabs.animator.R;
import com.renlenex.animator.drawing.svg.SvgParser;
import com.renlenex.animator.util.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class SvgShape {
    public Paint paint;
    public ShapeDrawable shapeDrawable;
    public int width;
    public int height;
    /**
     * Parsed SVG size, recorded once the drawable is built.
     */
    public int baseWidth;
    public int baseHeight;
    public float scaleX;
    public float scaleY;
    public Rect bounds;
    public Rect clipBounds;
    public int offsetX;
    public int offsetY;
    float pivotX;
    float pivotY;
    private Paint outlinePaint;
    private Bitmap cornerHandleBitmap;
    private Bitmap rotateHandleBitmap;

    private Context context;

    public SvgShape(Context context, int resId, Paint.Style paintStyle) {
        paint = null;
        shapeDrawable = null;
        width = 0;
        height = 0;
        baseWidth = 0;
        baseHeight = 0;
        scaleX = 1.0f;
        scaleY = 1.0f;
        bounds = new Rect();
        clipBounds = new Rect();
        offsetX = 0;
        offsetY = 0;
        pivotX = 0.0f;
        pivotY = 0.0f;
        cornerHandleBitmap = null;
        rotateHandleBitmap = null;
        this.context = null;
        outlinePaint = null;

        this.context = context;
        width = 35;
        height = 35;

        SvgParser parser = new SvgParser();
        InputStream open = context.getResources().openRawResource(resId);
        // reset the parser state before reading the document
        parser.current = null;
        parser.inside = false;
        parser.depth = 0;
        parser.translateX = 0.0f;
        parser.translateY = 0.0f;
        try {
            Element documentElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(open)
                    .getDocumentElement();
            // Both calls share one parser, whose width, height and paths are read after the try
            // block.
            parser.readSize(documentElement);
            parser.parseShapes(documentElement);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            new StringBuilder("Got unexpected exception: ").append(e.getMessage());
        } finally {
            // Runs on success and failure alike so the resource stream is closed; an error while
            // closing is ignored.
            try {
                open.close();
            } catch (IOException e) {
            }
        }
        // Replaces the 35 by 35 placeholder with the size the parser read.
        width = parser.width;
        height = parser.height;
        // The path holds the parsed outlines. The shape's standard size equals the parsed SVG size,
        // so the drawable scales from those units to its bounds.
        Path path = new Path();
        // Every parsed outline goes into one combined path, so the drawable draws them all with a
        // single paint.
        for (Path shape : parser.paths) {
            path.addPath(shape);
        }
        shapeDrawable = new ShapeDrawable(new PathShape(path, width, height));
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(paintStyle);
        baseWidth = width;
        baseHeight = height;
        // Paint.set copies the attributes, so later changes to the paint field do not reach the
        // drawable until copied again.
        shapeDrawable.getPaint().set(paint);

        if (cornerHandleBitmap == null) {
            cornerHandleBitmap = BitmapUtils.decodeResource(this.context.getResources(), R.drawable.handle_rect_corner_renlenex_light);
        }
        if (rotateHandleBitmap == null) {
            rotateHandleBitmap = BitmapUtils.decodeResource(this.context.getResources(), R.drawable.handle_rotate_renlenex_light);
        }
        this.outlinePaint = new Paint();
        this.outlinePaint.setColor(-157647);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        // Dashes draw 7 units, skip 4, and start 1 unit into that pattern.
        this.outlinePaint.setPathEffect(new DashPathEffect(new float[]{7.0f, 4.0f}, 1.0f));
    }
}
