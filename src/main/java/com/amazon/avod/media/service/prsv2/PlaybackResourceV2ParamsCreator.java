/*
 * Builds one combined parameter object for a playback resource request by calling a required
 * global creator and a set of optional sub-creators, then packing their results into an immutable
 * PlaybackResourceV2Params. The outer Builder collects the creators, and build() hands them to the
 * private constructor, which fixes which parts exist for the creator's lifetime. Each call to
 * create() runs the present creators in a fixed order, rejects any null result, and exposes the
 * parts through getters whose JSON property names label each sub-request. A part whose creator was
 * not supplied is left null in the result.
 */
package com.amazon.avod.media.service.prsv2;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.prs.ResourceParams;
import com.amazon.avod.prs.ResourceParamsCreator;
import com.amazon.avod.util.SyeConfig;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Resource parameters creator for the playback resource v2. */
public class PlaybackResourceV2ParamsCreator implements ResourceParamsCreator {
    /**
     * Required creator; the constructor rejects null, so create() can call it without a check.
     */
    private final ResourceParamsCreator mGlobalParamsCreator;
    private final ResourceParamsCreator mPlaybackDataParamsCreator;
    /**
     * These six creators are nullable, and a null one means the matching part of the result is
     * left null.
     */
    private final ResourceParamsCreator mLivePlaybackUrlsParamsCreator;
    private final ResourceParamsCreator mRapidRecapPlaybackUrlsParamsCreator;
    private final ResourceParamsCreator mSyeUrlsParamsCreator;
    private final ResourceParamsCreator mXRayMetadataParamsCreator;
    private final ResourceParamsCreator mAuditPingsParamsCreator;

    /**
     * Private, so instances come only from Builder.build(), which passes along whatever creators
     * were set, including nulls.
     */
    private PlaybackResourceV2ParamsCreator (@Nonnull final ResourceParamsCreator globalParamsCreator,
            @Nullable final ResourceParamsCreator livePlaybackUrlsParamsCreator,
            @Nullable final ResourceParamsCreator rapidRecapPlaybackUrlsParamsCreator,
            @Nullable final ResourceParamsCreator playbackDataParamsCreator,
            @Nullable final ResourceParamsCreator syeUrlsParamsCreator,
            @Nullable final ResourceParamsCreator xRayMetadataParamsCreator,
            @Nullable final ResourceParamsCreator auditPingsParamsCreator) {
        // Fails fast with NullPointerException, for example when build() runs before
        // globalParamsCreator() was called, instead of failing later in create().
        Preconditions.checkNotNull(globalParamsCreator, "globalParamsCreator");
        this.mGlobalParamsCreator = globalParamsCreator;
        this.mLivePlaybackUrlsParamsCreator = livePlaybackUrlsParamsCreator;
        this.mRapidRecapPlaybackUrlsParamsCreator = rapidRecapPlaybackUrlsParamsCreator;
        this.mPlaybackDataParamsCreator = playbackDataParamsCreator;
        this.mSyeUrlsParamsCreator = syeUrlsParamsCreator;
        this.mXRayMetadataParamsCreator = xRayMetadataParamsCreator;
        this.mAuditPingsParamsCreator = auditPingsParamsCreator;
    }

