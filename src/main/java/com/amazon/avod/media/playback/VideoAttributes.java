package com.amazon.avod.media.playback;

import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Attributes for video that can be exposed through a {@link VideoStrategy} and used to choose an
 * appropriate stream.
 */
public class VideoAttributes {

    /**
     * If this attribute is present, a client will only choose from streams with this resolution.
     */
    public final VideoResolution mResolution;

    /**
     * If this attribute is present, a client will only choose from streams at this bitrate or lower.
     */
    public final DataRate mBitrate;

    /**
     * @param resolution the resolution cap
     * @param bitrate the data rate cap
     */
    public VideoAttributes(final VideoResolution resolution, final DataRate bitrate) {
        // Either cap may be null, meaning no restriction of that kind.
        mResolution = resolution;
        mBitrate = bitrate;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof VideoAttributes)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        final VideoAttributes other = (VideoAttributes)o;
        // Objects.equal treats two nulls as equal, so two instances with no caps compare equal.
        return Objects.equal(mBitrate, other.mBitrate)
                && Objects.equal(mResolution, other.mResolution);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes a null element as 0, so null caps are handled. The hash uses the
        // same two fields as equals, which keeps the two consistent.
        return Arrays.hashCode(new Object[] {mBitrate, mResolution});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(VideoAttributes.class)
                .add("resolution", mResolution)
                .add("bitrate", mBitrate)
                .toString();
    }

    public static final class Builder {

        /**
         * Null leaves this cap unset.
         */
        @Nullable
        public VideoResolution mResolution;

        @Nullable
        public DataRate mBitrate;

        public Builder() {}

        public VideoAttributes build() {
            return new VideoAttributes(mResolution, mBitrate);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

}
