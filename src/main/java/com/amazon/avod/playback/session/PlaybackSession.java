/*
 * Declares the lifecycle of one playback (prepare, start, restart, terminate) plus getters for the
 * parts it runs on: context, resources, engine, cache manager, content session, data source and
 * download. The lifecycle methods return nothing.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One playback of one title: prepared, started, restarted on a new specification and finally
 * terminated, with the context, resources and engine it runs on.
 */
public interface PlaybackSession {

    /**
     * Only the specification and the storage path are required; the content URL set id and the
     * URLs may be null.
     */
    void prepare(@Nonnull VideoSpecification videoSpecification, @Nonnull File storagePath,
            @Nullable String contentUrlSetId, @Nullable AudioVideoUrls audioVideoUrls);

    void start(@Nonnull VideoRenderingSettings outputSettings);

    /**
     * Takes the new specification together with the event that caused the restart.
     */
    void restart(@Nonnull VideoSpecification newSpec, @Nonnull PlaybackRestartEvent cause);

    /**
     * The flag chooses whether reusable components are kept rather than released; the cause
     * carries the error that ends the session.
     */
    void terminate(boolean shouldRetainReusableComponents, MediaException cause);

    PlaybackSessionContext getContext();

    PlaybackSessionResources getResources();

    VideoPlaybackEngine getPlaybackEngine();

    VideoCacheManager getCacheManager();

    ContentSession getContentSession();

    PlaybackDataSource getDataSource();

    PVDownloadPlayerShim getDownload();
}
