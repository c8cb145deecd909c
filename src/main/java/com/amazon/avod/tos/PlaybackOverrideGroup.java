/*
 * Enumerates test override groups, each holding a non-null group name; one constant is defined.
 */
package com.amazon.avod.tos;

import com.google.common.base.Preconditions;

public enum PlaybackOverrideGroup implements TestOverrideGroup {

    TNF_BETA("PV_NELLY_TESTING");

    public final String mGroupName;

    PlaybackOverrideGroup(final String groupName) {
        Preconditions.checkNotNull(groupName, "groupName");
        this.mGroupName = groupName;
    }
}
