/*
 * Value describing one title to cache: its video specification, options, source label,
 * entitlement, priority and deferrability, all held in final fields and built through Builder. The
 * constructor requires a non-null spec, options and source. Builder defaults the source to
 * "unknown", the priority to 0 and both flags to false. equals and hashCode cover all six fields,
 * so two requests that differ only in priority are distinct. trimToFirstAudioTrack uses the
 * private copying Builder to keep every field except the spec.
 */
package com.amazon.avod.media.contentcache;

import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.Objects;

/**
 * Object encapsulating all the parameters that should be captured for playback.
 */
public class CacheRequest {

    public final VideoSpecification mVideoSpec;
    public final VideoOptions mVideoOptions;
    public final String mSource;
    public final boolean mIsEntitledToWatch;
    public final int mPriority;
    public final boolean mIsDeferrable;

    /**
     * A Builder left without a spec or options throws NullPointerException here; the source fails
     * only if it is set to null explicitly, since it defaults to "unknown".
     */
    public CacheRequest(final Builder builder) {
        mVideoSpec = Objects.requireNonNull(builder.mVideoSpec);
        mVideoOptions = Objects.requireNonNull(builder.mVideoOptions);
        mSource = Objects.requireNonNull(builder.mSource);
        mIsEntitledToWatch = builder.mIsEntitledToWatch;
        mPriority = builder.mPriority;
        mIsDeferrable = builder.mIsDeferrable;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields are public and set directly; there are no setter methods, and build may be called
     * repeatedly to produce separate requests.
     */
    public static class Builder {
        public VideoSpecification mVideoSpec;
        public VideoOptions mVideoOptions;
        public boolean mIsEntitledToWatch = false;
        public String mSource = "unknown";
        public int mPriority = 0;
        public boolean mIsDeferrable = false;

        private Builder() {};

        /**
         * Copies every field of an existing request, so the derived copy differs only in the
         * fields the caller overwrites afterwards.
         */
        private Builder(final CacheRequest request) {
            mVideoSpec = request.mVideoSpec;
            mVideoOptions = request.mVideoOptions;
            mIsEntitledToWatch = request.mIsEntitledToWatch;
            mSource = request.mSource;
            mPriority = request.getPriority();
            mIsDeferrable = request.mIsDeferrable;
        }

        public CacheRequest build() {
            return new CacheRequest(this);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CacheRequest)) {
            return false;
        }
        CacheRequest that = (CacheRequest) obj;
        // The boolean and int fields are boxed for Objects.equals and compare by value, so
        // priority 0 equals priority 0 across instances.
        return Objects.equals(mVideoSpec, that.mVideoSpec)
                && Objects.equals(this.getPriority(), that.getPriority())
                && Objects.equals(mIsEntitledToWatch, that.mIsEntitledToWatch)
                && Objects.equals(mSource, that.mSource)
                && Objects.equals(mIsDeferrable, that.mIsDeferrable)
                && Objects.equals(mVideoOptions, that.mVideoOptions);
    }

    public int getPriority() {
        return mPriority;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal requests always produce equal
        // hash codes.
        return Arrays.hashCode(new Object[]{ mVideoSpec, mVideoOptions, mSource, mIsEntitledToWatch, getPriority(), mIsDeferrable });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("mVideoSpec", mVideoSpec);
        helper.add("mVideoOptions", mVideoOptions);
        helper.add("mSource", mSource);
        helper.add("mIsEntitledToWatch", mIsEntitledToWatch);
        helper.add("mPriority", mPriority);
        helper.add("mIsDeferrable", mIsDeferrable);
        return helper.toString();
    }

    /**
     * Create a modified copy of this cache request with the video specification limited to just
     * the first audio track.
     */
    public CacheRequest trimToFirstAudioTrack() {
        // The spec is trimmed before the copy is built, so if trimming throws, no new request
        // exists and this one is untouched.
        VideoSpecification trimmedVideoSpec = mVideoSpec.trimToFirstAudioTrack();
        Builder builder = new Builder(this);
        builder.mVideoSpec = trimmedVideoSpec;
        CacheRequest trimmedRequest = new CacheRequest(builder);
        return trimmedRequest;
    }
}
