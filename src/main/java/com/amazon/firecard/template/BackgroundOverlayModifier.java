package com.amazon.firecard.template;

/**
 * Indicates that said {@link com.amazon.firecard.template.Template} allows the background overlay
 * to be configured
 */
public interface BackgroundOverlayModifier {

    /**
     * Retrieve the background overlay alpha value.
     *
     * @return Background overlay alpha
     */
    Integer getBackgroundOverlayAlpha();

    /**
     * Retrieve the fallback background overlay alpha value.
     *
     * @return Fallback background overlay alpha
     */
    Integer getFallbackBackgroundOverlayAlpha();

}
