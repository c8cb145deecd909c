package com.amazon.avod.content.smoothstream.manifest;

import android.util.Base64;

import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes sure that both the PlayReady header size and the record count of a protection header are accurate.
 */
@Deprecated
public class ProtectionHeaderWithValidation implements ProtectionHeader {
    public final String mEncodedData;
    public final DrmScheme mDrmScheme;

    public ProtectionHeaderWithValidation(
            final String encodedData, final DrmScheme drmScheme) {
        mEncodedData = encodedData;
        mDrmScheme = drmScheme;
    }

    @Override
    public String getBase64EncodedData() {
        return mEncodedData;
    }

    @Override
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    /**
     * Turn the protection headers into a protection header with validation. Use this method
     * when creating protection headers from raw header data.
     *
     * @param originalProtectionHeader
     *        Original protection header.
     * @return A {@link ProtectionHeaderWithValidation}
     */
    public static ProtectionHeader fromRawProtectionHeader(final ProtectionHeader originalProtectionHeader) {
        Preconditions.checkNotNull(originalProtectionHeader, "originalProtectionHeader");
        // Only PlayReady headers are rewritten; any other scheme is returned unchanged.
        if (originalProtectionHeader.getDrmScheme() != DrmScheme.PLAYREADY) {
            DLog.logf("Skip validation because drm scheme is not playready");
            return originalProtectionHeader;
        }

        /*
         * PlayReady header layout (little endian):
         * {
         *   DWORD m_dwLength; ----> 4 bytes
         *   WORD m_wRecordCount; ---> 2 bytes
         *   PlayReady_Record m_Records[m_wRecordCount];
         * }
         *
         * <PlayReady_Record> {
         *   WORD m_wRecordType; ---> 2 bytes
         *   WORD m_wDataLength; ---> 2 bytes
         *   BYTE m_data[m_wDataLength];
         * }
         */

        final byte [] psshBytesWithHeaderLength = Base64.decode(originalProtectionHeader.getBase64EncodedData(),
                Base64.NO_WRAP);
        final ByteBuffer psshWithHeaderLengthBuffer = ByteBuffer.wrap(psshBytesWithHeaderLength);
        psshWithHeaderLengthBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The decoded length is taken as the true header size; the stored length field is checked
        // against it.
        final int playreadyHeaderLength = psshWithHeaderLengthBuffer.capacity();
        //Pssh header at least need 10 bytes which are header length, record count,
        // first record's type and length
        if (playreadyHeaderLength < 10) {
            DLog.logf("Skip validation because pssh header is too short: length->%s", playreadyHeaderLength);
            return originalProtectionHeader;
        }

        final int originalPlayreadyHeaderSize = psshWithHeaderLengthBuffer.getInt();
        // After these reads the position is 6, the start of the first record.
        final short originalPlayreadyRecordCount = psshWithHeaderLengthBuffer.getShort();

        // Make sure there is no issue with header size.
        if (originalPlayreadyHeaderSize != playreadyHeaderLength) {
            int headerRecordCount = 0;
            // Absolute puts leave the position at 6. Only the decoded copy changes; on failure the
            // original header is returned.
            psshWithHeaderLengthBuffer.putInt(0, playreadyHeaderLength);
            DLog.logf("Changed PSSH header length from %s bytes to %s bytes", originalPlayreadyHeaderSize,
                    playreadyHeaderLength);

            // The record count is only recomputed when the stored length was wrong.
            int originalPosition = psshWithHeaderLengthBuffer.position();
            try {
                while (psshWithHeaderLengthBuffer.position() < playreadyHeaderLength) {
                    headerRecordCount++;
                    psshWithHeaderLengthBuffer.getShort();
                    // The length is a signed short. A value above 32767 reads as negative, so
                    // position() throws IllegalArgumentException, which is caught below. A length
                    // past the end is caught the same way.
                    final short recordLength = psshWithHeaderLengthBuffer.getShort();
                    ((Buffer) psshWithHeaderLengthBuffer).position(psshWithHeaderLengthBuffer.position() + recordLength);
                }
                // The recount is written at offset 4, just after the 4-byte length.
                psshWithHeaderLengthBuffer.putShort(4, (short) headerRecordCount);
            } catch (BufferUnderflowException | IllegalArgumentException e) {
                DLog.logf("There is error when trying to validate record count. Returning original protection header");
                return originalProtectionHeader;
            }
            ((Buffer) psshWithHeaderLengthBuffer).position(originalPosition);
        }

        //Make sure the record length is correct if we only have one record in pssh header
        if (originalPlayreadyRecordCount != 1) {
            DLog.logf("Skip validating record length because number of record count is %s",
                    originalPlayreadyRecordCount);
        } else {
            psshWithHeaderLengthBuffer.getShort();
            final short originalRecordLength = psshWithHeaderLengthBuffer.getShort();
            // A single record's data fills everything after the 10 header bytes. Example: 100
            // bytes give 90.
            final int validRecordLength = playreadyHeaderLength - 10;

            if (originalRecordLength != validRecordLength) {
                final short newRecordLength = (short) validRecordLength;
                // Offset 8 is the first record's length field, after length (4), count (2) and
                // type (2).
                psshWithHeaderLengthBuffer.putShort(8, newRecordLength);
                DLog.logf("Changed the only record length from %s bytes to %s bytes",
                        originalRecordLength,
                        newRecordLength);
            }
        }

        // The whole backing array is re-encoded, including any fields rewritten above.
        final String encodedData = Base64.encodeToString(psshWithHeaderLengthBuffer.array(), Base64.NO_WRAP);
        return new ProtectionHeaderWithValidation(encodedData, originalProtectionHeader.getDrmScheme());
    }
}
