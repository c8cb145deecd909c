/*
 * Checks two things about per-app download flags. First, disabling an app reads back as disabled
 * at once, while the preference write is still queued behind a blocked task on the status object's
 * executor. Second, disabling one package leaves another package enabled when a new status object
 * reads the stored flags.
 */
package com.amazon.avod.userdownload.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Disabling downloads of an app holds at once, before the flag reaches the preferences. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEnabledStatusTest {
    @Test
    public void disabledAppReadsDisabledWhileTheWriteIsPending() {
        final DownloadEnabledStatus status = new DownloadEnabledStatus();
        status.mContext = RuntimeEnvironment.getApplication();
        status.mAppPackageName = "app";
        // The latch is started and completed at once, so calls that wait on it go straight
        // through.
        status.mInitializationLatch.start(30, TimeUnit.SECONDS);
        status.mInitializationLatch.complete();
        // A slow disk: the preference write waits behind this task.
        final CountDownLatch disk = new CountDownLatch(1);
        status.mExecutor.execute(() -> Uninterruptibles.awaitUninterruptibly(disk));

        status.setDownloadEnabledFlag("app", false);

        // Read while the blocker is still holding the executor, so the answer cannot come from the
        // written preferences.
        assertFalse(status.isDownloadEnabled("app"));
        // Releases the blocked task so the queued write can run.
        disk.countDown();
    }

    @Test
    public void disablingOneOtherAppLeavesAnotherOtherAppEnabledAfterRestart() throws Exception {
        final DownloadEnabledStatus status = newStatus();
        status.setDownloadEnabledFlag("other.one", false);
        // Waits on an empty task queued after the write, so the write has run before a new object
        // reads the preferences.
        status.mExecutor.submit(() -> { }).get();

        // The new instance knows only the stored flags, and "other.two" was never set.
        assertTrue(newStatus().isDownloadEnabled("other.two"));
    }

    /**
     * Builds a status object with context, package name and a completed latch set by hand.
     */
    private static DownloadEnabledStatus newStatus() {
        final DownloadEnabledStatus status = new DownloadEnabledStatus();
        status.mContext = RuntimeEnvironment.getApplication();
        status.mAppPackageName = "app";
        status.mInitializationLatch.start(30, TimeUnit.SECONDS);
        status.mInitializationLatch.complete();
        return status;
    }
}
