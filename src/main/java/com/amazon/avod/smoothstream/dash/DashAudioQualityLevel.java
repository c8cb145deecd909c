package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.media.AudioFormat;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Represents a single quality level for audio. Specific to MPEG DASH protocol.
 */
public class DashAudioQualityLevel extends DashQualityLevel implements AudioQualityLevel {

    /**
     * Audio-specific view over one native quality level. All values are read through the
     * DashQualityLevel base.
     */
    public DashAudioQualityLevel(final DashManifestJni manifestJni,
                                 long qualityLevel,
                                 boolean useLiveStreamAdaptation) {
        super(manifestJni, qualityLevel, useLiveStreamAdaptation);
    }

    @Override
    public AudioFormat getAudioFormat() {
        // The format depends on both the FourCC and the manifest's channel configuration.
        return AudioTrackUtils.convertFourCCToAudioFormat(super.mFourCC, super.mAudioChannelConfiguration);
    }

    /**
     * @return The audio tag of this quality level.
     */
    @Override
    public int getAudioTag() {
        return super.getAudioTag();
    }

    @Override
    public int getBitsPerSample() {
        return super.getBitsPerSample();
    }

    @Override
    public int getNumChannels() {
        /*
         * If the manifest contains a channel config, we should use it. Otherwise, set a sensible
         * default.
         */
        int channelsFromManifest = super.getNumChannels();
        // A manifest value is used only when it is positive. Zero or a negative value falls
        // through to the default based on the format.
        if (channelsFromManifest > 0) {
            return channelsFromManifest;
        }

        // The audio formats at ordinals 1 and 2 are assumed to carry 6 channels, all others 2.
        int formatOrdinal = getAudioFormat().ordinal();
        if (formatOrdinal != 1 && formatOrdinal != 2) {
            return 2;
        }
        return 6;
    }

    @Override
    public int getSampleRate() {
        return super.getSampleRate();
    }

    /**
     * Gathers the data into a JSON Object.
     *
     * @return A JSON object of all the data, which can then be easily turned into a string.
     */
    @Override
    public JSONObject toJson() {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("codec", mCodecData);
        attributes.put("fourCC", mFourCC);
        attributes.put("bitrate", getBitrate());
        attributes.put("nalUnit", getNalUnitlengthField());
        attributes.put("timeScale", mTimeScale);
        attributes.put("audioTag", getAudioTag());
        attributes.put("audioFormat", getAudioFormat().name());
        // This reports the derived channel count, which includes the fallback value when the
        // manifest gives none.
        attributes.put("numberChannels", getNumChannels());
        attributes.put("sampleRate", getSampleRate());
        attributes.put("bitsPerSample", getBitsPerSample());

        return new JSONObject(attributes);
    }

    @Override
    public String toString() {
        // A new JSON object is built on every call, so this string always reflects the current
        // values from the getters.
        return toJson().toString();
    }
}
