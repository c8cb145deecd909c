/*
 * Holds a required account id and an optional profile id, and can build one from a string map
 * keyed "accountDirectedId" and "profileDirectedId". Equality and hashing both use the two ids, so
 * two contexts with the same ids compare and hash alike. Its text form shows each id only after
 * passing it through DLog.maskString.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Immutable custom data class that contains a customer's accountDirectedId, profileDirectedId.
 */
public class PVDownloadSessionContext {
    /** The customers accountDirectedId. */
    public final String mAccountDirectedId;
    /** The customers profileDirectedId. */
    public final String mProfileDirectedId;

    public PVDownloadSessionContext(final String accountDirectedId, final String profileDirectedId) {
        // A null account id throws NullPointerException with the message "accountDirectedId", so
        // direct construction fails differently from fromMap.
        mAccountDirectedId = Preconditions.checkNotNull(accountDirectedId, "accountDirectedId");
        // profileDirectedId can be null, no need to check for non null.
        mProfileDirectedId = profileDirectedId;
    }

    /**
     * @return {@link PVDownloadSessionContext}
     * @throws IllegalArgumentException if the map has no accountDirectedId
     */
    public static PVDownloadSessionContext fromMap(final Map<String, String> sessionContext) {
        // A null map throws NullPointerException here, before any check. A missing profile key
        // simply leaves the profile null.
        String accountDirectedId = sessionContext.get("accountDirectedId");
        String profileDirectedId = sessionContext.get("profileDirectedId");

        // A missing key and a key mapped to null both reach this throw. Checking before
        // construction makes fromMap report IllegalArgumentException rather than the constructor's
        // NullPointerException.
        if (accountDirectedId == null) {
            throw new  IllegalArgumentException("sessionContext");
        }

        return new PVDownloadSessionContext(accountDirectedId, profileDirectedId);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison, rather than instanceof, keeps a subclass instance unequal to a
        // base instance, which keeps equals symmetric.
        if (o == null || PVDownloadSessionContext.class != o.getClass()) {
            return false;
        }
        PVDownloadSessionContext that = (PVDownloadSessionContext) o;
        // Objects.equal treats two nulls as equal, so contexts with the same account and both
        // profiles null match.
        return
                Objects.equal(mAccountDirectedId, that.mAccountDirectedId)
                && Objects.equal(mProfileDirectedId, that.mProfileDirectedId);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal contexts always share a hash.
        return Objects.hashCode(mAccountDirectedId, mProfileDirectedId);
    }

    @Override
    public String toString() {
        // omitNullValues leaves out any field whose masked value is null.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("account", DLog.maskString(mAccountDirectedId))
                .add("profile", DLog.maskString(mProfileDirectedId))
                .toString();
    }
}
