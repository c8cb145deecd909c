/*
 * Bundles one UserDownload with the acting user, its job state and session context into an
 * immutable Downloadable for the download machinery. The constructor validates these inputs and
 * precomputes a VideoSpecification and, when possible, an AudioVideoUrls. The getters then return
 * those precomputed values or read through to the download and its optional DrmRecord. Equality,
 * hashing and isEquivalent all rest on the download, the state and the storage path.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.AudioVideoUrlsBuilder;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.userdownload.UserDownload;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * An immutable object holding all of the information necessary to download a single resource.
 */
public class UserDownloadJob implements Downloadable {

    /**
     * Supplies the storage path, store type and DRM record, and the values copied into the video
     * specification.
     */
    public final UserDownload mDownload;
    public final Map<String, String> mSessionContext;
    public final DownloadableState mDownloadableState;
    public final User mUser;
    public final VideoSpecification mVideoSpecification;
    public final AudioVideoUrls mAudioVideoUrls;

    public UserDownloadJob(final UserDownload download, final DownloadableState downloadableState,
            final User user, final Map<String, String> sessionContext) {
        mDownload = Preconditions.checkNotNull(download, "download");
        mSessionContext = Preconditions.checkNotNull(sessionContext, "sessionContext");
        mDownloadableState = Preconditions.checkNotNull(downloadableState, "downloadableState");
        // Only DELETE_IMMEDIATELY and QUEUED are accepted; any other state throws
        // IllegalArgumentException.
        Preconditions.checkArgument(downloadableState == DownloadableState.DELETE_IMMEDIATELY
                || downloadableState == DownloadableState.QUEUED, "Unsupported job type %s",
                downloadableState);
        mUser = Preconditions.checkNotNull(user, "user");
        // The acting user must own the download unless its account id equals the fixed literal; a
        // null account id fails the literal test and then throws NullPointerException on the
        // second clause.
        Preconditions.checkArgument("xxaivxx".equals(user.mAccountId)
                        || user.mAccountId.equals(mDownload.getUserId()),
                "Download job must be executed by the user who owns the download");
        final VideoSpecification.Builder builder = VideoSpecification.newBuilder();
        builder.mAudioFormat = mDownload.mAudioFormat;
        builder.mAudioTrackIds = mDownload.mAudioTrackIds;
        builder.mMediaQuality = mDownload.mDownloadQuality;
        // An absent session id or URL is stored as null in the builder rather than rejected.
        builder.mReportingTag = mDownload.mSessionId.orNull();
        builder.mTitleId = mDownload.mDownloadKey.mAsin;
        builder.mUrl = mDownload.mUrl.orNull();
        // Prefer the actual runtime of the download, falling back to the runtime from the metadata
        builder.mDuration = TimeSpan.fromMilliseconds(mDownload.mActualRuntime
                .or(mDownload.mDownloadMetadata.mRuntime).longValue());

        mVideoSpecification = builder.build();

        // URLs are built only when both the manifest URL and the session id are present, as one
        // ContentUrl pairing them with no playback setting overrides; otherwise the field stays
        // null and getAudioVideoUrls returns null.
        mAudioVideoUrls = mDownload.mUrl.isPresent()
                    && mDownload.mSessionId.isPresent()
                ? new AudioVideoUrlsBuilder()
                        .setContentUrls(ImmutableList.of(new ContentUrl(mDownload.mUrl.get(), mDownload.mSessionId.get())))
                        .setAudioTrackMetadataList(mDownload.mAudioTrackMetadataList)
                        .setPlaybackSettingsOverride(Collections.emptyMap())
                        .build()
                : null;
    }

    public UserDownload getDownload() {
        return mDownload;
    }

    @Override
    public File getStoragePath() {
        return mDownload.mStoragePath;
    }

    @Override
    public VideoSpecification getSpecification() {
        return mVideoSpecification;
    }

    @Override
    public ContentSessionType getSessionType() {
        // Always DOWNLOAD, whatever the job state.
        return ContentSessionType.DOWNLOAD;
    }

    @Override
    public String getQosNote() {
        // Jobs carry no QoS note, so callers receive null.
        return null;
    }

    @Override
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Override
    public DownloadStoreType getDownloadStoreType() {
        return mDownload.mDownloadStoreType;
    }

    @Override
    public User getUser() {
        return mUser;
    }

    @Override
    public Map<String, String> getSessionContext() {
        return mSessionContext;
    }

    @Override
    public DownloadableState getDownloadableState() {
        return mDownloadableState;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof UserDownloadJob)) {
            return false;
        }

        final UserDownloadJob other = (UserDownloadJob) obj;

        // Two jobs match when the download, state and storage path all match; user, session
        // context and derived fields are ignored, and hashCode uses the same three values so equal
        // jobs hash alike.
        return (Objects.equal(mDownload, other.mDownload) && Objects.equal(mDownloadableState,
                other.mDownloadableState) && Objects.equal(mDownload.mStoragePath,
                other.mDownload.mStoragePath));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mDownload, mDownloadableState, mDownload.mStoragePath);
    }

    @Override
    public String toString() {
        // The text is labelled "Job" and shows only the download.
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper("Job");
        stringHelper.addValue(mDownload);
        return stringHelper.toString();
    }

    @Override
    public boolean isEquivalent(final Downloadable otherDownloadable) {
        // Equivalence is plain equality, so a non-UserDownloadJob is never equivalent.
        return equals(otherDownloadable);
    }

    @Override
    public DrmScheme getDrmScheme() {
        // Each DRM getter returns null when the download has no DrmRecord, and otherwise reads the
        // matching field from it.
        final DrmRecord drmRecord = mDownload.mDrmRecord.orNull();
        return drmRecord == null ? null : drmRecord.mDrmScheme;
    }

    @Override
    public String getOfflineKeyId() {
        final DrmRecord drmRecord = mDownload.mDrmRecord.orNull();
        return drmRecord == null ? null : drmRecord.mOfflineKeyId;
    }

    @Override
    public RendererSchemeType getRendererSchemeType() {
        final DrmRecord drmRecord = mDownload.mDrmRecord.orNull();
        return drmRecord == null ? null : drmRecord.mRendererSchemeType;
    }

    @Override
    public boolean isLicensable() {
        // Every job reports itself licensable, whether or not a DRM record exists yet.
        return true;
    }
}
