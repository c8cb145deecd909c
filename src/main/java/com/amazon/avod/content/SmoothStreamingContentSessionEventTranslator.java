/*
 * Bridges the content event bus to one ContentSessionEventListener. Each subscribed method
 * receives one event type and calls the matching listener callback with fields copied from the
 * event. The listener is a public field assigned from outside. While it is null, every handler
 * drops its event without buffering, so events that arrive before the listener is set are lost.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentEventDownloadUpdate;
import com.amazon.avod.content.event.ContentEventDownloaded;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentEventSecondaryDownloadEligibilityStateChanged;
import com.amazon.avod.content.event.ContentEventSessionEnding;
import com.amazon.avod.content.event.ContentEventStartDownloading;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ContentMetadataAcquiredEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.eventbus.Subscribe;

/**
 * Translates the {@link ContentManagementEventBus} events into appropriate {@link ContentSessionEventListener} callbacks.
 */
public class SmoothStreamingContentSessionEventTranslator {
    public final ContentManagementEventBus mEventBus;
    /**
     * May be assigned or cleared at any time; each handler checks it for null before calling it.
     */
    public ContentSessionEventListener mListener;

    public SmoothStreamingContentSessionEventTranslator(ContentManagementEventBus eventBus) {
        mEventBus = eventBus;
    }

    @Subscribe
    public void handleErrorEvent(final FatalContentEventError event) {
        if (mListener != null) {
            mListener.onFatalError(event.mContentException);
        }
    }

    @Subscribe
    public void handleDownloadedEvent(final ContentEventDownloaded event) {
        if (mListener != null) {
            mListener.onDownloadComplete();
        }
    }

    @Subscribe
    public void handleDownloadUpdateEvent(final ContentEventDownloadUpdate fragmentDownloadedEvent) {
        // The exact fragment times are not reported for download updates.
        if (mListener != null) {
            // Listeners therefore receive 0 and 0 for both times on these updates and cannot tell
            // them apart by time.
            mListener.onContentFragmentDownloaded(fragmentDownloadedEvent.mSampleType, 0, 0);
        }
    }

    @Subscribe
    public void handleContentEventStartDownloading(final ContentEventStartDownloading event) {
        if (mListener != null) {
            mListener.onDownloadStart(event.mTotalNeededSizeInBytes);
        }
    }

    @Subscribe
    public void handleSessionEnding(final ContentEventSessionEnding event) {
        if (mListener != null) {
            mListener.onSessionEnding();
        }
    }

    @Subscribe
    public void handleFragmentDownloadedEvent(final ContentEventFragmentDownloaded event) {
        if (mListener != null) {
            final FragmentInformationHolder fragmentInformationHolder = event.mFragmentInformationHolder;
            final long presentationTimeInNanos = fragmentInformationHolder.mPresentationTimeInNanos;
            // The end time is start plus duration, both in nanoseconds. For example, a fragment at
            // 10,000,000,000 ns lasting 2,000,000,000 ns reports an end of 12,000,000,000 ns. The
            // sum is not checked for long overflow.
            final long presentationTimeEndNanos = presentationTimeInNanos + fragmentInformationHolder.mDurationInNanos;
            // The flag maps to VIDEO_SAMPLE when true and to AUDIO_SAMPLE otherwise, so every
            // non-video fragment is reported as audio.
            mListener.onContentFragmentDownloaded(fragmentInformationHolder.mIsVideo ? SampleType.VIDEO_SAMPLE
                    : SampleType.AUDIO_SAMPLE,
                    presentationTimeInNanos,
                    presentationTimeEndNanos);
        }
    }

    @Subscribe
    public void handleContentMetadataAcquiredEvent(final ContentMetadataAcquiredEvent event) {
        if (mListener != null) {
            mListener.onContentMetadataAcquired(event.mDrmAssetId);
        }
    }

    @Subscribe
    public void handleContentEventSecondaryDownloadEligibilityStateChanged(
            final ContentEventSecondaryDownloadEligibilityStateChanged event) {
        if (mListener != null) {
            mListener.onAuxiliaryDownloadEligibilityStateChanged(event.mIsEligible);
        }
    }
}
