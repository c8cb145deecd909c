package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.util.LiveLookbackControl;
import com.amazon.avod.media.playback.util.LiveLookbackMetadata;
import com.amazon.avod.media.playback.util.LiveLookbackRoot;
import com.amazon.avod.media.playback.util.LiveLookbackRootMode;
import com.amazon.avod.playback.config.PlaybackDebugOverride;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.Date;

/**
 * Timing of one live event; all times are UTC epoch milliseconds and the metadata drives the
 * lookback calculation.
 */
public class LiveEventInfo {

    public final long mPlayStartPositionUTCMillis;
    public final long mEventDurationMillis;
    public final long mEventStartTimeUtcMillis;
    public final boolean mIsDynamic;
    public final LiveLookbackMetadata mMetadata;

    public LiveEventInfo(final long playStartTimeUtcMillis,
            final long eventDurationMillis,
            final long eventStartTimeUtcMillis,
            final boolean isDynamic,
            final LiveLookbackMetadata metadata) {
        mPlayStartPositionUTCMillis = playStartTimeUtcMillis;
        mEventDurationMillis = eventDurationMillis;
        mEventStartTimeUtcMillis = eventStartTimeUtcMillis;
        mIsDynamic = isDynamic;
        // Required because getLookBackDurationMillis reads it on every call.
        mMetadata = Preconditions.checkNotNull(metadata, "metadata");
    }

    public static LiveEventInfo newLiveEventInfo(final long playStartTimeUtcMillis,
            final long eventDurationMillis,
            final long eventStartTimeUtcMillis,
            final LiveLookbackMetadata metadata,
            final boolean isDynamicLookback) {
        Preconditions.checkNotNull(metadata, "metadata");
        final PlaybackDebugOverride debugOverride = PlaybackDebugOverride.Holder.INSTANCE;
        return new LiveEventInfo(playStartTimeUtcMillis,
                eventDurationMillis,
                eventStartTimeUtcMillis,
                isDynamicLookback,
                metadata);
    }

    /**
     * Returns the number of milliseconds a customer can rewind the playhead
     * for the current event for a given UTC time.
     * This value can also be used for relative start time.
     * If start time equals current time then it will be 0.
     * @param currentTimeUtcMillis This is represented as unix time in milliseconds.
     *  This refers to the number of milliseconds from Jan 1 1970 at 00:00:00.
     */
    public long getLookBackDurationMillis(final long currentTimeUtcMillis) {
        // Start from the legacy lookback duration
        long lookbackInMs = mMetadata.mLegacyLiveLookbackMillis;
        final LiveLookbackControl lookbackControl = mMetadata.mLiveLookbackControl;
        final LiveLookbackRootMode lookbackRootMode = mMetadata.mLiveLookbackRootMode;
        final LiveLookbackRoot lookbackRoot = mMetadata.mLiveLookbackRoot;
        final long lookbackOffsetMillis = mMetadata.mLiveLookbackOffsetMillis;

        // Apply the lookback metadata when it is complete
        if (lookbackControl == LiveLookbackControl.UNRESTRICTED) {
            // With Long.MAX_VALUE, currentTime minus lookback falls before the event start, so the
            // result becomes the time elapsed since the event started.
            lookbackInMs = Long.MAX_VALUE;
        } else if (lookbackControl != null && lookbackRoot != null && lookbackRootMode != null) {
            if (lookbackRoot == LiveLookbackRoot.LIVEHEAD) {
                if (lookbackRootMode == LiveLookbackRootMode.FIXED) {
                    // A live-head root with FIXED mode is treated as malformed and keeps the
                    // legacy duration.
                    DLog.warnf("Malformed lookback metadata %s falling back to legacy lookback duration!", mMetadata);
                } else {
                    // The offset's sign is ignored here: an offset of -3,600,000 or 3,600,000 both
                    // give one hour of lookback.
                    lookbackInMs = Math.abs(lookbackOffsetMillis);
                }
            } else {
                // Any other root measures from the play start position, e.g. current 10,000, play
                // start 4,000, offset 1,000 gives 5,000; negative results clamp to 0.
                lookbackInMs = Math.max(0, currentTimeUtcMillis - mPlayStartPositionUTCMillis - lookbackOffsetMillis);
            }
        }

        // The lookback window lies entirely after the event start
        if (currentTimeUtcMillis - lookbackInMs > mEventStartTimeUtcMillis) {
            return Math.max(0, lookbackInMs);
        }

        //Clamp the value so if event has not yet started, you cannot change it
        return Math.max(0, currentTimeUtcMillis - mEventStartTimeUtcMillis);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("mPlayStartTime", new Date(mPlayStartPositionUTCMillis));
        // TimeSpan is built only for non-negative durations; a negative duration is printed as the
        // raw number.
        toStringHelper.add("mEventDuration", mEventDurationMillis >= 0 ? TimeSpan.fromMilliseconds(mEventDurationMillis) : mEventDurationMillis);
        toStringHelper.add("mEventStartTime", new Date(mEventStartTimeUtcMillis));
        toStringHelper.add("mEventEndTime", new Date(mEventStartTimeUtcMillis + mEventDurationMillis));
        toStringHelper.add("mLookbackMetadata", mMetadata);
        toStringHelper.add("mIsDynamic", mIsDynamic);
        return toStringHelper.toString();
    }
}
