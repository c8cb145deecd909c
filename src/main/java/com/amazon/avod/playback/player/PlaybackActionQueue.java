/*
 * Holds playback actions in one public LinkedBlockingDeque, unbounded and usable from several
 * threads at once.
 */
package com.amazon.avod.playback.player;

import com.amazon.avod.playback.player.actions.Action;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class PlaybackActionQueue {

    public final BlockingDeque<Action> mActionsQueue = new LinkedBlockingDeque<>();
}
