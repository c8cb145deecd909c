package com.amazon.video.sdk.player;

/**
 * A signed envelope that authorizes playback of a title.
 */
public interface PlaybackEnvelope {
    /**
     * @return the correlation id of the request that made the envelope.
     */
    String getCorrelationId();

    /**
     * @return the encoded envelope.
     */
    String getEnvelope();
}
