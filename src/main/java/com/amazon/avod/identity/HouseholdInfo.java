package com.amazon.avod.identity;

import java.io.Serializable;

/**
 * Information about the households associated with an amazon customer.
 */
public class HouseholdInfo implements Serializable {
    /** Whether the signed-in profile is the account's primary profile rather than an added one. */
    public boolean mIsPrimaryProfile = true;

    public boolean isPrimaryProfile() {
        return mIsPrimaryProfile;
    }
}
