package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Models the timeout parameters to be used to download a fragment.
 */
public class FragmentDownloadParameters {
    /**
     * URI of the content to download.
     */
    public final SmoothStreamingURI mSsUri;

    /**
     * Timeout value used to make the request.
     */
    public final long mSlowFragmentTimeoutInNanos;

    /**
     * The URI must be non-null. A zero timeout is accepted; a negative one throws
     * IllegalArgumentException.
     */
    public FragmentDownloadParameters(@Nonnull final SmoothStreamingURI ssUri, final long slowFragmentTimeoutInNanos) {
        mSsUri = Objects.requireNonNull(ssUri);
        Preconditions.checkArgument(slowFragmentTimeoutInNanos >= 0);
        mSlowFragmentTimeoutInNanos = slowFragmentTimeoutInNanos;
    }
}
