/*
 * Single callback that receives the player's statistics as one string.
 */
package com.amazon.avod.playback.sye.statistics;

/**
 * Receives the Sye player's statistics text from a {@link StatisticsNotifier}.
 */
public interface StatisticsListener {
    void onStatisticsAvailable(String statistics);
}
