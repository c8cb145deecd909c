/*
 * Parses a base64 PlayReady header object into its UTF-16LE XML text and the key ID found between
 * KID tags. fromBase64 decodes the bytes, skips a 10-byte binary prefix, decodes the rest as XML
 * and extracts the key ID. On any failure it logs and returns null, so callers must check the
 * result. A built header keeps the original base64, the key ID and the XML.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class PlayReadyHeader {
    public final String mHeaderAsBase64;
    public final PlayReadyKeyID mKeyID;
    public final String mXMLString;

    public PlayReadyHeader(String headerAsBase64, PlayReadyKeyID keyID, String xmlContents) {
        this.mHeaderAsBase64 = headerAsBase64;
        this.mKeyID = keyID;
        this.mXMLString = xmlContents;
    }

    public static PlayReadyHeader fromBase64(String base64Form) {
        try {
            byte[] headerBytes = Base64.decode(base64Form);
            // Fewer than 10 bytes cannot hold the prefix, and the String construction below would
            // get a negative length.
            if (headerBytes.length < 10) {
                DLog.errorf("PlayReady header too small (%s bytes), base64Form: %s", headerBytes.length, base64Form);
                return null;
            }
            // The XML follows a 10-byte binary prefix
            String xmlContents = new String(headerBytes, 10, headerBytes.length - 10, "UTF-16LE");
            int keyIdStartIndex = xmlContents.indexOf("<KID>");
            int keyIdEndIndex = xmlContents.indexOf("</KID>");
            // The 5 is the length of the opening tag; requiring end >= start + 5 rejects a closing
            // tag placed before the opening one.
            if (keyIdStartIndex >= 0 && keyIdEndIndex >= 0 && keyIdEndIndex >= keyIdStartIndex + 5) {
                return new PlayReadyHeader(base64Form, PlayReadyKeyID.fromBase64(xmlContents.substring(keyIdStartIndex + 5, keyIdEndIndex)), xmlContents);
            }
            DLog.errorf("Could not find Key ID in PlayReady header, base64Form: %s", base64Form);
            return null;
        } catch (UnsupportedEncodingException e) {
            DLog.exceptionf(e, String.format(Locale.US, "Impossible error (UTF-16LE is a valid encoding), base64Form: %s", base64Form));
            return null;
        } catch (IOException | IllegalArgumentException e) {
            DLog.warnf("Error parsing PlayReady header object: %s, base64Form: %s", e.getMessage(), base64Form);
            return null;
        }
    }

    public String getKeyIDAsString() {
        return this.mKeyID.toString();
    }

    @Override
    public String toString() {
        return this.mXMLString;
    }
}
