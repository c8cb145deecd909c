/*
 * Scans the platform's full codec list for the first decoder of a MIME type with the wanted secure
 * flag, and wraps it in a voMediaCodecInfo.
 */
package com.telvinex.OSMPUtils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Finds platform decoders.
 */
public final class voMediaCodecUtil {
    private voMediaCodecUtil() {}

    /**
     * Thrown when the platform codec list cannot be queried.
     */
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The first decoder in the platform list for the MIME type that is (or, when {@code secure}
     * is false, is not) a secure decoder; null when there is none.
     */
    public static voMediaCodecInfo getDecoderInfo(String mimeType, boolean secure) throws DecoderQueryException {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                // Secure is judged only by a name ending in ".secure", and encoders are always
                // skipped.
                if (info.isEncoder() || info.getName().endsWith(".secure") != secure) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    // Matching ignores case. The capabilities are requested under the platform's
                    // spelling of the type, while the caller's mimeType is the one kept.
                    if (type.equalsIgnoreCase(mimeType)) {
                        return new voMediaCodecInfo(info.getName(), mimeType, info.getCapabilitiesForType(type));
                    }
                }
            }
            return null;
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
    }
}
