/*
 * Holds a linear ad creative built from a wrapper linear node and, when the chain ends in an
 * inline node, that inline linear. The caller prepares the media files, icons, skip data and
 * extensions and passes them in. Beacon collection and event sending start at the info node above
 * this creative's holder and apply a caller object to that node and its ancestors. This way the
 * tracking of wrapper creatives of the same type is included.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastInlineLinear;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.ads.parser.vast.VastWrapperLinear;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a Linear ad creative.
 */
public class CreativeLinear extends Creative {

    public final VastInlineLinear mInlineLinear;

    public final List<MediaFile> mMediaFiles;

    public final Duration mDuration;

    public final List<Icon> mIcons;

    public final Offset mSkipOffset;

    public final AdSkipInfo mAdSkipInfo;

    public final URI mClickThrough;

    public final List<Extension> mExtensions;

    public final String mContentType;

    public CreativeLinear(final AdCreativeHolderNode parent,
                   final AdHttpClient httpClient,
                   final VastWrapperLinear wrapper,
                   final VastWrapperLinear next,
                   final VastInlineLinear inlineLinear,
                   final List<Icon> icons,
                   final Duration duration,
                   final Offset skipOffset,
                   final AdSkipInfo adSkipInfo,
                   final List<MediaFile> mediaFiles,
                   final URI clickThrough,
                   final boolean isStream,
                   String creativeId,
                   final List<Extension> extensions,
                   final String contentType) {
        // Tracking events are read from wrapper, so wrapper must be non-null. The inline linear
        // may be null.
        super(parent, httpClient, wrapper.mTrackingEvents, creativeId);
        this.mInlineLinear = inlineLinear;
        this.mIcons = icons;
        this.mDuration = duration;
        this.mSkipOffset = skipOffset;
        this.mAdSkipInfo = adSkipInfo;
        this.mMediaFiles = mediaFiles;
        this.mClickThrough = clickThrough;
        // Extensions must be non-null, while the other values are stored as given.
        this.mExtensions = Preconditions.checkNotNull(extensions, "extensions");
        this.mContentType = contentType;
    }

    @Override
    public CreativeType getCreativeType() {
        return CreativeType.linear;
    }

    public List<MediaFile> getMediaFiles() {
        // Returns a read-only view of the stored list, or null when no list was supplied.
        List<MediaFile> files = mMediaFiles != null ? Collections.unmodifiableList(mMediaFiles) : null;

        return files;
    }

    /**
     * @return the time-based beacons of this creative and of the linear creatives of the wrappers
     * above it.
     */
    public List<Beacon> getBeacons() {
        final List<Beacon> beacons = new ArrayList<>();
        // mParent.mParent is the info node above the holder. For each node it is called on,
        // CreativeOutputCaller adds a Beacon for every time-based tracking event that has an
        // offset, on creatives of this creative's type.
        mParent.mParent.callOnParents(new CreativeOutputCaller(this, beacons));
        return beacons;
    }

    /**
     * Sends the tracking events of the given type of this creative and of the wrappers above it.
     */
    public void sendEvent(final VastTrackingEventType type, final Duration playHead, final URI assetUri,
            final String consumptionId) throws AdNetworkException {
        // Unlike getBeacons, this uses the throwing walk, so an AdNetworkException raised while
        // sending reaches the caller.
        mParent.mParent.callOnParentsAndThrow(new CreativeTrackingCaller(this, type, playHead, assetUri, consumptionId));
    }

    @Override
    public boolean isDisplayable() {
        // Only a creative built with an inline linear can be shown now; a wrapper-only creative
        // cannot.
        return mInlineLinear != null;
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(CreativeLinear.class);
        toStringHelper.add("Duration", this.mDuration);
        toStringHelper.add("Skip Offset", this.mSkipOffset);
        toStringHelper.add("Content Type", this.mContentType);
        // Reports the number of icons rather than the icons themselves.
        toStringHelper.add("Icon Count", this.mIcons.size());
        return toStringHelper.toString();
    }
}
