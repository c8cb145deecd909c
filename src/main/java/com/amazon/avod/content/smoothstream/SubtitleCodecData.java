/*
 * Tags samples as subtitle samples, returns null from both codec-data lookups, and makes
 * validateSample return the caller's size limit, so subtitle fragments pass through without any
 * codec setup.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleType;

import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Subtitles don't have any codec data.
 */
public class SubtitleCodecData implements CodecData {
    @Override
    public SampleType getSampleType() {
        return SampleType.SUBTITLE_SAMPLE;
    }

    @Override
    public SampleCodecData getSampleCodecData(SmoothStreamingURI uri, Fragment fragment) {
        // Null for both the URI-and-fragment and quality-level overloads, so callers must handle a
        // missing value.
        return null;
    }

    @Override
    public SampleCodecData getSampleCodecData(QualityLevel qualityLevel) {
        return null;
    }

    @Override
    public long validateSample(final ByteBuffer output, final long maxSampleSize, final URL previousUrl)
            throws ContentException {
        // Neither output nor previousUrl is read; the given maxSampleSize is passed back
        // unchanged.
        return maxSampleSize;
    }
}