    @Override
    public ResourceParams create() throws ContentException {
        // Used only as a mutable holder for the parts gathered below; its fields are read directly
        // when the result is built.
        final PlaybackResourceV2Params.Builder playbackResourceV2ParamsBuilder = new PlaybackResourceV2Params.Builder();

        final ResourceParams globalParams = mGlobalParamsCreator.create();
        Preconditions.checkNotNull(globalParams, "globalParams");
        playbackResourceV2ParamsBuilder.mGlobalParams = globalParams;

        if (mLivePlaybackUrlsParamsCreator != null) {
            ResourceParams livePlaybackUrlsParams = mLivePlaybackUrlsParamsCreator.create();
            Preconditions.checkNotNull(livePlaybackUrlsParams, "livePlaybackUrlsParams");
            playbackResourceV2ParamsBuilder.mLivePlaybackUrlsParams = livePlaybackUrlsParams;
        }

        if (mRapidRecapPlaybackUrlsParamsCreator != null) {
            final ResourceParams rapidRecapPlaybackUrlsParams = mRapidRecapPlaybackUrlsParamsCreator.create();
            Preconditions.checkNotNull(rapidRecapPlaybackUrlsParams, "livePlaybackUrlsParams");
            playbackResourceV2ParamsBuilder.mRapidRecapPlaybackUrlsParams = rapidRecapPlaybackUrlsParams;
        }

        if (mXRayMetadataParamsCreator != null) {
            final ResourceParams xRayMetadataParams = mXRayMetadataParamsCreator.create();
            Preconditions.checkNotNull(xRayMetadataParams, "xRayMetadataParams");
            playbackResourceV2ParamsBuilder.mXRayMetadataParams = xRayMetadataParams;
        }

        if (mPlaybackDataParamsCreator != null) {
            final ResourceParams playbackDataParams = mPlaybackDataParamsCreator.create();
            Preconditions.checkNotNull(playbackDataParams, "playbackDataParams");
            playbackResourceV2ParamsBuilder.mPlaybackDataParams = playbackDataParams;
        }

        // The Sye part needs both a creator and the player to be enabled in SyeConfig. The flag is
        // read on each create() call, so the same creator can include the part on one call and
        // omit it on the next.
        if (mSyeUrlsParamsCreator != null && SyeConfig.SingletonHolder.INSTANCE.isPlayerEnabled()) {
            final ResourceParams syeUrlsParams = mSyeUrlsParamsCreator.create();
            Preconditions.checkNotNull(syeUrlsParams, "syeUrlsParams");
            playbackResourceV2ParamsBuilder.mSyeUrlsParams = syeUrlsParams;
        }

        if (mAuditPingsParamsCreator != null) {
            final ResourceParams auditPingsParams = mAuditPingsParamsCreator.create();
            Preconditions.checkNotNull(auditPingsParams, "auditPingsParams");
            playbackResourceV2ParamsBuilder.mAuditPingsParams = auditPingsParams;
        }

        // Arguments follow the constructor's order, which differs from the order in which the
        // parts were created, so a change here must match the constructor's parameter list by
        // position.
        return new PlaybackResourceV2Params(
                playbackResourceV2ParamsBuilder.mGlobalParams,
                playbackResourceV2ParamsBuilder.mLivePlaybackUrlsParams,
                playbackResourceV2ParamsBuilder.mRapidRecapPlaybackUrlsParams,
                playbackResourceV2ParamsBuilder.mPlaybackDataParams,
                playbackResourceV2ParamsBuilder.mSyeUrlsParams,
                playbackResourceV2ParamsBuilder.mXRayMetadataParams,
                playbackResourceV2ParamsBuilder.mAuditPingsParams);
    }

    /**
     * Builder for the playback resource v2 parameters creator.
     */
    public static class Builder {
        /**
         * Fields stay null until their setter is called; build() passes nulls through as "part
         * absent", except for the global creator, which must be set.
         */
        private ResourceParamsCreator mGlobalParamsCreator;
        private ResourceParamsCreator mLivePlaybackUrlsParamsCreator;
        private ResourceParamsCreator mPlaybackDataParamsCreator;
        private ResourceParamsCreator mSyeUrlsParamsCreator;
        private ResourceParamsCreator mRapidReplayPlaybackUrlsParamsCreator;
        private ResourceParamsCreator mXRayMetadataParams;
        private ResourceParamsCreator mAuditPingsParamsCreator;

        /**
         * Each setter rejects null and returns this for chaining; calling a setter again replaces
         * the earlier value.
         */
        public Builder globalParamsCreator(@Nonnull final ResourceParamsCreator globalParamsCreator) {
            Preconditions.checkNotNull(globalParamsCreator, "globalParamsCreator");
            this.mGlobalParamsCreator = globalParamsCreator;
            return this;
        }

        public Builder livePlaybackUrlsParamsCreator(@Nonnull final ResourceParamsCreator livePlaybackUrlsParamsCreator) {
            Preconditions.checkNotNull(livePlaybackUrlsParamsCreator, "livePlaybackUrlsParamsCreator");
            this.mLivePlaybackUrlsParamsCreator = livePlaybackUrlsParamsCreator;
            return this;
        }

        public Builder playbackDataParamsCreator(@Nonnull final ResourceParamsCreator playbackDataParamsCreator) {
            Preconditions.checkNotNull(playbackDataParamsCreator, "playbackDataParamsCreator");
            this.mPlaybackDataParamsCreator = playbackDataParamsCreator;
            return this;
        }

        /**
         * The creator stored here goes into the rapid recap slot of the built creator and is
         * serialized under "rapidRecapRequest".
         */
        public Builder rapidReplayPlaybackUrlsParamsCreator(@Nonnull final ResourceParamsCreator rapidReplayPlaybackUrlsParamsCreator) {
            Preconditions.checkNotNull(rapidReplayPlaybackUrlsParamsCreator, "rapidReplayPlaybackUrlsParamsCreator");
            this.mRapidReplayPlaybackUrlsParamsCreator = rapidReplayPlaybackUrlsParamsCreator;
            return this;
        }

