/*
 * Assigns a StorageHelper's platform storage, SD card helper, external paths and trash-bin
 * executor directly, instead of through its usual start-up.
 */
package com.amazon.avod.acos;

import android.content.Context;

import com.amazon.avod.threading.ExecutorBuilder;

import java.util.concurrent.TimeUnit;

/** Sets up a StorageHelper on the app's private storage folders, without secondary storage. */
public final class TestStorage {
    private TestStorage() {
    }

    public static void initialize(final StorageHelper helper, final Context context) {
        // The fields are assigned between start and complete of the initialization latch, so the
        // helper is marked initialized only after all of them are set.
        helper.mInitializationLatch.start(30, TimeUnit.SECONDS);
        helper.mPlatformStorage = PlatformStorageFactory.createNonSharedStorage(context);
        helper.mSecondaryStorageUtils = new NoOpSDCardStorageUtils();
        helper.mExternalStoragePaths = new StorageHelper.ExternalStoragePaths(false);
        helper.mClearTrashBinExecutor = ExecutorBuilder.newBuilderFor(helper, "ClearTrashBin").build();
        helper.mInitializationLatch.complete();
    }
}
