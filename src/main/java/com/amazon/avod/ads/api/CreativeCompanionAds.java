/*
 * Builds the companion creatives for one VAST companion-ads block and records the block's
 * required-ads setting. Each parsed companion is wrapped in a CreativeCompanion that shares this
 * object's parent, HTTP client and creative id.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastCompanion;
import com.amazon.avod.ads.parser.vast.VastCompanionAds;
import com.google.common.base.Optional;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a set of Companion ad creatives.
 */
public class CreativeCompanionAds {
    public final List<CreativeCompanion> mCompanions;
    public final VastCompanionAds.AdsRequired mAdsRequired;
    public final boolean mInline;
    public final AdHttpClient mHttpClient;
    public final AdCreativeHolderNode mParent;

    public CreativeCompanionAds(final AdCreativeHolderNode parent, final AdHttpClient httpClient,
                         final VastCompanionAds companions, final boolean inline,
                         final String creativeId) {
        this.mCompanions = new LinkedList<>();
        this.mParent = parent;
        this.mHttpClient = Objects.requireNonNull(httpClient);
        this.mInline = inline;
        Objects.requireNonNull(companions);
        // A missing required value defaults to none.
        this.mAdsRequired = Optional.<VastCompanionAds.AdsRequired>fromNullable(companions.mRequired)
                .or(VastCompanionAds.AdsRequired.none);
        List<VastCompanion> companionList = companions.mCompanions;
        // A block with no companion list leaves mCompanions empty instead of failing.
        if (companionList != null) {
            // Keeps the parsed order, and every CreativeCompanion gets the same creative id.
            for (VastCompanion companion : companionList) {
                this.mCompanions.add(new CreativeCompanion(mParent, mHttpClient, companion, creativeId));
            }
        }
    }
}
