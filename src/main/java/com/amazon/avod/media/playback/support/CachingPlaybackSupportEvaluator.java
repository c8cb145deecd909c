/*
 * Answers device playback capability queries either from a delegate evaluator or, before that
 * delegate is set, from answers persisted in configuration. `initialize` stores the delegate and
 * writes a snapshot of its answers, queried with a null renderer scheme, into the persistent
 * config. It then sets the cached-data flag and completes the latch, in that order. After that,
 * each query asks the delegate and writes the answer back only when it differs from the stored
 * value. `isMultiKeyDecryptionSupported` is the one query that blocks until initialization instead
 * of reading the cache, and both classes are reached through holder-based singletons.
 */
package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants.HdrFormat;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * A class to cache the results of a {@link PlaybackSupportEvaluator} into persistent configuration, so that queries made before
 * the delegate is initialized can return the last cached results. Once initialized, queries go to the delegate and the cache is
 * updated whenever the delegate's answer differs.
 */
public class CachingPlaybackSupportEvaluator implements PlaybackSupportEvaluator {

    /**
     * The JVM creates INSTANCE once, when this holder class is first initialized, which happens on
     * the first `getInstance` call rather than when the outer class loads.
     */
    public static class SingletonHolder {
        public static final CachingPlaybackSupportEvaluator INSTANCE = new CachingPlaybackSupportEvaluator();

        private SingletonHolder() {}
    }

    public static CachingPlaybackSupportEvaluator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Gates every query: `isInitialized` turns true only at the `complete` call at the end of
     * `initialize`, after the delegate has been assigned and the snapshot written.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final CachedPlaybackSupportConfig mCachedPlaybackSupportConfig;
    /**
     * Null until `initialize` runs; it is only dereferenced once the latch reports initialized or
     * after waiting on it.
     */
    private PlaybackSupportEvaluator mPlaybackSupportEvaluatorDelegate;

    public CachingPlaybackSupportEvaluator() {
        this(CachedPlaybackSupportConfig.getInstance());
    }

    /**
     * Lets a caller supply the config object instead of the shared persistent instance that the
     * no-argument constructor uses.
     */
    public CachingPlaybackSupportEvaluator(final CachedPlaybackSupportConfig cachedPlaybackSupportConfig) {
        Preconditions.checkNotNull(cachedPlaybackSupportConfig, "cachedPlaybackSupportConfig");
        mCachedPlaybackSupportConfig = cachedPlaybackSupportConfig;
    }

    @Override
    public List<String> getDeviceBitrateAdaptationsOverride(final @Nullable RendererSchemeType rendererSchemeType) {
        final List<String> deviceBitrateAdaptationsOverride;
        // Each query in this class follows the same pattern: before initialization it returns the
        // persisted value, and afterwards it returns the delegate's live answer and refreshes the
        // persisted copy for later runs.
        if (mInitializationLatch.isInitialized()) {
            deviceBitrateAdaptationsOverride = mPlaybackSupportEvaluatorDelegate.getDeviceBitrateAdaptationsOverride(rendererSchemeType);
            // `Objects.equal` accepts null on either side and compares lists by content, so the
            // config is written only on change. For example, if the cache holds [a] and the
            // delegate returns [a, b], the new list is written; the next identical answer causes
            // no write.
            if (!Objects.equal(deviceBitrateAdaptationsOverride, mCachedPlaybackSupportConfig.getDeviceBitrateAdaptationsOverride())) {
                mCachedPlaybackSupportConfig.setDeviceBitrateAdaptionsOverride(deviceBitrateAdaptationsOverride);
            }
        } else {
            // The value here is whatever the last delegate answer stored, possibly from an earlier
            // process, or the config default if nothing was ever stored.
            deviceBitrateAdaptationsOverride = mCachedPlaybackSupportConfig.getDeviceBitrateAdaptationsOverride();
        }

        return deviceBitrateAdaptationsOverride;
    }

