/*
 * Lists the states that a player's loaded content can be in.
 */
package com.amazon.video.sdk.player;

/**
 * Content state.
 */
public enum ContentState {
  Unloaded,
  Waiting,
  Ready,
  Error
}
