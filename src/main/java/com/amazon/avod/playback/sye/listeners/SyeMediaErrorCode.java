/*
 * Reports a SYE player error as a media error code, using the enum constant's name both as its
 * name and as its reportable string, and 0 as its number for every error.
 */
package com.amazon.avod.playback.sye.listeners;

import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;

/**
 * Wrapper for codes in {@link SyePlayerError}
 */
public class SyeMediaErrorCode implements MediaErrorCode {

    public final SyePlayerError mError;

    public SyeMediaErrorCode(SyePlayerError error, String context) {
        // Both arguments must be non-null, but only the error is stored; the context text is
        // checked and then dropped.
        Preconditions.checkNotNull(error, "error");
        mError = error;
        Preconditions.checkNotNull(context, "errorMessage");
    }

    @Override
    public String getName() {
        return mError.name();
    }

    @Override
    public int getNumber() {
        return 0;
    }

    @Override
    public String toReportableString() {
        return mError.name();
    }

}
