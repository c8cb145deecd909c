/*
 * Turns a parsed non-linear-ads block into a creative of type nonlinear, wrapping each of its
 * non-linear nodes in a CreativeNonLinear. Displayability is fixed at construction from whether
 * the block is inline.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastInlineNonLinearAds;
import com.amazon.avod.ads.parser.vast.VastNonLinearAds;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinear;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinearAds;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a Non-linear ads creative holding its Non-linear ad creatives.
 */
public class CreativeNonLinearAds extends Creative {
    
    public final List<CreativeNonLinear> mNonLinearAds;
    
    public final boolean mDisplayable;
    
    public CreativeNonLinearAds(final AdCreativeHolderNode parent,
                   final AdHttpClient httpClient,
                   final VastNonLinearAds nonLinear,
                   final String creativeId) {
        // The block is cast to the wrapper form to read its tracking events, so it must be a
        // VastWrapperNonLinearAds or a subtype, or a ClassCastException is thrown.
        super(parent, Objects.requireNonNull(httpClient), ((VastWrapperNonLinearAds)nonLinear).mTrackingEvents, creativeId);
        this.mNonLinearAds = new LinkedList<>();
        // Decided once from the block's parsed type, not from its child nodes.
        this.mDisplayable = nonLinear instanceof VastInlineNonLinearAds;
        // Children are wrapped in order. An inline child without a usable resource makes this
        // constructor throw.
        for (VastWrapperNonLinear nonLin : ((VastWrapperNonLinearAds)nonLinear).mNonLinear) {
            this.mNonLinearAds.add(new CreativeNonLinear(this.mHttpClient, this, nonLin));
        }
    }

    @Override
    public CreativeType getCreativeType() {
        return CreativeType.nonlinear;
    }

    @Override
    public boolean isDisplayable() {
        return mDisplayable;
    }
}
