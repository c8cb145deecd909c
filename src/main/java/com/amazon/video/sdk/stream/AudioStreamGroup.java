package com.amazon.video.sdk.stream;

import java.util.List;

/**
 * The audio streams of the content and the one playing.
 */
public interface AudioStreamGroup extends StreamGroup<AudioStream> {
    /**
     * @return the audio stream playing.
     */
    AudioStream getActiveStream();

    /**
     * @return the audio streams available.
     */
    List<AudioStream> getStreams();
}
