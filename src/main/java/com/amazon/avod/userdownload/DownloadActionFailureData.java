package com.amazon.avod.userdownload;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Represents the reason why we cannot continue with performing an action
 * (usually this will
 * be a header and a message that can be displayed to user) this object
 * is only created if the DownloadRightAvailability is false
 */
public class DownloadActionFailureData implements Serializable {

    public final String mFailureHeader;
    public final String mFailureBody;
    
    public DownloadActionFailureData(@Nonnull final String failureHeader,
        @Nonnull final String failureBody) throws DownloadActionException {
        if (failureHeader == null) {
            throw new DownloadActionException("Failure header cannot be null");
        }
        if (failureBody == null) {
            throw new DownloadActionException("Failure body cannot be null");
        }
        mFailureHeader = failureHeader;
        mFailureBody = failureBody;
    }

    @Override
    public boolean equals(final Object obj) {
        // Null fails the instanceof check. Fields are never null after construction, so the equals
        // calls cannot throw.
        if (!(obj instanceof DownloadActionFailureData)) {
            return false;
        }
        DownloadActionFailureData o = (DownloadActionFailureData) obj;
        return mFailureHeader.equals(o.mFailureHeader)
                && mFailureBody.equals(o.mFailureBody);
    }

    @Override
    public int hashCode() {
        // The sum of both hashes, so swapping header and body gives the same hash; equals still
        // tells them apart.
        int result = mFailureBody.hashCode();
        result += mFailureHeader.hashCode();
        return result;
    }
}
