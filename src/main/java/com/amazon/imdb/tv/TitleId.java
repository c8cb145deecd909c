package com.amazon.imdb.tv;

/**
 * Marker type for title identifiers; it adds nothing beyond getId().
 */
public interface TitleId extends Identifier<TitleId> {

}