    @Override
    public List<String> getDeviceVideoCodecOverride(final @Nullable RendererSchemeType rendererSchemeType) {
        final List<String> deviceVideoCodecOverride;
        if (mInitializationLatch.isInitialized()) {
            deviceVideoCodecOverride = mPlaybackSupportEvaluatorDelegate.getDeviceVideoCodecOverride(rendererSchemeType);
            if (!Objects.equal(deviceVideoCodecOverride, mCachedPlaybackSupportConfig.getDeviceVideoCodecOverride())) {
                mCachedPlaybackSupportConfig.setDeviceVideoCodecOverride(deviceVideoCodecOverride);
            }
        } else {
            deviceVideoCodecOverride = mCachedPlaybackSupportConfig.getDeviceVideoCodecOverride();
        }

        return deviceVideoCodecOverride;
    }

    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo(final @Nullable RendererSchemeType rendererSchemeType) {
        final PlaybackSupportInfo playbackSupportInfo;
        if (mInitializationLatch.isInitialized()) {
            playbackSupportInfo = mPlaybackSupportEvaluatorDelegate.getPlaybackSupportInfo(rendererSchemeType);
            // `PlaybackSupportInfo` is stored as an enum config value, so identity comparison with
            // `!=` matches value comparison here, including a null on either side.
            if (playbackSupportInfo != mCachedPlaybackSupportConfig.getPlaybackSupportInfo()) {
                mCachedPlaybackSupportConfig.setPlaybackSupportInfo(playbackSupportInfo);
            }
        } else {
            // Can be null before any snapshot has been written, since that config value's default
            // is null.
            playbackSupportInfo = mCachedPlaybackSupportConfig.getPlaybackSupportInfo();
        }
        return playbackSupportInfo;
    }

    @Override
    public ImmutableList<HdrFormat> getSupportedHdrFormats(final @Nullable RendererSchemeType rendererSchemeType) {
        final ImmutableList<HdrFormat> deviceSupportedHdrFormats;
        if (mInitializationLatch.isInitialized()) {
            // `initialize` does not snapshot HDR formats, so this method is the only shown path
            // that fills their cache, and only after initialization.
            deviceSupportedHdrFormats = mPlaybackSupportEvaluatorDelegate.getSupportedHdrFormats(rendererSchemeType);
            if (!Objects.equal(deviceSupportedHdrFormats, mCachedPlaybackSupportConfig.getSupportedHdrFormats())) {
                // The setter converts each format to its enum name before storing.
                mCachedPlaybackSupportConfig.setDeviceSupportedHdrFormats(deviceSupportedHdrFormats);
            }
        } else {
            // Until formats have been written, the list comes from the default built on
            // `HdrFormat.None`'s name.
            deviceSupportedHdrFormats = mCachedPlaybackSupportConfig.getSupportedHdrFormats();
        }
        return deviceSupportedHdrFormats;
    }

    /**
     * The delegate must be non-null. The latch is started with a 180-second limit before any
     * delegate calls, and the delegate field is assigned before the snapshot so that it is set by
     * the time `complete` lets queries use it.
     */
    public void initialize(final PlaybackSupportEvaluator delegate) {
        Preconditions.checkNotNull(delegate, "playbackSupportEvaluator");
        mInitializationLatch.start(180L, TimeUnit.SECONDS);
        mPlaybackSupportEvaluatorDelegate = delegate;

        // These writes are unconditional, unlike the compare-then-write in the query methods, so
        // the snapshot fully replaces earlier cached answers. AV1 and HDR formats are not part of
        // it.
        mCachedPlaybackSupportConfig.setPlaybackSupportInfo(mPlaybackSupportEvaluatorDelegate.getPlaybackSupportInfo(null));
        mCachedPlaybackSupportConfig.setIsUhdSupported(mPlaybackSupportEvaluatorDelegate.isUhdSupported(null));
        mCachedPlaybackSupportConfig.setIsHdSupported(mPlaybackSupportEvaluatorDelegate.isHdSupported(null));
        mCachedPlaybackSupportConfig.setIsHdrSupported(mPlaybackSupportEvaluatorDelegate.isHdrSupported(null));
        mCachedPlaybackSupportConfig.setIsDolbyDigitalPlusSupported(mPlaybackSupportEvaluatorDelegate.isDolbyDigitalPlusSupported(null));
        mCachedPlaybackSupportConfig.setIsHevcSupported(mPlaybackSupportEvaluatorDelegate.isHevcSupported(null));
        mCachedPlaybackSupportConfig.setDeviceVideoCodecOverride(mPlaybackSupportEvaluatorDelegate.getDeviceVideoCodecOverride(null));
        mCachedPlaybackSupportConfig
                .setDeviceBitrateAdaptionsOverride(
                        mPlaybackSupportEvaluatorDelegate.getDeviceBitrateAdaptationsOverride(null));

        // The flag is set only after all snapshot values are written. If the process stops
        // partway, `requiresMediaSystemInitialization` keeps returning true on the next run.
        mCachedPlaybackSupportConfig.onCachedData();
        // Queries keep reading the cache until this call, so they never switch to the delegate
        // before the snapshot is complete.
        mInitializationLatch.complete();
    }

