/*
 * Sets up a StorageHelper on the app's storage and checks three things. The cleared-data clean-up
 * runs on first start. Deleting a set of shared files removes the existing file and reports only
 * that one. A second helper over the same storage does not run the clean-up again.
 */
package com.amazon.avod.acos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Storage the downloads use: deleting shared files and the clean-up run after cleared data. */
@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {
    @Test
    public void sharedFilesAreMovedAwayAndClearedDataRunsCleanUpOnlyOnce() throws Exception {
        final StorageHelper helper = new StorageHelper();
        TestStorage.initialize(helper, RuntimeEnvironment.getApplication());
        final AtomicInteger cleanUps = new AtomicInteger();
        // Fresh app storage counts as cleared data, so the callback runs once here.
        helper.runIfClearedDataOnAppStartup(cleanUps::incrementAndGet);
        assertEquals(1, cleanUps.get());

        final File download = new File(helper.getGeneralFileDir(), "title.mp4");
        assertTrue(download.createNewFile());
        final File missing = new File(helper.getGeneralFileDir(), "missing.mp4");
        // The missing file is left out of the returned set, and the existing file is already gone
        // from its place when the call returns.
        assertEquals(ImmutableSet.of(download), helper.deleteSharedStorageFilesAsync(ImmutableSet.of(download, missing)));
        assertFalse(download.exists());

        final StorageHelper restarted = new StorageHelper();
        TestStorage.initialize(restarted, RuntimeEnvironment.getApplication());
        restarted.runIfClearedDataOnAppStartup(cleanUps::incrementAndGet);
        assertEquals(1, cleanUps.get());
    }
}
