/*
 * Holds the immutable description of one video to play: title, URL, MIME type, audio and quality
 * choices, timing, live lookback data, ad and consent settings and launch details, all as public
 * final fields. Instances come only from the nested Builder, which starts from defaults or from a
 * copy of an existing specification and hands every field to the private constructor in one call.
 * The constructor rejects nulls for the required fields, fills defaults for attributes and
 * consent, and derives a unique identifier from the title and content type. Equality has two
 * levels: equalsIgnoringStartTime compares the playback-relevant fields, and equals adds start
 * time and the stored-assets flag.
 */
package com.amazon.avod.media.playback;

import com.amazon.atvplaybackresource.AuditPing;
import com.amazon.atvplaybackresource.PlaybackSettings;
import com.amazon.atvplaybackresource.SyeUrlResponse;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.EPrivacyConsentData;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.util.LiveLookbackMetadata;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.video.sdk.player.PlaybackEnvelope;
import com.amazon.video.sdk.player.PlaybackExperience;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Groups together immutable helper objects which contain the information needed
 * to play back a video stream.
 */
public class VideoSpecification {
	public final String mTitleId;
    public final String mMimeType;
    public final boolean mIsEmbedded;
    /**
     * May be null; callers should read it through getAuditPingUrls, which returns an empty list in
     * that case.
     */
    public final ImmutableList<AuditPing> mAuditPingUrls;
    public final String mReportingTag;
    public final AudioFormat mAudioFormat;
    public final MediaQuality mMediaQuality;
    public final String mUrl;
    public final TimeSpan mStartTime;
    /**
     * Not validated; a builder that never sets it passes 0.
     */
    public final long mEncodeTimeMs;
    public final TimeSpan mDuration;
    /**
     * Never null: the constructor substitutes a default-built VideoAttributes when none is given.
     */
    public final VideoAttributes mAttributes;
    public final ContentType mContentType;
    /**
     * Title id plus a suffix chosen by content type, so a trailer and a feature of the same title
     * get different identifiers.
     */
    public final String mUniqueIdentifier;
    public final String mAudioLanguage;
    public final VideoRegion mVideoRegion;
    public final String mPlaybackToken;
    public final PlaybackSettings mPlaybackSettings;
    public final SyeUrlResponse mSyeUrls;
    public final String mContentId;
    public final LiveLookbackMetadata mLiveLookbackMetadata;
    public final boolean mDoNotUseStoredAssets;
    public final String mVCID;
    /**
     * Never null but may be empty; the builder's default is an empty list.
     */
    public final ImmutableList<String> mAudioTrackIds;
	public final ImmutableList<String> mPreferredAudioTrackIds;
    /**
     * May be null and is not checked against mAudioTrackIds.
     */
    public final String mPrimaryAudioTrackId;

    public final String mRendererSchemeTypeString;
    
    public final PlaybackEnvelope mPlaybackEnvelope;
    public final boolean mShowAds;
    /**
     * The constructor substitutes EPrivacyConsentData.EMPTY for null, so this holds even when the
     * builder never set consent.
     */
    @Nonnull
    public final EPrivacyConsentData mEPrivacyConsent;
    public final String mAdIdentifier;
    public final String mStreamIntent;
    public final AudioVideoUrls mAudioVideoUrls;

    public final boolean mSupportDai;
    // Playback Experiences supported for this content
    public final List<PlaybackExperience> mPlaybackExperiences;
    
    // Indicate if concurrent playback is supported or not
    public final boolean mIsConcurrentPlaybackSupported;

    /**
     * The builder defaults this to PlaybackLaunchSource.DEFAULT, but the constructor does not
     * reject null.
     */
    public final PlaybackLaunchSource mPlaybackLaunchSource;
    
