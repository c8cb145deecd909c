/*
 * Reuses the best quality already stored for this content. On the first selectQuality call, it
 * asks the content store for its best match for the stream and caches the result. Every later call
 * returns that cached level, or the default when the lookup found nothing or failed. The context
 * saved by initialize is needed for that lookup.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.util.DLog;

/**
 * {@link StreamingBitrateSelectionComponent} for installing the highest bitrate
 * for the video that was last played.
 */
public class PreviousSessionBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    public final SmoothStreamingContentStore mContentStore;
    public ContentSessionContext mContext;
    public QualityLevel mLastQualityLevel;
    public boolean mIsQualityLevelCached = false;

    public PreviousSessionBitrateSelectionComponent(final SmoothStreamingContentStore contentStore) {
        this.mContentStore = contentStore;
    }

    @Override
    public void initialize(final ContentSessionContext context) {
        this.mContext = context;
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState bitrateSelectionState, final QualityLevel defaultQualityLevel) {
        if (!mIsQualityLevelCached) {
            final StreamIndex stream = bitrateSelectionState.mStream;

            try {
                final SmoothStreamingURI bestMatch = new SmoothStreamingURI(stream, null, 0, false);
                // The store returns the best stored match for the stream, or null when nothing is
                // stored; on null, the default keeps being used.
                final SmoothStreamingURI bestQualityValue = mContentStore.getBestQualityAvailable(mContext, bestMatch);

                if (bestQualityValue != null) {
                    mLastQualityLevel = bestQualityValue.mQuality;
                }
            } catch (final ContentException e) {
                // A ContentException only logs a warning; the default level is used from then on.
                DLog.warnf("Failed to read existing quality level for %s", mContext.mContent);
            } finally {
                // Set in finally, so the store is queried once whether the lookup succeeds, finds
                // nothing, or throws. Later calls reuse the first result whatever stream they
                // name.
                mIsQualityLevelCached = true;
            }
        }

        return mLastQualityLevel != null ? mLastQualityLevel : defaultQualityLevel;
    }
}
