package com.amazon.avod.core;

import com.google.common.base.Preconditions;

public class InitializationException extends Exception {

    public final InitializationErrorCode mErrorCode;

    /**
     * Creates an InitializationExecption with the specified error code and detail message.
     *
     * @param errorCode the error code related to the initialization failure
     * @param detailMessage the detail message for this exception
     */
    public InitializationException(final InitializationErrorCode errorCode, final String detailMessage) {
        super(detailMessage);
        // super() must come first, so the null check follows it. A null errorCode throws
        // NullPointerException instead of yielding an exception object.
        Preconditions.checkNotNull(errorCode, "errorCode");
        mErrorCode = errorCode;
    }

    /**
     * Creates an InitializationExecption with the specified error code, detail message, and cause.
     *
     * @param errorCode the code related to the initialization failure
     * @param detailMessage the detail message for this exception
     * @param cause the exception which was the cause for this initialization failure
     */
    public InitializationException(final InitializationErrorCode errorCode, final String detailMessage, final Exception cause) {
        super(detailMessage, cause);
        // Same null rule as above. The cause is typed Exception, so an Error cannot be chained
        // here.
        Preconditions.checkNotNull(errorCode, "errorCode");
        mErrorCode = errorCode;
    }
}