    /**
     * Uses a builder or {@link #newBuilder()} to instantiate.
     */
    private VideoSpecification(@Nonnull final String url,
    		@Nonnull final String titleId,
    		@Nonnull final String mimeType,
    		final String reportingTag,
    		@Nonnull final TimeSpan startTime,
    		final long encodeTimeMs,
    		@Nonnull final AudioFormat audioFormat,
    		@Nonnull final ImmutableList<String> audioTrackIds,
			@Nonnull final ImmutableList<String> preferredAudioTrackIds,
    		final String primaryAudioTrackId,
            @Nonnull final MediaQuality mediaQuality,
			VideoAttributes attributes,
			final TimeSpan duration,
			@Nonnull final ContentType contentType,
            final String audioLanguage,
			final VideoRegion videoRegion,
			final SyeUrlResponse syeUrls,
			final PlaybackSettings playbackSettings,
            final String VCID,
            @Nonnull final LiveLookbackMetadata liveLookbackMetadata,
            final String rendererSchemeType,
            final boolean isEmbedded,
            final String playbackToken,
            final String adIdentifier,
            final ImmutableList<AuditPing> auditPingUrls,
            final String contentId,
            final boolean doNotUseStoredAssets,
			final PlaybackEnvelope playbackEnvelope,
			final boolean showAds,
			EPrivacyConsentData ePrivacyConsent,
            final String streamIntent,
            final AudioVideoUrls audioVideoUrls,
            final boolean supportDai,
            final List<PlaybackExperience> playbackExperiences,
            final boolean isConcurrentPlaybackSupported,
            final PlaybackLaunchSource playbackLaunchSource) {

    	// Stored first because the switch below reads the field; content type is not null-checked,
    	// so a null value throws NullPointerException at that switch.
    	this.mContentType = contentType;
		
        // Each required argument is checked with a message naming it, and a null throws
        // NullPointerException. Builder.build has already replaced a missing url or titleId with
        // an empty string, so these two checks only fail if both were missing, which build rejects
        // earlier.
        this.mUrl = Preconditions.checkNotNull(url, "%s must not be null", "url");
		this.mTitleId = Preconditions.checkNotNull(titleId, "%s must not be null", "titleId");
        this.mMimeType = Preconditions.checkNotNull(mimeType, "%s must not be null", "mimeType");
		this.mStartTime = Preconditions.checkNotNull(startTime, "%s must not be null", "startTime");
		this.mEncodeTimeMs = encodeTimeMs;
        this.mAudioFormat = Preconditions.checkNotNull(audioFormat, "%s must not be null", "audioFormat");
        this.mMediaQuality = Preconditions.checkNotNull(mediaQuality, "%s must not be null", "quality");
        this.mAudioTrackIds = Preconditions.checkNotNull(audioTrackIds, "%s must not be null", "audioTrackIds");
		this.mPreferredAudioTrackIds = Preconditions.checkNotNull(preferredAudioTrackIds, "%s must not be null", "preferredAudioTrackIds");
        this.mPrimaryAudioTrackId = primaryAudioTrackId;
        this.mReportingTag = reportingTag;
        // A null argument becomes an empty-built VideoAttributes so readers of mAttributes never
        // see null.
        this.mAttributes = attributes != null ? attributes : VideoAttributes.newBuilder().build();
        this.mDuration = duration;
        
        // Suffix per content type: Trailer gives -T, LiveStreaming -L, External -E, while Feature
        // and every other type get no suffix.
        String contentTypeString;
        switch (mContentType) {
		case Feature: 
			contentTypeString = ""; 
			break;
		case Trailer: 
			contentTypeString = "-T"; 
			break;
		case LiveStreaming:
			contentTypeString = "-L"; 
			break;
		case External:
			contentTypeString = "-E"; 
			break;
		default: 
			contentTypeString = "";
		}
        // Locale.US keeps the formatting independent of the device locale. Example: titleId X as a
        // Trailer gives X-T; as a Feature it stays X.
        mUniqueIdentifier = String.format(Locale.US, "%s%s", mTitleId, contentTypeString);
        this.mAudioLanguage = audioLanguage;
        this.mVideoRegion = videoRegion;
        this.mSyeUrls = syeUrls;
        this.mPlaybackSettings = playbackSettings;
        this.mVCID = VCID;
        // Required; the builder defaults it to LiveLookbackMetadata.LOOKBACK_UNAVAILABLE rather
        // than null.
        this.mLiveLookbackMetadata = Preconditions.checkNotNull(liveLookbackMetadata, "liveLookbackMetadata");
        this.mRendererSchemeTypeString = rendererSchemeType;
        this.mIsEmbedded = isEmbedded;
        this.mIsConcurrentPlaybackSupported = isConcurrentPlaybackSupported;
        this.mPlaybackToken = playbackToken;
        this.mAdIdentifier = adIdentifier;
        // Stored as given, possibly null; getAuditPingUrls covers the null case.
        this.mAuditPingUrls = auditPingUrls;
        this.mContentId = contentId;
        this.mDoNotUseStoredAssets = doNotUseStoredAssets;
        this.mPlaybackEnvelope = playbackEnvelope;
        this.mShowAds = showAds;
        // Null consent is replaced by the EMPTY constant.
        this.mEPrivacyConsent = ePrivacyConsent != null ? ePrivacyConsent : EPrivacyConsentData.EMPTY;
        this.mStreamIntent = streamIntent;
        this.mAudioVideoUrls = audioVideoUrls;
        this.mSupportDai = supportDai;
        // Required; the builder's default is an empty list. The list reference is stored as
        // passed, so it is the same object the builder held.
        this.mPlaybackExperiences = Preconditions.checkNotNull(playbackExperiences, "playbackExperiences");
        this.mPlaybackLaunchSource = playbackLaunchSource;
    }

