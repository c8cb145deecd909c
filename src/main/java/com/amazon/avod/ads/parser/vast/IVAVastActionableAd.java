package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Actionable Ad object (To model the IVA Action markup)
 */
public class IVAVastActionableAd {
    /**
     * These fields are copied once from the builder, so later changes to the builder do not reach
     * this object.
     */
    public final IVAVastAdParameters mAdParameters;
    public final IVAVastInteractiveCreativeFile mInteractiveCreativeFile;
    public final String mImpressionId;
    public final IVAVastIdentifiers mIdentifiers;
    public final URI mErrorUrl;
    public final String mVersion;
    public final IVAVastBlockList mBlocklist;

    // Helps build the Actionable Ad object
    public static class IVAVastActionableAdBuilder {
        public IVAVastAdParameters mAdParameters;
        public IVAVastInteractiveCreativeFile mInteractiveCreativeFile;
        public String mImpressionId;
        public IVAVastIdentifiers mIdentifiers;
        public final String mVersion;
        public URI mErrorUrl;
        public IVAVastBlockList mBlocklist;

        /**
         * @param version Version of the Actionable Ad
         */
        public IVAVastActionableAdBuilder(@Nonnull final String version) {
            checkNotNull(version, "version");
            mVersion = version;
        }
    }

    /**
     * Build the Actionable Ad object
     * @param actionableAdBuilder builder holding the values of the Actionable Ad
     */
    public IVAVastActionableAd(@Nonnull IVAVastActionableAdBuilder actionableAdBuilder) {
        // None of the copied values is checked, so any of them except mVersion may be null.
        mAdParameters = actionableAdBuilder.mAdParameters;
        mInteractiveCreativeFile = actionableAdBuilder.mInteractiveCreativeFile;
        mImpressionId = actionableAdBuilder.mImpressionId;
        mIdentifiers = actionableAdBuilder.mIdentifiers;
        mVersion = actionableAdBuilder.mVersion;
        mErrorUrl = actionableAdBuilder.mErrorUrl;
        mBlocklist = actionableAdBuilder.mBlocklist;
    }
}
