/*
 * A read-only view of one download. Values a download may lack, such as its URL, session id,
 * offline key and DRM details, come back as Optional. State, quality, store type, audio details
 * and storage path are always returned, and the storage path is declared non-null.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * What the player reads of a download it plays back offline.
 */
public interface PVDownloadPlayerShim {
    UserDownloadState getState();

    boolean isCompleted();

    boolean isReadyToWatch();

    MediaQuality getDownloadQuality();

    DownloadStoreType getDownloadStoreType();

    Optional<String> getUrl();

    Optional<String> getSessionId();

    Optional<String> getOfflineKeyId();

    Optional<RendererSchemeType> getRendererSchemeType();

    Optional<DrmScheme> getDrmScheme();

    Optional<DrmRecord> getDrmRecord();

    /**
     * Both audio lists are immutable, so callers cannot change the download through them.
     */
    ImmutableList<String> getAudioTrackIds();

    ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList();

    AudioFormat getAudioFormat();

    @Nonnull
    File getStoragePath();
}