    /**
     * The constructor is private, so this and the Builder copy constructor are the only ways to
     * obtain a builder.
     */
    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

	@Override
	public boolean equals(final Object object)
	{
        // Same instance short-circuits before any field comparison.
        if (object == this)
        {
            return true;
        }

        // instanceof also returns false for null, so null never equals a specification.
        if (!(object instanceof VideoSpecification))
        {
            return false;
        }

        final VideoSpecification otherSpec = (VideoSpecification)object;

        // Full equality is equalsIgnoringStartTime plus a start time and stored-assets flag match.
        return equalsIgnoringStartTime(otherSpec)
                && Objects.equal(mStartTime, otherSpec.mStartTime)
                && mDoNotUseStoredAssets == otherSpec.mDoNotUseStoredAssets;
	}

    /**
     * Used in cases where startTime isn't relevant.
     */
    public boolean equalsIgnoringStartTime(final VideoSpecification otherSpec) {
        // Content type enters only through isTrailer and isLiveStream, so two types that are
        // neither trailer nor live compare equal here. Audio tracks pass when this list contains
        // every id of the other, regardless of order: with [A, B] here and [A] there this returns
        // true, while the reverse call returns false. Encode time, primary and preferred tracks,
        // audio language, ad, URL-set and launch fields are not compared. A null argument throws
        // NullPointerException.
        return Objects.equal(mTitleId, otherSpec.mTitleId)
                && Objects.equal(mMimeType, otherSpec.mMimeType)
                && Objects.equal(isTrailer(), otherSpec.isTrailer())
                && Objects.equal(mReportingTag, otherSpec.mReportingTag)
                && Objects.equal(mAudioFormat, otherSpec.mAudioFormat)
                && mAudioTrackIds.containsAll(otherSpec.mAudioTrackIds)
                && Objects.equal(mMediaQuality, otherSpec.mMediaQuality)
                && Objects.equal(mUrl, otherSpec.mUrl)
                && Objects.equal(mDuration, otherSpec.mDuration)
                && Objects.equal(mAttributes, otherSpec.mAttributes)
                && Objects.equal(isLiveStream(), otherSpec.isLiveStream())
                && Objects.equal(mVideoRegion, otherSpec.mVideoRegion)
                && Objects.equal(mPlaybackToken, otherSpec.mPlaybackToken)
                && Objects.equal(mPlaybackEnvelope, otherSpec.mPlaybackEnvelope)
                && Objects.equal(mEPrivacyConsent, otherSpec.mEPrivacyConsent)
                && Objects.equal(mIsEmbedded, otherSpec.mIsEmbedded)
                && Objects.equal(mIsConcurrentPlaybackSupported, otherSpec.mIsConcurrentPlaybackSupported);
    }
    
    /**
     * Never returns null: a missing list is reported as an empty immutable list.
     */
    @Nonnull
    public ImmutableList<AuditPing> getAuditPingUrls()
    {
        if (mAuditPingUrls != null) {
            return mAuditPingUrls;
        }
        return ImmutableList.<AuditPing>of();
    }

