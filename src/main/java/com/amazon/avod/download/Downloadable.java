package com.amazon.avod.download;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.io.File;
import java.util.Map;

/**
 * An item that can be downloaded and played offline. It carries the playback settings, the URLs to
 * fetch, the on-disk location and the current lifecycle state.
 */
public interface Downloadable {

    /**
     * Gets the content session type that should be used for playing the content.
     */
    ContentSessionType getSessionType();

    /**
     * Gets the DRM scheme that should be used for playing the content.
     */
    DrmScheme getDrmScheme();

    /**
     * Gets if will be licensable at the time of playback.
     */
    boolean isLicensable();

    /**
     * Gets encrypted DRM offline key ID for playback.
     */
    String getOfflineKeyId();

    /**
     * Gets the renderer scheme that should be used for playing the content
     */
    RendererSchemeType getRendererSchemeType();

    /**
     * Gets the AudioVideoUrls for downloading the content
     * @return the audio video urls
     */
    AudioVideoUrls getAudioVideoUrls();

    /**
     * Gets a {@link VideoSpecification} which can be used to store the downloadable item.
     * @return Gets a video specification which can be used to fetch content.
     */
    VideoSpecification getSpecification();

    /**
     * Gets the downloadable's current state (reflects the latest action it has been subject to).
     * @return the downloadable's current state.
     */
    DownloadableState getDownloadableState();

    /**
     * Gets the download path to use for behavior such as deleting and querying download
     * information.
     * @return A File representing the path where the download is stored.
     */
    File getStoragePath();

    /**
     * An optional field for reporting to QoS what kind of download request this is.
     */
    String getQosNote();

    /**
     * Extra key/value data attached to the item's session; its keys are not interpreted here.
     */
    Map<String, String> getSessionContext();

    /**
     * Lifecycle states returned by getDownloadableState(). PlaybackDeletionTask always ends a
     * deletion job with DELETED, whatever the content release did.
     */
    DownloadStoreType getDownloadStoreType();

    /**
     * @return the user the download belongs to, or null for a download of no user
     */
    User getUser();

    /**
     * @return whether the other item stands for the same work as this one
     */
    boolean isEquivalent(Downloadable otherDownloadable);

    public enum DownloadableState {
        NOT_DOWNLOADABLE,
        QUEUED,
        ERRORED,
        COMPLETED,
        TOMBSTONED,
        DELETE_IMMEDIATELY,
        DELETED
    }
}
