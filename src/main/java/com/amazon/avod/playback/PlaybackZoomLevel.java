package com.amazon.avod.playback;

/**
 * A zoom level together with its zoom ratio.
 */
public class PlaybackZoomLevel {
    public static final PlaybackZoomLevel NO_ZOOM = new PlaybackZoomLevel(ZoomLevel.NO_ZOOM);
    public static final PlaybackZoomLevel NATIVE = new PlaybackZoomLevel(ZoomLevel.NATIVE);
    public static final PlaybackZoomLevel FULL_SCREEN = new PlaybackZoomLevel(ZoomLevel.FULL_SCREEN);
    public static final PlaybackZoomLevel WINDOW_BOXING = new PlaybackZoomLevel(ZoomLevel.WINDOW_BOXING);
    /**
     * This is a CUSTOM level with ratio 2.39. Each of the other constants is built from its named
     * zoom level.
     */
    public static final PlaybackZoomLevel RATIO_239_1 = new PlaybackZoomLevel(2.39f);
    public static final PlaybackZoomLevel INVISIBLE = new PlaybackZoomLevel(ZoomLevel.INVISIBLE);

    /**
     * Not final. Only NO_ZOOM (1.0) and WINDOW_BOXING (0.85) get a ratio from the level
     * constructor; NATIVE, FULL_SCREEN, INVISIBLE and CUSTOM start at 0.0f.
     */
    public float mZoomRatio;

    public final ZoomLevel mZoomLevel;

    /**
     * The zoom levels supported.
     */
    public static enum ZoomLevel {
        /**
         * Not zoom.
         */
        NO_ZOOM,

        /**
         * Indicates the initial screen orientation that it inflates with.
         */
        NATIVE,

        /**
         * Indicates full-screen display.
         */
        FULL_SCREEN,

        /**
         * Indicates windowboxing within the full-screen display.
         */
        WINDOW_BOXING,

        /**
         * Indicates custom zoom level.
         */
        CUSTOM,

        /**
         * Indicates the current zoom level is invisible to customer
         */
        INVISIBLE;
    }

    /**
     * @param zoomLevel
     */
    public PlaybackZoomLevel(ZoomLevel zoomLevel) {
        mZoomLevel = zoomLevel;
        
        if(mZoomLevel == ZoomLevel.NO_ZOOM) {
            mZoomRatio = 1.0f;
        }
        if(mZoomLevel == ZoomLevel.WINDOW_BOXING) {
            mZoomRatio = 0.85f;
        }
    }

    public static PlaybackZoomLevel getZoomLevelFromName(final String name) {
        // A null name maps to NATIVE rather than throwing.
        if (name == null) {
            return NATIVE;
        }

        try {
            // valueOf needs the exact, case-sensitive constant name. Only FULL_SCREEN and
            // WINDOW_BOXING map to themselves; NO_ZOOM, CUSTOM and INVISIBLE all fall to NATIVE.
            switch(ZoomLevel.valueOf(name)) {
                case FULL_SCREEN:
                    return FULL_SCREEN;
                case WINDOW_BOXING:
                    return WINDOW_BOXING;
                default:
                    return NATIVE;
            }
        } catch (IllegalArgumentException e) {
            // Unknown or wrongly cased names, such as "full_screen", also give NATIVE.
            return NATIVE;
        }
    }

    /**
     * @return current zoom ratio.
     */
    public float getZoomRatio() {
        return mZoomRatio;
    }

    public PlaybackZoomLevel(final float zoomRatio)
    {
        // Chaining leaves the ratio at 0.0f until the next line sets the custom value.
        this(ZoomLevel.CUSTOM);
        mZoomRatio = zoomRatio;
    }
}
