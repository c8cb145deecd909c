package com.amazon.avod.content.urlvending;

/**
 * Provides entity for tracking the stats around a single start of fragment. The values provided are based on the extrapolation
 * of a single fragment download
 */
public final class FragmentDownloadInfo {
    /* defines if the fragment tracked was video or audio */
    public final boolean isVideo;

    /* presentation time in nano-secs */
    public final long presentationTimeInNanos;

    /* declared bit-rate for the tracked track, the value is static and is as received from the manifest file */
    public final int bitrate;

    /* bitrate as computed based on the download characteristics for the current fragment being downloaded */
    public final long bandwidthBitsPerSecond;

    /* time taken to download the first byte of the current fragment */
    public final long timeToTheFirstByteInNanos;

    /**
     * The parameter order differs from the field declaration order. Callers pass bandwidth, then
     * time to first byte, then the declared bitrate, and these are easy to swap by position. The
     * declared bitrate is an int, while the measured bandwidth is a long.
     */
    public FragmentDownloadInfo(
            final boolean isVideo,
            final long bandwidthBitsPerSecond,
            final long timeToTheFirstByteInNanos,
            final int bitrate,
            final long presentationTimeInNanos) {
        this.isVideo = isVideo;
        this.bandwidthBitsPerSecond = bandwidthBitsPerSecond;
        this.timeToTheFirstByteInNanos = timeToTheFirstByteInNanos;
        this.bitrate = bitrate;
        this.presentationTimeInNanos = presentationTimeInNanos;
    }

    public final int getBitrate() {
        return bitrate;
    }

    /**
     * Two instances are equal only when all five fields match.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof FragmentDownloadInfo)) {
            return false;
        }

        final FragmentDownloadInfo other = (FragmentDownloadInfo)o;
        return this.isVideo == other.isVideo
            && this.bandwidthBitsPerSecond == other.bandwidthBitsPerSecond
            && this.timeToTheFirstByteInNanos == other.timeToTheFirstByteInNanos
            && this.bitrate == other.bitrate
            && this.presentationTimeInNanos == other.presentationTimeInNanos;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, and the two must be changed together. Long.hashCode
        // folds the high and low 32 bits into one int.
        int result = isVideo ? 1 : 0;
        result = 31 * result + Long.hashCode(bandwidthBitsPerSecond);
        result = 31 * result + Long.hashCode(timeToTheFirstByteInNanos);
        result = 31 * result + bitrate;
        result = 31 * result + Long.hashCode(presentationTimeInNanos);
        return result;
    }

    @Override
    public String toString() {
        return "FragmentDownloadInfo"
                + '('
                + "isVideo=" + isVideo
                + ", bandwidthBitsPerSecond=" + bandwidthBitsPerSecond
                + ", timeToTheFirstByteInNanos=" + timeToTheFirstByteInNanos
                + ", bitrate=" + bitrate
                + ", presentationTimeInNanos=" + presentationTimeInNanos
                + ')';
    }
}
