package com.amazon.avod.media.playback;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Pair;

import java.util.List;

/**
 * Wrapper around Android's {@link android.media.MediaCodecList} in order to provide easier, more
 * simplified access.
 *
 */
@TargetApi(16)
public class MediaCodecEnumerator {

    public static final MediaCodecEnumerator INSTANCE = new MediaCodecEnumerator();

    private MediaCodecEnumerator() { }

    /**
     * Retrieves the first decoder in the system's codec list that supports the given mime type.
     *
     * @param mimeType The mime type to search for in the system's codec list
     * @return A decoder supporting the given mime type, or null if there is none
     */
    public MediaCodecInfo getSupportedCodec(final String mimeType) {
        final MediaCodecInfo codecInfo = null;

        // A new list is built on every call, and REGULAR_CODECS excludes codecs not meant for
        // regular use.
        final MediaCodecList codecList =
                new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        final MediaCodecInfo[] infoList = codecList.getCodecInfos();

        // A null or empty codec list returns null.
        if (infoList == null || infoList.length == 0) {
            return codecInfo;
        }

        /* Iterate the list for a decoder that supports the type */
        for (final MediaCodecInfo info: infoList) {
            final String[] types = info.getSupportedTypes();
            for (final String type: types) {
                // The comparison ignores case. A null mimeType throws NullPointerException once
                // any type is compared.
                if (mimeType.equalsIgnoreCase(type)) {
                    // Encoders that list the type are skipped, and the first decoder in system
                    // order wins.
                    if (!info.isEncoder()) {
                        return info;
                    }
                }
            }
        }
        return codecInfo;
    }

    /**
     * Get the preferred codec in the order of the list given to the method.
     *
     * @param mimeTypes A list of mimetypes in order of preference.
     * @return Pair that contains the preferred mime type and a codec that supports those
     * type, or null if none exist.
     */
    public Pair<String, MediaCodecInfo> getSupportedCodec(final List<String> mimeTypes) {
        // Mime-type preference beats codec order: a later type is tried only if no earlier one has
        // a decoder.
        for (final String type: mimeTypes) {
            final MediaCodecInfo codecInfo = getSupportedCodec(type);
            if (codecInfo != null) {
                return Pair.create(type, codecInfo);
            }
        }
        return null;
    }
}
