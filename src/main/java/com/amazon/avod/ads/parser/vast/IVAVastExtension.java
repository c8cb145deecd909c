/*
 * Wraps one actionable ad from an IVA extension; a null ad throws NullPointerException at
 * construction.
 */
package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * IVA<Extension> object
 */
public class IVAVastExtension {
    public final IVAVastActionableAd mActionableAd;

    public IVAVastExtension(@Nonnull final IVAVastActionableAd actionableAd) {
        checkNotNull(actionableAd, "actionableAd");
        mActionableAd = actionableAd;
    }
}
