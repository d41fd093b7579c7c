/*
 * Encodes a series of bitmaps into an H.264 MP4 file: each frame is drawn onto the encoder's input
 * surface and the encoded output is copied into a MediaMuxer. One shared instance is configured by
 * getInstance, then prepare creates the codec, surface and muxer. Each drawFrame call drains
 * earlier output before drawing, drainEncoder(true) finishes the stream, and stop releases
 * everything.
 */
package garteto.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import com.renlenex.animator.videogenerator.ProjectVideoGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(18)
public final class VideoEncoder {
    /**
     * Shared by every getInstance call; settings and codec objects carry over between files until
     * prepare or stop replaces them.
     */
    private static VideoEncoder instance;
    private String outputDir;
    private String outputName;
    /**
     * Timestamp given to the next muxed sample.
     */
    private long presentationTimeUs;
    /**
     * Duration from the latest drawFrame call, added to presentationTimeUs after each written
     * sample.
     */
    private long frameDurationUs;
    private long elapsedTimeUs;
    private boolean muxerStarted;
    private Surface inputSurface;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Muxer track of the video stream; -1 until the encoder reports its output format.
     */
    private int trackIndex;
    public int width = 640;
    public int height = 480;
    private int frameRate = 15;
    /**
     * getOutputBuffer(int) exists from API 21; older releases index the array from
     * getOutputBuffers.
     */
    private boolean useGetOutputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * resolution must hold at least width then height; fewer values throw
     * ArrayIndexOutOfBoundsException at index 1 or 0.
     */
    public static VideoEncoder getInstance(ProjectVideoGenerator.VideoOptions videoOptions, int... resolution) {
        if (instance == null) {
            instance = new VideoEncoder();
        }
        instance.outputDir = videoOptions.getOutputDir();
        instance.outputName = videoOptions.getOutputName();
        videoOptions.getResolution();
        videoOptions.getDuration();
        instance.width = resolution[0];
        instance.height = resolution[1];
        new StringBuilder().append(instance.outputDir).append("/").append(instance.outputName).append(".mp4");
        return instance;
    }

    /**
     * Needs prepare first, since it uses the surface and codec prepare creates. Draining runs
     * before the new duration is stored, so output drained here is timed with the previous frame's
     * duration: after drawFrame(a, 100000) then drawFrame(b, 200000), a sample written during the
     * second call advances the timestamp by 100000.
     */
    public final void drawFrame(Bitmap bitmap, long durationUs) {
        drainEncoder(false);
        this.frameDurationUs = durationUs;
        this.elapsedTimeUs += this.frameDurationUs;
        Canvas canvas = this.inputSurface.lockCanvas(null);
        // The identity matrix draws the bitmap unscaled at the top-left, so one larger than width
        // by height is cropped and a smaller one does not fill the frame.
        canvas.drawBitmap(bitmap, new Matrix(), null);
        this.inputSurface.unlockCanvasAndPost(canvas);
    }

