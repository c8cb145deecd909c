/*
 * Turns any Throwable into a MediaException: the constructor wraps the given MediaErrorCode in an
 * anonymous MediaInternalErrorCode and builds the detail message from the cause, while
 * wrapIfNeeded builds a new instance only when CastUtils.castTo yields null.
 */
package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.util.CastUtils;

import java.util.Locale;

/**
 * A MediaException that has a MediaErrorCode explicitly instead of a specific MediaInternalErrorCode.
 */
public class GenericMediaException extends MediaException {
    /**
     * Serial Version id
     */
    private static final long serialVersionUID = -5457240451699040043L;
    
    /**
     * Basic constructor that has an underlying error code.
     */
    public GenericMediaException(final Throwable cause, final MediaErrorCode errorCode) {
        super(
                new MediaInternalErrorCode() {
                    @Override
                    public MediaErrorCode getExternalCode() {
                        return errorCode;
                    }
                    
                    @Override
                    public String toReportableString() {
                        // The reportable text depends only on the captured code's name, e.g.
                        // GenericMediaException:<name>.
                        return String.format(Locale.US, "GenericMediaException:%s", errorCode.getName());
                    }
                },
                createMessageFromCause(cause),
                cause);
    }
    
    private static String createMessageFromCause(final Throwable cause) {
        // A null cause leaves the detail message null instead of a formatted summary.
        if (cause == null) {
            return null;
        }
        
        String causeName = cause.getClass().getSimpleName();
        StackTraceElement[] stackTrace = cause.getStackTrace();
        // A throwable with an empty stack trace falls back to the text unknown.
        String topFrame = stackTrace.length > 0 ? stackTrace[0].toString() : "unknown";
        String message = String.valueOf(cause.getLocalizedMessage());
        
        // For example, an IOException with message closed thrown in Foo.read gives
        // IOException:closed at Foo.read(Foo.java:10).
        return String.format(Locale.US, "%s:%s at %s", causeName, message, topFrame);
    }

    /** 
     * Coerces a <code>Throwable</code> into a <code>MediaException</code> if it isn't already.
     */
    public static MediaException wrapIfNeeded(final Throwable throwable, final MediaErrorCode code) {
        MediaException exception = CastUtils.castTo(throwable, MediaException.class);
        // Only when the cast fails is the supplied code used.
        if (exception == null) {
            exception = new GenericMediaException(throwable, code);
        }

        return exception;
    }
}
