/*
 * Records free-crop edits as an ordered list of FreeCropHistoryItem entries and replays them to
 * build an alpha mask or a cropped image. addStroke and addFillPath append stroked (type 0) and
 * filled (type 1) paths; renderMask replays every item onto a cleared ARGB_8888 bitmap, where type
 * 2 shifts the mask drawn so far and type 3 inverts its alpha. cropMasked and cropToPaths keep
 * only the image pixels under a mask and trim the result to its non-transparent extent, storing
 * that extent in cropBounds as pixels and in normalizedBounds as fractions of the image size. Each
 * of these three methods resets outOfMemory on entry and sets it when a bitmap cannot be
 * allocated.
 */
package com.renlenex.animator.freecrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renlenex.animator.common.ImageOpCommon;
import com.renlenex.animator.select.SelectionBrush;
import com.renlenex.animator.util.BitmapUtils;
import com.renlenex.animator.utils.ParcelablePath;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class FreeCropHistory {
    /**
     * Replayed in insertion order, so an erase item clears only what earlier items drew and later
     * items draw over it.
     */
    public ArrayList<FreeCropHistoryItem> items = new ArrayList<>();
    public boolean dirty = false;
    public boolean outOfMemory = false;
    /**
     * Same rectangle as cropBounds divided by the image width and height, so each edge is in the
     * range 0 to 1.
     */
    public RectF normalizedBounds = new RectF();
    /**
     * Left, top, right and bottom of the last crop in source-image pixels; right and bottom are
     * exclusive.
     */
    public RectF cropBounds = new RectF();

    public final class CanvasBitmap {
        public Canvas canvas;
        public Bitmap bitmap;
    }

    public final void addStroke(ParcelablePath path, float width, boolean erase) {
        FreeCropHistoryItem item = new FreeCropHistoryItem();
        item.path = path;
        item.width = width;
        item.erase = erase;
        // Type 0 makes FreeCropHistoryItem.drawScaled stroke the path at this width.
        item.type = 0;
        this.items.add(item);
    }

    public final void addFillPath(ParcelablePath path, boolean erase) {
        FreeCropHistoryItem item = new FreeCropHistoryItem();
        item.path = path;
        item.erase = erase;
        // Type 1 fills the path; width keeps its default of 0.
        item.type = 1;
        this.items.add(item);
    }

    public final boolean hasHistory() {
        return this.items.size() > 0;
    }

    /**
     * Builds an imgSize mask by replaying items in order; returns null with outOfMemory set if any
     * bitmap it needs can't be allocated. The returned bitmap is not stored here, so the caller
     * must recycle it.
     */
    public final Bitmap renderMask(Point imgSize) {
        this.outOfMemory = false;
        Bitmap maskBitmap = BitmapUtils.createBitmap(imgSize.x, imgSize.y, Bitmap.Config.ARGB_8888);
        if (maskBitmap == null) {
            this.outOfMemory = true;
            return null;
        }
        Canvas maskCanvas = new Canvas(maskBitmap);
        Paint clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setFilterBitmap(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR makes the whole mask transparent whatever createBitmap's contents were, so only
        // replayed items add alpha.
        maskCanvas.drawPaint(clearPaint);
        Paint strokePaint = FreeCropDrawController.createStrokePaint();
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFilterBitmap(true);
        // Only the type 2 shift uses this paint.
        Paint antiAliasPaint = SelectionBrush.createAntiAliasPaint();
        for (int i = 0; i < this.items.size(); i++) {
            FreeCropHistoryItem item = this.items.get(i);
            // Item types other than 0 to 3 are skipped.
            switch (item.type) {
                case 0:
                case 1:
                    // draw sets the xfermode and color on these shared paints for each item, so an
                    // erase item's CLEAR doesn't carry over to the next item.
                    item.draw(maskCanvas, strokePaint, fillPaint);
                    break;
                case 2:
                    // shift the mask drawn so far by the recorded offset
                    Bitmap tempMaskTransformed = BitmapUtils.createBitmap(imgSize.x, imgSize.y, Bitmap.Config.ARGB_8888);
                    if (tempMaskTransformed != null) {
                        Canvas canvas = new Canvas(tempMaskTransformed);
                        // Areas the shift uncovers stay transparent; e.g. an offset of (5, 0)
                        // leaves the leftmost 5 columns empty and pushes the rightmost 5 off the
                        // bitmap.
                        tempMaskTransformed.eraseColor(0);
                        float dx = item.offsetX;
                        float dy = item.offsetY;
                        canvas.save();
                        canvas.translate(dx, dy);
                        canvas.drawBitmap(maskBitmap, 0.0f, 0.0f, antiAliasPaint);
                        canvas.restore();
                        // The old mask is recycled and maskCanvas is switched as well, so later
                        // items draw onto the shifted bitmap instead of the recycled one.
                        BitmapUtils.recycle(maskBitmap);
                        maskBitmap = tempMaskTransformed;
                        maskCanvas = canvas;
                        break;
                    } else {
                        // The mask built so far is recycled before failing so the failure path
                        // keeps no bitmap alive.
                        BitmapUtils.recycle(maskBitmap);
                        this.outOfMemory = true;
                        return null;
                    }
                case 3:
                    // invert the mask
                    ByteBuffer pixels = ImageOpCommon.allocNativeBuffer(imgSize.x * imgSize.y * 4);
                    ((Buffer) pixels).position(0);
                    // 4 bytes per ARGB_8888 pixel, e.g. a 100 x 50 mask needs 20000 bytes;
                    // copyPixelsToBuffer moves the buffer position to the end of the data, which
                    // is why it is rewound before the copy back.
                    maskBitmap.copyPixelsToBuffer(pixels);
                    // The pixels are changed in the native buffer, then written back into the same
                    // mask bitmap.
                    ImageOpCommon.invertAlphaChannel(pixels, imgSize.x, imgSize.y);
                    ((Buffer) pixels).position(0);
                    maskBitmap.copyPixelsFromBuffer(pixels);
                    // The buffer came from allocNativeBuffer, so it is released through
                    // ImageOpCommon rather than left to garbage collection.
                    ImageOpCommon.freeNativeBuffer(pixels);
                    break;
            }
        }
        return maskBitmap;
    }

    /**
     * keeps image only where mask has alpha, then trims to the visible pixels; image must not
     * be null. returns null without setting outOfMemory when nothing survives the mask
     */
    public final Bitmap cropMasked(Bitmap image, Bitmap mask) {
        Rect rect;
        this.outOfMemory = false;
        // A null mask, such as a failed renderMask result, counts as an allocation failure.
        if (mask == null) {
            this.outOfMemory = true;
            return null;
        }
        Bitmap maskedImage = BitmapUtils.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        if (maskedImage == null) {
            this.outOfMemory = true;
            return null;
        }
        // Starts transparent so only the mask's alpha decides where the image appears after the
        // SRC_IN draw.
        maskedImage.eraseColor(0);
        Paint p = SelectionBrush.createAntiAliasPaint();
        Canvas canvas = new Canvas(maskedImage);
        canvas.drawBitmap(mask, 0.0f, 0.0f, p);
        Paint srcAtopPaint = SelectionBrush.createSrcAtopPaint();
        srcAtopPaint.setColor(Color.BLACK);
        canvas.drawPaint(srcAtopPaint);
        Paint srcInPaint = new Paint();
        srcInPaint.setFilterBitmap(true);
        srcInPaint.setAntiAlias(true);
        srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN keeps the image only where the mask drawn so far has alpha, scaled by that alpha
        canvas.drawBitmap(image, 0.0f, 0.0f, srcInPaint);
        ByteBuffer srcPixels = ImageOpCommon.allocNativeBuffer((maskedImage.getWidth() * 4) * maskedImage.getHeight());
        int[] cropRect = new int[4];
        ((Buffer) srcPixels).position(0);
        maskedImage.copyPixelsToBuffer(srcPixels);
        ((Buffer) srcPixels).position(0);
        // Fills cropRect with left, top, right and bottom of the visible pixels of maskedImage.
        ImageOpCommon.getCropRect(srcPixels, maskedImage.getWidth(), maskedImage.getHeight(), cropRect);
        ImageOpCommon.freeNativeBuffer(srcPixels);
        // Left past right or top past bottom means no pixel survived the mask: null is returned
        // with outOfMemory left false.
        if (cropRect[0] <= cropRect[2] && cropRect[1] <= cropRect[3]) {
            rect = new Rect(cropRect[0], cropRect[1], cropRect[2], cropRect[3]);
        } else {
            BitmapUtils.recycle(maskedImage);
            return null;
        }
        // A zero-width or zero-height extent also yields null after recycling maskedImage.
        if (rect.width() <= 0 || rect.height() <= 0) {
            BitmapUtils.recycle(maskedImage);
            return null;
        }
        int x1 = cropRect[0];
        int y1 = cropRect[1];
        if (cropRect[2] - cropRect[0] <= 0 || cropRect[3] - cropRect[1] <= 0) {
            BitmapUtils.recycle(maskedImage);
            return null;
        }
        // right and bottom are exclusive, e.g. cropRect (10, 20, 110, 70) gives a 100 x 50 bitmap
        // copied from (10, 20)
        int width = cropRect[2] - cropRect[0];
        int height = cropRect[3] - cropRect[1];
        if (width <= 0 || height <= 0) {
            BitmapUtils.recycle(maskedImage);
            return null;
        }
        Bitmap resultCrop = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (resultCrop == null) {
            this.outOfMemory = true;
            return null;
        }
        // with that example cropBounds becomes (10, 20, 110, 70)
        this.cropBounds.left = (float) x1;
        this.cropBounds.top = (float) y1;
        this.cropBounds.right = (float) (x1 + width);
        this.cropBounds.bottom = (float) (y1 + height);
        // With a 200 x 100 image and cropRect (10, 20, 110, 70), normalizedBounds becomes (0.05,
        // 0.2, 0.55, 0.7).
        this.normalizedBounds.left = ((float) x1) / ((float) image.getWidth());
        this.normalizedBounds.top = ((float) y1) / ((float) image.getHeight());
        this.normalizedBounds.right = ((float) (x1 + width)) / ((float) image.getWidth());
        this.normalizedBounds.bottom = ((float) (y1 + height)) / ((float) image.getHeight());
        // Drawing at (-x1, -y1) moves the crop's top-left corner to the origin; everything outside
        // the crop falls off the smaller bitmap.
        new Canvas(resultCrop).drawBitmap(maskedImage, (float) (-x1), (float) (-y1), p);
        BitmapUtils.recycle(maskedImage);
        return resultCrop;
    }

    /**
     * Masks inImage with every item drawn through draw (offset and invert entries get no shift or
     * inversion here), cuts out the padded bounds of the non-erase paths, then trims to visible
     * pixels. Returns null when nothing is visible, or with outOfMemory set when a bitmap can't be
     * allocated.
     */
    public final Bitmap cropToPaths(Bitmap inImage) {
        // At least 30 pixels, raised to the widest item so a stroke's thickness around its path
        // stays inside the box; e.g. items of width 12 and 48 give a padding of 48.
        float padding = 30.0f;
        this.outOfMemory = false;
        int w = inImage.getWidth();
        int h = inImage.getHeight();
        Bitmap croppedImage = null;
        Path selectionPath = new Path();
        Bitmap tempMaskBmp = BitmapUtils.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        if (tempMaskBmp == null) {
            this.outOfMemory = true;
            return null;
        }
        Canvas maskCanvas = new Canvas(tempMaskBmp);
        Paint clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setFilterBitmap(true);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskCanvas.drawPaint(clearPaint);
        maskCanvas.save();
        Paint strokePaint = FreeCropDrawController.createStrokePaint();
        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFilterBitmap(true);
        for (int i = 0; i < this.items.size(); i++) {
            FreeCropHistoryItem item = this.items.get(i);
            item.draw(maskCanvas, strokePaint, fillPaint);
            padding = Math.max(padding, item.width);
            // Erase paths remove area, so they add no bounds; they still clear the mask through
            // draw above.
            if (!item.erase) {
                selectionPath.addPath(item.path);
            }
        }
        Paint srcInPaint = new Paint();
        srcInPaint.setFilterBitmap(true);
        srcInPaint.setAntiAlias(true);
        srcInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // SRC_IN replaces the mask with image pixels wherever the mask has alpha, scaled by that
        // alpha.
        maskCanvas.drawBitmap(inImage, 0.0f, 0.0f, srcInPaint);
        maskCanvas.restore();
        RectF bounds = new RectF();
        // exact = true measures the path's real extent instead of the box around its control
        // points.
        selectionPath.computeBounds(bounds, true);
        // E.g. path bounds (100, 50, 300, 200) with padding 30 become (70, 20, 330, 230), then
        // each edge is clamped to the bitmap.
        bounds.set(bounds.left - padding, bounds.top - padding, bounds.right + padding, bounds.bottom + padding);
        if (bounds.left < 0.0f) {
            bounds.left = 0.0f;
        }
        if (bounds.top < 0.0f) {
            bounds.top = 0.0f;
        }
        if (bounds.right > ((float) tempMaskBmp.getWidth())) {
            bounds.right = (float) tempMaskBmp.getWidth();
        }
        if (bounds.bottom > ((float) tempMaskBmp.getHeight())) {
            bounds.bottom = (float) tempMaskBmp.getHeight();
        }
        // Width and height are truncated to int; a box under one pixel either way returns null
        // without setting outOfMemory.
        if (((int) bounds.width()) > 0 && ((int) bounds.height()) > 0) {
            Bitmap outImage = BitmapUtils.createBitmap((int) bounds.width(), (int) bounds.height(), Bitmap.Config.ARGB_8888);
            if (outImage == null) {
                this.outOfMemory = true;
                return null;
            }
            Paint p = SelectionBrush.createAntiAliasPaint();
            // outImage holds just the padded box, shifted so the box's top-left corner is at its
            // origin.
            new Canvas(outImage).drawBitmap(tempMaskBmp, -bounds.left, -bounds.top, p);
            // The full-size mask is no longer needed once the box is copied out.
            tempMaskBmp.recycle();
            ByteBuffer srcPixels = ImageOpCommon.allocNativeBuffer(outImage.getWidth() * 4 * outImage.getHeight());
            int[] cropRect = new int[4];
            ((Buffer) srcPixels).position(0);
            outImage.copyPixelsToBuffer(srcPixels);
            ((Buffer) srcPixels).position(0);
            ImageOpCommon.getCropRect(srcPixels, outImage.getWidth(), outImage.getHeight(), cropRect);
            ImageOpCommon.freeNativeBuffer(srcPixels);
            // Same emptiness test as cropMasked: nothing visible inside the box leaves
            // croppedImage null.
            if (cropRect[0] <= cropRect[2] && cropRect[1] <= cropRect[3]) {
                Rect rect = new Rect(cropRect[0], cropRect[1], cropRect[2], cropRect[3]);
                if (rect.width() <= 0 || rect.height() <= 0) {
                    if (!(outImage == null || outImage.isRecycled())) {
                        outImage.recycle();
                    }
                } else {
                    int x1 = cropRect[0];
                    int y1 = cropRect[1];
                    if (cropRect[2] - cropRect[0] <= 0 || cropRect[3] - cropRect[1] <= 0) {
                        if (!(outImage == null || outImage.isRecycled())) {
                            outImage.recycle();
                        }
                    } else {
                        croppedImage = BitmapUtils.createBitmap(cropRect[2] - cropRect[0], cropRect[3] - cropRect[1], Bitmap.Config.ARGB_8888);
                        if (croppedImage == null) {
                            if (!(outImage == null || outImage.isRecycled())) {
                                outImage.recycle();
                            }
                            this.outOfMemory = true;
                            return null;
                        }
                        // Trims the box to its visible pixels, in the same way cropMasked does.
                        new Canvas(croppedImage).drawBitmap(outImage, (float) (-x1), (float) (-y1), p);
                        outImage.recycle();
                        // the crop in image pixels, as cropMasked sets it
                        this.cropBounds.set(bounds.left + x1, bounds.top + y1, bounds.left + cropRect[2], bounds.top + cropRect[3]);
                        // E.g. w = 400 with bounds.left 70 and x1 5 gives cropBounds.left 75 and
                        // normalizedBounds.left 0.1875.
                        this.normalizedBounds.set(this.cropBounds.left / w, this.cropBounds.top / h, this.cropBounds.right / w, this.cropBounds.bottom / h);
                    }
                }
            } else {
                outImage.recycle();
                return null;
            }
        }
        // Still null when the box held no visible pixels.
        return croppedImage;
    }
}
