package com.amazon.video.sdk;

/**
 * Renderer Drm flags for enabling/disabling Drm algorithms.
 */
public final class RendererDrmFlag {

    public static final RendererDrmFlag INSTANCE = new RendererDrmFlag();

    private RendererDrmFlag() {}

    /**
     * Returns whether the flags select Widevine: bit 1 set and bit 2 not set.
     */
    public final boolean widevine(int rendererDrmFlag) {
        // This requires value 1 set and value 2 clear: 1 and 5 give true, 3 and 0 give false.
        return (rendererDrmFlag & 1) == 1 &
                (rendererDrmFlag & 2) != 2;
    }
}
