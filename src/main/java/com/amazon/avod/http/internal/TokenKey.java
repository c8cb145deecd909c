/*
 * Identifies a token owner by an account id and a profile id; the profile id may be null. equals
 * compares both ids null-safely and matches only the exact class. hashCode hashes the same two
 * fields, so equal keys always hash alike. toString passes both ids through DLog.maskString and
 * omits an entry when the masked value is null.
 */
package com.amazon.avod.http.internal;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;

public class TokenKey implements Serializable {
    public final String mAccountDirectedId;
    public final String mProfileDirectedId;

    /**
     * @param accountDirectedId Account-directed id.
     * @param profileDirectedId Profile-directed id.
     */
    public TokenKey(final String accountDirectedId, final String profileDirectedId) {
        // Only the account id is checked, so a key with a null profile id is valid.
        Preconditions.checkNotNull(accountDirectedId, "accountDirectedId");

        mAccountDirectedId = accountDirectedId;
        mProfileDirectedId = profileDirectedId;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // Comparing classes means an instance of a subclass never equals a TokenKey.
        if ((other == null) || (TokenKey.class != other.getClass())) {
            return false;
        }

        final TokenKey tk = (TokenKey) other;
        return Objects.equal(mAccountDirectedId, tk.mAccountDirectedId)
            && Objects.equal(mProfileDirectedId, tk.mProfileDirectedId);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{mAccountDirectedId, mProfileDirectedId});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .omitNullValues()
            .add("account", DLog.maskString(mAccountDirectedId))
            .add("profile", DLog.maskString(mProfileDirectedId))
            .toString();
    }
}
