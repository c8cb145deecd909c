/*
 * Plain value holder, not a PlaybackEvent, so it carries no event time; all four fields are set
 * once in the constructor and read directly.
 */
package com.amazon.avod.playback.event.playback;

import javax.annotation.Nullable;

/**
 * Reported when the subtitle (timed text) choice changes: whether subtitles are on, and the
 * language, type and subtype of the track shown.
 */
public class TimedTextChangedEvent {
    public final boolean mIsEnabled;
    /**
     * Null when no track matched the preferences; so are the type and subtype.
     */
    @Nullable
    public final String mLanguageCode;
    @Nullable
    public final AloysiusTimedTextType mTimedTextType;
    @Nullable
    public final AloysiusTimedTextSubtype mTimedTextSubtype;

    /**
     * The three nullable arguments are stored unchecked, so callers pass them null together when
     * no track matched.
     */
    public TimedTextChangedEvent(final boolean isEnabled, @Nullable final String languageCode,
            @Nullable final AloysiusTimedTextType timedTextType, @Nullable final AloysiusTimedTextSubtype timedTextSubtype) {
        mIsEnabled = isEnabled;
        mLanguageCode = languageCode;
        mTimedTextType = timedTextType;
        mTimedTextSubtype = timedTextSubtype;
    }

    /**
     * Kind of timed text track, as reported.
     */
    public enum AloysiusTimedTextType {
        Subtitle,
        Caption,
        ForcedNarrative
    }

    /**
     * What a timed text track carries, as reported.
     */
    public enum AloysiusTimedTextSubtype {
        Dialog,
        Commentary,
        Descriptive
    }
}
