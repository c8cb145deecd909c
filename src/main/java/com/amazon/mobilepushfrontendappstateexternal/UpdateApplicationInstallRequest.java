/*
 * Mutable value object holding the fields of an install update: marketplace, install id, locale,
 * push and application information, a sequence number and an OS notification state. Equality
 * covers all seven fields, and the matching hash is seeded with a class constant.
 */
package com.amazon.mobilepushfrontendappstateexternal;

import com.amazon.CoralAndroidClient.ClientBase.ClientInput;
import com.amazon.CoralAndroidClient.ClientBase.ClientOutput;
import com.amazon.CoralAndroidClient.ClientBase.Helper;
import com.amazon.KiangService.ApplicationInformation;
import com.amazon.KiangService.PushInformation;

import java.util.Arrays;

public class UpdateApplicationInstallRequest implements ClientOutput, ClientInput {
    
    public String marketplaceId;

    public String applicationInstallId;

    public PushInformation pushInformation;

    public String localeId;

    public ApplicationInformation applicationInformation;

    /**
     * Boxed, so it can be left null when unset, unlike an int, which would default to 0.
     */
    public Integer sequenceNumber;

    public String osNotificationState;

    public boolean equals(Object rhs) {
        if (!(rhs instanceof UpdateApplicationInstallRequest)) {
            return false;
        }
        UpdateApplicationInstallRequest impl = (UpdateApplicationInstallRequest) rhs;

            // Fields are compared in declaration order, and the chain stops at the first
            // difference.
            return Helper.equals(marketplaceId, impl.marketplaceId) &&
            Helper.equals(applicationInstallId, impl.applicationInstallId) &&
            Helper.equals(pushInformation, impl.pushInformation) &&
            Helper.equals(localeId, impl.localeId) &&
            Helper.equals(applicationInformation, impl.applicationInformation) &&
            Helper.equals(sequenceNumber, impl.sequenceNumber) &&
            Helper.equals(osNotificationState, impl.osNotificationState);
    }
    
    public int hashCode() {
        // Covers the same seven fields that equals compares, preceded by classNameHashCode, so the
        // hash follows the same state as equality.
        return Arrays.hashCode(new Object[] {
            classNameHashCode,
            marketplaceId,
            applicationInstallId,
            pushInformation,
            localeId,
            applicationInformation,
            sequenceNumber,
            osNotificationState
        });
    }
    
    /**
     * Computed once at class load as 31 plus the hash of the fully qualified name string.
     */
    public static final int classNameHashCode = Arrays.hashCode(new Object[] {"com.amazon.mobilepushfrontendappstateexternal.UpdateApplicationInstallRequest"});

}
