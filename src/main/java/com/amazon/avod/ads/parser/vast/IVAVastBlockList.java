package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Blocklist of Customer Device Ids for which a particular DAI ad will not be served
 */
public class IVAVastBlockList {
    public final List<String> mblocklistedDeviceIds;

    public IVAVastBlockList(@Nonnull final List<String> deviceIds) {
        // The list is stored by reference, so later changes to the caller's list show here. It is
        // not null-checked.
        mblocklistedDeviceIds = deviceIds;
    }
}
