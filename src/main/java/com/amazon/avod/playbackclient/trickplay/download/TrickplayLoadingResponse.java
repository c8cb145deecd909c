package com.amazon.avod.playbackclient.trickplay.download;

/**
 * Used to indicate how the Trickplay Plugin responded to a load request.
 */
public interface TrickplayLoadingResponse {
}
