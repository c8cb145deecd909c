package com.amazon.avod.playback.smoothstream.rubymanifestparser;

import com.amazon.avod.content.ContentException;

/**
 * Jni interface for manifest parser.
 */
public class RubyManifestParserJni {

    /**
     * Parse the manifest content from byte buffer
     */
    public native long parseBufferModed(byte[] manifestContent, int offset, int length, boolean useNativeMem) throws ContentException;

    /**
     * Release the manifest object that's allocated.
     */
    public native void release(long manifestHandle);

    /**
     * Get the meta data from a manifest object. It returns long array including the following data in order:
     * major version(int), minor version (int),  duration of the content(long), timeScale (long)
     */
    public native long[] getManifestMetaData(long manifestHandle);

    /**
     * Get the number of stream index classes.
     */
    public native int getNumAvailableStreams(long manifestHandle);

    /**
     * Get the stream index object indicated by the index.
     */
    public native long getStreamIndexHandleAtIndex(long manifestHandle, int index);

    /**
     * Get protection header information
     */
    public native long getProtectionHeaderHandle(long manifestHandle);

    /**
     * Get the meta data from a stream index object. It returns string array including the following data in order:
     * language (String), Name (String), url (String), type (String)
     */
    public native String[] getStreamIndexMetaData(long streamIndexHandle);

    /**
     * Get the number of quality levels.
     */
    public native int getNumQualityLevels(long streamIndexHandle);

    /**
     * Get the number of chunk objects
     */
    public native int getNumChunks(long streamIndexHandle);

    /**
     * Get the metadata from chunk object at index.
     */
    public native long[] getChunkMetaData(long streamIndexHandle, int index);

    /**
     * Get the quality level object given an index
     */
    public native long getQualityLevelHandleAtIndex(long streamIndexHandle, int index);

    /**
     * Get the meta data from quality level object. Integer metadata array is for index, bitrate, nalUnitLengthField.
     * Each of them is an integer. Boolean array has isATMOS.
     * String array is for fourCC and codecData.
     */
    public native int[] getQualityLevelIntMetaData(long qualityLevelHandle);

    /**
     * Element 0 is the fourCC and element 1 is the codec data.
     */
    public native String[] getQualityLevelStrMetaData(long qualityLevelHandle);

    /**
     * Element 0 is the Atmos flag.
     */
    public native boolean[] getAudioQualityLevelBooleanMetadata(long qualityLevelHandle);

    /**
     * Five values: audio tag, channel count, sample rate, bits per sample, package size.
     */
    public native int[] getAudioQualityLevelIntMetaData(long qualityLevelHandle);

    /**
     * Element 0 is the maximum width and element 1 is the maximum height.
     */
    public native int[] getVideoQualityLevelMetaData(long qualityLevelHandle);

    /**
     * Zero is treated as unknown; the aspect ratio is then reported as -1.
     */
    public native int getDisplayWidth(long streamIndexHandle);

    /**
     * Zero is treated as unknown, the same as for the width.
     */
    public native int getDisplayHeight(long streamIndexHandle);

    /**
     * Gets the current library version.
     */
    public native String getLibraryVersion();

    /**
     * Get ProtectionHeader information:
     * String []:
     *    0. SystemID (String)
     *    1. mEncodedProtectionData(String)
     */
    public native String[] getProtectionHeaderMetaData(long protectionHeaderHandle);
}
