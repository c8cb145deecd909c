/*
 * Two regional constants, NA and EU, each holding a fixed base URL string in url.
 */
package com.amazon.imdb.tv.mobile.app.util;

/**
 * Bookmarking addon URLs
 */
public enum BookmarkingURL {
    NA("https://bookmarking.na.api.example"),
    EU("https://bookmarking.eu.api.example");

    public final String url;

    BookmarkingURL(String url) {
        this.url = url;
    }
}
