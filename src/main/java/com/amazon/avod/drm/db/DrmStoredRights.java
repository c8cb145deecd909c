package com.amazon.avod.drm.db;

import com.amazon.avod.util.DLog;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * DrmStoredRights holds DRM content licensing information.
 */
public class DrmStoredRights {

	/**
	 * Type of immutable license
	 * 
	 */
	public static enum LicenseType {
		/**
		 * mNameInDB is the persisted name. The optional second argument is a short name shown in
		 * QoS notes.
		 */
		ETERNAL("eternal"), FIXED_PERIOD("fixed_period", "started"), EXPIRES_AFTER_FIRST_USE("expires_after_first_use", "unstarted"), MISSING("missing");

		/**
		 * The keys are the persisted names from toString, so a stored "fixed_period" maps back to
		 * FIXED_PERIOD. Names not in the map have no entry.
		 */
		public static final ImmutableMap<String, LicenseType> NAME_MAP = new ImmutableMap.Builder<String, LicenseType>().put(ETERNAL.toString(), ETERNAL)
				.put(FIXED_PERIOD.toString(), FIXED_PERIOD).put(EXPIRES_AFTER_FIRST_USE.toString(), EXPIRES_AFTER_FIRST_USE)
				.put(MISSING.toString(), MISSING).build();

		public final String mNameInDB;
		public final String mNameShort;

		private LicenseType(@Nonnull final String aNameInDB) {
			mNameInDB = aNameInDB;
			mNameShort = mNameInDB;
		}

		private LicenseType(@Nonnull final String aNameInDB, @Nonnull final String aNameShort) {
			mNameInDB = aNameInDB;
			mNameShort = aNameShort;
		}

		@Override
		public String toString() {
			return mNameInDB;
		}
	}

	public final LicenseType mLicenseType;
	public final long mExpiryTimeInSeconds;
	public final long mViewingHours;

	/**
	 * Constructor
	 * 
	 * @param aLicenseType          general type of license:
	 *                              {@link LicenseType#FIXED_PERIOD},
	 *                              {@link LicenseType#EXPIRES_AFTER_FIRST_USE},
	 *                              {@link LicenseType#ETERNAL},
	 *                              {@link LicenseType#MISSING}
	 * @param aExpiryTimeInSeconds  time in [seconds] since epoch at which current
	 *                              license expires, or -1 if not set. It must be
	 *                              set for {@link LicenseType#FIXED_PERIOD} and
	 *                              must not be set for {@link LicenseType#ETERNAL}.
	 * @param aViewingHours         Time, in hours, for how long the content may
	 *                              be viewed, or -1 if not set. It is set if and
	 *                              only if aLicenseType is
	 *                              {@link LicenseType#EXPIRES_AFTER_FIRST_USE}.
	 *                              For {@link LicenseType#MISSING} both values are
	 *                              stored as -1.
	 * 
	 * @throws {@link NullPointerException} if aLicenseType is {@code null}.
	 * @throws {@link IllegalStateException} if the license type is {@link LicenseType#FIXED_PERIOD} and the expiry time is not set.
	 * @throws {@link IllegalStateException} if the license type is {@link LicenseType#ETERNAL} and the expiry time is set.
	 * @throws {@link IllegalStateException} if the viewing hours are set for any type other than {@link LicenseType#EXPIRES_AFTER_FIRST_USE}, or not set for it.
	 */
	public DrmStoredRights(@Nonnull final LicenseType aLicenseType, final long aExpiryTimeInSeconds, final long aViewingHours) {

		Preconditions.checkNotNull(aLicenseType, "Bad DRM content rights [%s]: null license type field", this);

        /** Normalizes DRM Stored Right if aLicenseType is MISSING,
            since MISSING LicenseType implies the lack of ExpiryTimeInSeconds and ViewingHours
         */
		if (aLicenseType == LicenseType.MISSING) {
			// MISSING discards whatever expiry and hours are passed, without checking them, and
			// stores -1 for both.
			DLog.logf("Returning Missing license, passed in expiry time %s, passed in viewing hours %s", aExpiryTimeInSeconds, aViewingHours);
			mLicenseType = aLicenseType;
			mExpiryTimeInSeconds = -1;
			mViewingHours = -1;
		} else {
			// Do defensive validation
			final boolean timeIsSet = aExpiryTimeInSeconds != -1;

			// An expiry time must be in place if the license type is FIXED_PERIOD
			if (aLicenseType == LicenseType.FIXED_PERIOD) {
				// Only -1 means "not set"; any other value, including other negatives, counts as
				// set. These checks throw IllegalStateException, not IllegalArgumentException.
				Preconditions.checkState(timeIsSet, "Bad content rights: '%s' license with no expiry time", aLicenseType);
			}
	
			// An expiry time must not be set if the license type is ETERNAL
			if (aLicenseType == LicenseType.ETERNAL) {
				Preconditions.checkState(!timeIsSet, "Bad content rights: '%s' license with expiry time = %ss", aLicenseType, aExpiryTimeInSeconds);
			}
	
			final boolean hoursAreSet = aViewingHours != -1;
	
			// Viewing hours must be set for EXPIRES_AFTER_FIRST_USE and for no other type. For
			// example, ETERNAL with 24 hours fails, and so does EXPIRES_AFTER_FIRST_USE with -1.
			Preconditions.checkState((aLicenseType == LicenseType.EXPIRES_AFTER_FIRST_USE) == hoursAreSet, "Bad content rights: '%s' license with viewing hours = %s",
					aLicenseType, aViewingHours);
	
			mLicenseType = aLicenseType;
			mExpiryTimeInSeconds = aExpiryTimeInSeconds;
			mViewingHours = aViewingHours;
		}
	}

