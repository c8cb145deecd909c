/*
 * Lists the native renderer's error codes as enum constants and keeps a map from code to constant.
 * UNKNOWN, with code -1, is the only constant. Every constant reports the same external
 * NATIVE_PLAYBACK_ERROR code.
 */
package com.amazon.avod.playback.renderer.telvinex;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.ErrorEnumUtils;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import java.util.Locale;
import java.util.Map;

/**
 * Errors of the TelviNex native renderer, by the code it reports. A code it reports that is none
 * of these becomes {@link #UNKNOWN}.
 */
public enum TelviNexRendererError implements MediaInternalErrorCode, ErrorEnumUtils.ErrorEnum {
    UNKNOWN(-1, "Unknown TelviNex renderer error");

    /**
     * Built once during class initialisation from values(), so a constant added above is included
     * without other changes.
     */
    private static final Map<Integer, TelviNexRendererError> ERROR_MAP = ErrorEnumUtils.createErrorMap(values());

    private final int mErrorCode;
    private final String mDescription;

    TelviNexRendererError(final int errorCode, final String description) {
        mErrorCode = errorCode;
        mDescription = description;
    }

    public static Map<Integer, TelviNexRendererError> getErrorMap() {
        return ERROR_MAP;
    }

    @Override
    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public MediaErrorCode getExternalCode() {
        return StandardErrorCode.NATIVE_PLAYBACK_ERROR;
    }

    @Override
    public String toReportableString() {
        // Locale.US keeps the text the same on every device locale; UNKNOWN gives
        // TelviNexRendererError:UNKNOWN.
        return String.format(Locale.US, "TelviNexRendererError:%s", name());
    }
}
