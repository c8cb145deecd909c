package com.amazon.avod.media.service;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.AdVastManifestDownloadedEvent;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.prs.PlaybackResourcesResponseListener;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;

import javax.annotation.Nonnull;

/**
 * Reports each combined PlaybackResources HTTP result as a QoS event, with the BoltException
 * attached on failure and null on success.
 */
public class GetPlaybackResourcesServiceClient$1 implements PlaybackResourcesResponseListener<PlaybackResourcesWrapper> { 

    public final GetPlaybackResourcesServiceClient serviceClient;
    public final PlaybackEventReporter playbackEventReporter;

    public GetPlaybackResourcesServiceClient$1(
            final GetPlaybackResourcesServiceClient getPlaybackResourcesServiceClient, 
            final PlaybackEventReporter playbackEventReporter) {
        serviceClient = getPlaybackResourcesServiceClient;
        this.playbackEventReporter = playbackEventReporter;
    }

    @Override
    public void onHTTPFailure(@Nonnull final Request<PlaybackResourcesWrapper> request, @Nonnull final BoltException exception, 
            @Nonnull final DownloadStatistics stats) {
        QOSCommunicationService qosCommunicationService = serviceClient.mQOSCommunicationService;
        // The service client may be built without a QoS service, and events are skipped in that
        // case.
        if (qosCommunicationService != null) {
            qosCommunicationService.getEventTransport()
                    .postEvent(new AdVastManifestDownloadedEvent(stats, null, String.valueOf(request.mUrl), exception));
        }
        // Reported on both success and failure, and whether or not a QoS service exists, so it
        // counts requests rather than successes.
        playbackEventReporter.reportMetric(QOSEventName.Information.name(), "CombinedPlaybackResourceRequest", null, null, null);
    }

    @Override
    public void onHTTPSuccess(@Nonnull final Request<PlaybackResourcesWrapper> request, @Nonnull final Response<PlaybackResourcesWrapper> response, 
            @Nonnull final DownloadStatistics stats) {
        QOSCommunicationService qosCommunicationService = serviceClient.mQOSCommunicationService;
        if (qosCommunicationService != null) {
            qosCommunicationService.getEventTransport()
                    .postEvent(new AdVastManifestDownloadedEvent(stats, null, String.valueOf(request.mUrl), null));
        }

        playbackEventReporter.reportMetric(QOSEventName.Information.name(), "CombinedPlaybackResourceRequest", null, null, null);
    }
}