        public Builder syeUrlsParamsCreator(@Nonnull final ResourceParamsCreator syeUrlsParamsCreator) {
            Preconditions.checkNotNull(syeUrlsParamsCreator, "syeUrlsParamsCreator");
            this.mSyeUrlsParamsCreator = syeUrlsParamsCreator;
            return this;
        }

        /**
         * Builds a playback resource v2 params creator.
         */
        public PlaybackResourceV2ParamsCreator build() {
            // Builds a new creator from the current fields on each call, so the builder can be
            // reused; throws NullPointerException if no global creator was set.
            return new PlaybackResourceV2ParamsCreator(
                    mGlobalParamsCreator,
                    mLivePlaybackUrlsParamsCreator,
                    mRapidReplayPlaybackUrlsParamsCreator,
                    mPlaybackDataParamsCreator,
                    mSyeUrlsParamsCreator,
                    mXRayMetadataParams,
                    mAuditPingsParamsCreator);
        }
    }

    /**
     * Playback resource v2 parameters.
     */
    public static class PlaybackResourceV2Params implements ResourceParams {
        /**
         * All fields are final and set once in the constructor; only the global part is guaranteed
         * non-null.
         */
        private final ResourceParams mGlobalParams;
        private final ResourceParams mLivePlaybackUrlsParams;
        private final ResourceParams mRapidRecapPlaybackUrlsParams;
        private final ResourceParams mPlaybackDataParams;
        private final ResourceParams mSyeUrlsParams;
        private final ResourceParams mXRayMetadataParams;
        private final ResourceParams mAuditPingsParams;


        /**
         * Private, but create() in the enclosing class can still call it because Java allows
         * access to private members of nested classes within the same top-level class.
         */
        private PlaybackResourceV2Params(@Nonnull final ResourceParams globalParams,
                                         @Nullable final ResourceParams livePlaybackUrlsParams,
                                         @Nullable final ResourceParams rapidRecapPlaybackUrlsParams,
                                         @Nullable final ResourceParams playbackDataParams,
                                         @Nullable final ResourceParams syeUrlsParams,
                                         @Nullable final ResourceParams xRayMetadataParams,
                                         @Nullable final ResourceParams auditPingsParams) {
            Preconditions.checkNotNull(globalParams, "globalParams");
            this.mGlobalParams = globalParams;
            this.mLivePlaybackUrlsParams = livePlaybackUrlsParams;
            this.mRapidRecapPlaybackUrlsParams = rapidRecapPlaybackUrlsParams;
            this.mPlaybackDataParams = playbackDataParams;
            this.mSyeUrlsParams = syeUrlsParams;
            this.mXRayMetadataParams = xRayMetadataParams;
            this.mAuditPingsParams = auditPingsParams;
        }

        /**
         * The JsonProperty names here, not the getter names, set the keys under which each part is
         * serialized by Jackson.
         */
        @JsonProperty("globalParameters")
        public ResourceParams getGlobalParams() {
            return mGlobalParams;
        }

        /**
         * Returns null when no live playback URLs creator was supplied; the other optional getters
         * behave the same way for their parts.
         */
        @JsonProperty("livePlaybackUrlsRequest")
        public ResourceParams getLivePlaybackUrlsParams() {
            return mLivePlaybackUrlsParams;
        }

        @JsonProperty("rapidRecapRequest")
        public ResourceParams getRapidRecapPlaybackUrlsParams() {
            return mRapidRecapPlaybackUrlsParams;
        }

        @JsonProperty("xrayMetadataRequest")
        public ResourceParams getXRayMetadataParams() {
            return mXRayMetadataParams;
        }

        @JsonProperty("playbackDataRequest")
        public ResourceParams getPlaybackDataParams() {
            return mPlaybackDataParams;
        }

        /**
         * Also null when a Sye creator exists but the Sye player was disabled at the time create()
         * ran.
         */
        @JsonProperty("syeUrlsRequest")
        public ResourceParams getSyeUrlsParams() {
            return mSyeUrlsParams;
        }

        @JsonProperty("auditPingsRequest")
        public ResourceParams getAuditPingsParams() {
            return mAuditPingsParams;
        }

         /**
          * Holds parts while create() gathers them, before they are passed to the constructor. It
          * has no build method, and its fields are assigned and read directly by the enclosing
          * class.
          */
         public static class Builder {
            private ResourceParams mGlobalParams;
            private ResourceParams mLivePlaybackUrlsParams;
            private ResourceParams mRapidRecapPlaybackUrlsParams;
            private ResourceParams mPlaybackDataParams;
            private ResourceParams mSyeUrlsParams;
            private ResourceParams mXRayMetadataParams;
            private ResourceParams mAuditPingsParams;

            /**
             * Private, so only code inside the enclosing top-level class can create this holder.
             */
            private Builder() {
            }
        }
    }
}
