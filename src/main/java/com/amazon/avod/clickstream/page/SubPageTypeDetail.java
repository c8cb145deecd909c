package com.amazon.avod.clickstream.page;

import com.amazon.avod.core.constants.ContentType;

/**
 * For use with {@link PageInfoBuilder}
 */
public enum SubPageTypeDetail implements SubPageType {


    /** Sub page for "Live Event" Detail Page. */
    LIVE_EVENT("LiveEvent", ContentType.LIVE_EVENT),
    /** Sub page for "Movie" Detail Page. */
    MOVIE("Movie", ContentType.MOVIE),
    /** Sub page for "Season" Detail Page. */
    SEASON("Season", ContentType.SEASON),
    /** Sub page for "Episode" Detail Page. */
    EPISODE("Episode", ContentType.EPISODE),
    /**
     * This semicolon closes the constant list; new detail pages go above it, each with a string
     * value and a ContentType.
     */
    ;

    public static final class Companion {
    }

    public static final Companion Companion = new Companion();

    /**
     * The string used for the sub page, such as "Movie" for MOVIE.
     */
    public final String value;
    public final ContentType contentType;

    SubPageTypeDetail(final String value, final ContentType contentType) {
        this.value = value;
        this.contentType = contentType;
    }
}
