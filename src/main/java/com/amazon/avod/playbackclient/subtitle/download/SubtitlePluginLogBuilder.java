package com.amazon.avod.playbackclient.subtitle.download;

import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Builder for constructing a SubtitlePluginLog object.
 * Prerequisites to constructing it is to ensure all variables set are valid.
 */
public class SubtitlePluginLogBuilder {
    /**
     * Logs equal under equals() are kept only once, in first-insertion order.
     */
    public final ImmutableSet.Builder<SubtitleLanguageLog> mDownloadedLanguageLogs;

    /**
     * Used to create the Builder
     */
    public SubtitlePluginLogBuilder(final SubtitlePluginLogToken token) {
        mDownloadedLanguageLogs = ImmutableSet.builder();
    }

    /**
     * @param subtitleLanguageLog log of a subtitle language
     * subtitleLanguageLog cannot be null
     */
    public SubtitlePluginLogBuilder withIndividualSubtitleLanguageLog(@Nonnull final SubtitleLanguageLog subtitleLanguageLog) {
        // The set builder would also throw on null. This check gives a named message instead.
        Preconditions.checkNotNull(subtitleLanguageLog, "subtitleLanguageLog cannot be null");
        mDownloadedLanguageLogs.add(subtitleLanguageLog);
        return this;
    }

    /**
     * @param subtitlePresetSource source of the subtitle preset, cannot be null
     * @param presetActionTime total preset action time, cannot be negative
     */
    public SubtitlePluginLogBuilder withPresetActionStatus(@Nonnull final PluginLoadStatus.Source subtitlePresetSource,
                                                           final long presetActionTime) {
        Preconditions.checkNotNull(subtitlePresetSource, "PresetSource cannot be null");
        // Zero is accepted. Both values are only validated, and the builder is returned for
        // chaining.
        Preconditions.checkArgument(presetActionTime >= 0, "Total preset action time cannot be negative");
        return this;
    }
}
