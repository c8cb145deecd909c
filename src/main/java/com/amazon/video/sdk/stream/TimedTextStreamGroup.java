package com.amazon.video.sdk.stream;

import java.util.List;

/**
 * The timed text streams of the content, the one selected, and whether it is shown.
 */
public interface TimedTextStreamGroup extends StreamGroup<TimedTextStream> {
    /**
     * @return the timed text stream selected.
     */
    TimedTextStream getActiveStream();

    /**
     * @return the timed text streams available.
     */
    List<TimedTextStream> getStreams();

    /**
     * @return true while captions are shown.
     */
    boolean isShowingCaptions();

    /**
     * @param showing whether to show captions.
     */
    void showCaptions(boolean showing);
}
