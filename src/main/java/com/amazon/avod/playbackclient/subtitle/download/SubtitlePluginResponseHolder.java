package com.amazon.avod.playbackclient.subtitle.download;

import com.amazon.avod.media.download.plugin.PluginResponseHolder;
import com.google.common.base.Preconditions;

/**
 * SubtitlePluginResponseHolder is a container that keeps the
 * {@link SubtitlePluginLogBuilder} for logging metrics for Subtitle download.
 */
public class SubtitlePluginResponseHolder extends PluginResponseHolder {
    public final SubtitlePluginLogBuilder mSubtitleLogBuilder;

    public SubtitlePluginResponseHolder() {
        super();
        // Passing a null token is harmless because the builder constructor never reads it.
        mSubtitleLogBuilder = new SubtitlePluginLogBuilder(null);

        Preconditions.checkNotNull(mSubtitleLogBuilder, "SubtitlePluginLog.Builder cannot be null");
    }
}
