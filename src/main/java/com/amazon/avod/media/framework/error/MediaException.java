package com.amazon.avod.media.framework.error;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

/**
 * Exception class for Media framework failures.
 */
public abstract class MediaException extends Exception {
    /**
     * Serial Version id
     */
    private static final long serialVersionUID = 1L;

    /**
     * The error code representing this <code>MediaException</code>.
     */
    private final MediaInternalErrorCode mErrorCode;

    /**
     * The optional URL that corresponds to this <code>MediaException</code>.
     */
    private final URL mURL;

    /**
     * Most informative constructor
     *  @param errorCode                The <code>MediaErrorCode</code> representing this <code>MediaException</code>.
     *  @param detailMessage            Optional string which provides a verbose error description.
     *  @param cause                    Optional <code>Throwable</code> which resulted in this <code>MediaException</code>.
     *  @param url                      Optional <code>URL</code> associated with this <code>MediaException</code>.
     *
     */
    public MediaException(
            final MediaInternalErrorCode errorCode,
            final String detailMessage,
            final Throwable cause,
            final URL url) {
        super(detailMessage, cause);
        // The check runs after super because the super call must come first. A null code throws
        // IllegalArgumentException, and equals and hashCode rely on the code being non-null.
        Preconditions.checkArgument(errorCode != null);

        mErrorCode = errorCode;
        mURL = url;
    }

    /**
     * Constructor without an associated URL.
     * @param errorCode              The <code>MediaErrorCode</code> representing this <code>MediaException</code>.
     * @param detailMessage          Optional string which provides a verbose error description.
     * @param cause                    Optional <code>Throwable</code> which resulted in this <code>MediaException</code>.
     *
     */
    public MediaException(
            final MediaInternalErrorCode errorCode,
            final String detailMessage,
            final Throwable cause) {
        this(errorCode, detailMessage, cause, null);
    }

    /**
     * Returns the associated integer to the underlying target error enum if any, -1 otherwise
     * @return integer value of target's error code
     */
    public int getIntegerErrorCode() {
        // Subclasses with an integer-coded error enum override this; -1 means no such code.
        return -1;
    }

    /**
     * @return a MediaInternalErrorCode that is associated to this MediaException.
     */
    public MediaInternalErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * @return URL to which this <code>MediaException</code> is associated, or <code>null</code> if no URL is associated.
     */
    public URL getUrl() {
        return mURL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof MediaException)) {
            return false;
        } else {
            final MediaException rhs = (MediaException) obj;

            // Equality looks only at error code and URL. Message, cause and subclass are ignored,
            // so two different subclasses with the same code and URL compare equal.
            if (!mErrorCode.equals(rhs.mErrorCode)) {
                return false;
            }

            final URL lhsUrl = this.mURL;
            final URL rhsUrl = rhs.mURL;

            if (lhsUrl != null && rhsUrl != null) {
                // URLs are compared by their string form, which avoids URL.equals and its
                // host-name resolution.
                return lhsUrl.toString().equals(rhsUrl.toString());
            } else if (lhsUrl != null || rhsUrl != null) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {mErrorCode, mURL});
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The error code appears through its toString.
        String currentStringReps = String.format(
                Locale.US,
                "%s of type: %s. Message: %s", 
                this.getClass().getSimpleName(), 
                this.getErrorCode(), 
                this.getMessage()
        );
        
        Throwable cause = this.getCause();
        if (cause == null) {
            return currentStringReps;
        }
        
        // if cause has a meaningful message, include it
        String causeMessage = DLog.sanitize_avod_message(cause.getMessage());
        // When the cause gives no message, its simple class name is used instead. For example,
        // "... Message: m | Caused by: IOException".
        if (causeMessage == null) {
            // use cause's exception name
            causeMessage = cause.getClass().getSimpleName();
        }
        
        return String.format(Locale.US, "%s | Caused by: %s", currentStringReps, causeMessage);
    }
    
}
