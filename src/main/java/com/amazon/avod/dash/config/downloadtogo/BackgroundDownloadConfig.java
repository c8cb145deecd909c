/*
 * Singleton of the G2S2 download settings read under backgroundDownload_ keys, such as
 * backgroundDownload_baselineShare, with the same 0.8 default as streaming.
 */
package com.amazon.avod.dash.config.downloadtogo;

import com.amazon.avod.dash.config.g2s2.G2S2DownloadConfig;

/**
 * Download settings of the heuristics while a title is downloaded in the background, set apart
 * from the streaming ones by their setting keys.
 */
public class BackgroundDownloadConfig extends G2S2DownloadConfig {
    private static final BackgroundDownloadConfig INSTANCE = new BackgroundDownloadConfig();

    /**
     * Calling BackgroundDownloadConfig.getInstance() would resolve to the inherited static method
     * and return the streaming g2s2_ instance, not this one.
     */
    public static BackgroundDownloadConfig getInstanceForBackgroundDownload() {
        return INSTANCE;
    }

    private BackgroundDownloadConfig() {
        super("backgroundDownload_");
    }
}
