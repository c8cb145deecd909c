package com.amazon.avod.media.playback.avsync;

/**
 * Enumeration for all the Types, Media Renderer Debug Information can be.
 */
public enum RendererDebugInformationType {
    IncompleteHeader,
    /**
     * Enum to track any issues around AV Desync. This can be the Audio and Video
     * PTS are not in sync
     */
    AVPTSMisMatch;

    /**
     * Keeps the string form equal to name(), which the tracker uses as map keys.
     */
    @Override
    public String toString() {
        return this.name();
    }
}
