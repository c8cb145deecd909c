/*
 * Bundles the per-type heuristics configuration objects and a settings id into one holder whose
 * fields are all final. At construction it checks that everything except the playback config is
 * non-null. Callers read each object back through a plain getter; nothing is combined or derived
 * here.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.CVBRSupportConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.GraphConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.ThroughputBitrateSelectorConfig;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.NativeShortBufferHeuristicsConfig;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.dash.config.bola.BolaConfigInterface;
import com.google.common.base.Preconditions;

/**
 * Holds the heuristics configuration objects together with the id of the heuristics settings.
 * Only the {@link HeuristicsPlaybackConfig} may be null.
 */
public class HeuristicsConfig {
    private final GraphConfig mGraphConfig;
    private final DownloadConfig mDownloadConfig;
    private final CVBRSupportConfig mCVBRSupportConfig;
    private final ThroughputBitrateSelectorConfig mThroughputBitrateSelectorConfig;
    private final HeuristicsPlaybackConfig mHeuristicsPlaybackConfig;
    private final NativeShortBufferHeuristicsConfig mShortBufferHeuristicsConfig;
    private final QoeConfigInterface mQoeConfig;
    private final BolaConfigInterface mBolaConfig;
    private final String mHeuristicsSettingsId;

    /**
     * Guava's checkNotNull throws NullPointerException with the given name as its message, so a
     * missing argument fails here rather than at its first use.
     */
    public HeuristicsConfig(final GraphConfig graphConfig,
                            final DownloadConfig downloadConfig,
                            final CVBRSupportConfig cvbrSupportConfig,
                            final ThroughputBitrateSelectorConfig throughputBitrateSelectorConfig,
                            final HeuristicsPlaybackConfig heuristicsPlaybackConfig,
                            final NativeShortBufferHeuristicsConfig shortBufferHeuristicsConfig,
                            final QoeConfigInterface qoeConfig,
                            final BolaConfigInterface bolaConfig,
                            final String heuristicsSettingsId) {
        // The checks run in field order, so when several arguments are null, the exception names
        // the first one checked.
        mGraphConfig = Preconditions.checkNotNull(graphConfig, "graphConfig");
        mDownloadConfig = Preconditions.checkNotNull(downloadConfig, "downloadConfig");
        // The messages "CVBRSupportConfig" here and "nativeShortBufferHeuristicsConfig" below
        // differ from the parameter names; search for those strings when tracing a failure.
        mCVBRSupportConfig = Preconditions.checkNotNull(cvbrSupportConfig, "CVBRSupportConfig");
        mThroughputBitrateSelectorConfig = Preconditions.checkNotNull(throughputBitrateSelectorConfig, "throughputBitrateSelectorConfig");
        // Stored without a check, this is the only value whose getter can return null.
        mHeuristicsPlaybackConfig = heuristicsPlaybackConfig;
        mShortBufferHeuristicsConfig = Preconditions.checkNotNull(shortBufferHeuristicsConfig, "nativeShortBufferHeuristicsConfig");
        mQoeConfig = Preconditions.checkNotNull(qoeConfig, "qoeConfig");
        mBolaConfig = Preconditions.checkNotNull(bolaConfig, "bolaConfig");
        mHeuristicsSettingsId = Preconditions.checkNotNull(heuristicsSettingsId, "heuristicsSettingsId");
    }

    public BolaConfigInterface getBolaConfig() {
       return mBolaConfig;
    }

    public CVBRSupportConfig getCVBRSupportConfig() {
        return mCVBRSupportConfig;
    }

    public DownloadConfig getDownloadConfig() {
        return mDownloadConfig;
    }

    public GraphConfig getGraphConfig() {
        return mGraphConfig;
    }

    /**
     * Returns null when the holder was built without a playback config, so callers must check
     * before use.
     */
    public HeuristicsPlaybackConfig getHeuristicsPlaybackConfig() {
        return mHeuristicsPlaybackConfig;
    }

    /**
     * Never null, because the constructor rejects a null id.
     */
    public String getHeuristicsSettingsId() {
        return mHeuristicsSettingsId;
    }

    public QoeConfigInterface getQoeConfig() {
        return mQoeConfig;
    }

    public NativeShortBufferHeuristicsConfig getShortBufferHeuristicsConfig() {
        return mShortBufferHeuristicsConfig;
    }

    public ThroughputBitrateSelectorConfig getThroughputBitrateSelectorConfig() {
        return mThroughputBitrateSelectorConfig;
    }
}
