/*
 * Models a user as a role, an account id and an int device id, and requires the role and account
 * id to be non-null. equals and hashCode both use all three fields. isAdult and isChild test the
 * role, so both return false for UNKNOWN. toString masks the account id with DLog.maskString and
 * prints the device id and role as they are.
 */
package com.amazon.avod.identity;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;

/**
 * User model.
 */
public class User implements Serializable {

    public enum Role {
        ADULT, CHILD, UNKNOWN
    }

    public final Role mRole;

    public final String mAccountId;

    public final int mAndroidId;

    /**
     * @param role Role of the user.
     * @param accountId Id for the user's account.
     * @param androidId Id used to uniquely identify android device.
     */
    public User(final Role role, final String accountId, final int androidId) {
        Preconditions.checkNotNull(role, "role");
        mRole = role;
        Preconditions.checkNotNull(accountId, "accountId");
        mAccountId = accountId;
        mAndroidId = androidId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof also lets a subclass instance pass this check and be compared field by field.
        if (!(obj instanceof User)) {
            return false;
        }

        final User user = (User) obj;
        // mAndroidId is boxed for Objects.equal, so two equal ints, such as 42 and 42, compare as
        // equal Integer values.
        return Objects.equal(mRole, user.mRole)
                && Objects.equal(mAccountId, user.mAccountId)
                && Objects.equal(mAndroidId, user.mAndroidId);
    }

    public boolean isAdult() {
        return mRole == Role.ADULT;
    }

    public boolean isChild() {
        return mRole == Role.CHILD;
    }

    public int getAndroidId() {
        return mAndroidId;
    }

    @Override
    public int hashCode() {
        // The three values hashed here are the ones equals compares, so two users that are equal
        // produce the same hash.
        return Arrays.hashCode(new Object[]{mRole, mAccountId, mAndroidId});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(getClass().getSimpleName());
        helper.add("androidId", mAndroidId);
        helper.add("accountId", DLog.maskString(mAccountId));
        helper.add("role", mRole);
        return helper.toString();
    }
}
