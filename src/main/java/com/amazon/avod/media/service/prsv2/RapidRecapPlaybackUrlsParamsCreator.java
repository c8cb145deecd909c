/*
 * Produces the request parameters for rapid recap playback URL calls by delegating all device and
 * settings work to a PlaybackUrlsCommonParams created with DAI marked as supported. create()
 * collects the device, cap video definition and playback settings into an immutable
 * RapidRecapPlaybackUrlsParams, whose getters carry the JSON field names. The single-argument
 * constructor derives the renderer scheme, evaluator, content type and title from a
 * VideoSpecification, waiting for the external parameter holder to initialize first.
 */
package com.amazon.avod.media.service.prsv2;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.service.PlayerResourcesExternalParamHolder;
import com.amazon.avod.media.service.prsv2.common.PlaybackSettings;
import com.amazon.avod.media.service.prsv2.common.PlaybackUrlsDevice;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.prs.ResourceParams;
import com.amazon.avod.prs.ResourceParamsCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Rapid recap playback URLs resource params creator.
 */
public class RapidRecapPlaybackUrlsParamsCreator implements ResourceParamsCreator {

    public final PlaybackUrlsCommonParams mPlaybackUrlsCommonParams;

    public RapidRecapPlaybackUrlsParamsCreator(@Nonnull final VideoSpecification videoSpecification) {
        // The renderer scheme is resolved before the delegated constructor runs, so the
        // initialization wait in createRendererScheme happens before the evaluator is read from
        // the holder.
        this(createRendererScheme(videoSpecification),
                PlayerResourcesExternalParamHolder.mPlaybackSupportEvaluator,
                videoSpecification.mContentType, videoSpecification.mTitleId);
    }

    public RapidRecapPlaybackUrlsParamsCreator(@Nonnull final RendererScheme rendererScheme,
                      @Nonnull final PlaybackSupportEvaluator playbackSupportEvaluator,
                      @Nonnull final ContentType contentType,
                      @Nonnull final String titleId) {
        // DAI is always passed as true, so this request never has its live manifest types marked
        // "notSupported".
        mPlaybackUrlsCommonParams = Preconditions.checkNotNull(new PlaybackUrlsCommonParams(playbackSupportEvaluator,
                rendererScheme, contentType, titleId, true), "prsv2CommonParams");
    }

    @Nonnull
    @Override
    public ResourceParams create() throws ContentException {
        final RapidRecapPlaybackUrlsParams.Builder builder = new RapidRecapPlaybackUrlsParams.Builder();
        // getDevice already computes the cap video definition, and memoization makes the separate
        // call here return the same string.
        builder.withDevice(mPlaybackUrlsCommonParams.getDevice())
                .withCapVideoDefinition(mPlaybackUrlsCommonParams.getCapVideoDefinition())
                .withPlaybackSettings(mPlaybackUrlsCommonParams.getPlaybackSettings());
        return builder.build();
    }

    @Nonnull
    private static RendererScheme createRendererScheme(@Nonnull final VideoSpecification videoSpecification) {
        // Blocks until the external parameter holder is initialized, since the renderer scheme
        // controller is read from it.
        PlayerResourcesExternalParamHolder.waitOnInitialization();
        final String rendererSchemeTypeString = videoSpecification.mRendererSchemeTypeString;
        // A null scheme string passes a null scheme type to the controller instead of parsing one.
        final RendererSchemeType rendererSchemeType = rendererSchemeTypeString != null
                ? RendererSchemeType.fromSchemeString(rendererSchemeTypeString).get()
                : null;
        final RendererScheme rendererScheme =
                PlayerResourcesExternalParamHolder.mRendererSchemeController
                        .getRendererScheme(
                                rendererSchemeType,
                                null);
        PlayerResourcesExternalParamHolder.waitOnInitialization();
        return rendererScheme;
    }

    /**
     * Resource params sent by rapid recap requests
     */
    public static class RapidRecapPlaybackUrlsParams implements ResourceParams {

        public final PlaybackUrlsDevice mDevice;

        public final String mCapVideoDefinition;

        public final PlaybackSettings mPlaybackSettings;

        private RapidRecapPlaybackUrlsParams(@Nonnull final PlaybackUrlsDevice device,
                                             @Nonnull final String capVideoDefinition,
                                             @Nonnull final PlaybackSettings playbackSettings) {
            mDevice = Preconditions.checkNotNull(device, "device");
            mCapVideoDefinition = Preconditions.checkNotNull(capVideoDefinition, "capVideoDefinition");
            mPlaybackSettings = Preconditions.checkNotNull(playbackSettings, "playbackSettings");
        }

        @JsonProperty("device")
        public PlaybackUrlsDevice getDevice() {
            return mDevice;
        }

        @JsonProperty("capVideoDefinition")
        public String getCapVideoDefinition() {
            return mCapVideoDefinition;
        }

        @JsonProperty("playbackSettings")
        public PlaybackSettings getPlaybackSettings() {
            return mPlaybackSettings;
        }

        /**
         * Every with method must be called before build, because the params constructor throws
         * NullPointerException on any field left null.
         */
        public static class Builder {
            public PlaybackUrlsDevice mDevice;

            public String mCapVideoDefinition;

            public PlaybackSettings mPlaybackSettings;

            @Nonnull
            RapidRecapPlaybackUrlsParamsCreator.RapidRecapPlaybackUrlsParams.Builder withDevice(
                    @Nonnull final PlaybackUrlsDevice device) {
                mDevice = Preconditions.checkNotNull(device, "device");
                return this;
            }

            @Nonnull
            RapidRecapPlaybackUrlsParamsCreator.RapidRecapPlaybackUrlsParams.Builder withCapVideoDefinition(
                    @Nonnull final String capVideoDefinition) {
                mCapVideoDefinition = Preconditions.checkNotNull(capVideoDefinition, "capVideoDefinition");
                return this;
            }

            @Nonnull
            RapidRecapPlaybackUrlsParamsCreator.RapidRecapPlaybackUrlsParams.Builder withPlaybackSettings(
                    @Nonnull final PlaybackSettings playbackSettings) {
                mPlaybackSettings = Preconditions.checkNotNull(playbackSettings, "playbackSettings");
                return this;
            }

            @Nonnull
            RapidRecapPlaybackUrlsParamsCreator.RapidRecapPlaybackUrlsParams build() {
                return new RapidRecapPlaybackUrlsParamsCreator.RapidRecapPlaybackUrlsParams(mDevice, mCapVideoDefinition, mPlaybackSettings);
            }
        }
    }
}
