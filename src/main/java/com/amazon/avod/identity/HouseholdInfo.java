package com.amazon.avod.identity;

import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

/**
 * Information about the households associated with an amazon customer.
 */
public class HouseholdInfo implements Serializable {
    public final TokenKey mHouseholdToken;
    public final boolean mIsPrimaryProfile;
    public final ImmutableSet<User> mRegisteredUsers;

    /**
     * @param householdToken token key of the current profile of the household.
     * @param isPrimaryProfile whether that profile is the account's primary one.
     * @param registeredUsers the users registered on the device.
     */
    public HouseholdInfo(final TokenKey householdToken, final boolean isPrimaryProfile,
            final ImmutableSet<User> registeredUsers) {
        mHouseholdToken = Preconditions.checkNotNull(householdToken, "householdToken");
        mIsPrimaryProfile = isPrimaryProfile;
        mRegisteredUsers = Preconditions.checkNotNull(registeredUsers, "registeredUsers");
    }

    public TokenKey getHouseholdToken() {
        return mHouseholdToken;
    }

    public boolean isPrimaryProfile() {
        return mIsPrimaryProfile;
    }
}
