package com.amazon.avod.playback.sye.statistics;

import com.valvovik.sye.syeClient.ISyePlayer;

/**
 * All this class does is invoking the onStatisticsAvailable method on the StatisticsListeners
 * passing the same String object to all of them.
 */
public final class StatisticsNotificationTask implements Runnable {
    public final StatisticsNotifier notifier;
    public final ISyePlayer player;

    public StatisticsNotificationTask(final StatisticsNotifier notifier,
                                      final ISyePlayer player) {

        this.notifier = notifier;
        this.player = player;
    }

    @Override
    public void run() {
        // Fetched once per run, so every listener receives the same string even if the player's
        // statistics change during the loop.
        final String statistics = player.getStatistics();
        // An exception thrown by one listener ends the loop, and the remaining listeners are
        // skipped for this run.
        for (StatisticsListener listener : notifier.mListeners) {
            listener.onStatisticsAvailable(statistics);
        }
    }
}
