package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.AudioStreamType;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator that sorts the streams with video first, then audio (ordered by audio stream type), then the rest.
 * Null streams sort last.
 */
@SuppressWarnings("rawtypes")
public class StreamTypeComparator implements Comparator, Serializable {

    @Override
    public int compare(final Object o1, final Object o2) {
        final StreamIndex stream1 = (StreamIndex) o1;
        final StreamIndex stream2 = (StreamIndex) o2;
        final int equal = 0;
        final int oneLtTwo = -1;
        final int oneGtTwo = 1;

        // Non-null streams sort before null ones, and two nulls compare equal.
        if ((stream1 == null) || (stream2 == null)) {
            return (stream1 != null) ? (oneLtTwo) : (stream2 != null) ? (oneGtTwo) : (equal);
        }

        if (stream1 == stream2) {
            return equal;
        }

        final StreamType type1 = stream1.getType();
        final StreamType type2 = stream2.getType();
        // Video always comes first, and two video streams tie.
        if (type1 == StreamType.VIDEO) {
            return ((type2 == StreamType.VIDEO) ? (equal) : oneLtTwo);
        } else if (type2 == StreamType.VIDEO) {
            return oneGtTwo;
        } else if (type1 != StreamType.AUDIO) {
            return ((type2 == StreamType.AUDIO) ? oneGtTwo : equal);
        } else if (type2 != StreamType.AUDIO) {
            // audio less than everything except video
            return oneLtTwo;
        }

        /* both are audio: use audio stream types to sort them by format */
        AudioStreamType.Companion audioStreamTypeCompanion = AudioStreamType.Companion;
        final AudioStreamType audioType1 = audioStreamTypeCompanion.fromFourCC(stream1.getFourCC());
        final AudioStreamType audioType2 = audioStreamTypeCompanion.fromFourCC(stream2.getFourCC());
        // A stream whose fourCC maps to no audio stream type is placed first, and two such streams tie.
        if (audioType1 == null || audioType2 == null) {
            return (audioType1 != null) ? (oneGtTwo) : (audioType2 != null) ? (oneLtTwo) : (equal);
        }

        // Both audio types are known, so they follow AudioStreamType's natural ordering.
        return audioType1.compareTo(audioType2);
    }
}
