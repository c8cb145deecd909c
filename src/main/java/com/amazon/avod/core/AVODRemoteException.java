package com.amazon.avod.core;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.amazon.avod.util.DLog;
import com.google.common.base.Strings;

import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class AVODRemoteException extends Exception implements MetricParameterException {
    public final JSONObject mErrorBody;
    public final URL        mUrl;

    public AVODRemoteException(final String message, final Throwable cause) {
        super(message, cause);
        mErrorBody = null;
        mUrl = null;
    }

    /**
     * @param errorBody the service's error response; its message and code describe the failure
     */
    public AVODRemoteException(final JSONObject errorBody) {
        super((String) null);
        mErrorBody = errorBody;
        mUrl = null;
    }

    /**
     * Returns the error code from the response body, if there is one, otherwise returns "Unknown"
     */
    public String getErrorCode() {
        // Reads message.body.code. A missing object at any level, or an empty code, yields
        // "Unknown".
        if (mErrorBody != null) {
            final JSONObject message = mErrorBody.optJSONObject("message");
            if (message != null) {
                final JSONObject cause = message.optJSONObject("body");
                if (cause != null) {
                    final String code = cause.optString("code");
                    if (!Strings.isNullOrEmpty(code)) {
                        return code;
                    }
                }
            }
        }

        return "Unknown";
    }

    /**
     * Returns the message from the response body, if there is one, otherwise returns the message
     * from Throwable. Note that inheriting Throwable means that this will override
     * {@link Throwable#getMessage()}.
     */
    @Override
    public String getMessage() {
        if (mErrorBody != null) {
            // When a body is present, its "message" field is used instead of the constructor
            // message. optString gives "" when that field is absent.
            return DLog.sanitize_avod_message(mErrorBody.optString("message"));
        } else {
            return super.getMessage();
        }
    }

    /**
     * Get a string that is suitable for reporting this exception because it limits the specificity of the message.
     */
    @Override
    public String toReportableString() {
        // A cause takes precedence, and only its simple class name is reported.
        if (getCause() != null) {
            return getCause().getClass().getSimpleName();
        }
        // For example, code "Bad Request/42" becomes "BadRequest42" and is reported as
        // "ErrorCode-BadRequest42". Longer codes keep only their first 35 characters.
        String errorCode = getErrorCode();
        // Remove illegal network traffic metric value chars
        errorCode = errorCode.replaceAll("[^A-Za-z0-9.\\-]", "");
        // Limit message to 35 chars
        final String truncatedErrorCode =
                errorCode.substring(0, Math.min(errorCode.length(), 35));
        return "ErrorCode-" + truncatedErrorCode;
    }

    /**
     * Gets a string suitable for printing, useful when dealing with code that needs to include details about the
     * response. Instead of a stack trace, it includes errorCode and message
     */
    @Override
    public String toString() {
        final String errorCode = getErrorCode();
        final String message = getMessage();

        // Locale.US keeps the output independent of the device locale. A null message prints as
        // empty.
        return String.format(Locale.US, "%s : %s : %s", getClass().getName(), errorCode, message != null ? message
                : "");
    }
}
