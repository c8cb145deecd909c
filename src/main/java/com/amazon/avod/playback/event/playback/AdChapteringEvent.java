package com.amazon.avod.playback.event.playback;

/**
 * Fired to indicate time codes of video chapters when AD chapter is encountered.
 */
public class AdChapteringEvent {
    public final String mChapteringNote;

    /**
     * Passes chapter data string to the Event processor.
     *
     * @param note is the chapter chunk data
     */
    public AdChapteringEvent(final String note) {
        // Note is stored as given; null is neither checked nor replaced.
        mChapteringNote = note;
    }

}
