/*
 * Decides whether this device's default decoder for a MIME type can handle a stream described by a
 * Parcel. Each public entry point parses the Parcel into an audio or video format and passes it to
 * the matching private supportsFormat overload. That overload looks up the decoder info and tests
 * the format against it. The audio path checks sample rate and channel count, where a zero value
 * skips that test. The video path checks the codec string, then size and frame rate when both
 * dimensions are positive. No state is kept between calls.
 */
package com.telvinex.OSMPUtils;

import android.os.Parcel;

public class VOCodecCheckerMC {
    private static final String TAG = "@@@VOCodecCheckerMC";

    public VOCodecCheckerMC() {
        if (voLog.enablePrintLog())
            voLog.i(TAG, "Construct!");
    }

    /**
     * Audio check: each of sample rate and channel count must be zero or accepted by the decoder.
     * For example, 48000 Hz with 6 channels needs both lookups to pass, while 0 Hz with 2 channels
     * tests only the channel count.
     */
    private boolean supportsFormat(String mimeType, VOAFormat format) throws voMediaCodecUtil.DecoderQueryException {
        if (!voMimeTypes.isAudio(mimeType)) {
            return false;
        }
        // An unknown audio type is accepted without any decoder lookup.
        if (mimeType.equals("audio/x-unknown")) {
            return true;
        }
        // The lookup uses the LATM variant, so a plain mp4a type still finds an AAC decoder.
        if (mimeType.equals("audio/mp4a"))
            mimeType = "audio/mp4a-latm";
        voMediaCodecInfo defaultDecoderInfo = voMediaCodecUtil.getDecoderInfo(mimeType, false);
        if (defaultDecoderInfo == null) {
            voLog.i(TAG, "could not find valid codec info, return false.");
            return false;
        }
        // A missing format gets the default codec with zero rate and channels, so once a decoder
        // exists the audio result is true.
        if (format == null) {
            voLog.i(TAG, "new a format by mimeType to check codec.");
            format = new VOAFormat(voMimeTypes.getDefaultCodecFromMimeType(mimeType), 0, 0);
        }
        boolean supported = false;
        if (format != null) {
            supported = true;
            if (format.sampleRate == 0 || defaultDecoderInfo.isAudioSampleRateSupportedV21(format.sampleRate)) {
                if (format.channelCount == 0 || defaultDecoderInfo.isAudioChannelCountSupportedV21(format.channelCount)) {
                    supported = true;
                } else {
                    supported = false;
                }
            } else {
                supported = false;
            }
            voLog.i(TAG, "check " + mimeType + " with " + format.codec + " " + format.sampleRate + " " + format.channelCount + ", get result " + supported);
        }
        return supported;
    }

    /**
     * formatData must be a Parcel, or the cast throws ClassCastException. A null parse result is
     * passed on, and supportsFormat swaps in a default format.
     */
    public boolean supportCodecA(String mimeType, Object formatData) throws voMediaCodecUtil.DecoderQueryException {
        voLog.i(TAG, "supportCodecA!" + mimeType);
        VOAFormat format = VOAFormat.parse((Parcel) formatData);
        if (format != null) {
            voLog.i(TAG, "VOAFormat:" + format.codec + format.channelCount);
        }
        return supportsFormat(mimeType, format);
    }

    /**
     * Same flow as the audio entry point, but it parses video fields and runs the video check.
     */
    public boolean supportCodecV(String mimeType, Object formatData) throws voMediaCodecUtil.DecoderQueryException {
        voLog.i(TAG, "supportCodecV!" + mimeType);
        VOVFormat format = VOVFormat.parse((Parcel) formatData);
        if (format != null) {
            voLog.i(TAG, "VOVFormat:" + format.codec + format.frameRate);
        }
        return supportsFormat(mimeType, format);
    }

    private boolean supportsFormat(String mimeType, VOVFormat format) throws voMediaCodecUtil.DecoderQueryException {
        if (!voMimeTypes.isVideo(mimeType)) {
            return false;
        }
        // An unknown video type is accepted without a decoder lookup. Unlike audio, no MIME
        // remapping happens before the lookup.
        if (mimeType.equals("video/x-unknown")) {
            return true;
        }
        voMediaCodecInfo defaultDecoderInfo = voMediaCodecUtil.getDecoderInfo(mimeType, false);
        if (defaultDecoderInfo == null) {
            voLog.i(TAG, "could not find valid codec info, return false.");
            return false;
        }
        if (format == null) {
            voLog.i(TAG, "new a format by mimeType to check codec.");
            format = new VOVFormat(voMimeTypes.getDefaultCodecFromMimeType(mimeType), 0, 0, 0.0d);
        }
        boolean supported = false;
        if (format != null) {
            supported = defaultDecoderInfo.isCodecSupported(format.codec);
            // Size and rate are checked only when both dimensions are known. For example,
            // 1920x1080 at 60 fps is tested, but a width of 0 leaves the codec result alone.
            if (supported && format.width > 0 && format.height > 0) {
                supported = defaultDecoderInfo.isVideoSizeAndRateSupportedV21(format.width, format.height, format.frameRate);
            }
            voLog.i(TAG, "check " + mimeType + " with " + format.codec + ", get result " + supported);
        }
        return supported;
    }
}
