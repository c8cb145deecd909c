/*
 * Checks that the prioritizing download service dispatches a queued auxiliary-tier request as soon
 * as secondary downloads are turned back on. The shared media dependencies are readied first, and
 * only then is the service built. The test then turns secondary downloads off, feeds in a
 * bandwidth sample and a primary buffer level, and submits the request. The request must sit in
 * the queue map until secondary downloads are enabled, and must leave it once they are. The
 * service's scheduler is shut down in the finally block so its thread does not outlive the test.
 */
package com.amazon.avod.media.downloadservice.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.playback.capability.DeviceIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

/** Dispatch of queued requests by the prioritizing download service. */
@RunWith(RobolectricTestRunner.class)
public class PrioritizingDownloadServiceTest {

    /** A secondary request held back while secondary downloads were off is dispatched once they are on. */
    @Test
    public void enablingSecondaryDownloadsDispatchesQueuedSecondaryRequest() {
        final MediaSystemSharedDependencies dependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        // The latch is started and completed at once, so any wait on it goes straight through.
        dependencies.mInitializationLatch.start(30, TimeUnit.SECONDS);
        // The device identity is a proxy whose every method returns null.
        dependencies.mDeviceIdentity = none(DeviceIdentity.class);
        dependencies.mInitializationLatch.complete();
        final PrioritizingDownloadService service = new PrioritizingDownloadService();
        try {
            service.restrictBackgroundDownloads(true);
            service.enableSecondaryDownloads(false, false);
            // An 8,000,000 bandwidth sample and a 10-minute primary buffer give the service
            // bandwidth and buffer state before the request arrives.
            service.mDownloadServiceStatsTracker.mBandwidthSampleAggregator.addSample(8_000_000);
            service.updatePrimaryContentBufferInNanos(TimeUnit.MINUTES.toNanos(10));
            final DownloadRequest request = new BasicDownloadRequest("http://localhost:1/aux",
                    (stream, bytesToRead) -> { }, none(DownloadListener.class), TimeUnit.SECONDS.toNanos(10),
                    new DownloadRequestPriority(PriorityTier.AUXILIARY, 1000, 0), false, false);
            service.submitDownloadRequest(request, false);
            // The request is looked for among the map's values, not its keys.
            assertTrue(service.mQueuedRequests.mQueuedRequests.containsValue(request));

            service.enableSecondaryDownloads(true, false);

            assertFalse(service.mQueuedRequests.mQueuedRequests.containsValue(request));
            // Cancelled so that no download is left running once the request has been dispatched.
            service.cancelDownloadRequest(request);
        } finally {
            service.mScheduler.shutdownNow();
        }
    }

    /**
     * Builds a dynamic proxy of an interface whose every method returns null. For a method with a
     * primitive return type that null makes the call throw, so the proxy only suits methods that
     * return objects or void.
     */
    private static <T> T none(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
    }
}
