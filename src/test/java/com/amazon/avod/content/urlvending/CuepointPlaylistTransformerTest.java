/*
 * Checks that cuepoint info built with an encoded manifest but a null third argument, which the
 * test name calls a missing manifest format, transforms to null instead of a playlist.
 */
package com.amazon.avod.content.urlvending;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Cuepoint info read back from the cache turned into the playlist the ad plan reads. */
public class CuepointPlaylistTransformerTest {
    @Test
    public void infoWithoutManifestFormatGivesNoPlaylist() {
        final CuepointPlaylistInfo info = new CuepointPlaylistInfo(new CuepointPlaylistMetadataInfo(false), "bWFuaWZlc3Q=", null, 0L);
        assertNull(CuepointPlaylistTransformer.transform(info));
    }
}
