/*
 * Computes mIsOwner once, at construction, from the process uid. Uid 10057 / 100000 is 0, which
 * gives true; uid 1010057 gives 10, which gives false.
 */
package com.amazon.avod.media.framework.platform;

import android.os.Process;

/**
 * Tells whether the app runs as the device's owner, the first user: Android gives each user a
 * range of 100000 uids, and the owner's is the first.
 */
public class AndroidOwnerChecker {
    private static final int PER_USER_UID_RANGE = 100000;

    public final boolean mIsOwner;

    public AndroidOwnerChecker() {
        mIsOwner = Process.myUid() / PER_USER_UID_RANGE == 0;
    }
}
