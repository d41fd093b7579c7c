/*
 * Stand-in for the platform MP4 writer (MediaMuxer on a device; Robolectric's shadow only appends
 * the raw samples): a Robolectric shadow of MediaMuxer that writes the H.264 samples it is given
 * into a real MP4 file with jcodec, each at its presentation time. A sample lasts until the next
 * one; the last lasts as long as the one before it (or 1 / frame-rate s when it is alone). One
 * video track is served.
 */
package standin.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Serves just one track and reads neither the output format nor the track index it is given,
 * unlike the platform MediaMuxer.
 */
@Implements(MediaMuxer.class)
public class StandInMediaMuxer {

    private static final int MICROS = 1000000;

    private SeekableByteChannel channel;
    private SinkImpl sink;
    private VideoCodecMeta meta;
    private long defaultDurationUs;
    private boolean trackAdded;
    private boolean started;
    private ByteBuffer pendingData;
    private long pendingTimeUs;
    private boolean pendingKeyFrame;
    private long lastDurationUs;
    private int frameNo;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        channel = NIOUtils.writableChannel(new File(path));
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        // A second addTrack throws here, whereas MediaMuxer accepts more than one track, such as
        // audio beside video.
        if (trackAdded || started) {
            throw new IllegalStateException("Only one video track, added before start");
        }
        trackAdded = true;
        meta = VideoCodecMeta.createSimpleVideoCodecMeta(
                new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)), ColorSpace.YUV420J);
        int frameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
        defaultDurationUs = MICROS / frameRate;
        return 0;
    }

    @Implementation
    protected void start() {
        if (!trackAdded) {
            throw new IllegalStateException("No track added");
        }
        sink = SinkImpl.createWithStream(channel, Format.MOV, Codec.H264, null);
        try {
            sink.init();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        started = true;
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (!started) {
            throw new IllegalStateException("Muxer not started");
        }
        ByteBuffer data = ByteBuffer.allocate(bufferInfo.size);
        ByteBuffer source = byteBuf.duplicate();
        source.limit(bufferInfo.offset + bufferInfo.size);
        source.position(bufferInfo.offset);
        data.put(source);
        data.flip();
        if (pendingData != null) {
            writePending(bufferInfo.presentationTimeUs - pendingTimeUs);
        }
        pendingData = data;
        pendingTimeUs = bufferInfo.presentationTimeUs;
        pendingKeyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    }

    private void writePending(long durationUs) {
        try {
            sink.outputVideoPacket(Packet.createPacket(pendingData, pendingTimeUs, MICROS, durationUs, frameNo++,
                    pendingKeyFrame ? Packet.FrameType.KEY : Packet.FrameType.INTER, null), meta);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        lastDurationUs = durationUs;
        pendingData = null;
    }

    @Implementation
    protected void stop() {
        if (!started) {
            throw new IllegalStateException("Muxer not started");
        }
        started = false;
        if (pendingData != null) {
            writePending(frameNo > 0 ? lastDurationUs : defaultDurationUs);
        }
        try {
            sink.finish();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            release();
        }
    }

    @Implementation
    protected void release() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            channel = null;
        }
    }
}