    @Override
    public boolean isAv1Supported(final @Nullable RendererSchemeType rendererSchemeType) {
        final boolean av1Supported;
        if (mInitializationLatch.isInitialized()) {
            av1Supported = mPlaybackSupportEvaluatorDelegate.isAv1Supported(rendererSchemeType);
            // `initialize` does not snapshot AV1 support, so the cached value changes only through
            // this method after initialization; until then it returns the default of false.
            if (av1Supported != mCachedPlaybackSupportConfig.isAv1Supported()) {
                mCachedPlaybackSupportConfig.setIsAv1Supported(av1Supported);
            }
        } else {
            av1Supported = mCachedPlaybackSupportConfig.isAv1Supported();
        }

        return av1Supported;
    }

    @Override
    public boolean isDolbyDigitalPlusSupported(final @Nullable RendererSchemeType rendererSchemeType) {
        final boolean dolbyDigitalPlusSupported;
        if (mInitializationLatch.isInitialized()) {
            dolbyDigitalPlusSupported = mPlaybackSupportEvaluatorDelegate.isDolbyDigitalPlusSupported(rendererSchemeType);
            // A plain boolean comparison, so a write happens only when the delegate's answer flips
            // relative to the stored value.
            if (dolbyDigitalPlusSupported != mCachedPlaybackSupportConfig.isDolbyDigitalPlusSupported()) {
                mCachedPlaybackSupportConfig.setIsDolbyDigitalPlusSupported(dolbyDigitalPlusSupported);
            }
        } else {
            dolbyDigitalPlusSupported = mCachedPlaybackSupportConfig.isDolbyDigitalPlusSupported();
        }

        return dolbyDigitalPlusSupported;
    }

    @Override
    public boolean isHdSupported(final @Nullable RendererSchemeType rendererSchemeType) {
        final boolean hdSupported;
        // Same pattern as the other boolean queries. Before initialization, false is returned on a
        // device where nothing has been cached yet.
        if (mInitializationLatch.isInitialized()) {
            hdSupported = mPlaybackSupportEvaluatorDelegate.isHdSupported(rendererSchemeType);
            if (hdSupported != mCachedPlaybackSupportConfig.isHdSupported()) {
                mCachedPlaybackSupportConfig.setIsHdSupported(hdSupported);
            }
        } else {
            hdSupported = mCachedPlaybackSupportConfig.isHdSupported();
        }

        return hdSupported;
    }

    @Override
    public boolean isHdrSupported(final @Nullable RendererSchemeType rendererSchemeType) {
        final boolean hdrSupported;
        if (mInitializationLatch.isInitialized()) {
            hdrSupported = mPlaybackSupportEvaluatorDelegate.isHdrSupported(rendererSchemeType);
            if (hdrSupported != mCachedPlaybackSupportConfig.isHdrSupported()) {
                mCachedPlaybackSupportConfig.setIsHdrSupported(hdrSupported);
            }
        } else {
            hdrSupported = mCachedPlaybackSupportConfig.isHdrSupported();
        }

        return hdrSupported;
    }

