/*
 * Pairs a title id with its set of offers; since OfferId equality is by id alone, the set holds at
 * most one offer per id.
 */
package com.amazon.avod.userdownload.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

public class OfferIndex
{
    public final ImmutableSet<OfferId> mOffers;
    public final String mTitleId;

    public OfferIndex(final ImmutableSet<OfferId> offers, final String titleId)
    {
        this.mOffers = Preconditions.checkNotNull(offers, "offers");
        this.mTitleId = Preconditions.checkNotNull(titleId, "titleId");
    }
}
