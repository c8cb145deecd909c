/*
 * Answers which subtitle languages the current title offers. Before mInitialized is set, it
 * answers with nothing. For live streams, or when the player streams subtitles, it maps the
 * player's language codes through the live language configuration. Otherwise it reads the
 * subtitles from playback resources already held in the shared player resources cache.
 * transformToSubtitleLanguage then wraps the resulting Subtitle list for the subtitle UI layer.
 */
package com.amazon.video.sdk.avod.playbackclient.utils;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheBase;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playbackclient.live.LiveLanguageTransformer;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.BiMap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubtitlesLanguageHelper {
    public ConsumptionType mConsumptionType;
    /**
     * Gates getAvailableSubtitles. Once it is true, the controller, spec, options and consumption
     * type fields must be non-null, because that method dereferences them without checks.
     */
    public boolean mInitialized;
    public final LiveLanguageTransformer mLiveLanguageTransformer;
    public PlaybackExperienceController mPlaybackExperienceController;
    public VideoOptions mVideoOptions;
    public VideoSpecification mVideoSpec;

    public SubtitlesLanguageHelper() {
        LiveLanguageTransformer liveLanguageTransformer = new LiveLanguageTransformer();
        this.mLiveLanguageTransformer = liveLanguageTransformer;
        Preconditions.checkNotNull(liveLanguageTransformer, "liveLanguageTransformer");
    }

    /**
     * The controller throws IllegalStateException while the main player is not yet active. That
     * case is reported as unsupported, so getAvailableSubtitles falls through to the cache lookup
     * for non-live content.
     */
    public static boolean isStreamingSubtitlesSupported(PlaybackExperienceController playbackExperienceController) {
        Preconditions.checkNotNull(playbackExperienceController, "playbackExperienceController");
        try {
            return playbackExperienceController.isStreamingSubtitlesSupported();
        } catch (IllegalStateException e) {
            DLog.warnf("swallowing ISE calling isStreamingSubtitlesSupported before main player is active");
            return false;
        }
    }

    public Optional<ImmutableList<Subtitle>> getAvailableSubtitles() {
        if (this.mInitialized) {
            boolean isStreamingSubtitlesSupported = isStreamingSubtitlesSupported(this.mPlaybackExperienceController);
            // Live streams always take the player-code path, whatever the streaming-subtitles
            // answer.
            if (this.mVideoSpec.isLiveStream() || isStreamingSubtitlesSupported) {
                // Map the player's language codes to subtitles, dropping codes that cannot be mapped
                Set<String> availableSubtitleLanguageCodes = this.mPlaybackExperienceController.getAvailableSubtitleLanguageCodes();
                BiMap<String, String> languageCodeMapping = this.mLiveLanguageTransformer.mLiveLanguageConfig.getLanguageCodeMapping();
                Map<String, String> displayNameMapping = this.mLiveLanguageTransformer.mLiveLanguageConfig.mManifestCodeToDisplayNameMappingConfig.getValue();
                // ToSubtitle yields null for codes it cannot map, and the notNull filter removes
                // them. An empty code set therefore gives a present but empty list.
                return Optional.of(FluentIterable.from(Iterables.filter(FluentIterable.from(availableSubtitleLanguageCodes)
                        .transform(new LiveLanguageTransformer.ToSubtitle(this.mLiveLanguageTransformer, languageCodeMapping, displayNameMapping)),
                        Predicates.notNull())).toList());
            }
            // The cache key combines spec, consumption type and session context. A lookup only
            // hits if an entry was stored under an equal request.
            PlayerResourcesCacheRequest request = new PlayerResourcesCacheRequest(this.mVideoSpec, this.mConsumptionType, this.mVideoOptions.mSessionContext);
            PlayerResourcesCacheBase cache = PlayerResourcesCache.SingletonHolder.INSTANCE;
            Preconditions.checkNotNull(request, "request");
            // getIfPresent returns null on a miss, and firstNonNull turns that into absent, so a
            // miss and an empty wrapper are handled the same way.
            Optional cachedWrapper = MoreObjects.firstNonNull((Optional) cache.mCache.getIfPresent(request), Optional.absent());
            Optional playbackResourcesOptional = cachedWrapper.isPresent()
                    ? ((PlaybackResourcesWrapper) cachedWrapper.get()).mPlaybackResources : Optional.absent();
            PlaybackResources playbackResources = (PlaybackResources) playbackResourcesOptional.orNull();
            // Absent means no cached resources. Present may still hold an empty subtitle list.
            return playbackResources != null ? Optional.of(playbackResources.mSubtitles) : Optional.absent();
        }
        DLog.warnf("SubtitlesLanguageHelper has not yet been initialized. Returning no available subtitles");
        return Optional.absent();
    }

    /**
     * A null list gives an empty set. The ImmutableSet builder keeps list order and drops any
     * later element equal to an earlier one.
     */
    public ImmutableSet<SubtitleLanguage> transformToSubtitleLanguage(List<Subtitle> list) {
        if (list == null) {
            return ImmutableSet.of();
        }
        ImmutableSet.Builder<SubtitleLanguage> builder = ImmutableSet.builder();
        for (Subtitle subtitle : list) {
            builder.add(new SubtitleLanguage(subtitle));
        }
        return builder.build();
    }
}
