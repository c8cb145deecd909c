package com.amazon.avod.playback.sye.statistics;

import com.amazon.avod.listeners.SetListenerProxy;

/**
 * A set-based proxy of {@link StatisticsListener} objects.
 */
public class StatisticsNotifier extends SetListenerProxy<StatisticsListener> {
}
