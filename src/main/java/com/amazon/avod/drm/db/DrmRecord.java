package com.amazon.avod.drm.db;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A DRM license record; the offline key id is masked in log output.
 */
public class DrmRecord {

	@Nonnull
	public final DrmScheme mDrmScheme;
	@Nonnull
	public final RendererSchemeType mRendererSchemeType;
	@Nullable
	public final String mOfflineKeyId;
	@Nonnull
	public final DrmStoredRights mDrmStoredRights;
	@Nullable
	public final MediaErrorCode mMediaErrorCode;
	/**
	 * The value is in seconds and is never negative once the record is built, because a negative
	 * input becomes 0 whenever the check failure does not propagate.
	 */
	public final long mLastLicenseRefreshSecs;

	/**
	 * Constructor.
	 * 
	 * @param aDrmScheme                The DRM scheme used by this record, must be non-{@code null}
	 * @param aRendererSchemeType       The renderer scheme used by this record,
	 *                                  must be non-{@code null}.
	 * @param aOfflineKeyId             The Offline Key Id. When using the {@link RendererSchemeType#MEDIACODEC_MEDIADRM} renderer scheme,
	 *                                  this cannot be {@code null} or blank when
	 *                                  the license is not missing.
	 * @param aDrmStoredRights          The stored rights for this drm record.
	 * @param aMediaErrorCode           An associated {@link MediaErrorCode}, or
	 *                                  {@code null} if this record is associated
	 *                                  with valid rights information.
	 * @param aLastLicenseRefreshSecs   The timestamp, in seconds, of the last time the license associated with this record was refreshed. 
	 */
	public DrmRecord(@Nonnull final DrmScheme aDrmScheme,
                      @Nonnull final RendererSchemeType aRendererSchemeType,
                      @Nullable final String aOfflineKeyId,
                      @Nonnull final DrmStoredRights aDrmStoredRights,
                      @Nullable final MediaErrorCode aMediaErrorCode,
                      final long aLastLicenseRefreshSecs) {

		mDrmScheme = Preconditions.checkNotNull(aDrmScheme, "drmScheme");
		mRendererSchemeType = Preconditions.checkNotNull(aRendererSchemeType, "rendererSchemeType");

		mOfflineKeyId = aOfflineKeyId;

		mDrmStoredRights = Preconditions.checkNotNull(aDrmStoredRights, "drmStoredRights");
		mMediaErrorCode = aMediaErrorCode;

		//Sanitize to 0x0, we can allow bad input but we do not allow it to have an effect.
		long lastLicenseRefreshSecs = aLastLicenseRefreshSecs;
		try {
			// When propagateIfWeakMode returns instead of rethrowing, the value is clamped: for
			// example, -5 becomes 0.
			Preconditions2.checkNonNegative(aLastLicenseRefreshSecs, "lastLicenseRefreshSecs");
		} catch (final IllegalArgumentException e) {
			Throwables2.propagateIfWeakMode(e);
			lastLicenseRefreshSecs = 0x0;
		}
		mLastLicenseRefreshSecs = lastLicenseRefreshSecs;

		// The following is the definition for the integrity of a DrmRecord
		// instance:
		// If the license is missing (yet to be acquired), the error code must
		// be non-null
		// If the license is missing (yet to be acquired), there can be no
		// offline key id associated
		// If the license is not missing (exists), and the renderer scheme is
		// MEDIACODEC_MEDIADRM, the offline key id is required.
		// If the license is not missing (exists), and the renderer scheme is
		// not MEDIACODEC_MEDIADRM, the offline key id is meaningless.

		if (mDrmStoredRights.isMissing()) {
			// A missing license with no error code is always rejected with
			// IllegalArgumentException.
			Preconditions.checkArgument(mMediaErrorCode != null, "mediaErrorCode is required when license is missing");
		}

		if (mDrmStoredRights.isMissing()) {
			// A missing license must have a null or empty key id. Unlike the check for other
			// schemes below, this one always throws.
			Preconditions.checkArgument(Strings.isNullOrEmpty(mOfflineKeyId), "offlineKeyId has no meaning when license is missing");
		} else if (mRendererSchemeType == RendererSchemeType.MEDIACODEC_MEDIADRM) {
			// With a license present, MEDIACODEC_MEDIADRM always requires a non-empty offline key
			// id.
			Preconditions.checkArgument(!Strings.isNullOrEmpty(mOfflineKeyId), "offlineKeyId cannot be absent with a valid license when using %s", mRendererSchemeType);
		} else {
			try {
				// For other renderer schemes, a key id is an error only if propagateIfWeakMode
				// rethrows. Otherwise the record keeps the key id.
				Preconditions.checkArgument(Strings.isNullOrEmpty(mOfflineKeyId), "offlineKeyId not usable with %s", mRendererSchemeType);
			} catch (final RuntimeException e) {
				Throwables2.propagateIfWeakMode(e);
			}
		}
	}

