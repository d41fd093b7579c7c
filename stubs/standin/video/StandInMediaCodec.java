/*
 * Stand-in for the platform video encoder (MediaCodec on a device; Robolectric's shadow neither
 * encodes nor gives an input surface): a Robolectric shadow of MediaCodec that encodes each frame
 * drawn on its input surface to H.264 with jcodec's H264Encoder. The output buffers hold the
 * encoded frames (Annex B, the first a key frame with its parameter sets); the first dequeue
 * reports the output format, and after signalEndOfInputStream an empty buffer flagged end of
 * stream follows the last frame. Only the calls of an encoder with a Surface input are served.
 */
package standin.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaCodec.class)
public class StandInMediaCodec {

    private MediaFormat outputFormat;
    private int width;
    private int height;
    private H264Encoder h264;
    private final Transform toYuv = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);
    private boolean formatReported;
    private final List<ByteBuffer> outputBuffers = new ArrayList<>();
    private final List<MediaCodec.BufferInfo> outputInfos = new ArrayList<>();
    private final ArrayDeque<Integer> pendingOutputs = new ArrayDeque<>();

    @Implementation
    protected synchronized void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        outputFormat = MediaFormat.createVideoFormat(format.getString(MediaFormat.KEY_MIME), width, height);
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        return new StandInInputSurface(this, width, height);
    }

    @Implementation
    protected synchronized void start() {
        h264 = H264Encoder.createH264Encoder();
        formatReported = false;
    }

    /** Encodes one frame drawn on the input surface. */
    synchronized void encode(Bitmap frame) {
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        Picture rgb = Picture.create(width, height, ColorSpace.RGB);
        byte[] data = rgb.getPlaneData(0);
        for (int i = 0; i < argb.length; i++) {
            // jcodec keeps 8-bit samples shifted by -128.
            data[3 * i] = (byte) (((argb[i] >> 16) & 0xff) - 128);
            data[3 * i + 1] = (byte) (((argb[i] >> 8) & 0xff) - 128);
            data[3 * i + 2] = (byte) ((argb[i] & 0xff) - 128);
        }
        Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
        toYuv.transform(rgb, yuv);
        VideoEncoder.EncodedFrame encoded = h264.encodeFrame(yuv, ByteBuffer.allocate(h264.estimateBufferSize(yuv)));
        ByteBuffer encodedData = encoded.getData();
        ByteBuffer buffer = ByteBuffer.allocate(encodedData.remaining());
        buffer.put(encodedData);
        buffer.flip();
        queueOutput(buffer, System.nanoTime() / 1000, encoded.isKeyFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private void queueOutput(ByteBuffer buffer, long presentationTimeUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, buffer.remaining(), presentationTimeUs, flags);
        outputBuffers.add(buffer);
        outputInfos.add(info);
        pendingOutputs.add(outputBuffers.size() - 1);
    }

    @Implementation
    protected synchronized void signalEndOfInputStream() {
        queueOutput(ByteBuffer.allocate(0), System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected synchronized int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!formatReported) {
            formatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        Integer index = pendingOutputs.poll();
        if (index == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        MediaCodec.BufferInfo queued = outputInfos.get(index);
        info.set(queued.offset, queued.size, queued.presentationTimeUs, queued.flags);
        return index;
    }

    @Implementation
    protected synchronized ByteBuffer[] getOutputBuffers() {
        return outputBuffers.toArray(new ByteBuffer[0]);
    }

    @Implementation
    protected synchronized ByteBuffer getOutputBuffer(int index) {
        return outputBuffers.get(index);
    }

    @Implementation
    protected synchronized MediaFormat getOutputFormat() {
        return outputFormat;
    }

    @Implementation
    protected synchronized void releaseOutputBuffer(int index, boolean render) {
        // The slot keeps its index; only the data is let go.
        outputBuffers.set(index, ByteBuffer.allocate(0));
    }

    @Implementation
    protected synchronized void stop() {
        h264 = null;
        pendingOutputs.clear();
    }

    @Implementation
    protected synchronized void release() {
        stop();
        outputBuffers.clear();
        outputInfos.clear();
    }
}
