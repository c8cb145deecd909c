package com.amazon.avod.playbackclient.subtitle.download;

/**
 * Marker type taken by the {@link SubtitlePluginLogBuilder} constructor.
 */
public class SubtitlePluginLogToken {
}
