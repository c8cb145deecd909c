package com.amazon.avod.content;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.drm.widevine.WidevineHeader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.Base64;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.google.protobuf.Internal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * The {@link KeyRotationState} is a simple abstraction for tracking the state of Key Identifiers within playback sessions.
 * <p>
 * Invoke {@link KeyRotationState#checkKeyRotated(ProtectionHeader, boolean)} with the most recent headers for either audio or
 * video (boolean isVideo flag) to find out whether the key has rotated.
 * </p>
 */
public class KeyRotationState {

    // ----- Data Members -----
    /**
     * A flag to indicate if the state has been initialized.
     */
    public volatile boolean mIsInitialized = false;

    /**
     * The identifier of the current protection header from the previous manifest refresh.
     */
    public volatile String mVideoPsshIdentifier;

    /**
     * The identifier of the current protection header for audio from the previous manifest refresh.
     */
    public volatile String mAudioPsshIdentifier;

    // ----- Method Definitions -----

    /**
     * Checks if the key ids need rotation.
     *
     * @param videoPssh PSSH data from the stream.
     * @param isVideo   True if the given PSSH is from a video stream, false if audio.
     *
     * @return True if the key needs rotation, false otherwise.
     * @throws IOException thrown upon some failure parsing the protection headers
     */
    public boolean checkKeyRotated(final ProtectionHeader videoPssh, final boolean isVideo) throws IOException {
        // Before initialisation nothing counts as rotated, so headers seen before then never
        // report a rotation.
        if (!mIsInitialized) {
            return false;
        }

        // Audio and video keep separate identifiers, so a change on one track type does not mark
        // the other as rotated.
        final String oldPssh = isVideo ? mVideoPsshIdentifier : mAudioPsshIdentifier;
        // When no identifier has been recorded yet, any non-null header counts as a rotation.
        if (oldPssh == null) {
            return videoPssh != null;
        }

        // A null header never reports a rotation. Otherwise the stored identifier is compared with
        // one freshly parsed from the header, and that parsing can throw.
        return videoPssh != null && !oldPssh.equals(getIdentifierFromPSSH(videoPssh));
    }


    /**
     * Get identifier of PSSH.
     *
     * @param pssh of the given content.
     *
     * @return identifier from the PSSH.
     */
    public String getIdentifierFromPSSH(final ProtectionHeader pssh) throws IOException {
        // A null pssh throws NullPointerException. Only Widevine and PlayReady are accepted, and
        // any other scheme throws IllegalArgumentException.
        final DrmScheme drmScheme = Preconditions.checkNotNull(pssh, "pssh").getDrmScheme();
        Preconditions.checkArgument(drmScheme == DrmScheme.WIDEVINE || drmScheme == DrmScheme.PLAYREADY,
                "Unrecognized DrmScheme:%s", drmScheme);
        
        String keyId;
        if (drmScheme == DrmScheme.PLAYREADY) {
            try {
                // PlayReady header data is base64 of UTF-16LE XML. The key id is the text after
                // the first <KID> and before the next </KID>.
                final String utf8String = new String(
                    BaseEncoding.base64().decode(pssh.getBase64EncodedData()), "UTF-16LE");
                final String keyIdStartTag = "<KID>";
                final String keyIdEndTag = "</KID>";
                // If there is no <KID> tag, index [1] throws and the catch uses the whole base64
                // payload as the identifier instead.
                keyId = utf8String.split(keyIdStartTag)[1].split(keyIdEndTag)[0];
            } catch (IllegalStateException | UnsupportedEncodingException | IndexOutOfBoundsException e) {
                // We failed to parse out a key id from the PlayReady header, assume the key id and protection data
                // are one and the same.
                keyId = pssh.getBase64EncodedData();
            }
        } else {
            byte[] cencPSSHData = Base64.decode(pssh.getBase64EncodedData());
            WidevineHeader.WidevineCencHeader header = WidevineHeader.WidevineCencHeader.parseFrom(cencPSSHData);
            // Only the first key id in the Widevine header takes part in the comparison.
            ByteString rawBytes = header.keyId_.get(0);
            byte[] bytes;
            int size = rawBytes.size();
            if (size == 0) {
                bytes = Internal.EMPTY_BYTE_ARRAY;
            } else {
                bytes = new byte[size];
                rawBytes.copyTo(bytes, /* offset= */ 0, /* targetOffset= */ 0, size);
            }
            StringBuilder data = new StringBuilder();

            for (byte bytesInTheArray : bytes) {
                // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned:
                // bytes 0x0A and 0xFF give "0aff". An empty key id gives an empty string.
                data.append(String.format(Locale.US, "%02x", bytesInTheArray));
            }

            keyId = data.toString();
        }
        
        return keyId;
    }

}
