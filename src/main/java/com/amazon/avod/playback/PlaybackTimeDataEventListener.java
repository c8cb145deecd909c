package com.amazon.avod.playback;

/**
 * Implemented in order to receive time data callbacks during the playback of LIVE content.
 */
public interface PlaybackTimeDataEventListener {
    /**
     * Send the Live In Band Call back event.
     *
     * @param pdt the In Band Live data.
     */
    void onTimeDataChange(long pdt);
}