	/**
	 * Generates a drm record representing the absence of any rights
	 * information with the given information.
	 * 
	 * @param aDrmScheme          the 'preferred' drm scheme
	 * @param aRendererSchemeType the renderer scheme that should be
	 *                            used/attempted by the consuming piece
	 * @param aReason             the error code associated with a failure to
	 *                            acquire the license
	 * @return a new {@link DrmRecord} that represents the absence of rights
	 *         information with the given information, never {@code null}
	 */
	public static DrmRecord forMissingRights(@Nonnull final DrmScheme aDrmScheme,
			@Nonnull final RendererSchemeType aRendererSchemeType,
			@Nonnull final MediaErrorCode aReason) {

		// Note that we don't have rights information yet
		return new DrmRecord(aDrmScheme, aRendererSchemeType, null, new DrmStoredRights(DrmStoredRights.LicenseType.MISSING, -1, -1), aReason, 0);
	}

	/**
	 * Generates a DrmRecord representing the presence of a rights instance with
	 * the given information. This ensures that the generated
	 * {@link DrmRecord}'s internal {@link MediaErrorCode} is correctly
	 * populated when the rights instance is expired.
	 * @param aDrmScheme          the 'preferred' drm scheme
	 * 
	 * @param aRendererSchemeType the renderer scheme that should be
	 * 							  used/attempted by the consuming piece
	 * @param aOfflineKeyId the offline key id associated with this record
	 * @param aDrmStoredRights an instance associated with proper rights
	 * @param aLastLicenseRefreshSecs   The timestamp, in seconds, of the last time the license associated with this rights instance was refreshed. 
	 * @return a new DrmRecord that represents the rights information with the
	 *         given information, never {@code null}
	 */
	public static DrmRecord forRightsWithExpiryCheck(@Nonnull final DrmScheme aDrmScheme,
	        @Nonnull final RendererSchemeType aRendererSchemeType,
	        @Nullable final String aOfflineKeyId,
	        @Nonnull final DrmStoredRights aDrmStoredRights,
	        final long aLastLicenseRefreshSecs) {
		// Only expiry sets an error code here. A MISSING rights object passed in gets a null code
		// and is then rejected by the constructor.
		final MediaErrorCode reason = (aDrmStoredRights.isExpired()) ? DrmErrorCode.LICENSE_EXPIRED : null;

		return new DrmRecord(aDrmScheme, aRendererSchemeType, aOfflineKeyId, aDrmStoredRights, reason, aLastLicenseRefreshSecs);
	}

	public DrmScheme getDrmScheme() {
		return mDrmScheme;
	}

	public RendererSchemeType getRendererSchemeType() {
		return mRendererSchemeType;
	}

	@Nullable
	public String getOfflineKeyId() {
		return mOfflineKeyId;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// This is an exact class match, so a subclass instance never equals a DrmRecord.
		if ((o == null) || (DrmRecord.class != o.getClass())) {
			return false;
		}
		final DrmRecord that = (DrmRecord) o;
		// mLastLicenseRefreshSecs is left out, so records that differ only in refresh time are
		// equal. hashCode uses the same five fields.
		return Objects.equal(mDrmScheme, that.mDrmScheme) && Objects.equal(mRendererSchemeType, that.mRendererSchemeType) &&
				Objects.equal(mOfflineKeyId, that.mOfflineKeyId) && Objects.equal(mDrmStoredRights, that.mDrmStoredRights) &&
				Objects.equal(mMediaErrorCode, that.mMediaErrorCode);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{mDrmScheme, mRendererSchemeType, mOfflineKeyId, mDrmStoredRights, mMediaErrorCode});
	}

	/**
	 * @return The 'note' to appear in QoS when playing content.
	 */
	public String toQosNote() {
		final MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper("")
			.omitNullValues()
			.add("scheme", mDrmScheme + "/" + mRendererSchemeType)
			.add("keyId", DLog.maskString(mOfflineKeyId))
			.add("error", mMediaErrorCode);

		// Short summary of the stored rights
		final MoreObjects.ToStringHelper rights = MoreObjects.toStringHelper("");
		// The short name shows FIXED_PERIOD as "started" and EXPIRES_AFTER_FIRST_USE as
		// "unstarted". Other types use their stored name.
		rights.addValue(mDrmStoredRights.mLicenseType.mNameShort);
		if (mDrmStoredRights.mExpiryTimeInSeconds != -1) {
			// Seconds are multiplied by 1000 because Date takes milliseconds. The result is
			// formatted in the default time zone.
			rights.add("until", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
					.format(new Date(mDrmStoredRights.mExpiryTimeInSeconds * 1000)));
		}
		if (mDrmStoredRights.mViewingHours != -1) {
			// For example, 48 viewing hours prints as "48hrs".
			rights.add("viewable", String.format(Locale.US, "%dhrs", mDrmStoredRights.mViewingHours));
		}
		toString.addValue(rights.toString());
		
		return toString.toString();
	}

	@Override
	public String toString() {
		final MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper("")
			.omitNullValues()
			.add("drmScheme", mDrmScheme)
			.add("rendererScheme", mRendererSchemeType)
			.add("offlineKeyId", DLog.maskString(mOfflineKeyId))
			.add("error", mMediaErrorCode)
			.add("drmRights", mDrmStoredRights);
		
		return toString.toString();
	}
}
