/*
 * Takes a snapshot of the video stream's quality levels at the current consumption position, keeps
 * those the server-configurable clamper accepts, and stores them in sorted order. Subclasses pick
 * their result from that array in selectQuality. initialize must run before any subclass selects,
 * because the array stays null until then.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponent;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * <p>Convenience class that takes an initial snapshot of all the sorted quality levels available
 * at initialization. Subclasses should override selectQuality to return one of the snapshot
 * qualities based on its own algorithm.</p>
 */
public abstract class OverrideQualityPickerBase implements StreamingBitrateSelectionComponent {
    /**
     * Collection of sorted quality levels
     */
    public QualityLevel[] mFilteredSortedVideoQualityLevels;

    public final QualityLevelClamperFactory mClamperFactory;

    public OverrideQualityPickerBase(final QualityLevelClamperFactory clamperFactory) {
        mClamperFactory = clamperFactory;
    }

    @Override
    public void initialize(final ContentSessionContext contentSessionContext) {
        // A new clamper is built on every initialize call, from this session's manifest, so
        // filtering follows that manifest's limits.
        final QualityLevelClamper clamper = mClamperFactory
                .newServerConfigurableQualityLevelClamper(contentSessionContext.mManifest);
        final StreamIndex videoStream =
                contentSessionContext.mStreamSelections.mVideoStream;
        // Levels are read at the video stream's current consumption head, so the snapshot holds
        // what is available at that playback position and is not refreshed afterwards.
        final QualityLevel[] sorted = videoStream.getSortedQualityLevels(
                contentSessionContext.mState.getConsumptionHead(videoStream.getIndex()));
        // Walking the sorted array in order keeps the filtered list in the same sorted order.
        final LinkedList<QualityLevel> filteredQualityLevels = new LinkedList<>();
        for (QualityLevel quality : sorted) {
            if (clamper.isValidQualityLevel((VideoQualityLevel) quality)) {
                filteredQualityLevels.add(quality);
            }
        }
        // If the clamper rejects every level, only the first sorted level is kept. This stops
        // filtering from leaving the array empty, so subclasses that index it, or take a value
        // modulo its length, still have an entry.
        mFilteredSortedVideoQualityLevels = filteredQualityLevels.isEmpty()
                ? Arrays.copyOf(sorted, 1)
                : filteredQualityLevels
                    .toArray(new QualityLevel[filteredQualityLevels.size()]);
    }
}
