/*
 * Checks that a core number whose frequency files cannot be read reports a usage of 0 instead of
 * failing.
 */
package com.amazon.avod.sonarclientsdk.platform.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** CPU usage from per-core frequencies: a core without frequency files counts as disabled. */
public class CPUInfoTest {
    @Test
    public void coreWithoutFrequencyFilesReportsNoUsage() {
        // No machine has a core 99999, so none of its frequency files can be read.
        assertEquals(0, new CPUInfo.CoreFrequency(99999).getCurrentUsage());
    }
}
