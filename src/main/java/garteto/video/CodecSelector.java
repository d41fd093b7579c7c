package garteto.video;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Finds the device's encoder for a MIME type in the platform codec list.
 */
@TargetApi(18)
public final class CodecSelector {
    public static final CodecSelector codecs = new CodecSelector();
    /**
     * Google's software H.264 encoder, present on every device, tried when the chosen encoder
     * can't be created.
     */
    public static final String[] fallbackNames = {"OMX.google.h264.encoder"};

    /**
     * The name of the chosen encoder and of its replacement; both are null when nothing was found.
     */
    public static final class EncoderNames {
        public String name;
        public String fallbackName;
    }

    private CodecSelector() {
    }

    /**
     * The first encoder in the codec list that takes mime.
     */
    public final EncoderNames findByMime(String mime) {
        EncoderNames codecPair = new EncoderNames();
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count && codecPair.name == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    codecPair.name = info.getName();
                    break;
                }
            }
        }
        return codecPair;
    }
}
