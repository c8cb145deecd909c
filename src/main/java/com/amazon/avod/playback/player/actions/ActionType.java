/*
 * Kinds of player action; each action subclass here returns one from getActionType.
 */
package com.amazon.avod.playback.player.actions;

public enum ActionType {
    Buffer,
    Pause,
    Play,
    InitialLoad,
    LaunchPlayback,
    Initialize,
    Seek,
    Shutdown
}
