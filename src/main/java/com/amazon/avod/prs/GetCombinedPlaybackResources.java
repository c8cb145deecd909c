/*
 * Fetches playback resources from PRSv2. When configuration enables it and lists resources PRSv2
 * cannot supply, it also asks PRSv1 in parallel for just those resources and merges the v1 result
 * into the v2 wrapper. Each inner callable builds its request from its own provider and runs it
 * synchronously on the shared service client. A failed or timed-out v2 call fails the whole fetch,
 * while a failed v1 call only drops the extra resources. Each parallel fetch gets its own
 * two-thread executor, which is shut down however the call ends.
 */
package com.amazon.avod.prs;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.PlaybackResourcesV2Config;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.playbackresourcev2.PlaybackResourcesV2Wrapper;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GetCombinedPlaybackResources {
    public final ServiceClient mServiceClient;

    public final PlaybackResourcesV2Config mPlaybackResourcesV2Config;

    public final GetPlaybackResourcesRequestProvider mRequestProviderV1;

    public final GetPlaybackResourcesV2RequestProvider mRequestProviderV2;

    /**
     * Inner class, so it can reach the outer v1 provider and service client. It requests only
     * mDesiredResourceSet, which get fills with the resources v2 does not support.
     */
    public final class GetV1PlaybackResources implements Callable<Response<PlaybackResourcesWrapper>> {
        public final PRSV2ResourceRequest mResourceRequest;
        public final Set<Resource> mDesiredResourceSet;

        public GetV1PlaybackResources(final PRSV2ResourceRequest prsV2ResourceRequest, final Set<Resource> prsV2UnsupportedResourceEnumSet) {
            mResourceRequest = checkNotNull(prsV2ResourceRequest, "prsV2ResourceRequest");
            mDesiredResourceSet = checkNotNull(prsV2UnsupportedResourceEnumSet, "prsV2UnsupportedResourceSet");
        }

        @Override
        public Response<PlaybackResourcesWrapper> call() throws Exception {
            // Streaming maps to the device Streaming type and every other consumption type maps to
            // Download. Validation requests use ImmediateConsumption and all others use
            // CacheResources.
            final Request<PlaybackResourcesWrapper> requestV1 = mRequestProviderV1.buildRequest(
                    mResourceRequest.mTitleId,
                    mResourceRequest.mVideoMaterialType,
                    (mResourceRequest.mConsumptionType == ConsumptionType.Streaming)
                            ? com.amazon.atvplaybackdevice.types.ConsumptionType.Streaming
                            : com.amazon.atvplaybackdevice.types.ConsumptionType.Download,
                    mResourceRequest.mForValidation ? ResourceUsage.ImmediateConsumption : ResourceUsage.CacheResources,
                    mDesiredResourceSet,
                    NoAdditionalParams.INSTANCE,
                    mResourceRequest.mSessionContext
            );

            // Returns the response unexamined; get checks it for an exception.
            return mServiceClient.<PlaybackResourcesWrapper>executeSync(requestV1);
        }
    }

    /**
     * Runs the full v2 request on a pool thread so that it overlaps the v1 call.
     */
    public final class GetV2PlaybackResources implements Callable<Response<PlaybackResourcesV2Wrapper>> {
        public final PRSV2ResourceRequest mResourceRequest;

        public GetV2PlaybackResources(final PRSV2ResourceRequest prsV2ResourceRequest) {
            mResourceRequest = checkNotNull(prsV2ResourceRequest, "prsV2ResourceRequest");
        }

        @Override
        public Response<PlaybackResourcesV2Wrapper> call() throws Exception {
            final Request<PlaybackResourcesV2Wrapper> requestV2 = mRequestProviderV2.buildRequest(mResourceRequest);

            return mServiceClient.<PlaybackResourcesV2Wrapper>executeSync(requestV2);
        }
    }

    public GetCombinedPlaybackResources(final GetPlaybackResourcesRequestProvider requestProviderV1, final GetPlaybackResourcesV2RequestProvider requestProviderV2) {
        // The service client and the config both come from process-wide singletons, not from the
        // caller.
        final ServiceClient serviceClient = ServiceClient.SingletonHolder.sInstance;

        final PlaybackResourcesV2Config prsV2Config = PlaybackResourcesV2Config.SingletonHolder.INSTANCE;

        mServiceClient = checkNotNull(serviceClient, "serviceClient");
        mPlaybackResourcesV2Config = checkNotNull(prsV2Config, "playbackResourcesV2Config");
        mRequestProviderV1 = checkNotNull(requestProviderV1, "requestProviderV1");
        mRequestProviderV2 = checkNotNull(requestProviderV2, "requestProviderV2");
    }

    public PlaybackResourcesV2Wrapper get(final PRSV2ResourceRequest prsV2ResourceRequest) throws BoltException, InterruptedException, ExecutionException, TimeoutException, ContentException {
        // Configuration is read on every call, so a change to the flag or to the unsupported list
        // takes effect on the next get.
        final boolean useV1ForUnsupportedResources = mPlaybackResourcesV2Config.mShouldCallPRSV1ForUnsupportedResources.getValue().booleanValue();

        final Set<Resource> prsV2UnsupportedResourceEnumSet = mPlaybackResourcesV2Config.translateStringSetToEnumSet(Resource.class,
                mPlaybackResourcesV2Config.mPRSV2UnsupportedResourceSet);

        checkNotNull(prsV2ResourceRequest, "prsV2ResourceRequest");
        checkNotNull(prsV2UnsupportedResourceEnumSet, "prsV2UnsupportedResourceSet");

        // Single-call path, taken when v1 fallback is off or nothing is listed as unsupported:
        // only PRSv2 is called, on the caller's thread, with no executor timeout.
        if (!useV1ForUnsupportedResources || prsV2UnsupportedResourceEnumSet.isEmpty()) {
            final Request<PlaybackResourcesV2Wrapper> requestV2 = mRequestProviderV2.buildRequest(prsV2ResourceRequest);
            final Response<PlaybackResourcesV2Wrapper> responseV2 = mServiceClient.executeSync(requestV2);
            final PlaybackResourcesV2Wrapper wrapperV2;
            if (responseV2.hasException()) {
                DLog.exceptionf(responseV2.mException, "Fail to get playback resources from PRSv2");
                // The exception carried in the response is logged and then rethrown to the caller.
                throw responseV2.mException;
            } else {
                wrapperV2 = responseV2.mValue;
                return wrapperV2;
            }
        }

        // PRSv2 and PRSv1 are queried in parallel; PRSv1 supplies the resources PRSv2 does not support
        final ScheduledExecutorBuilder executorBuilder = ScheduledExecutorBuilder.newBuilderFor(this);
        // Two threads let the v2 and v1 calls run at the same time instead of queuing.
        executorBuilder.withFixedThreadPoolSize(2);
        Preconditions.checkArgument(Thread.MAX_PRIORITY > 0, "threadPriority <=0 (%s)", Thread.MAX_PRIORITY);
        executorBuilder.mThreadPriority = Thread.MAX_PRIORITY;
        // Creates a new executor on every call; the finally block below is what releases its
        // threads.
        final ScheduledThreadPoolExecutor prsThreadExecutor = executorBuilder.build();

        // Both tasks start without waiting for each other, and v1 receives only the resources v2
        // cannot supply.
        final Future<Response<PlaybackResourcesV2Wrapper>> prsV2Future = prsThreadExecutor.submit(new GetV2PlaybackResources(prsV2ResourceRequest));
        final Future<Response<PlaybackResourcesWrapper>> prsV1Future = prsThreadExecutor.submit(new GetV1PlaybackResources(prsV2ResourceRequest, prsV2UnsupportedResourceEnumSet));

        try {
            final Response<PlaybackResourcesV2Wrapper> responseV2;
            try {
                // Waits up to the v2 timeout. For example, with 3000 ms, a v2 call still running
                // after 3 s throws TimeoutException, which is logged and rethrown, and the finally
                // block then cancels both tasks.
                responseV2 = prsV2Future.get(mPlaybackResourcesV2Config.getPRSV2ExecutorTimeoutMilliseconds(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException prsV2Exception) {
                DLog.exceptionf(prsV2Exception, "Fail to get playback resources from PRSv2");
                throw prsV2Exception;
            }

            final PlaybackResourcesV2Wrapper wrapperV2;
            // An HTTP-level failure carried in the response is also fatal, because v2 supplies the
            // base wrapper.
            if (responseV2.hasException()) {
                DLog.exceptionf(responseV2.mException, "Fail to get playback resources from PRSv2");
                throw responseV2.mException;
            } else {
                wrapperV2 = responseV2.mValue;
            }

            final Response<PlaybackResourcesWrapper> responseV1;
            try {
                // The v1 timeout starts only after v2 has finished. Since v1 has been running the
                // whole time, its effective budget is the v2 wait plus this timeout.
                responseV1 = prsV1Future.get(mPlaybackResourcesV2Config.getPRSV1ExecutorTimeoutMilliseconds(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException prsV1Exception) {
                // Any v1 failure falls back to the v2-only result instead of throwing.
                DLog.exceptionf(prsV1Exception, "Fail to get playback resources from PRSv1, returning raw PRSv2 response");
                return wrapperV2;
            }

            final PlaybackResourcesWrapper wrapperV1;
            if (responseV1.hasException()) {
                DLog.exceptionf(responseV1.mException, "Fail to get playback resources from PRSv1, returning raw PRSv2 response");
                return wrapperV2;
            } else {
                wrapperV1 = responseV1.mValue;
                DLog.logf("Combining PRSv2 response with PRSv1 response");
            }

            // Merges the v1 data into the v2 wrapper in place, and that same wrapper is returned.
            wrapperV2.update(wrapperV1);

            return wrapperV2;
        } finally {
            // shutdownNow interrupts any request still running, such as v1 after a v2 failure, and
            // frees the pool threads on every exit path.
            prsThreadExecutor.shutdownNow();
        }
    }
}
