package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * This Linear object associated with Ads that play "sequentially" either
 * before, during or after content is played.
 *
 * NOTE: ICons are optional but are used in our implementation (so they're required)
 */
public class VastInlineLinear extends VastWrapperLinear {
    /**
     * May be null, since skipOffset is stored as given.
     */
    public final VastOffset mSkipOffset;
    // REQUIRED
    public final VastTimeSpan mDuration;
    // REQUIRED, Multiple
    public final List<VastMediaFile> mMediaFiles;

    /**
     *
     * @param icons
     * @param trackingEvents
     * @param videoClicks
     * @param skipOffset
     * @param duration REQUIRED -- Manually checked for non-null
     * @param adParameters
     * @param mediaFiles REQUIRED
     */
    public VastInlineLinear(
            @Nullable final List<VastIcon> icons,
            @Nonnull final List<VastTracking> trackingEvents,
            @Nullable final VastVideoClicks videoClicks,
            @Nullable final VastOffset skipOffset,
            @Nonnull final VastTimeSpan duration,
            @Nullable final VastAdParameters adParameters,
            // TODO: Fix the nullability of this list
            @Nonnull final List<VastMediaFile> mediaFiles) {
        // Java runs the parent constructor first, so duration is checked only after the parent has
        // been built.
        super(icons, trackingEvents, videoClicks);
        mSkipOffset = skipOffset;
        // A null duration throws NullPointerException. mediaFiles and skipOffset are stored
        // without checks, and adParameters is not kept.
        checkNotNull(duration, "duration");
        mDuration = duration;
        mMediaFiles = mediaFiles;
    }
}
