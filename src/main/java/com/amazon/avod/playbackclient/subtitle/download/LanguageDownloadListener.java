package com.amazon.avod.playbackclient.subtitle.download;

import com.amazon.avod.core.Subtitle;

import java.io.File;

/**
 * Interface that returns a subtitle-collection downloaded for a particular language
 */
public interface LanguageDownloadListener {
    /**
     * Here language is a Subtitle, not the SubtitleLanguage other listeners use.
     */
    void onLanguageDownload(final Subtitle language, final long timeToDownload, final File path);
}
