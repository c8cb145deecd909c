/*
 * Images are kept sorted by timecode in a NavigableMap. put and delete edit that map one timecode
 * at a time, and the width and height describe every image in it.
 */
package com.amazon.avod.content.image;

import java.util.Map;
import java.util.NavigableMap;

import javax.annotation.Nonnull;

/**
 * The trickplay (scrubbing thumbnail) images of a title: image file paths keyed by timecode, and
 * the size of the images.
 */
public interface TrickplayManifest {
    boolean isValid();

    boolean isLive();

    NavigableMap<Long, String> getTimecodeToFilepathMap();

    int getImageWidth();

    int getImageHeight();

    void put(long timecode, @Nonnull String filepath);

    void delete(long timecode);

    /**
     * @return the image for {@code timecode}, or null when there is none
     */
    Map.Entry<Long, String> getClosest(long timecode);
}
