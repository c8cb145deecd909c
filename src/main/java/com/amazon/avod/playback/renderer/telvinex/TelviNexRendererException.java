/*
 * Turns an integer error code reported by the native renderer into a MediaException that carries
 * an internal error code and the given description. The constructor resolves the code through
 * fromErrorCode against the license error table and then the renderer error table, and passes null
 * as the last superclass argument.
 */
package com.amazon.avod.playback.renderer.telvinex;

import com.amazon.avod.media.framework.error.ErrorEnumUtils;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

public class TelviNexRendererException extends MediaException {
    private static final long serialVersionUID = 1L;

    public TelviNexRendererException(@Nonnull final String errorDescription,
                                     final int errorCode) {
        super(fromErrorCode(errorCode,
                            TelviNexRendererError.getErrorMap(),
                            LicenseError.getErrorMap()), errorDescription, null);
    }

    private static MediaInternalErrorCode fromErrorCode(int errorCode,
                                                        Map<Integer, TelviNexRendererError> errorMap,
                                                        Map<Integer, LicenseError> licenseErrorMap) {
        Objects.requireNonNull(licenseErrorMap);
        Objects.requireNonNull(errorMap);
        // The license table is checked first, so a code present in both tables resolves to its
        // LicenseError. A code found in neither table yields UNKNOWN rather than throwing.
        if (licenseErrorMap.containsKey(errorCode)) {
            return licenseErrorMap.get(errorCode);
        }
        if (errorMap.containsKey(errorCode)) {
            return ErrorEnumUtils.fromErrorCode(errorCode, errorMap);
        }
        return TelviNexRendererError.UNKNOWN;
    }
}
