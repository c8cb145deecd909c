package com.amazon.avod.playbackclient.perf;

/**
 * Has no members. PlaybackDataSourceExtra takes it as a parameter that it ignores.
 */
public class PlaybackExtras$1 {
}
