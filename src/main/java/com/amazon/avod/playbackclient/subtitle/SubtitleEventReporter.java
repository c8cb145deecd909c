/*
 * Subclass of BasePlaybackStateEventListener that adds and overrides nothing, so it behaves as its
 * parent.
 */
package com.amazon.avod.playbackclient.subtitle;

import com.amazon.avod.playbackclient.listeners.BasePlaybackStateEventListener;

public class SubtitleEventReporter extends BasePlaybackStateEventListener {}
