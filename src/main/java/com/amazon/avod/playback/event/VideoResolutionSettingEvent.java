/*
 * Records one application of a resolution setting: the limit in force before it, the index
 * requested and the index actually chosen. All values are set once in the constructor. The earlier
 * limit is wrapped in a Guava Optional, so "no limit" is an absent Optional rather than null.
 */
package com.amazon.avod.playback.event;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Posted when the viewer's video resolution setting is applied: the limit it replaces, if any, the
 * resolution index asked for and the one selected.
 */
public class VideoResolutionSettingEvent {
    private final Optional<ResolutionLimitInformation> mPreviousResolutionLimitInformation;
    private final int mTargetResolutionIndex;
    /**
     * Kept apart from the target index so that a listener can compare what was asked for with what
     * was chosen.
     */
    private final int mSelectedResolutionIndex;

    public VideoResolutionSettingEvent(@Nonnull final Optional<ResolutionLimitInformation> previousResolutionLimitInformation,
            final int targetResolutionIndex, final int selectedResolutionIndex) {
        // A null Optional throws NullPointerException naming the argument. Pass Optional.absent()
        // when no limit was in force.
        mPreviousResolutionLimitInformation = Preconditions.checkNotNull(previousResolutionLimitInformation,
                "previousResolutionLimitInformation");
        mTargetResolutionIndex = targetResolutionIndex;
        mSelectedResolutionIndex = selectedResolutionIndex;
    }

    @Nonnull
    public Optional<ResolutionLimitInformation> getPreviousResolutionLimitInformation() {
        return mPreviousResolutionLimitInformation;
    }

    public int getTargetResolutionIndex() {
        return mTargetResolutionIndex;
    }

    public int getSelectedResolutionIndex() {
        return mSelectedResolutionIndex;
    }

    /**
     * A resolution limit in force: the resolution index it targets.
     */
    public static class ResolutionLimitInformation {
        /**
         * This index belongs to the earlier limit and is separate from the event's own target
         * index.
         */
        private final int mTargetResolutionIndex;

        public ResolutionLimitInformation(final int targetResolutionIndex) {
            mTargetResolutionIndex = targetResolutionIndex;
        }

        public int getTargetResolutionIndex() {
            return mTargetResolutionIndex;
        }
    }
}