	/**
	 * A trailer.
	 */
	public boolean isTrailer() {
		// mContentType is non-null after construction because the constructor's switch would have
		// thrown otherwise.
		return mContentType.equals(ContentType.Trailer);
	}

	/**
	 * Check whether the video is live stream.
	 */
	public boolean isLiveStream() {
		// Which content types count as live is decided by ContentType.isLive, not here.
		return ContentType.isLive(mContentType);
	}

    /**
     * True only when the playback experiences list contains RapidRecap.
     */
    public boolean isRapidRecapRequest() { return mPlaybackExperiences.contains(PlaybackExperience.RapidRecap); }

	@Override
	public int hashCode() { 
		// Hashes only fields that equals also compares with Objects.equal, so specifications equal
		// under equals produce the same hash as long as those field types hash consistently. Start
		// time and the stored-assets flag are included, so specifications equal under
		// equalsIgnoringStartTime alone can hash differently.
		return java.util.Arrays.hashCode(new Object[] { 
				mTitleId, mMimeType, isTrailer(), mReportingTag,
				mAudioFormat, mMediaQuality, 
				mStartTime, mUrl, mDuration, mAttributes, 
				isLiveStream(), mVideoRegion, mPlaybackToken, mDoNotUseStoredAssets});
	}

	@Override
	public String toString() {
        // Audit pings go through getAuditPingUrls, so a null list prints as empty.
        return MoreObjects.toStringHelper(VideoSpecification.class.getSimpleName())
                .add("titleId", mTitleId)
                .add("contentType", mContentType)
                .add("mimeType", mMimeType)
                .add("isTrailer", isTrailer())
                .add("reportingMessage", mReportingTag)
                .add("audioFormat", mAudioFormat)
                .add("audioTrackIds", mAudioTrackIds)
                .add("primaryAudioTrackId", mPrimaryAudioTrackId)
				.add("preferredAudioTrackIds", mPreferredAudioTrackIds)
                .add("quality", mMediaQuality)
                .add("startTime", mStartTime)
                .add("encodeTimeMs", mEncodeTimeMs)
                .add("url", mUrl)
                .add("duration", mDuration)
                .add("attributes", mAttributes)
                .add("isLiveStream", isLiveStream())
                .add("audioLanguage", mAudioLanguage)
                .add("videoRegion", mVideoRegion)
                .add("playbackToken", mPlaybackToken)
                .add("auditPingUrls", getAuditPingUrls())
                .add("duration", mDuration)
                .add("liveLookbackMetadata", mLiveLookbackMetadata)
                .add("contentId", mContentId)
                .add("doNotUseStoredAssets", mDoNotUseStoredAssets)
                .add("showAds", mShowAds)
                .add("ePrivacyConsent", mEPrivacyConsent)
                .add("streamIntent", mStreamIntent)
                .add("audioVideoUrls", mAudioVideoUrls)
                .add("supportDai", mSupportDai)
                .add("playbackExperiences", mPlaybackExperiences)
                .add("rendererSchemeType", mRendererSchemeTypeString)
                .add("isConcurrentPlaybackSupported", mIsConcurrentPlaybackSupported)
                .add("playbackLaunchSource", mPlaybackLaunchSource)
                .toString();
	}

    /**
     * Returns a new {@link VideoSpecification} with all the same parameters as {@code this}
     * except with a single audio track selected.
     * @return The trimmed VideoSpecification
     */
    public VideoSpecification trimToFirstAudioTrack() {
        // Make a builder
        final VideoSpecification.Builder trimmedBuilder = new Builder(this);
        // Select the first audio track
        final String primaryAudioTrackId = mAudioTrackIds.size() == 0 ? null : mAudioTrackIds.get(0);
        // Example: [en, fr] becomes [en] and an empty list stays empty. Only the builder's track
        // list changes; the primary and preferred track ids are copied from this specification
        // unchanged, since the local primaryAudioTrackId is never written to the builder.
        final ImmutableList<String> smallerAudioTrackIds = primaryAudioTrackId != null
            ? ImmutableList.of(primaryAudioTrackId)
            : ImmutableList.<String>of();
        trimmedBuilder.mAudioTrackIds = java.util.Objects.requireNonNull(smallerAudioTrackIds);
        // Build a new VideoSpecification
        return trimmedBuilder.build();
    }

