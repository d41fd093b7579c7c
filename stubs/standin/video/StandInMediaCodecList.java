/*
 * Stand-in for the device's codec list (the platform's MediaCodecList, which Robolectric leaves
 * empty): a Robolectric shadow that lists one encoder, the H.264 encoder of StandInMediaCodec.
 * Registered with the other stand-in shadows, e.g. in robolectric.properties:
 * shadows=standin.video.StandInMediaCodecList,standin.video.StandInMediaCodec,standin.video.StandInMediaMuxer
 */
package standin.video;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;

import java.util.HashMap;
import java.util.Map;

@Implements(MediaCodecList.class)
public class StandInMediaCodecList {

    public static final String ENCODER_NAME = "standin.h264.encoder";

    @Implementation
    protected static int native_getCodecCount() {
        return 1;
    }

    @Implementation
    protected static MediaCodecInfo getNewCodecInfoAt(int index) {
        return MediaCodecInfoBuilder.newBuilder()
                .setName(ENCODER_NAME)
                .setIsEncoder(true)
                .setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build();
    }

    @Implementation
    protected static Map<String, Object> native_getGlobalSettings() {
        return new HashMap<>();
    }
}
