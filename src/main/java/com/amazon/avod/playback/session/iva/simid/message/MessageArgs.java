package com.amazon.avod.playback.session.iva.simid.message;

/**
 * Arguments of a SIMID message between the player and an interactive-ad creative; each kind
 * writes itself as the JSON the creative reads.
 */
public abstract class MessageArgs {
}