    @Override
    public boolean isHevcSupported(final @Nullable RendererSchemeType rendererSchemeType) {
        final boolean hevcecSupported;
        if (mInitializationLatch.isInitialized()) {
            // The variable name is left as it stands; it holds the HEVC answer from the delegate.
            hevcecSupported = mPlaybackSupportEvaluatorDelegate.isHevcSupported(rendererSchemeType);
            if (hevcecSupported != mCachedPlaybackSupportConfig.isHevcSupported()) {
                mCachedPlaybackSupportConfig.setIsHevcSupported(hevcecSupported);
            }
        } else {
            hevcecSupported = mCachedPlaybackSupportConfig.isHevcSupported();
        }

        return hevcecSupported;
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(final @Nullable RendererSchemeType rendererSchemeType,
            final @Nullable ContentType contentType) {
        // No cached value exists for this query, so the caller waits for `complete()` instead of
        // getting a fallback. Because the wait is uninterruptible, an interrupt does not cut it
        // short with `InterruptedException`.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mPlaybackSupportEvaluatorDelegate.isMultiKeyDecryptionSupported(rendererSchemeType, contentType);
    }

    @Override
    public boolean isUhdSupported(final @Nullable RendererSchemeType rendererSchemeType) {
        final boolean uhdSupported;
        // Before initialization the snapshot's UHD value, taken with a null renderer scheme, is
        // returned whatever scheme is passed.
        if (mInitializationLatch.isInitialized()) {
            uhdSupported = mPlaybackSupportEvaluatorDelegate.isUhdSupported(rendererSchemeType);
            if (uhdSupported != mCachedPlaybackSupportConfig.isUhdSupported()) {
                mCachedPlaybackSupportConfig.setIsUhdSupported(uhdSupported);
            }
        } else {
            uhdSupported = mCachedPlaybackSupportConfig.isUhdSupported();
        }
        return uhdSupported;
    }

    /**
     * @return true if no playback support data has been cached yet, so the delegate must be initialized before answers are available
     */
    public boolean requiresMediaSystemInitialization() {
        // The flag is persistent and is only ever set to true in the shown code, so once any run
        // finishes `initialize` this stays false on later runs.
        return !mCachedPlaybackSupportConfig.hasCachedData();
    }

    /**
     * Holds one persistent configuration value per cached capability, each with a fixed key and a
     * default. The getters and setters map straight onto those values, except for HDR formats,
     * which are converted to and from enum names.
     */
    public static class CachedPlaybackSupportConfig extends MediaConfigBase {
        private final ConfigurationValue<Boolean> mHasCachedData;
        private final ConfigurationValue<PlaybackSupportInfo> mPlaybackSupportInfo;
        private final ConfigurationValue<Boolean> mIsUhdSupported;
        private final ConfigurationValue<Boolean> mIsHdSupported;
        private final ConfigurationValue<Boolean> mIsHdrSupported;
        private final ConfigurationValue<Boolean> mIsDolbyDigitalPlusSupported;
        /**
         * Part of the persisted config, but the evaluator above neither reads nor writes it.
         */
        private final ConfigurationValue<Boolean> mIsDolbyDigitalPlusWithAtmosSupported;
        private final ConfigurationValue<Boolean> mIsHevcSupported;
        private final ConfigurationValue<Boolean> mIsAv1Supported;
        private final ConfigurationValue<List<String>> mDeviceVideoCodecOverride;
        private final ConfigurationValue<List<String>> mDeviceBitrateAdaptationsOverride;
        /**
         * Kept as a string list because the config supports string lists; the conversion to
         * `HdrFormat` happens in the getter and setter.
         */
        private final ConfigurationValue<List<String>> mDeviceSupportedHdrFormats;

        public static CachedPlaybackSupportConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        public List<String> getDeviceBitrateAdaptationsOverride() {
            return mDeviceBitrateAdaptationsOverride.getValue();
        }

        public List<String> getDeviceVideoCodecOverride() {
            return mDeviceVideoCodecOverride.getValue();
        }

        public PlaybackSupportInfo getPlaybackSupportInfo() {
            return mPlaybackSupportInfo.getValue();
        }

        // HDR formats are persisted by enum name
        public ImmutableList<HdrFormat> getSupportedHdrFormats() {
            final ImmutableList.Builder<HdrFormat> deviceSupportedHdrFormats = new ImmutableList.Builder<>();
            // `HdrFormat.valueOf` throws `IllegalArgumentException` if a stored name matches no
            // enum constant, so renaming an enum constant makes previously stored names fail here.
            for (String hdrFormat : mDeviceSupportedHdrFormats.getValue()) {
                deviceSupportedHdrFormats.add(HdrFormat.valueOf(hdrFormat));
            }
            // Returns an immutable list in the stored order, which lets callers compare it with
            // `Objects.equal` against the delegate's `ImmutableList`.
            return deviceSupportedHdrFormats.build();
        }

        public boolean hasCachedData() {
            return mHasCachedData.getValue();
        }

        public boolean isAv1Supported() {
            return mIsAv1Supported.getValue();
        }

        public boolean isDolbyDigitalPlusSupported() {
            return mIsDolbyDigitalPlusSupported.getValue();
        }

        public boolean isDolbyDigitalPlusWithAtmosSupported() {
            return mIsDolbyDigitalPlusWithAtmosSupported.getValue();
        }

        public boolean isHdSupported() {
            return mIsHdSupported.getValue();
        }

        public boolean isHdrSupported() {
            return mIsHdrSupported.getValue();
        }

        public boolean isHevcSupported() {
            return mIsHevcSupported.getValue();
        }

        public boolean isUhdSupported() {
            return mIsUhdSupported.getValue();
        }

        /**
         * Nothing shown resets this flag to false once it is set.
         */
        public void onCachedData() {
            mHasCachedData.updateValue(Boolean.TRUE);
        }

        public void setDeviceBitrateAdaptionsOverride(final List<String> value) {
            mDeviceBitrateAdaptationsOverride.updateValue(value);
        }

        public void setDeviceSupportedHdrFormats(final ImmutableList<HdrFormat> hdrFormats) {
            // Builds the names in iteration order, so a later read rebuilds the formats in the
            // same order.
            final List<String> deviceSupportedHdrFormats = new ArrayList<>();
            for (HdrFormat hdrFormat : hdrFormats) {
                deviceSupportedHdrFormats.add(hdrFormat.name());
            }
            mDeviceSupportedHdrFormats.updateValue(deviceSupportedHdrFormats);
        }

        public void setDeviceVideoCodecOverride(final List<String> value) {
            mDeviceVideoCodecOverride.updateValue(value);
        }

        public void setIsAv1Supported(final boolean isAv1Supported) {
            mIsAv1Supported.updateValue(isAv1Supported);
        }

        public void setIsDolbyDigitalPlusSupported(final boolean isDolbyDigitalPlusSupported) {
            mIsDolbyDigitalPlusSupported.updateValue(isDolbyDigitalPlusSupported);
        }

        public void setIsDolbyDigitalPlusWithAtmosSupported(final boolean isDolbyDigitalPlusWithAtmosSupported) {
            mIsDolbyDigitalPlusWithAtmosSupported.updateValue(isDolbyDigitalPlusWithAtmosSupported);
        }

        public void setIsHdSupported(final boolean isHdSupported) {
            mIsHdSupported.updateValue(isHdSupported);
        }

        public void setIsHdrSupported(final boolean isHdrSupported) {
            mIsHdrSupported.updateValue(isHdrSupported);
        }

        public void setIsHevcSupported(final boolean isHevcSupported) {
            mIsHevcSupported.updateValue(isHevcSupported);
        }

        public void setIsUhdSupported(final boolean isUhdSupported) {
            mIsUhdSupported.updateValue(isUhdSupported);
        }

        public void setPlaybackSupportInfo(final PlaybackSupportInfo playbackSupportInfo) {
            mPlaybackSupportInfo.updateValue(playbackSupportInfo);
        }

        private CachedPlaybackSupportConfig() {
            // The keys below are the persisted identities of each value. Renaming a key makes the
            // next read fall back to its default, losing whatever was cached under the old key.
            mHasCachedData = newBooleanConfigValue("isPlaybackSupportCached", false, ConfigType.PERSISTENT);
            // The default of null is what `getPlaybackSupportInfo` returns before any snapshot
            // exists.
            mPlaybackSupportInfo = newEnumConfigValue("playbackSupportInfo_Cache", null, PlaybackSupportInfo.class, ConfigType.PERSISTENT);
            mIsUhdSupported = newBooleanConfigValue("isUhdSupported_Cache", false, ConfigType.PERSISTENT);
            mIsHdSupported = newBooleanConfigValue("isHdSupported_Cache", false, ConfigType.PERSISTENT);
            mIsHdrSupported = newBooleanConfigValue("isHdrSupported_Cache", false, ConfigType.PERSISTENT);
            mIsDolbyDigitalPlusSupported = newBooleanConfigValue("isDolyDigitalPlusSupported_Cache", false, ConfigType.PERSISTENT);
            mIsDolbyDigitalPlusWithAtmosSupported =
                    newBooleanConfigValue("isDolyDigitalPlusWithAtmosSupported_Cache", false, ConfigType.PERSISTENT);
            mIsHevcSupported = newBooleanConfigValue("isHevcSupported_Cache", false, ConfigType.PERSISTENT);
            mIsAv1Supported = newBooleanConfigValue("isAv1Supported_Cache", false, ConfigType.PERSISTENT);
            // Each list value takes an empty-string default and ";" as the item separator for the
            // stored form.
            mDeviceVideoCodecOverride = newStringListConfigValue("deviceVideoCodecOverride_Cache", "", ";", ConfigType.PERSISTENT);
            mDeviceBitrateAdaptationsOverride =
                    newStringListConfigValue("deviceBitrateAdaptationsOverride_Cache", "", ";", ConfigType.PERSISTENT);
            mDeviceSupportedHdrFormats =
                    newStringListConfigValue("deviceSupportedHdrFormats_Cache", HdrFormat.None.name(), ";", ConfigType.PERSISTENT);
        }

        /**
         * Same lazy holder pattern as the outer class: the config instance is built on the first
         * `getInstance` call, and the private constructor is reachable only from here.
         */
        public static final class SingletonHolder {
            public static final CachedPlaybackSupportConfig INSTANCE = new CachedPlaybackSupportConfig();

            private SingletonHolder() {}
        }
    }
}
