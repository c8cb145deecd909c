/*
 * Wraps a PlayReady key ID kept as base64 text that should decode to exactly 16 bytes. fromBase64
 * checks that length before constructing, but the public constructor does not. For an unchecked
 * bad value, toString therefore throws IllegalStateException. Equality and hashing compare the
 * base64 text, not the decoded bytes. toString re-decodes the bytes on every call.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public class PlayReadyKeyID {
    public final String mBase64KeyID;

    public PlayReadyKeyID(String base64KeyID) {
        this.mBase64KeyID = base64KeyID;
    }

    /**
     * Logs and returns null both when decoding throws and when the length is not 16, so callers
     * cannot tell the two cases apart.
     */
    public static byte[] base64ToByteArray(String base64KeyId) {
        try {
            byte[] keyIdBytes = Base64.decode(base64KeyId);
            if (keyIdBytes.length == 16) {
                return keyIdBytes;
            }
            DLog.warnf("Base64 PlayReady Key ID \"%s\" decodes to %s bytes (should be %s)", base64KeyId, keyIdBytes.length, 16);
            return null;
        } catch (IOException e) {
            DLog.warnf("Decoding base64-encoded PlayReady Key ID \"%s\": %s", base64KeyId, e.getMessage());
            return null;
        }
    }

    public static PlayReadyKeyID fromBase64(String base64KeyId) {
        Objects.requireNonNull(base64KeyId);
        boolean condition = base64ToByteArray(base64KeyId) != null;
        Preconditions.checkArgument(condition);
        return new PlayReadyKeyID(base64KeyId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof PlayReadyKeyID)) {
            return false;
        }
        return com.google.common.base.Objects.equal(this.mBase64KeyID, ((PlayReadyKeyID) obj).mBase64KeyID);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.mBase64KeyID});
    }

    /**
     * Formats the key ID as a GUID; the first three groups are stored little-endian.
     */
    @Override
    public String toString() {
        byte[] bytes = base64ToByteArray(this.mBase64KeyID);
        boolean condition = bytes != null;
        Preconditions.checkState(condition);
        long[] ubytes = new long[16];
        // Masking with 0xff maps signed bytes to 0..255, so the shifts below carry no sign bits.
        for (int i = 0; i < bytes.length; i++) {
            ubytes[i] = (long) (bytes[i] & 0xff);
        }
        // Example: bytes 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10 print as
        // 04030201-0605-0807-090A-0B0C0D0E0F10; the first three groups are byte-reversed and the
        // last eight bytes keep their order.
        return String.format(Locale.US, "%08X-", (ubytes[0] | (ubytes[1] | (ubytes[2] | (ubytes[3] << 8)) << 8) << 8)) + String.format(Locale.US, "%04X-", (ubytes[4] | (ubytes[5] << 8))) + String.format(Locale.US, "%04X-", (ubytes[6] | (ubytes[7] << 8))) + String.format(Locale.US, "%02X", new Object[]{Long.valueOf(ubytes[8])}) + String.format(Locale.US, "%02X-", new Object[]{Long.valueOf(ubytes[9])}) + String.format(Locale.US, "%02X", new Object[]{Long.valueOf(ubytes[10])}) + String.format(Locale.US, "%02X", new Object[]{Long.valueOf(ubytes[11])}) + String.format(Locale.US, "%02X", new Object[]{Long.valueOf(ubytes[12])}) + String.format(Locale.US, "%02X", new Object[]{Long.valueOf(ubytes[13])}) + String.format(Locale.US, "%02X", new Object[]{Long.valueOf(ubytes[14])}) + String.format(Locale.US, "%02X", new Object[]{Long.valueOf(ubytes[15])});
    }
}
