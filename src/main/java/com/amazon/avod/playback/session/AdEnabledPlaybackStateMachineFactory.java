/*
 * Declares an empty public class with no members.
 */
package com.amazon.avod.playback.session;

public class AdEnabledPlaybackStateMachineFactory {
}
