/*
 * Immutable pair of an opaque token object and the cause of a pause, both required non-null.
 * Guava's checkNotNull throws NullPointerException for a null argument. toString renders it as
 * PauseToken{token=…, cause=…} for logging.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.userdownload.reporting.PauseCause;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class PauseToken {
    public final PauseCause mCause;
    public final Object mToken;

    public PauseToken(final Object token, final PauseCause cause) {
        Preconditions.checkNotNull(token, "token");
        mToken = token;

        Preconditions.checkNotNull(cause, "cause");
        mCause = cause;
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper objStr = MoreObjects.toStringHelper(this);
        objStr.add("token", mToken);
        objStr.add("cause", mCause);
        return objStr.toString();
    }
}
