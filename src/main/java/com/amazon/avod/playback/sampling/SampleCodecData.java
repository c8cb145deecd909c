package com.amazon.avod.playback.sampling;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Locale;

/** Codec specific data. */
public class SampleCodecData
{
    /**
     * The three arrays are kept as passed in, not copied, so later writes by the caller show in
     * equals, hashCode and toString.
     */
    public final byte[] mData;
    public final byte[] mSpsBytes;
    public final byte[] mPpsBytes;

    /**
     * Construct out of raw data, with the codec specific bytes SPS and PPS that are explicitly set.
     */
    public SampleCodecData(final byte[] rawData, final byte[] spsBytes, final byte[] ppsBytes) {
        mData = Preconditions.checkNotNull(rawData, "rawData");
        mSpsBytes = Preconditions.checkNotNull(spsBytes, "spsBytes");
        mPpsBytes = Preconditions.checkNotNull(ppsBytes, "ppsBytes");
    }


    /**
     * Convert a hex string into a byte array.
     */
    public static byte[] convertHexStringToByteArray(final String s) {
        final int len = s.length();
        // Two hex characters make one byte. With an odd length the last character is dropped, so
        // "0a1" gives the single byte 0x0a.
        final byte[] data = new byte[len / 2];
        for (int i = 1; i < len; i += 2) {
            // The first digit goes into the top nibble, so "1f" gives (1 << 4) + 15 = 31.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i - 1), 16) << 4) + Character
                    .digit(s.charAt(i), 16));
        }
        return data;
    }

    /**
     * Make a SampleCodecData out of a hex encoded string.
     *
     * The string is split on the "00000001" start code.  When there are at least three parts, the
     * second and third parts, each prefixed with the start code again, are taken as the SPS and
     * PPS respectively; otherwise both are empty.
     */
    public static SampleCodecData fromHexString(final String codecPrivateData) {
        Preconditions.checkNotNull(codecPrivateData, "codecPrivateData");
        final byte[] fullData = convertHexStringToByteArray(codecPrivateData);
        byte[] pps = new byte[0];
        byte[] sps = new byte[0];
        final String headerCode = "00000001";
        // A leading start code leaves part 0 empty, so "00000001AA00000001BB" splits to ["", "AA",
        // "BB"].
        final String[] spsAndPpsBytes = codecPrivateData.split(headerCode);
        if (spsAndPpsBytes.length >= 3) {
            // Split removes the start code, so it is put back in front of each part.
            sps = convertHexStringToByteArray(headerCode + spsAndPpsBytes[1]);
            pps = convertHexStringToByteArray(headerCode + spsAndPpsBytes[2]);
        }
        return new SampleCodecData(fullData, sps, pps);
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof SampleCodecData)) {
            return false;
        }

        final SampleCodecData other = (SampleCodecData) object;
        return Arrays.equals(mData, other.mData) && Arrays.equals(mPpsBytes, other.mPpsBytes)
                && Arrays.equals(mSpsBytes, other.mSpsBytes);
    }

    @Override
    public int hashCode() {
        // The hash uses only mData. Equal objects always share mData, so this stays consistent
        // with equals.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(mData.length * 2);
        for (int i = 0; i < mData.length; i++) {
            // Negative bytes format as unsigned, so each byte gives exactly two lowercase digits.
            sb.append(String.format(Locale.US, "%02x", mData[i]));
        }
        return sb.toString();
    }
}
