package com.amazon.imdb.tv.mobile.app.appcontext

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.player.playback.PlaybackToken
import org.slf4j.Logger

object PlaybackTokenStore {
    val logger: Logger by piiAwareLogger()
    /**
     * Held only in memory, one token at a time; each save replaces the previous one.
     */
    private var playbackToken: PlaybackToken? = null

    /**
     * Returns the current PlaybackToken. If the playback token has yet to be initialized or if it
     * has expired, null will be returned.
     *
     * @param metricsLogger - used to record metrics
     * @return a valid PlaybackToken or null
     */
    fun getPlaybackToken(metricsLogger: MetricsLogger): PlaybackToken? {
        if (playbackToken != null) {
            logger.info("PlaybackToken has been initialized")

            // Expiry is compared with epoch milliseconds and must be strictly later, so a token
            // expiring exactly now counts as expired.
            if (playbackToken!!.expiry > System.currentTimeMillis()) {
                logger.info("PlaybackToken is available and hasn't expired. It expires at ${playbackToken!!.expiry}")
                return playbackToken
            } else {
                logger.info("PlaybackToken has expired")
                // The expired token is not cleared and stays stored until the next save.
                metricsLogger.recordOECounterMetric("PlaybackTokenExpired")
            }
        } else {
            logger.info("PlaybackToken has not been initialized")
            metricsLogger.recordOECounterMetric("PlaybackTokenNotYetInitialized")
        }
        return null
    }

    /**
     * Saves the provided PlaybackToken to the PlaybackTokenStore.
     *
     * @param playbackToken - the new PlaybackToken to be saved.
     */
    fun savePlaybackToken(playbackToken: PlaybackToken) {
        logger.info("Saving the PlaybackToken with expiry: ${playbackToken.expiry}")
        // No expiry check here; an already-expired token is stored and then reported expired on
        // read.
        this.playbackToken = playbackToken
    }
}
