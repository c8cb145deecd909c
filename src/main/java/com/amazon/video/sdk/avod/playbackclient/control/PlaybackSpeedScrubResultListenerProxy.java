/*
 * Declares nothing beyond SetListenerProxy; the factory passes one into each dispatch.
 */
package com.amazon.video.sdk.avod.playbackclient.control;

import com.amazon.avod.listeners.SetListenerProxy;

public class PlaybackSpeedScrubResultListenerProxy extends SetListenerProxy<PlaybackSpeedScrubResultListenerProxy> { }
