/*
 * Checks that every scheme's name reads back to that scheme, and that parsing trims spaces and
 * ignores case. Unknown, empty or null strings give null.
 */
package com.amazon.avod.playback.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DRM schemes as stored by name in the download database and read back. */
@RunWith(RobolectricTestRunner.class)
public class DrmSchemeTest {
    @Test
    public void schemeStringParsesIgnoringCaseAndUnknownGivesNull() {
        for (final DrmScheme scheme : DrmScheme.values()) {
            assertEquals(scheme, DrmScheme.fromSchemeString(scheme.name()));
        }
        assertEquals(DrmScheme.WIDEVINE, DrmScheme.fromSchemeString(" widevine "));
        assertEquals(DrmScheme.PLAYREADY, DrmScheme.fromSchemeString("PlayReady"));
        assertNull(DrmScheme.fromSchemeString("FAIRPLAY"));
        assertNull(DrmScheme.fromSchemeString(""));
        // Null input gives null instead of an exception, as blank and unknown names do.
        assertNull(DrmScheme.fromSchemeString(null));
    }
}
