package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;

/**
 * A class to keep all playback performance listeners that need to get notified when corresponding playback events
 * are reported.
 */
public class PlaybackPerformanceEventListenerSet extends EventListenerSet<Object> {
}
