package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Container class for the ClickThrough, ClickTracking and
 * CustomClick elements.
 *
 * @see VastVideoClickLink
 */
public class VastVideoClicks {

    /**
     * The ClickThrough link. MAY be <code>null</code>.
     */
    public final VastVideoClickLink mClickThrough;

    /**
     * The collection of ClickTracking links. MAY be empty.
     */
    @Nonnull
    public final List<VastVideoClickLink> mClickTracking;

    /**
     * The collection of CustomClick links. MAY be empty.
     */
    @Nonnull
    public final List<VastVideoClickLink> mCustomClick;

    /**
     * Creates a new VastVideoClicks object, copying from a list of VastTrackings and
     * optional VastVideoClickLinks
     *
     * @param clickThrough the object's ClickThrough URI
     * @param clickTracking the object's list of ClickTracking URIs
     * @param customClick the object's list of CustomClick URIs
     */
    //  TODO: List versions of TrackingUrl
    public VastVideoClicks(
            @Nullable final VastVideoClickLink clickThrough,
            @Nonnull final List<VastVideoClickLink> clickTracking,
            @Nonnull final List<VastVideoClickLink> customClick) {
        // No argument is checked, and clickThrough may be null. The lists are stored as given, not
        // copied, so later changes made through the caller's lists show here.
        mClickThrough = clickThrough;
        mClickTracking = clickTracking;
        mCustomClick = customClick;
    }
}
