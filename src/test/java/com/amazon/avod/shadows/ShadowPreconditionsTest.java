package com.amazon.avod.shadows;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** Fire OS version read from the build property. */
@RunWith(RobolectricTestRunner.class)
public class ShadowPreconditionsTest {
    @Test
    public void fireOSVersionComesFromTheBuildProperty() {
        ShadowSystemProperties.override("ro.build.version.fireos", "5.0");

        assertEquals(5.0f, ShadowPreconditions.getFireOSVersion(), 0.0f);
    }

    @Test
    public void fireOSVersionOfFourPartsKeepsMajorAndMinor() {
        ShadowSystemProperties.override("ro.build.version.fireos", "5.3.1.0");

        // A delta of zero means the float must equal 5.3f exactly.
        assertEquals(5.3f, ShadowPreconditions.getFireOSVersion(), 0.0f);
    }
}
