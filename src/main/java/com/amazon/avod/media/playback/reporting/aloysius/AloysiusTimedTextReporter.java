/*
 * Wraps each subtitle change event in a TimedText media event and queues it. The wrapper keeps a
 * reference to the change event and reads its fields on demand instead of copying them. initialize
 * and terminate are empty, so handleTimedTextEvent works without setup.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.TimedTextChangedEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-session Aloysius reporter for timed text, started and stopped with the session's other
 * reporters. It holds no state of its own: each subtitle choice change is queued as a TimedText event.
 */
public class AloysiusTimedTextReporter implements MediaEventReporter {
    private final MediaEventQueue mMediaEventQueue;

    public AloysiusTimedTextReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    @Override
    public void initialize() {
    }

    @Override
    public void terminate() {
    }

    public void handleTimedTextEvent(@Nonnull final TimedTextChangedEvent event) {
        // The null check runs inside the constructor argument, so a null event throws before
        // anything is queued.
        mMediaEventQueue.add(new TimedTextMediaEvent(Preconditions.checkNotNull(event, "event")));
    }

    /**
     * TimedText event: whether subtitles are on, and the language, type and subtype shown.
     */
    public static class TimedTextMediaEvent implements MediaEvent {
        private final TimedTextChangedEvent mEvent;

        /**
         * Package-private, so code outside this package gets instances only through
         * handleTimedTextEvent, which has already rejected null.
         */
        TimedTextMediaEvent(@Nonnull final TimedTextChangedEvent event) {
            mEvent = event;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.TimedText;
        }

        public boolean isEnabled() {
            // Each getter reads the wrapped event's field at call time, so if that field changes
            // after queueing, the reported value changes with it.
            return mEvent.mIsEnabled;
        }

        @Nullable
        public String getLanguage() {
            // Nullable, like type and subtype, and passed through with no default substituted.
            return mEvent.mLanguageCode;
        }

        @Nullable
        public TimedTextChangedEvent.AloysiusTimedTextType getType() {
            return mEvent.mTimedTextType;
        }

        @Nullable
        public TimedTextChangedEvent.AloysiusTimedTextSubtype getSubtype() {
            return mEvent.mTimedTextSubtype;
        }
    }
}
