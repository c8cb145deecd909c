/*
 * Narrows the allowed bitrate range when the network cluster changes mid-stream. Each finished
 * download is reported to a Classifier, which returns a cluster label. When that label differs
 * from the current one and the playback settings override map has a maximum-bitrate entry for it,
 * the override's kbps cap is intersected with the configured heuristic bitrate range. A new
 * QualityLevelClamper built from that range is then installed on every
 * MidstreamSwitchingBitrateSelectionComponent in the shared component set. The label is
 * remembered, so the same cluster does not rebuild the clamper again.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.classification.Classifier;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.quality.MidstreamSwitchingBitrateSelectionComponent;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponent;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponentSet;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MidstreamSwitchingController {
    /**
     * Shared component set; only its MidstreamSwitchingBitrateSelectionComponent members are
     * changed, by having their clamper replaced.
     */
    public StreamingBitrateSelectionComponentSet mStreamingBitrateSelectionComponentSet;
    /**
     * Supplies the heuristic configuration whose bitrate and resolution ranges bound each new
     * clamper.
     */
    public QualityLevelClamperFactory mQualityLevelClamperFactory;
    public ContentSessionContext mContentSessionContext;

    public Classifier mClassifier;
    /**
     * Label of the cluster whose cap is in force; it changes only when a cap was actually applied.
     */
    public String mCurrentClusterLabel;

    /**
     * Holds the map reference taken from the session's audio/video URLs at construction; keys have
     * the form playbackSettingsMap_<label>_filters_maxBitrateKbps.
     */
    public Map<String, String> playbackSettingsOverride;

    public MidstreamSwitchingController (final ContentSessionContext contentSessionContext,
                                         final  StreamingBitrateSelectionComponentSet  bitrateSelectionComponentSet,
                                         final QualityLevelClamperFactory qualityLevelClamperFactory,
                                         final Classifier classifier,
                                         final String currentClusterLabel) {

        mStreamingBitrateSelectionComponentSet = Preconditions.checkNotNull(bitrateSelectionComponentSet, "bitrateSelectionComponentSet");
        mQualityLevelClamperFactory = Preconditions.checkNotNull(qualityLevelClamperFactory, "qualityLevelClamperFactory");
        mContentSessionContext = Preconditions.checkNotNull(contentSessionContext, "context");

        // A non-null initial label is required because reportDownload compares against it with
        // equals.
        mCurrentClusterLabel = Preconditions.checkNotNull(currentClusterLabel, "currentClusterLabel");
        mClassifier = Preconditions.checkNotNull(classifier, "classifier");
        playbackSettingsOverride = contentSessionContext.mAudioVideoUrls.mPlaybackSettingsOverride;
    }

    public void reportDownload(final long bytes, final long latencyNs) {
        double sizeMb = DataUnit.BYTES.toMegaBytes(bytes);
        // TimeUnit.convert truncates toward zero before widening to double, so 1,999,999 ns
        // becomes 1.0 ms.
        double latencyMs = TimeUnit.MILLISECONDS.convert(latencyNs, TimeUnit.NANOSECONDS);

        String newLabel = mClassifier.reportDownload(sizeMb, latencyMs);

        // For example, the label "fast" gives the key
        // playbackSettingsMap_fast_filters_maxBitrateKbps.
        String bitrateKey = String.format("playbackSettingsMap_%s_filters_maxBitrateKbps", newLabel);
        // If the label changes but has no cap entry, mCurrentClusterLabel keeps the old value, so
        // each later report with that label repeats this check.
        if (!newLabel.equals(mCurrentClusterLabel) && playbackSettingsOverride.containsKey(bitrateKey)) {
            // A null value makes requireNonNull throw, and a non-numeric value makes parseInt
            // throw NumberFormatException; neither is caught here.
            int bitrate =
                    Integer.parseInt(Objects.requireNonNull(playbackSettingsOverride.get(bitrateKey)));

            // Narrow the configured bitrate range to the cluster's maximum bitrate
            Manifest manifest = mContentSessionContext.mManifest;
            ContentSessionConfiguration heuristicConfig = mQualityLevelClamperFactory.mHeuristicConfig;
            Range<Integer> configBitrateRange = heuristicConfig.mBitrateRange;
            // The lower bound is zero, so in the intersection the configured lower endpoint always
            // wins.
            int minBitrateBps = Math.max(0, 0) * QualityLevelClamperFactory.BITS_IN_A_KILO_BIT;
            // The cap is clamped to KILO_BIT_CEILING in kbps first, and only then converted to
            // bps.
            int maxBitrateBps = Math.min(bitrate, QualityLevelClamperFactory.KILO_BIT_CEILING)
                    * QualityLevelClamperFactory.BITS_IN_A_KILO_BIT;
            Range<Integer> bitrateRange;
            // Range.closed rejects a lower bound above the upper one. For example, a configured
            // range starting at 500000 bps with a cluster cap of 300000 bps throws, and the full
            // configured range is used instead.
            try {
                bitrateRange = Range.closed(Math.max(configBitrateRange.lowerEndpoint().intValue(), minBitrateBps),
                        Math.min(configBitrateRange.upperEndpoint().intValue(), maxBitrateBps));
            } catch (IllegalArgumentException e) {
                DLog.errorf("%s. Using G2S2 bitrate range values.", e);
                bitrateRange = mQualityLevelClamperFactory.mHeuristicConfig.mBitrateRange;
            }
            // Resolution limits come unchanged from the heuristic config; only the bitrate range
            // reflects the cluster.
            QualityLevelClamper clamper = new QualityLevelClamper(manifest, bitrateRange,
                    heuristicConfig.mHorizontalResolutionRange,
                    heuristicConfig.mVerticalResolutionRange);

            // Every midstream component receives the same clamper instance; other component types
            // are left untouched.
            for (StreamingBitrateSelectionComponent component : mStreamingBitrateSelectionComponentSet.mComponents) {
                if (component instanceof MidstreamSwitchingBitrateSelectionComponent) {
                    MidstreamSwitchingBitrateSelectionComponent midstreamComponent = (MidstreamSwitchingBitrateSelectionComponent) component;

                    midstreamComponent.mClamper = Preconditions.checkNotNull(clamper, "clamper");
                }
            }

            // The label is updated only after the clampers are installed, so an exception above
            // leaves the previous label in place and the switch is retried on the next report.
            mCurrentClusterLabel = newLabel;
        }
    }
}
