/*
 * Wraps a native stream-index handle as a StreamIndex. The constructor eagerly reads language, URL
 * and type from the native string metadata and keeps the time scale passed in by RubyManifest.
 * Chunks and quality levels are fetched from native code on first request and cached. The display
 * aspect ratio is read from native code again on every call. The stream type decides which quality
 * level subclass gets built.
 */
package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.playback.smoothstream.QualityLevel;
import com.amazon.avod.playback.smoothstream.StreamIndex;

/**
 * {@link com.amazon.avod.playback.smoothstream.StreamIndex} implementation.
 */
public class RubyStreamIndex implements StreamIndex {

    public final long mStreamHandle;

    public final RubyManifestParserJni mJni;

    public final long mTimeScale;

    public final String mLanguage;
    public final String mUrl;
    public final String mType;

    public RubyChunk[] mChunks = null;

    public QualityLevel[] mQualityLevels = null;

    public RubyStreamIndex(final long streamHandle, final RubyManifestParserJni jni, final long timeScale) {
        mStreamHandle = streamHandle;
        mJni = jni;

        // Element order is language, name, URL, type; element 1 is not stored.
        String[] streamIndexData = mJni.getStreamIndexMetaData(mStreamHandle);
        mLanguage = streamIndexData[0];
        mUrl = streamIndexData[2];
        mType = streamIndexData[3];

        mTimeScale = timeScale;
    }

    @Override
    public RubyChunk[] getChunks() {
        // Built once from per-index native metadata; later calls return the same cached array.
        if (mChunks == null) {
            int numChunks = mJni.getNumChunks(mStreamHandle);
            mChunks = new RubyChunk[numChunks];
            for (int i=0; i<numChunks; i++) {
                long[] chunkData = mJni.getChunkMetaData(mStreamHandle, i);
                // Chunk metadata element 0 is the timestamp and element 1 the duration.
                mChunks[i] = new RubyChunk(chunkData[0], chunkData[1]);
            }
        }
        return mChunks;
    }

    @Override
    public double getDisplayAspectRatio() {
        int displayWidth = mJni.getDisplayWidth(mStreamHandle);
        int displayHeight = mJni.getDisplayHeight(mStreamHandle);
        // For 1920 by 1080 this returns about 1.778. If either dimension is zero it returns -1,
        // instead of a ratio that would be 0, Infinity or NaN.
        if ((displayWidth !=0) && (displayHeight != 0)) {
            return ((double)displayWidth)/displayHeight;
        } else {
            return -1;
        }
    }

    @Override
    public String getLanguage() {
        return mLanguage;
    }

    @Override
    public QualityLevel[] getQualityLevels() {
        // Quality levels are cached after the first call, like the chunks.
        if (mQualityLevels == null) {
            int numQualityLevels = mJni.getNumQualityLevels(mStreamHandle);
            mQualityLevels = new QualityLevel[numQualityLevels];

            for (int i = 0; i < numQualityLevels; i++) {
                long qualityLevelHandle = mJni.getQualityLevelHandleAtIndex(mStreamHandle, i);
                // The type is matched ignoring case. For any type other than audio or video, no
                // quality level is built, so that array entry stays null.
                if (mType.equalsIgnoreCase("audio")) {
                    int[] intQualityLevelData = mJni.getQualityLevelIntMetaData(qualityLevelHandle);
                    String[] stringQualityLevelData = mJni.getQualityLevelStrMetaData(qualityLevelHandle);
                    int[] audioQualityLevelData = mJni.getAudioQualityLevelIntMetaData(qualityLevelHandle);
                    boolean[] audioBooleanQualityLevelData = mJni.getAudioQualityLevelBooleanMetadata(qualityLevelHandle);
                    // Audio int data maps in order to tag, channels, sample rate, bits per sample
                    // and package size; boolean element 0 is the Atmos flag.
                    mQualityLevels[i] = new RubyAudioQualityLevel(intQualityLevelData[0], intQualityLevelData[1],
                            stringQualityLevelData[0], stringQualityLevelData[1], intQualityLevelData[2],
                            audioQualityLevelData[0], audioQualityLevelData[1], audioQualityLevelData[2], audioQualityLevelData[3], audioQualityLevelData[4],
                            audioBooleanQualityLevelData[0]);
                } else if (mType.equalsIgnoreCase("video")) {
                    int[] intQualityLevelData = mJni.getQualityLevelIntMetaData(qualityLevelHandle);
                    String[] stringQualityLevelData = mJni.getQualityLevelStrMetaData(qualityLevelHandle);
                    int[] videoQualityLevelData = mJni.getVideoQualityLevelMetaData(qualityLevelHandle);
                    // Video metadata element 0 is the maximum width and element 1 the maximum
                    // height.
                    mQualityLevels[i] = new RubyVideoQualityLevel(intQualityLevelData[0], intQualityLevelData[1],
                            stringQualityLevelData[0], stringQualityLevelData[1], intQualityLevelData[2],
                            videoQualityLevelData[0], videoQualityLevelData[1]);
                }
            }
        }
        return mQualityLevels;
    }

    @Override
    public long getTimeScale() {
        return mTimeScale;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }
}
