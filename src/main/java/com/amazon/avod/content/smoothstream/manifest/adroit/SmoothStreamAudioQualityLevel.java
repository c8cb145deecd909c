/*
 * Wraps a playback-layer audio quality level, passing it to the superclass for the shared quality
 * data and keeping it to answer the audio-only questions: channel count, sample rate, bits per
 * sample and audio tag. The FourCC is overridden so Atmos tracks report the Atmos FourCC, and the
 * audio format is derived from that same FourCC, so the two always agree. Equality, hashing and
 * the JSON form layer the wrapped level on top of the superclass values.
 */
package com.amazon.avod.content.smoothstream.manifest.adroit;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * An {@link AudioQualityLevel} based on the ADROIT SmoothStream API, extending {@link SmoothStreamQualityLevel}
 * with audio-specific properties.
 */
public class SmoothStreamAudioQualityLevel extends SmoothStreamQualityLevel implements AudioQualityLevel {

    public final com.amazon.avod.playback.smoothstream.AudioQualityLevel mAudioQualityLevel;

    public SmoothStreamAudioQualityLevel(@Nonnull final com.amazon.avod.playback.smoothstream.AudioQualityLevel audioQualityLevel,
                                         @Nonnegative final int numNals,
                                         @Nonnegative final long timescale){
        super(audioQualityLevel, numNals, timescale);
        mAudioQualityLevel = audioQualityLevel;
    }

    @Override
    public int getNumChannels() {
        return mAudioQualityLevel.getNumChannels();
    }

    @Override
    public int getSampleRate() {
        return mAudioQualityLevel.getSampleRate();
    }

    @Override
    public int getBitsPerSample() {
        return mAudioQualityLevel.getBitsPerSample();
    }

    @Override
    public int getAudioTag() {
        return mAudioQualityLevel.getAudioTag();
    }

    @Nonnull
    @Override
    public AudioFormat getAudioFormat() {
        // Calls this class's getFourCC rather than the superclass one, so an Atmos track maps
        // through the Atmos FourCC.
        return AudioTrackUtils.convertFourCCToAudioFormat(getFourCC(), null);
    }

    @Override
    public String getFourCC() {
        // When the wrapped level is null or not Atmos, the FourCC comes from the superclass
        // unchanged.
        if (mAudioQualityLevel != null && mAudioQualityLevel.isAtmos()) {
            return AudioStreamType.ATMOS.fourCC;
        }

        return super.getFourCC();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass instead of using instanceof means a subclass instance never equals
        // this one, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        final SmoothStreamAudioQualityLevel that = (SmoothStreamAudioQualityLevel)o;

        return mAudioQualityLevel != null ? mAudioQualityLevel.equals(that.mAudioQualityLevel) : that.mAudioQualityLevel ==
                null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The 31-multiplier mix adds 0 for a null wrapped level, matching equals, which treats two
        // null levels as equal.
        result = 31 * result +
                (mAudioQualityLevel != null ? mAudioQualityLevel.hashCode() : 0);
        return result;
    }

    @Override
    public JSONObject toJson() {
        final Map<String, Object> json = new HashMap<>();
        json.put("codec", getCodecData());
        json.put("fourCC", getFourCC());
        json.put("bitrate", getBitrate());
        json.put("nalUnit", getNalUnitlengthField());
        // The timescale is read from the inherited field directly, as no getter is called for it
        // here.
        json.put("timeScale", mTimescale);
        json.put("audioTag", getAudioTag());
        // name() stores the enum constant's name, so the JSON holds a plain string.
        json.put("audioFormat", getAudioFormat().name());
        json.put("numberChannels", getNumChannels());
        json.put("sampleRate", getSampleRate());
        json.put("bitsPerSample", getBitsPerSample());
        return new JSONObject(json);
    }

    @Override
    public String toString() {
        // Each call builds a new map and JSONObject, so the text is recomputed every time.
        return this.toJson().toString();
    }
}
