/*
 * Three image keys, COVER, BOXART and HERO, carrying no extra data.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model;

public enum ImageKey
{
    COVER,
    BOXART,
    HERO
}