    /**
     * A Builder for VideoSpecification.
     * 
     * @see VideoSpecification
     */
    public static final class Builder {

        /**
         * Both default to null; build requires at least one of them to be set.
         */
        public String mUrl = null;
        public String mTitleId = null;
        /**
         * Default MIME type used unless the caller overrides it.
         */
        public String mMimeType = "video/aiv-asin";
        /**
         * No default here; the constructor rejects null, so this must be set before build.
         */
        public AudioFormat mAudioFormat;
        public ImmutableList<String> mAudioTrackIds = ImmutableList.of();
		public ImmutableList<String> mPreferredAudioTrackIds = ImmutableList.of();
        public String mPrimaryAudioTrackId;
        /**
         * No default; like the audio format, a null value makes build throw.
         */
        public MediaQuality mMediaQuality;
        public VideoAttributes mAttributes;
        public TimeSpan mDuration;
        /**
         * Playback starts at zero unless a start time is set.
         */
        public TimeSpan mStartTime = TimeSpan.ZERO;
        public String mReportingTag;
        /**
         * Default content type, which yields no suffix in the unique identifier.
         */
        public ContentType mContentType = ContentType.Feature;
        public String mAudioLanguage = null;
        public VideoRegion mVideoRegion;
        public long mEncodeTimeMs;

        public SyeUrlResponse mSyeUrls;
        public PlaybackSettings mPlaybackSettings;
        public String mVCID = null;
        /**
         * Defaults to the unavailable constant so the constructor's non-null check passes without
         * a caller setting it.
         */
        public LiveLookbackMetadata mLiveLookbackMetadata = LiveLookbackMetadata.LOOKBACK_UNAVAILABLE;
        public String mRendererSchemeTypeString = null;
        public boolean mIsEmbedded = false;
        public boolean mIsConcurrentPlaybackSupported = false;
        public String mPlaybackToken;
        public String mAdIdentifier;
        /**
         * Null is allowed and carried through to the specification.
         */
        public ImmutableList<AuditPing> mAuditPingUrls;
        public String mContentId;
        public boolean mDoNotUseStoredAssets;

        public PlaybackEnvelope mPlaybackEnvelope;
        /**
         * Ads are on by default.
         */
        public boolean mShowAds = true;
        /**
         * Null until set; the constructor then substitutes EMPTY. The setter rejects null, but
         * direct field assignment does not.
         */
        public EPrivacyConsentData mEPrivacyConsent;
        public String mStreamIntent = null;
        public AudioVideoUrls mAudioVideoUrls = null;

        public PlaybackLaunchSource mPlaybackLaunchSource = PlaybackLaunchSource.DEFAULT;
        public boolean mSupportDai = true;
        /**
         * Empty by default so the constructor's non-null check on playback experiences passes.
         */
        public List<PlaybackExperience> mPlaybackExperiences = Collections.emptyList();
        
        /**
         * Constructs a new Builder with default values.
         */
        private Builder() {}

