/*
 * Fans out each language download event to every listener in the inherited mListeners set, passing
 * the subtitle, byte count and file unchanged.
 */
package com.amazon.avod.playbackclient.subtitle.download;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.listeners.SetListenerProxy;

import java.io.File;

import javax.annotation.Nonnull;

public class LanguageDownloadListenerProxy extends SetListenerProxy<LanguageDownloadListener>
    implements LanguageDownloadListener {

    @Override
    public void onLanguageDownload(@Nonnull final Subtitle subtitle,
                                   final long bytes,
                                   @Nonnull final File languageFile) {
        // Listeners run one by one on the caller's thread, and an exception from one stops those
        // after it.
        for (final LanguageDownloadListener listener : mListeners) {
            listener.onLanguageDownload(subtitle, bytes, languageFile);
        }
    }
}
