/*
 * Holds a licensing server's reply as decoded SOAP text plus a string-keyed map of licensing
 * errors. Callers set the Builder's public fields and call build(). The constructor base64-decodes
 * the SOAP field, so the builder must be given base64 text. A decoding failure surfaces from
 * build() as a RuntimeException.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PlayReadyLicenseResponse {
    public final Map<String, DrmLicensingException> mErrorMap;
    public final String mSoapResponse;

    public static final class Builder {
        public String mSoapResponse;
        public Map<String, DrmLicensingException> mErrorMap;

        private Builder() {
            this.mSoapResponse = null;
            // The error map starts empty rather than null, and build() passes this same map object
            // to the response.
            this.mErrorMap = new HashMap<>();
        }

        public PlayReadyLicenseResponse build() {
            return new PlayReadyLicenseResponse(this.mSoapResponse, this.mErrorMap);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    private PlayReadyLicenseResponse(String soapResponse, Map<String, DrmLicensingException> errorMap) {
        try {
            // A null SOAP field stays null instead of being decoded.
            this.mSoapResponse = soapResponse == null ? null : new String(Base64.decode(soapResponse));
            this.mErrorMap = errorMap;
        } catch (IOException e) {
            DLog.exceptionf(e, "Base64-decoding licensing server response");
            throw new RuntimeException("Base64-decoding licensing server response", e);
        }
    }

    @Override
    public String toString() {
        return this.mSoapResponse;
    }
}
