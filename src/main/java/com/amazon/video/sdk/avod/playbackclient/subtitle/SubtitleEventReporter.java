/*
 * Keeps the given timed-text reporter in a public final field without a null check; it overrides
 * none of its base listener's callbacks, so any event handling comes from that base class.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle;

import com.amazon.avod.media.playback.reporting.aloysius.AloysiusTimedTextReporter;
import com.amazon.avod.playbackclient.listeners.BasePlaybackStateEventListener;

public class SubtitleEventReporter extends BasePlaybackStateEventListener {

    public final AloysiusTimedTextReporter mAloysiusTimedTextReporter;

    public SubtitleEventReporter(final AloysiusTimedTextReporter aloysiusTimedTextReporter) {
        mAloysiusTimedTextReporter = aloysiusTimedTextReporter;
    }
}
