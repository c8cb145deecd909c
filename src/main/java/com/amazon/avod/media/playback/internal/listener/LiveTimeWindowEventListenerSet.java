package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;

/**
 * This class has no event delegates.
 */
public class LiveTimeWindowEventListenerSet extends EventListenerSet<Object> {
}
