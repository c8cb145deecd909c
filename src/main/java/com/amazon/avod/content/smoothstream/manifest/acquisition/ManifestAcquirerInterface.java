/*
 * A contract for turning a title's manifest location into a parsed Manifest. Shutdown ends the
 * acquirer's work.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.drm.DrmScheme;

import java.io.File;

/**
 * Fetches (or reads from the store) and parses the manifest of a title.
 */
public interface ManifestAcquirerInterface {
    /**
     * Every failure, whether in fetching or in parsing, reaches the caller as the checked
     * ContentException. A caller therefore handles both kinds of failure in one place, and never
     * receives a partly built Manifest through this signature.
     */
    Manifest getManifestFromUrl(ContentUrlSelector urlSelector,
                                String sessionId,
                                File contentFolder,
                                PlayableContent content,
                                ContentSessionType sessionType,
                                boolean allowCache,
                                DrmScheme scheme,
                                LifecycleProfiler lifecycleProfiler,
                                String deviceToken,
                                ContentType contentType) throws ContentException;

    /**
     * Meant as the last call on an acquirer; the interface defines no way to restart it.
     */
    void shutdown();
}
