/*
 * Network-backed implementation of GetPlaybackResources. It checks every argument except the
 * listener, has the injected provider build a v1 request, and executes it synchronously on the
 * process-wide service client. It notifies the listener when one is given, then returns the
 * wrapper or throws the exception carried in the response.
 */
package com.amazon.avod.prs;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;

import java.util.Map;
import java.util.Set;

public class GetPlaybackResourcesFromNetwork implements GetPlaybackResources {
    public final ServiceClient mServiceClient;

    public final GetPlaybackResourcesRequestProvider mRequestProvider;

    public GetPlaybackResourcesFromNetwork(final GetPlaybackResourcesRequestProvider requestProvider) {
        ServiceClient serviceClient;
        serviceClient = ServiceClient.SingletonHolder.sInstance;

        mServiceClient = checkNotNull(serviceClient, "serviceClient");
        mRequestProvider = checkNotNull(requestProvider, "requestProvider");
    }

    @Override
    public PlaybackResourcesWrapper get(String titleId, VideoMaterialType videoMaterialType,
            ConsumptionType consumptionType, ResourceUsage resourceUsage,
            Set<Resource> desiredResources, AdditionalParams additionalParams,
            Map<String, String> sessionContext,
            PlaybackResourcesResponseListener responseListener)
            throws BoltException {
        // Every input except responseListener must be non-null; a null throws a
        // NullPointerException naming the argument before any request is built.
        checkNotNull(titleId, "titleId");
        checkNotNull(videoMaterialType, "videoMaterialType");
        checkNotNull(consumptionType, "consumptionType");
        checkNotNull(resourceUsage, "resourceUsage");
        checkNotNull(desiredResources, "desiredResources");
        checkNotNull(additionalParams, "additionalParams");
        checkNotNull(sessionContext, "sessionContext");

        final Request<PlaybackResourcesWrapper> request =
                mRequestProvider.buildRequest(titleId, videoMaterialType, consumptionType,
                        resourceUsage, desiredResources, additionalParams, sessionContext);

        // Blocks the caller's thread until a response arrives; a failure is then read from the
        // response below.
        Response<PlaybackResourcesWrapper> response = mServiceClient.executeSync(request);

        if (response.hasException()) {
            if (responseListener != null) {
                // The listener is called before the throw, so it sees the request, the error and
                // the download statistics even if the caller's catch discards them.
                responseListener.onHTTPFailure(request, response.mException, response.mDownloadStatistics);
            }
            throw response.mException;
        } else {
            if (responseListener != null) {
                // The success callback receives the whole response, not only its value, before the
                // value is returned.
                responseListener.onHTTPSuccess(request, response, response.mDownloadStatistics);
            }
            return response.mValue;
        }
    }
}
