package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.ErrorCodeType;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * These conditions should always be met:
 * - When {@code isSuccess} is true, then both {@code serverErrorCode} and {@code clientErrorCode} must be absent.
 * - When {@code isSuccess} is false, exactly one of {@code serverErrorCode} or {@code clientErrorCode} must be present.
 *   - Both shouldn't be present, but both shouldn't be absent either.
 *
 */
public class EntryStatus {

    /**
     * Reports name(), so renaming a constant changes the metric string.
     */
    public enum ClientErrorCode implements MetricParameter {
        STATUS_MISSING,
        REASON_MISSING,
        ;
    
        @Nonnull @Override public String toReportableString() {
            return name();
        }
    }
    
    public final boolean mIsSuccess;
    
    @Nonnull public final Optional<ErrorCodeType> mServerErrorCode;
    @Nonnull public final Optional<ClientErrorCode> mClientErrorCode;
    
    /**
     * Throws IllegalArgumentException when the rule in the class comment is broken. A success must
     * have no codes, and a failure needs exactly one. For example, a failure with both codes, or
     * with neither, is rejected.
     */
    public EntryStatus(final boolean isSuccess,
                       @Nonnull final Optional<ErrorCodeType> serverErrorCode,
                       @Nonnull final Optional<ClientErrorCode> clientErrorCode) {
        mIsSuccess = isSuccess;
    
        mServerErrorCode = Preconditions.checkNotNull(serverErrorCode, "serverErrorCode");
        mClientErrorCode = Preconditions.checkNotNull(clientErrorCode, "clientErrorCode");
    
        if (isSuccess) {
            Preconditions.checkArgument(!mServerErrorCode.isPresent(), "Server-side error code present in a successful response");
            Preconditions.checkArgument(!mClientErrorCode.isPresent(), "Client-side error code present in a successful response");
        } else {
            Preconditions.checkArgument(mServerErrorCode.isPresent() != mClientErrorCode.isPresent(),
                    "Exactly one of the error codes should be present in a failed response");
        }
    }
    
    @Override
    public String toString() {
        // Absent codes print nothing. A success prints only isSuccess=true, and a server failure
        // shows only isSuccess=false and serverError.
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("isSuccess", mIsSuccess)
                .add("serverError", mServerErrorCode.orNull())
                .add("clientError", mClientErrorCode.orNull())
                .toString();
    }
}
