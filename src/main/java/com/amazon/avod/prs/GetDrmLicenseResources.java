/*
 * Performs one DRM license request synchronously. The injected provider builds the request and the
 * process-wide service client executes it. The request's own listener, if it has one, is told of
 * success or failure before the value is returned or the error is thrown.
 */
package com.amazon.avod.prs;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;

public class GetDrmLicenseResources {
    public final ServiceClient mServiceClient;

    public final GetDrmLicenseResourcesRequestProvider mRequestProvider;

    public GetDrmLicenseResources(final GetDrmLicenseResourcesRequestProvider getDrmLicenseResourcesRequestProvider) {
        final ServiceClient serviceClient = ServiceClient.SingletonHolder.sInstance;

        checkNotNull(getDrmLicenseResourcesRequestProvider, "getDrmLicenseResourcesRequestProvider");
        mRequestProvider = getDrmLicenseResourcesRequestProvider;

        mServiceClient = checkNotNull(serviceClient, "serviceClient");
    }

    public PlaybackResourcesV2Wrapper get(final PrsV2DrmLicenseRequest prsDrmLicenseRequest) throws BoltException {
        checkNotNull(prsDrmLicenseRequest, "prsv2ResourceRequest");

        final Request<PlaybackResourcesV2Wrapper> request = mRequestProvider.buildRequest(prsDrmLicenseRequest);

        Response<PlaybackResourcesV2Wrapper> response = mServiceClient.executeSync(request);

        // The listener comes from the request itself and may be null; in that case notification is
        // skipped, but the result and the exception behave the same.
        final PlaybackResourcesResponseListener responseListener = prsDrmLicenseRequest.getResponseListener();
        if (response.hasException()) {
            if (responseListener != null) {
                // The listener is notified before the throw, so it sees the request, the exception
                // and the download statistics even if the caller drops the exception.
                responseListener.onHTTPFailure(request, response.mException, response.mDownloadStatistics);
            }
            throw response.mException;
        } else {
            if (responseListener != null) {
                // The success callback receives the whole response, not only the value.
                responseListener.onHTTPSuccess(request, response, response.mDownloadStatistics);
            }
            return response.mValue;
        }
    }
}
