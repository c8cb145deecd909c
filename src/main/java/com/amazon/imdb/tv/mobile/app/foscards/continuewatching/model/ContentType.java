/*
 * Enumerates two content kinds, VOD and LINEAR, with no extra data.
 */
package com.amazon.imdb.tv.mobile.app.foscards.continuewatching.model;

public enum ContentType {
    VOD, LINEAR
}
