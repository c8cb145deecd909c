package com.amazon.video.sdk.stream;

/**
 * A group of streams of one kind (audio, timed text or video) of the content.
 *
 * @param <S> the kind of stream.
 */
public interface StreamGroup<S extends Stream<?>> {
}