	/**
	 * Public Constructor for Eternal Type
	 * @return a DrmStoredRights with license type eternal
	 */
	public static DrmStoredRights newEternalLicense()
	{
		return new DrmStoredRights(LicenseType.ETERNAL, -1, -1);
	}

	/**
	 * Public Constructor for Fixed Period Type
	 * @return a DrmStoredRights with license type fixed period
	 */
	public static DrmStoredRights newFixedPeriodLicense(final long aExpirationTimeInSecs)
	{
		// An expiration time of -1 fails the FIXED_PERIOD check with IllegalStateException.
		return new DrmStoredRights(LicenseType.FIXED_PERIOD, aExpirationTimeInSecs, -1);
	}

	@Override
	public boolean equals(final Object o) {

		if (this == o) {
			return true;
		}

		if ((null == o) || (DrmStoredRights.class != o.getClass())) {
			return false;
		}

		final DrmStoredRights that = (DrmStoredRights) o;

		// All three fields take part, matching hashCode. Two MISSING rights are always equal,
		// since both values are normalized to -1.
		return Objects.equal(mLicenseType, that.mLicenseType) && Objects.equal(mExpiryTimeInSeconds, that.mExpiryTimeInSeconds)
				&& Objects.equal(mViewingHours, that.mViewingHours);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { mLicenseType, mExpiryTimeInSeconds, mViewingHours });
	}

	public boolean isExpirable() {
		// ETERNAL and MISSING licenses never expire.
		return (mLicenseType == LicenseType.FIXED_PERIOD) || (mLicenseType == LicenseType.EXPIRES_AFTER_FIRST_USE);
	}

	public boolean isExpired() {
		if (!isExpirable()) {
			return false;
		}
		final long nowInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
		// The expiry is compared in seconds. An EXPIRES_AFTER_FIRST_USE license whose expiry is -1
		// counts as expired, since the current time is never below -1.
		return nowInSeconds >= mExpiryTimeInSeconds;
	}

	/**
	 * Expired, or an expirable license with less than {@link #EXPIRING_SOON_SECONDS} left, too
	 * little to start playing on it.
	 */
	public boolean isExpiredOrExpiringSoon() {
		return isExpirable() && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + EXPIRING_SOON_SECONDS >= mExpiryTimeInSeconds;
	}

	/** The margin within which the DRM system counts a download's license as expired and acquires a new one. */
	public static final long EXPIRING_SOON_SECONDS = 30;

	public boolean isMissing() {
		return mLicenseType == LicenseType.MISSING;
	}

	@Override
	public String toString() {

		final StringBuilder result = new StringBuilder();
		result.append("type ").append('\'').append(mLicenseType).append('\'');

		if (mExpiryTimeInSeconds != -1) {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd 'at' hh:mm z", Locale.US);

			// Seconds are multiplied by 1000 because Date takes milliseconds.
			final String expiryTimeStr = sdf.format(new Date(mExpiryTimeInSeconds * 1000));
			result.append(": valid until ").append(expiryTimeStr);
		}

		if (mViewingHours != -1) {
			result.append(": viewable for ").append(mViewingHours).append(" hours");
		}

		return result.toString();
	}

}
