/*
 * Callback with one method, handed each new IVAContainerLoadStatus as loading the container
 * progresses.
 */
package com.amazon.avod.playback.session.iva.simid;

/**
 * Told how loading the interactive-ad container into the web view goes.
 */
public interface IVAContainerLoadStatusListener {
    void onStatusChanged(IVAContainerLoadStatus ivaContainerLoadStatus);
}
