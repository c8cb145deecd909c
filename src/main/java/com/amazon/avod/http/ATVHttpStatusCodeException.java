package com.amazon.avod.http;

import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;

/**
 * An HttpStatusCodeException that can tell apart specific service error conditions and
 * report them as metric parameters.
 */
public class ATVHttpStatusCodeException extends HttpStatusCodeException implements MetricParameterException {

    /**
     * Passes every value through unchanged; only the checks below add meaning.
     */
    public ATVHttpStatusCodeException(final String errorMessage, final int statusCode, final String responseBody, final String errorType) {
        super(errorMessage, statusCode, responseBody, errorType);
    }

    /**
     * Indicate whether this error indicates that the profile has been
     * removed from Prime Video
     */
    public boolean isProfileRemovedFromPrimeVideo() {
        // Both the 401 status and the error type text must match, and a null error type never
        // matches.
        return getStatusCode() == 401 && mErrorType != null && mErrorType.contains("ProfileNotVideoEnabled");
    }

    /**
     * Indicate whether this error indicates that the request was rejected for the wrong region.
     */
    public boolean isWrongRegion() {
        if (getStatusCode() != 400) {
            return false;
        }
        return Objects.equal("wrong_region", mResponseBodyJson.get().optString("error"));
    }

    @Override
    public String toReportableString() {
        // A wrong region wins over a removed profile. When neither applies, the null is skipped
        // and the base string stands alone.
        final Joiner joiner = Joiner.on('-').skipNulls();
        return joiner.join(
                super.toReportableString(),
                isWrongRegion() ? "WrongRegion" : (isProfileRemovedFromPrimeVideo() ? "RemovedProfile" : null));
    }
}
