package com.amazon.avod.prs;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;

/**
 * This class is helper class for PRS v2 API V2.
 * It has method that allow other handler classes to fetch resources from GetPlaybackResourceV2 API.
 */
public class GetPlaybackResourcesV2 {
    public final ServiceClient mServiceClient;
    public final GetPlaybackResourcesV2RequestProvider mRequestProvider;

    /**
     * This class can retrieve playback resources from the PlaybackResourcesV2 service.
     *
     * @param requestProvider An implementation of {@link GetPlaybackResourcesV2RequestProvider}
     *                        for calling v2 PRS api.
     */
    public GetPlaybackResourcesV2(final GetPlaybackResourcesV2RequestProvider requestProvider) {
        // The service client comes from the process-wide singleton. Construction fails with a
        // NullPointerException if that instance has not been set yet.
        mServiceClient = Preconditions.checkNotNull(ServiceClient.SingletonHolder.sInstance, "serviceClient");
        mRequestProvider = Preconditions.checkNotNull(requestProvider, "requestProvider");
    }

    /**
     * Passes request object to the {@link GetPlaybackResourcesV2RequestProvider} instance for building underlying HTTP request.
     * Request creation can throw {@link ContentException}, which is propagated to the caller.
     *
     * <P>Throws Bolt specific {@link BoltException}. This should be caught and is reserved for HTTP specific failures.
     * Other failures are propagated to callers.
     *
     * @param prsv2ResourceRequest a {@link PRSV2ResourceRequest} object with request parameters for creating resourceQueryParams
     * @return PlaybackResourcesV2Wrapper object with those parsed resources.
     * @throws BoltException for underlying HTTP errors.
     */
    public PlaybackResourcesV2Wrapper get(final PRSV2ResourceRequest prsv2ResourceRequest) throws BoltException, ContentException {
        Preconditions.checkNotNull(prsv2ResourceRequest, "prsv2ResourceRequest");

        final Request<PlaybackResourcesV2Wrapper> httpRequest = mRequestProvider.buildRequest(prsv2ResourceRequest);

        // Runs synchronously, so this call blocks the calling thread until a response or failure
        // arrives.
        final Response<PlaybackResourcesV2Wrapper> httpResponse = mServiceClient.executeSync(httpRequest);
        // The listener is optional. When it is null, no notification is sent.
        final PlaybackResourcesResponseListener listener = prsv2ResourceRequest.mResponseListener;

        if (httpResponse.hasException()) {
            if (listener != null) {
                // The listener is told about the failure before the exception is rethrown, so it
                // sees failures that the caller also receives.
                listener.onHTTPFailure(httpRequest, httpResponse.mException, httpResponse.mDownloadStatistics);
            }
            throw httpResponse.mException;
        } else {
            if (listener != null) {
                listener.onHTTPSuccess(httpRequest, httpResponse, httpResponse.mDownloadStatistics);
            }
            // This holds the value produced by the response parser that was set on the request.
            return httpResponse.mValue;
        }
    }
}
