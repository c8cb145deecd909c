/*
 * Calls setup where the JVM has no native client library, then checks that setup fails and that
 * the API still refuses calls as not initialized afterwards.
 */
package com.valvovik.sye.syeClient;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Live playback set-up: without the native client library, set-up fails and the API stays unusable. */
@RunWith(RobolectricTestRunner.class)
public class SyeAPITest {
    @Test
    public void setupWithoutNativeLibraryLeavesApiUninitialized() {
        assertThrows(UnsatisfiedLinkError.class,
                () -> SyeAPI.setup(RuntimeEnvironment.getApplication(), new SyeAPIConfig()));
        assertThrows(NotInitializedException.class, SyeAPI::getSDKVersion);
    }
}
