/*
 * Puts and deletes images in a live trickplay manifest and checks that the index built over it
 * sees each change at lookup time.
 */
package com.amazon.avod.content.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The live trickplay index finds the image at or after a timecode as images come and go. */
public class LiveTrickplayIndexTest {
    @Test
    public void findsFirstImageAtOrAfterTimecode() {
        final LiveTrickplayManifest manifest = new LiveTrickplayManifest(320, 180);
        final LiveTrickplayIndex index = new LiveTrickplayIndex(manifest);
        assertNull(index.getImageFileForTimecode(0));

        manifest.put(10, "/trickplay/10.jpg");
        manifest.put(20, "/trickplay/20.jpg");
        assertEquals("/trickplay/10.jpg", index.getImageFileForTimecode(10));
        // 15 lies between 10 and 20, so the next image, at 20, is returned.
        assertEquals("/trickplay/20.jpg", index.getImageFileForTimecode(15));
        assertNull(index.getImageFileForTimecode(25));
        assertNull(index.getImageFileForTimecode(-1));

        manifest.delete(20);
        // With 20 deleted, nothing lies at or after 15.
        assertNull(index.getImageFileForTimecode(15));
        assertEquals(manifest, index.getRawManifest());
    }
}
