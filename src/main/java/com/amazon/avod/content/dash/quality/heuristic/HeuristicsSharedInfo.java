/*
 * Holds a deprecated shared playback state that starts out as NotPlaying.
 */
package com.amazon.avod.content.dash.quality.heuristic;

@Deprecated
public class HeuristicsSharedInfo {
    public HeuristicsPlaybackState mPlaybackState = HeuristicsPlaybackState.NotPlaying;
}
