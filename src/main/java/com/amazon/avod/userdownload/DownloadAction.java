/*
 * Models the outcome of a download-rights check as an immutable value built from a mutable
 * Builder. Callers fill the Builder's Optional fields, then pass the Builder to the constructor.
 * The constructor validates those fields, derives entitlement data from the predicted offer type
 * and attaches failure text only when the right is unavailable. Missing required input surfaces as
 * a checked DownloadActionException rather than a partly built object.
 */
package com.amazon.avod.userdownload;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * This class represents the result of the GetDownloadAction operation.  It can either represent
 * RIGHT_AVAILABLE, or RIGHT_UNAVAILABLE (with a human readable header and body).
 */
public class DownloadAction implements Serializable {
    public final boolean mIsDownloadRightAvailable;
    public final DownloadActionEntitlementData mEntitlementData;
    public final Optional<DownloadActionFailureData> mFailureData;
    
    /**
     * Checks run in order: availability flag, then offer type, then header and body only when the
     * right is unavailable. An absent header or body reaches DownloadActionFailureData as null,
     * which makes it throw. For example, availability false with an offer type but no header fails
     * at the failure-data step.
     */
    public DownloadAction(@Nonnull final Builder builder) throws DownloadActionException {
        if (!builder.mIsDownloadRightAvailable.isPresent()) {
            throw new DownloadActionException("isDownloadRightAvailable cannot be absent");
        }
        mIsDownloadRightAvailable = builder.mIsDownloadRightAvailable.get();
        if (!builder.mPredictedOfferTypeFromEntitlement.isPresent()) {
            throw new DownloadActionException("entitlement type cannot be absent");
        }
        // Offer-type parsing is delegated to DownloadActionEntitlementData, whose constructor also
        // declares DownloadActionException and rejects a null string.
        mEntitlementData =
                new DownloadActionEntitlementData(builder.mPredictedOfferTypeFromEntitlement.get());
        // Keeps the invariant that mFailureData is present exactly when the download right is
        // unavailable.
        if (!mIsDownloadRightAvailable) {
            mFailureData = Optional.<DownloadActionFailureData>of(new DownloadActionFailureData(
                    builder.mFailureMessageHeader.orNull(),
                    builder.mFailureMessageBody.orNull()));
        } else {
            mFailureData = Optional.absent();
        }
    }
    
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DownloadAction)) {
            return false;
        }
        DownloadAction or = (DownloadAction) other;
        return Objects.equal(mIsDownloadRightAvailable, or.mIsDownloadRightAvailable)
                && Objects.equal(mEntitlementData, or.mEntitlementData)
                && Objects.equal(mFailureData, or.mFailureData);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal actions always share a hash
        // code.
        return Arrays.hashCode(
                new Object[] {mIsDownloadRightAvailable, mEntitlementData, mFailureData});
    }

    /**
     * Class that should be used to construct immutable DownloadAction objects
     */
    public static class Builder {
        public Optional<Boolean> mIsDownloadRightAvailable;
        public Optional<String> mFailureMessageHeader;
        public Optional<String> mFailureMessageBody;
        public Optional<String> mPredictedOfferTypeFromEntitlement;
        
        /**
         * Every field starts absent so the constructor can tell unset values apart. Header and
         * body may stay absent when the right is available.
         */
        public Builder() {
            mIsDownloadRightAvailable = Optional.absent();
            mFailureMessageBody = Optional.absent();
            mFailureMessageHeader = Optional.absent();
            mPredictedOfferTypeFromEntitlement = Optional.absent();
        }
    }
}