        /**
         * Constructs a new Builder with same values as the given VideoSpecification.
         */
        public Builder(final VideoSpecification videoSpecification) {
            // Copies every field of the source so a subsequent build reproduces it unless fields
            // are changed first.
            mUrl = videoSpecification.mUrl;
            mTitleId = videoSpecification.mTitleId;
            mMimeType = videoSpecification.mMimeType;
            mReportingTag = videoSpecification.mReportingTag;
            mStartTime = videoSpecification.mStartTime;
            mEncodeTimeMs = videoSpecification.mEncodeTimeMs;
            mAudioFormat = videoSpecification.mAudioFormat;
            mAudioTrackIds = java.util.Objects.requireNonNull(videoSpecification.mAudioTrackIds);
			mPreferredAudioTrackIds = java.util.Objects.requireNonNull(videoSpecification.mPreferredAudioTrackIds);
            mPrimaryAudioTrackId = videoSpecification.mPrimaryAudioTrackId;
            mMediaQuality = videoSpecification.mMediaQuality;
            mAttributes = videoSpecification.mAttributes;
            mDuration = videoSpecification.mDuration;
            mContentType = videoSpecification.mContentType;
            mAudioLanguage = videoSpecification.mAudioLanguage;
            mVideoRegion = videoSpecification.mVideoRegion;
            mLiveLookbackMetadata = Preconditions.checkNotNull(videoSpecification.mLiveLookbackMetadata, "liveLookbackMetadata");
            mRendererSchemeTypeString = videoSpecification.mRendererSchemeTypeString;
            mIsEmbedded = videoSpecification.mIsEmbedded;

            mPlaybackToken = videoSpecification.mPlaybackToken;
            mAdIdentifier = videoSpecification.mAdIdentifier;
            mContentId = videoSpecification.mContentId;
            mSyeUrls = videoSpecification.mSyeUrls;
            mPlaybackSettings = videoSpecification.mPlaybackSettings;
            mVCID = videoSpecification.mVCID;

            mDoNotUseStoredAssets = videoSpecification.mDoNotUseStoredAssets;
            mPlaybackEnvelope = videoSpecification.mPlaybackEnvelope;
            mShowAds = videoSpecification.mShowAds;
            // Goes through the setter, which rejects null; the source field is never null because
            // its constructor substituted EMPTY.
            setEPrivacyConsent(videoSpecification.mEPrivacyConsent);
            mStreamIntent = videoSpecification.mStreamIntent;
            mAudioVideoUrls = videoSpecification.mAudioVideoUrls;
            mSupportDai = videoSpecification.mSupportDai;

            mPlaybackExperiences = Preconditions.checkNotNull(videoSpecification.mPlaybackExperiences, "playbackExperiences");
            // Uses the getter, so a source with a null audit ping list yields a copy holding an
            // empty list; audit pings are not compared in equality.
            mAuditPingUrls = videoSpecification.getAuditPingUrls();
            mIsConcurrentPlaybackSupported = videoSpecification.mIsConcurrentPlaybackSupported;
            mPlaybackLaunchSource = videoSpecification.mPlaybackLaunchSource;
        }

        /**
         * Returns this for chaining; a null argument throws NullPointerException.
         */
        public Builder setEPrivacyConsent(final EPrivacyConsentData ePrivacyConsent) {
            mEPrivacyConsent = Preconditions.checkNotNull(ePrivacyConsent, "ePrivacyConsent");
            return this;
        }

        /**
         * Constructs and returns a new {@link VideoSpecification}.
         */
        @Nonnull
        public VideoSpecification build() {
			// Both url and titleId null throws IllegalArgumentException.
			Preconditions.checkArgument(mUrl != null || mTitleId != null);

            // Replace the missing one of url and titleId with an empty string.
            if(mUrl == null) {
                // These assignments change the builder itself, so a later build on the same
                // builder sees an empty string instead of null.
                mUrl = "";
            } else if (mTitleId == null) {
                mTitleId = "";
            }

            // Arguments are positional and must follow the constructor's parameter order; many are
            // same-typed Strings or booleans, so a swap compiles without error.
            return new VideoSpecification(mUrl, mTitleId, mMimeType, mReportingTag, mStartTime,
                    mEncodeTimeMs, mAudioFormat, mAudioTrackIds, mPreferredAudioTrackIds,
                    mPrimaryAudioTrackId, mMediaQuality, mAttributes,
                    mDuration, mContentType, mAudioLanguage, mVideoRegion, mSyeUrls,
                    mPlaybackSettings, mVCID, mLiveLookbackMetadata, mRendererSchemeTypeString,
                    mIsEmbedded, mPlaybackToken, mAdIdentifier, mAuditPingUrls, mContentId,
                    mDoNotUseStoredAssets, mPlaybackEnvelope, mShowAds, mEPrivacyConsent,
                    mStreamIntent, mAudioVideoUrls, mSupportDai, mPlaybackExperiences,
                mIsConcurrentPlaybackSupported, mPlaybackLaunchSource);
        }

    }
}
