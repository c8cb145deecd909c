/*
 * Describes one entitlement offer for a title by its id, type, format and a preferred flag, none
 * of which may be null. Equality and hashing use only the offer id, so two instances with the same
 * id but a different type, format or flag are equal, and a hash set keeps just one of them.
 */
package com.amazon.avod.userdownload.internal;

import com.google.common.base.Preconditions;

/**
 * An entitlement offer for a title. Equality is based on the offer id only.
 */
public class OfferId
{
    public final String mOfferId;
    public final String mOfferType;
    public final String mOfferFormat;
    public final boolean mIsPreferredId;

    public OfferId(final String offerId,
                   final String offerType,
                   final String offerFormat,
                   final boolean isPreferredId)
    {
        this.mOfferId = Preconditions.checkNotNull(offerId, "offerId");
        this.mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        this.mOfferFormat = Preconditions.checkNotNull(offerFormat, "offerFormats");
        this.mIsPreferredId = isPreferredId;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OfferId)) {
            return false;
        }
        final OfferId offerId = (OfferId) o;
        // The type, format and preferred flag are ignored here, which keeps equals consistent with
        // hashCode.
        return mOfferId.equals(offerId.mOfferId);
    }

    @Override
    public int hashCode()
    {
        return mOfferId.hashCode();
    }
}
