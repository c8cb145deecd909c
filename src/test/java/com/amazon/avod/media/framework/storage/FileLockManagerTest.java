/*
 * Checks that a held write lock for one path is still the lock handed out for that path after 200
 * other paths have each been locked and released, so another thread asking for the first path
 * cannot take it.
 */
package com.amazon.avod.media.framework.storage;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;

/** Per-path file locks. */
public class FileLockManagerTest {

    /** A path whose write lock is held keeps that lock however many other paths are locked meanwhile. */
    @Test
    public void heldLockIsStillHandedOutAfterManyOtherPathsAreLocked() throws Exception {
        final FileLockManager manager = new FileLockManager();
        final Lock held = manager.getWriteLock("/data/title/0");
        held.lock();
        // Each of paths 1 to 200 gets its lock, which is taken and released at once.
        for (int i = 1; i <= 200; i++) {
            final Lock other = manager.getWriteLock("/data/title/" + i);
            other.lock();
            other.unlock();
        }

        final ExecutorService otherThread = Executors.newSingleThreadExecutor();
        try {
            // Asked from another thread so that reentry by the holding thread cannot make tryLock
            // succeed; false means the held lock came back.
            assertFalse(otherThread.submit(() -> manager.getWriteLock("/data/title/0").tryLock()).get());
        } finally {
            otherThread.shutdown();
            // Unlocked in the finally block, so the lock is released even when the assert fails.
            held.unlock();
        }
    }
}
