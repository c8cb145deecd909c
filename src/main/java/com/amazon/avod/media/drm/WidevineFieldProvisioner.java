/*
 * Provisions a device for Widevine when MediaDrm reports it is not provisioned.
 * handleNotProvisionedException builds a URL from the MediaDrm provisioning request. executePost
 * sends that URL as a POST with no body and reads the whole response. The response is then handed
 * back to the same MediaDrm. A disabled provisioning flag and every network or rejection failure
 * become a DrmLicensingException with FIELD_PROVISIONING_FAILURE.
 */
package com.amazon.avod.media.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Utility class for Widevine provisioning.
 */
public class WidevineFieldProvisioner {
    /**
     * Returns the full response body. IOException propagates, including from getInputStream on
     * HTTP error statuses, and no request body is written.
     */
    public static byte[] executePost(final String url) throws IOException {
        Preconditions.checkNotNull(url, "url");

        URL occurl = null;
        HttpURLConnection connection = null;
        InputStream bufferIn = null;
        try {
            occurl = new URL(url);
            connection = (HttpURLConnection)occurl.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);

            bufferIn = connection.getInputStream();
            final ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads in 1024-byte chunks until read returns -1 at end of stream.
            for (int count = bufferIn.read(buffer); count != -1; count = bufferIn.read(buffer)) {
                bufferOut.write(buffer, 0, count);
            }

            return bufferOut.toByteArray();
        } finally {
            // Runs on success and failure alike, closing the stream before disconnecting.
            if (bufferIn != null) {
                bufferIn.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Attempts to provision the device for Widevine using the provisioning request of the MediaDrm.
     *
     * @throws DrmLicensingException if field provisioning is disabled or fails
     */
    public static void handleNotProvisionedException(final MediaDrm mediaDrm) throws DrmLicensingException {
        // Attached to the exceptions thrown for failed requests or rejected responses.
        final DrmScheme drmScheme = DrmScheme.WIDEVINE;
        Preconditions.checkNotNull(mediaDrm, "mediaDrm");

        // When disabled, this throws before any network call.
        if (!MediaDefaultConfiguration.INSTANCE.mIsWidevineFieldProvisioningEnabled.getValue().booleanValue()) {
            final String msg = "Device is not provisioned for Widevine and field provisioning is disabled!";
            DLog.warnf(msg);
            throw new DrmLicensingException(LicenseError.FIELD_PROVISIONING_FAILURE, msg);
        }

        DLog.warnf("Device Widevine DRM is not provisioned, attempting field provisioning!");
        final MediaDrm.ProvisionRequest provisionRequest = mediaDrm.getProvisionRequest();
        final String defaultUrl = provisionRequest.getDefaultUrl();
        // The request data is turned into a String with the platform default charset and appended
        // to the URL, so it travels in the query rather than the POST body.
        final String provisionUrl = defaultUrl + "&signedRequest=" + new String(provisionRequest.getData());

        try {
            DLog.logf("Executing provision request to Url: %s", defaultUrl);
            byte[] provisionResponse = executePost(provisionUrl);
            DLog.logf("Providing provision response to MediaDrm, length: %s", provisionResponse.length);
            // MediaDrm throws DeniedByServerException if it rejects the response.
            mediaDrm.provideProvisionResponse(provisionResponse);
            DLog.logf("Successfully provisioned device");
        } catch (final IOException ex) {
            throw new DrmLicensingException(LicenseError.FIELD_PROVISIONING_FAILURE, "Failed to execute provisioning request", ex, drmScheme);
        } catch (final DeniedByServerException ex) {
            // Both failure kinds use the same error code; the wrapped cause tells them apart.
            throw new DrmLicensingException(LicenseError.FIELD_PROVISIONING_FAILURE, "Provisioning response rejected by MediaDrm", ex, drmScheme);
        }
    }
}
