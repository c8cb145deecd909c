/*
 * Checks the conversions between licence errors and the DRM system's integer codes and hex
 * strings, in both directions and for unknown input. It also checks that errors without a DRM code
 * stay out of the code-to-error map while keeping their external code and reportable name.
 */
package com.amazon.avod.media.framework.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.media.error.DrmErrorCode;

import org.junit.Test;

/** Licence errors read from the DRM system's codes and strings. */
public class LicenseErrorTest {
    @Test
    public void codesAndStringsMapToErrorsAndUnknownOnesToUnknownError() {
        final int code = LicenseError.DRM_E_LICENSENOTFOUND.getIntegerErrorCode();
        assertTrue(LicenseError.matchesErrorCode(code));
        assertEquals(LicenseError.DRM_E_LICENSENOTFOUND, LicenseError.fromErrorCode(code));
        // The string is 0x plus eight zero-padded upper-case hex digits; the next check parses
        // lower-case digits, so either case is read.
        assertEquals(LicenseError.DRM_E_LICENSENOTFOUND, LicenseError.fromErrorString(String.format("0x%08X", code)));
        assertEquals(code, LicenseError.errorCodeFromString(String.format("0x%08x", code)));
        assertEquals(LicenseError.NO_ERROR, LicenseError.fromErrorString("0x00000000"));

        assertFalse(LicenseError.matchesErrorCode(0x1234));
        assertEquals(LicenseError.UNKNOWN_PLAYREADY_ERROR, LicenseError.fromErrorCode(0x1234));
        assertEquals(LicenseError.UNKNOWN_PLAYREADY_ERROR, LicenseError.fromErrorString("not a code"));
        // Unparseable text gives the integer 0 here, but UNKNOWN_PLAYREADY_ERROR from
        // fromErrorString.
        assertEquals(0, LicenseError.errorCodeFromString("not a code"));

        // Errors raised by the player itself have no DRM system code and are not in the map.
        assertEquals(-1, LicenseError.GENERATE_CHALLENGE_FAILURE.getIntegerErrorCode());
        assertFalse(LicenseError.getErrorMap().containsValue(LicenseError.GENERATE_CHALLENGE_FAILURE));
        assertEquals(DrmErrorCode.LICENSE_GENERATE_CHALLENGE_FAILURE,
                LicenseError.GENERATE_CHALLENGE_FAILURE.getExternalCode());
        // The reportable string is the class name, a colon and the constant's name.
        assertEquals("LicenseError:OPEN_SESSION_FAILURE", LicenseError.OPEN_SESSION_FAILURE.toReportableString());
    }
}
