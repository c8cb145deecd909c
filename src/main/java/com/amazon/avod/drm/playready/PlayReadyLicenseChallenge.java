/*
 * Holds a license challenge as raw bytes and as a string decoded with the platform default
 * charset. asBase64 re-encodes that string as UTF-8 before base64 encoding, so its output matches
 * the original bytes only when they survive that round trip, as plain ASCII does.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;

import java.io.UnsupportedEncodingException;

public class PlayReadyLicenseChallenge {
    public final byte[] mByteArrayChallenge;
    public final String mSoapChallenge;

    public PlayReadyLicenseChallenge(byte[] challenge) {
        this.mByteArrayChallenge = challenge;
        this.mSoapChallenge = new String(this.mByteArrayChallenge);
    }

    public String asBase64() {
        try {
            return Base64.encodeBytes(this.mSoapChallenge.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            DLog.exceptionf(e, "Impossible error (UTF-8 is a valid encoding)");
            throw new RuntimeException("Impossible error (UTF-8 is a valid encoding)", e);
        }
    }

    @Override
    public String toString() {
        return this.mSoapChallenge;
    }
}