    /**
     * Returns false when neither encoder name can be created or the muxer cannot open the output
     * path.
     */
    public final boolean prepare() {
        this.bufferInfo = new MediaCodec.BufferInfo();
        CodecSelector.EncoderNames codecPair = CodecSelector.codecs.findByMime("video/avc");
        try {
            // With no listed encoder the fallback is tried, as when the listed one fails.
            this.encoder = MediaCodec.createByCodecName(codecPair.name != null ? codecPair.name : CodecSelector.fallbackNames[0]);
        } catch (IOException e) {
            e.printStackTrace();
            codecPair.fallbackName = CodecSelector.fallbackNames[0];
            try {
                this.encoder = MediaCodec.createByCodecName(codecPair.fallbackName);
            } catch (IOException e2) {
                e2.printStackTrace();
                return false;
            }
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
        // frames come from the input surface
        format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // i-frame-interval is in seconds; at the declared 15 frames per second that is one key
        // frame per 150 frames.
        format.setInteger("bitrate", 3000000);
        format.setInteger("frame-rate", this.frameRate);
        format.setInteger("i-frame-interval", 10);
        // createInputSurface must come after configure and before start.
        this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        this.inputSurface = this.encoder.createInputSurface();
        this.encoder.start();
        // For example, outputDir "/x" and outputName "clip" give "/x/clip.mp4".
        String outputPath = new File(this.outputDir, this.outputName + ".mp4").toString();
        try {
            // The muxer starts later, when the encoder reports its output format.
            this.muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Cleared so drainEncoder adds a track to this new muxer.
            this.trackIndex = -1;
            this.muxerStarted = false;
            // The shared instance starts each file's timeline at 0 again.
            this.presentationTimeUs = 0;
            return true;
        } catch (IOException e3) {
            return false;
        }
    }

    /**
     * Writes encoded buffers to the muxer. A dequeue waits at most 10000 µs, i.e. 10 ms; with
     * endOfStream false the first empty wait ends the call, while with true end of input is
     * signalled and the loop keeps waiting until a buffer flagged end of stream arrives.
     */
    public final void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            this.encoder.signalEndOfInputStream();
        }
        ByteBuffer[] encoderOutputBuffers = this.encoder.getOutputBuffers();
        int i;
        while (true) {
            i = this.encoder.dequeueOutputBuffer(this.bufferInfo, 10000L);
            if (i == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
            } else if (i == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = this.encoder.getOutputBuffers();
            } else if (i != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (i < 0) {
                    // Any other negative status is ignored and the dequeue retried.
                    continue;
                } else {
                    ByteBuffer encodedData;
                    if (this.useGetOutputBuffer) {
                        encodedData = this.encoder.getOutputBuffer(i);
                    } else {
                        encodedData = encoderOutputBuffers[i];
                    }
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + i + " was null");
                    }
                    // codec config data is not written as a sample
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        this.bufferInfo.size = 0;
                    }
                    // Empty buffers, codec config ones included, are released without writing, so
                    // they do not advance the timestamp.
                    if (this.bufferInfo.size != 0) {
                        if (this.muxerStarted) {
                            ((Buffer) encodedData).position(this.bufferInfo.offset);
                            ((Buffer) encodedData).limit(this.bufferInfo.offset + this.bufferInfo.size);
                            // Codec timestamps are replaced by a running sum. Every sample is
                            // written, however short its frame: a later frame may be predicted
                            // from it.
                            this.bufferInfo.presentationTimeUs = this.presentationTimeUs;
                            this.muxer.writeSampleData(this.trackIndex, encodedData, this.bufferInfo);
                            this.presentationTimeUs += this.frameDurationUs;
                        } else {
                            // Data can't be muxed before the format change, because no track
                            // exists yet.
                            throw new RuntimeException("muxer hasn't started");
                        }
                    }
                    // false returns the buffer to the codec without rendering it.
                    this.encoder.releaseOutputBuffer(i, false);
                    // end of stream reached
                    if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            } else if (this.muxerStarted) {
                // A started muxer accepts no further tracks.
                throw new RuntimeException("format changed twice");
            } else {
                MediaFormat newFormat = this.encoder.getOutputFormat();
                // addTrack must come before start; its index is used for every writeSampleData.
                this.trackIndex = this.muxer.addTrack(newFormat);
                this.muxer.start();
                this.muxerStarted = true;
            }
        }
    }

    /**
     * Frames still inside the encoder are written only if drainEncoder(true) ran first. Each
     * resource is released and nulled, so a repeated call skips it.
     */
    public final void stop() {
        if (this.encoder != null) {
            this.encoder.stop();
            this.encoder.release();
            this.encoder = null;
        }
        if (this.inputSurface != null) {
            this.inputSurface.release();
            this.inputSurface = null;
        }
        if (this.muxer != null) {
            try {
                this.muxer.stop();
                this.muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.muxer = null;
        }
    }

    /**
     * Instances come only from getInstance.
     */
    private VideoEncoder() {
    }
}
