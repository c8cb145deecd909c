/*
 * Wraps one PlaybackDownload as a Downloadable job and accepts only the QUEUED and
 * DELETE_IMMEDIATELY states. The constructor derives a VideoSpecification from the download's
 * fields and, when both its URL and session id are present, an AudioVideoUrls as well. The getters
 * return these derived objects or read straight through to the download and its optional DRM
 * record. Equality and hashing both use the download, the state and the storage path, and
 * isEquivalent reuses equals. The job reports no user, no QoS note, a DOWNLOAD session type and is
 * always licensable.
 */
package com.amazon.avod.userdownload.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.AudioVideoUrlsBuilder;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.userdownload.PlaybackDownload;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Represents a job being submitted to the Download Manager. Contains all the necessary information to perform
 * the actual work.
 */
public class PlaybackDownloadJob implements Downloadable {
    public final PlaybackDownload mDownload;
    public final VideoSpecification mVideoSpecification;
    public final AudioVideoUrls mAudioVideoUrls;
    public final Map<String, String> mSessionContext;
    public final DownloadableState mDownloadableState;
    
    public PlaybackDownloadJob(
            @Nonnull final PlaybackDownload download, 
            @Nonnull final DownloadableState downloadableState,
            @Nonnull final Map<String, String> sessionContext) {

        this.mDownload = checkNotNull(download, "download");
        this.mSessionContext = checkNotNull(sessionContext, "sessionContext");
        this.mDownloadableState = checkNotNull(downloadableState, "downloadableState");
        // Any other DownloadableState fails with IllegalArgumentException whose message names the
        // state, before any derived field is built.
        checkArgument(this.mDownloadableState == DownloadableState.DELETE_IMMEDIATELY ||
                this.mDownloadableState == DownloadableState.QUEUED, "Unsupported job type %s", this.mDownloadableState);

        // Create the VideoSpecification object
        final VideoSpecification.Builder videoSpecBuilder = VideoSpecification.newBuilder();
        
        videoSpecBuilder.mAudioFormat = this.mDownload.mAudioFormat;
        // Unlike the other fields, a null audio track id list throws NullPointerException right
        // here.
        videoSpecBuilder.mAudioTrackIds = Objects.requireNonNull(this.mDownload.mAudioTrackIds);
        videoSpecBuilder.mMediaQuality = this.mDownload.mDownloadQuality;
        // Absent optionals unwrap to null, so the specification may carry no reporting tag and no
        // URL.
        videoSpecBuilder.mReportingTag = this.mDownload.mSessionId.orNull();
        videoSpecBuilder.mTitleId = this.mDownload.mDownloadKey.mAsin;
        videoSpecBuilder.mUrl = this.mDownload.mUrl.orNull();
        
        this.mVideoSpecification = videoSpecBuilder.build();

        // Create the AudioVideoUrls object
        final AudioVideoUrls audioVideoUrls;

        // The ContentUrl needs both values; for example a download with a URL but no session id
        // leaves mAudioVideoUrls null, and getAudioVideoUrls then returns null.
        if (this.mDownload.mUrl.isPresent() && this.mDownload.mSessionId.isPresent()) {
            final AudioVideoUrlsBuilder urlsBuilder = new AudioVideoUrlsBuilder();
            final ContentUrl url = new ContentUrl(this.mDownload.mUrl.get(), this.mDownload.mSessionId.get());
            urlsBuilder.setContentUrls(ImmutableList.of(url));
            urlsBuilder.setAudioTrackMetadataList(this.mDownload.mAudioTrackMetadataList);
            // An empty map means the job carries no playback settings overrides.
            urlsBuilder.setPlaybackSettingsOverride(Collections.emptyMap());
            audioVideoUrls = urlsBuilder.build();
        } else {
            audioVideoUrls = null;
        }

        this.mAudioVideoUrls = audioVideoUrls;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof PlaybackDownloadJob)) {
            return false;
        }
        
        final PlaybackDownloadJob job = (PlaybackDownloadJob) other;
        
        // The storage path is compared explicitly in addition to the download; hashCode hashes the
        // same three values, and the two must change together.
        return com.google.common.base.Objects.equal(this.mDownload, job.mDownload) 
                && com.google.common.base.Objects.equal(this.mDownloadableState, job.mDownloadableState)
                && com.google.common.base.Objects.equal(this.mDownload.mStoragePath, job.mDownload.mStoragePath);
    }
    
    @Nonnull
    public PlaybackDownload getDownload() {
        return this.mDownload;
    }

    @Override
    public DownloadStoreType getDownloadStoreType() {
        return this.mDownload.mDownloadStoreType;
    }

    /**
     * Downloads made through the player SDK belong to no user.
     */
    @Override
    @CheckForNull
    public User getUser() {
        return null;
    }

    @Override
    public boolean isEquivalent(final Downloadable otherDownloadable) {
        // Equivalence is full equality, so the same download in a different state is not
        // equivalent.
        return equals(otherDownloadable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AudioVideoUrls getAudioVideoUrls() {
        return this.mAudioVideoUrls;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DownloadableState getDownloadableState() {
        return this.mDownloadableState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @CheckForNull
    public DrmScheme getDrmScheme() {
        // Without a DRM record this getter, like the key id and renderer getters below, returns
        // null.
        final DrmRecord record = this.mDownload.mDrmRecord.orNull();
        
        return record == null ? null : record.mDrmScheme;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @CheckForNull
    public String getOfflineKeyId() {
        final DrmRecord record = this.mDownload.mDrmRecord.orNull();

        return record == null ? null : record.mOfflineKeyId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @CheckForNull
    public RendererSchemeType getRendererSchemeType() {
        final DrmRecord record = this.mDownload.mDrmRecord.orNull();

        return record == null ? null : record.mRendererSchemeType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @CheckForNull
    public String getQosNote() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Map<String, String> getSessionContext() {
        return this.mSessionContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ContentSessionType getSessionType() {
        return ContentSessionType.DOWNLOAD;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VideoSpecification getSpecification() {
        return this.mVideoSpecification;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public File getStoragePath() {
        return this.mDownload.mStoragePath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes exactly the values equals compares, so equal jobs always share a hash.
        return Arrays.hashCode(new Object[] { this.mDownload
                , this.mDownloadableState, this.mDownload.mStoragePath});
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Labelled "Job" and prints only the download; the state and storage path are not shown.
        return MoreObjects.toStringHelper("Job")
                .addValue(this.mDownload)
                .toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLicensable() {
        return true;
    }
}
