package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

/**
 * Provides information about the levels of availability for playbacks for an asset,
 * including whether it is available and, if not, why not.
 */
public class AvailabilityStatus implements MetricParameter {
    private final AvailabilityCode mAvailabilityCode;
    private final ThirdPartyProfileName mSupportedProfile;
    private final int mMaxHdcpLevel;
    private final boolean mIsAutoResolved;
    
    /**
     * Constructs a new {@link AvailabilityStatus} with the provided availability code.
     * @param availabilityCode code representing availability status.
     */
    public AvailabilityStatus(final AvailabilityCode availabilityCode) {
        // No profile, HDCP level Integer.MAX_VALUE, not auto-resolved.
        this(availabilityCode, null, false);
    }
    
    /**
     * @return the availability
     */
    public AvailabilityCode getAvailabilityCode() {
        return mAvailabilityCode;
    }
    
    /**
     * @return maximum HDCP level
     */
    public int getMaxHdcpLevel() {
        return mMaxHdcpLevel;
    }
    
    /**
     * @return the third party profile if it was specified/resolved or null
     */
    public ThirdPartyProfileName getSupportedProfile() {
        return mSupportedProfile;
    }
    
    /**
     * @return indicates whether the ThirdParty Profile available was automatically resolved by Playback
     *         Integration or explicitly set by user
     */
    public boolean isAutoResolved() {
        return mIsAutoResolved;
    }
    
    /**
     * @return whether the playback for the asset is available to deliver and potentially playback.
     */
    public boolean isAvailable() {
        // Only AVAILABLE counts; every other code is unavailable.
        return this.mAvailabilityCode == AvailabilityCode.AVAILABLE;
    }
    
    @Override
    public String toReportableString() {
        // The metric value is toString(), so changing that output changes the reported metric.
        return this.toString();
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(mAvailabilityCode.name());
        // The profile suffix appears only when it was auto-resolved and is non-null. For example,
        // "<CODE>_<PROFILE>" versus just "<CODE>" for an explicitly set profile.
        if (mIsAutoResolved && mSupportedProfile != null) {
            builder.append("_");
            builder.append(mSupportedProfile.name());
        }
        return builder.toString();
    }
    
    /**
     * Used where no third party profile is available and the HDCP level is included.
     */
    public AvailabilityStatus(final AvailabilityCode availabilityCode, final int maxHdcpLevel,
                              final boolean isAutoResolved) {
        // HDCP statuses carry a null profile.
        this(availabilityCode, null, maxHdcpLevel, isAutoResolved);
    }
    
    /**
     * Used for third party profiles, where HDCP level is not included.
     */
    public AvailabilityStatus(final AvailabilityCode availabilityCode, final ThirdPartyProfileName thirdPartyProfile,
                               final boolean isAutoResolved) {
        // Profile statuses get HDCP level Integer.MAX_VALUE.
        this(availabilityCode, thirdPartyProfile, Integer.MAX_VALUE, isAutoResolved);
    }
    
    /**
     * Constructs a new {@link AvailabilityStatus} with the provided availability code, max HDCP level, supported
     * third party profile name, and determination of whether it was auto resolved.
     * @param availabilityCode code representing availability status.
     * @param thirdPartyProfileName name of the third party profile, if any.
     * @param maxHdcpLevel maximum HDCP level.
     * @param autoResolved indicates whether the ThirdParty Profile available was automatically resolved by Playback
     *         Integration or explicitly set by user
     */
    public AvailabilityStatus(final AvailabilityCode availabilityCode, final ThirdPartyProfileName thirdPartyProfileName,
                               final int maxHdcpLevel, final boolean autoResolved) {
        // Only the code is required; the profile may be null.
        mAvailabilityCode = Preconditions.checkNotNull(availabilityCode, "availabilityCode");
        mSupportedProfile = thirdPartyProfileName;
        mMaxHdcpLevel = maxHdcpLevel;
        mIsAutoResolved = autoResolved;
    }
}
