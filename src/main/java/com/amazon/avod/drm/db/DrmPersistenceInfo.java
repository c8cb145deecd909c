/*
 * Bundles the values kept for setting up DRM playback of one title: asin, asset id, an optional
 * DrmRecord, playback token, an optional DASH flag and session context. All fields are final and
 * set once in the constructor.
 */
package com.amazon.avod.drm.db;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A group of data useful for DRM setup that is persisted.
 */
public class DrmPersistenceInfo {
	public final String mAsin;
	public final String mDrmAssetId;
	public final Optional<DrmRecord> mDrmRecord;
	public final String mPlaybackToken;
	public final Optional<Boolean> mIsDash;
	public final Map<String, String> mPlaybackSessionContext;

	/**
	 * Constructor.
	 */
	public DrmPersistenceInfo(@Nonnull final String aAsin,
			@Nonnull Optional<Boolean> aIsDash,
			@Nonnull final String aDrmAssetId,
			@Nonnull final Optional<DrmRecord> aDrmRecord,
			@Nonnull final String aPlaybackToken,
			@Nonnull final Map<String, String> aPlaybackSessionContext) {

		// Empty strings are rejected as well as null, so an asin of "" throws
		// IllegalArgumentException before any field is set.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(aAsin), "null or empty asin");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(aDrmAssetId),"null or empty drmAssetId");
		mAsin = aAsin;
		// Absent values are expressed as Optional.absent(), never null; these null checks enforce
		// that.
		mIsDash = Preconditions.checkNotNull(aIsDash, "isDash");
		mDrmAssetId = aDrmAssetId;
		mDrmRecord = Preconditions.checkNotNull(aDrmRecord, "drmRecord");
		mPlaybackToken = aPlaybackToken;
		mPlaybackSessionContext = Preconditions.checkNotNull(aPlaybackSessionContext, "playbackSessionContext");
	}

	@Override
	public String toString() {
		// omitNullValues drops isDash and record when absent, since orNull turns them into null;
		// the asset id and session context go through DLog.maskString before printing.
		return MoreObjects.toStringHelper("")
				.omitNullValues()
				.add("titleId", mAsin)
				.add("isDash", mIsDash.orNull())
				.add("assetId", DLog.maskString(mDrmAssetId))
		      	.add("record", mDrmRecord.orNull())
		      	.add("playbackToken", mPlaybackToken)
				.add("playbackSessionContext", DLog.maskString(mPlaybackSessionContext))
				.toString();
	}
}
