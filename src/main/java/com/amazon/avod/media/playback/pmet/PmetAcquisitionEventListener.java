/*
 * Reports live-playback download timings and video fragment quality as pmet metrics, driven by
 * content management events delivered through a Guava-style event bus. The constructor reads three
 * on/off switches from the reporting config singleton once, so later config changes do not affect
 * an existing listener. initialize registers this object on the bus so the two @Subscribe handlers
 * start receiving events, and terminate unregisters it. One handler times live manifest downloads.
 * The other times live audio and video fragment downloads and counts video fragments by resolution
 * band, all through the shared metric reporter singleton.
 */
package com.amazon.avod.media.playback.pmet;

import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.VideoResolution.ResolutionBand;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.EnumeratedPlaybackPmetMetrics;
import com.amazon.avod.pmet.PlaybackPmetMetric;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.pmet.PlaybackPmetReportingConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.TimeUnit;

/**
 * Listens to content management events and reports its own pmet metric.
 */
public class PmetAcquisitionEventListener implements MediaEventReporter {
    public final ContentManagementEventBus mEventBus;
    public final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

    // Event reporting control (on/off)
    public final boolean mIsFragmentDownloadPmetReportingEnabled;
    public final boolean mIsFragmentQualityPmetReportingEnabled;
    public final boolean mIsManifestDownloadPmetReportingEnabled;

    /**
     * TimeUnit.toMillis truncates, so 1,999,999 ns reported as latency becomes 1 ms.
     */
    public final TimeUnit mNanoConverter = TimeUnit.NANOSECONDS;

    public PmetAcquisitionEventListener(final ContentManagementEventBus eventBus) {
        final PlaybackPmetMetricReporter playbackPmetMetricReporter = PlaybackPmetMetricReporter.SingletonHolder.INSTANCE;
        final PlaybackPmetReportingConfig playbackPmetReportingConfig = PlaybackPmetReportingConfig.SingletonHolder.INSTANCE;
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mPlaybackPmetMetricReporter = Preconditions.checkNotNull(playbackPmetMetricReporter,
                "playbackPmetMetricReporter");

        Preconditions.checkNotNull(playbackPmetReportingConfig, "playbackPmetReportingConfig");
        mIsFragmentDownloadPmetReportingEnabled = playbackPmetReportingConfig.mIsFragmentDownloadPmetReportingEnabled.getValue();
        mIsFragmentQualityPmetReportingEnabled = playbackPmetReportingConfig.mIsFragmentQualityPmetReportingEnabled.getValue();
        mIsManifestDownloadPmetReportingEnabled = playbackPmetReportingConfig.mIsManifestDownloadPmetReportingEnabled.getValue();
    }


    @Subscribe
    public void handleNewContentDownloadedEvent(final NewContentDownloadedEvent newContentDownloadedEvent) {
        // The switch is checked first so that, when it is off, the URL and content type are never
        // read.
        if (!mIsManifestDownloadPmetReportingEnabled) {
            // Manifest Download Pmet reporting is turned off, return immediately.
            return;
        }
        final String url = newContentDownloadedEvent.mContentUrl.url;
        // A URL counts as a manifest by suffix or query form, for example "a/b.mpd", "a/b.mpd?x=1"
        // or "a/b.ism"; any other URL, such as a fragment, is ignored here.
        final boolean isManifestFile = url.endsWith(".mpd")
                || url.contains(".mpd?")
                || url.endsWith(".ism")
                || url.endsWith(".ism?");
        // Only live content is timed, so the pivot below is fixed to LIVE.
        if (isManifestFile && ContentType.isLive(newContentDownloadedEvent.mContentType)) {
            final DownloadStatistics downloadStatistics = newContentDownloadedEvent.mDownloadStatistics;
            final PlaybackPmetMetric metric = PlaybackPmetMetric.MANIFEST_DOWNLOAD;
            final ContentTypePivot contentTypePivot = ContentTypePivot.LIVE;
            final String cdnName = newContentDownloadedEvent.mContentUrl.cdnName;
            final String origin = newContentDownloadedEvent.mContentUrl.origin;
            final long latency = mNanoConverter.toMillis(downloadStatistics.mLatencyInNanoseconds);
            final long totalDownloadTime = mNanoConverter.toMillis(downloadStatistics.mTotalTimeInNanoseconds);
            // Two timers go out per manifest: latency under no sub-key, and the whole download
            // time under "Total", both in milliseconds and pivoted by CDN, origin and title id.
            mPlaybackPmetMetricReporter.reportTimerMetric(metric, null, latency, contentTypePivot, cdnName, origin,
                    newContentDownloadedEvent.getTitleId());
            mPlaybackPmetMetricReporter.reportTimerMetric(metric, "Total", totalDownloadTime, contentTypePivot, cdnName, origin,
                    newContentDownloadedEvent.getTitleId());
        }
    }

    @Subscribe
    public void handleFragmentDownloadedEvent(final ContentEventFragmentDownloaded contentEventFragmentDownloaded) {
        // Stays LIVE for every metric below because non-live events return early; only the
        // download timer may switch it to RECAP.
        final ContentTypePivot contentTypePivot = ContentTypePivot.LIVE;
        final FragmentInformationHolder fragmentInformationHolder = contentEventFragmentDownloaded.mFragmentInformationHolder;
        final ContentUrl contentUrl = fragmentInformationHolder.mContentUrl;

        // Without a content URL there is no CDN or origin to pivot on, so nothing is reported.
        if (contentUrl == null) {
            return;
        }
        if (!ContentType.isLive(contentEventFragmentDownloaded.mContentType)) {
            // Only report for live content.
            return;
        }
        // Fragments that are neither audio nor video are dropped before either metric is
        // considered.
        if (!(fragmentInformationHolder.mIsAudio || fragmentInformationHolder.mIsVideo)) {
            //Only interested in Audio or Video Fragments
            return;
        }

        final String cdnName = contentUrl.cdnName;
        final String origin = contentUrl.origin;

        // The download timer and the quality counters have separate switches, so either, both or
        // neither may be reported for one fragment.
        if (mIsFragmentDownloadPmetReportingEnabled) {
            final StreamType streamType = fragmentInformationHolder.mStreamType;
            final long latencyInMilliseconds =  mNanoConverter
                    .toMillis(contentEventFragmentDownloaded.mDownloadStatistics.mLatencyInNanoseconds);
            final PlaybackPmetMetric metric = PlaybackPmetMetric.FRAGMENT_DOWNLOAD;
            // The stream type's enum name becomes the metric sub-key, so audio and video latencies
            // are kept apart.
            final String segmentKey = streamType.name();
            // When a Recap fragment is downloaded, we change the metric slice to RECAP instead of LIVE
            final ContentTypePivot contentTypePivotWithRecap = contentEventFragmentDownloaded.mIsRapidRecapRequested
                    ? ContentTypePivot.RECAP : contentTypePivot;
            final ContentTypePivot contentTypePivotToUse = contentTypePivotWithRecap;
            mPlaybackPmetMetricReporter.reportTimerMetric(metric, segmentKey, latencyInMilliseconds,
                    contentTypePivotToUse, cdnName, origin, contentEventFragmentDownloaded.getTitleId());
        }

        if (mIsFragmentQualityPmetReportingEnabled) {
            // Quality is only defined for video, so audio fragments report latency alone.
            if(fragmentInformationHolder.mIsVideo) {
                int streamWidth = fragmentInformationHolder.getWidth();
                int streamHeight = fragmentInformationHolder.getHeight();
                final double displayAspectRatio = fragmentInformationHolder.getDisplayAspectRatio();

                // Stretch the stream dimensions by the pixel aspect ratio; an unknown (-1) display aspect ratio is taken as 16:9
                Preconditions.checkArgument(streamWidth != 0, "width should not be 0");
                // Width and height are widened to double so the ratio below is not cut down by
                // integer division.
                final double height = streamHeight;
                final double width = streamWidth;
                // Example: a 960x720 stream with an unknown ratio gives 720/960 × 16/9 ≈ 1.333,
                // which is at least 1, so the width is scaled to 1280 and the height stays 720; a
                // ratio below 1 shrinks the height instead.
                final double pixelAspectRatio = height / width
                        * (displayAspectRatio == -1.0 ? 1.7777777777777777 : displayAspectRatio);
                if (pixelAspectRatio >= 1.0) {
                    streamWidth = (int) (width * pixelAspectRatio);
                } else {
                    streamHeight = (int) (height * pixelAspectRatio);
                }

                final ResolutionBand resolutionBand;
                // Bands are tested from lowest to highest: the first band the scaled size fails to
                // reach means the band just below it applies, and a size that reaches 1080p is
                // then tested for ultra HD.
                if (!ResolutionBand.SD.satisfiesOrExceeds(streamWidth, streamHeight)) {
                    resolutionBand = ResolutionBand.SUB_SD;
                } else if (!ResolutionBand.HD.satisfiesOrExceeds(streamWidth, streamHeight)) {
                    resolutionBand = ResolutionBand.SD;
                } else if (!ResolutionBand.HD_1080P.satisfiesOrExceeds(streamWidth, streamHeight)) {
                    resolutionBand = ResolutionBand.HD;
                } else if (VideoResolution.isUltraHDOrHigher(streamWidth, streamHeight)) {
                    resolutionBand = ResolutionBand.ULTRA_HD;
                } else {
                    resolutionBand = ResolutionBand.HD_1080P;
                }

                // report fragment quality pmet for title id, cdn and origin pivots
                final String titleId = contentEventFragmentDownloaded.getTitleId();
                Preconditions.checkNotNull(resolutionBand, "videoResolution");
                // The same COLON plus band key is counted three times: by content type, by CDN and
                // origin, and by title id, CDN and origin.
                mPlaybackPmetMetricReporter.reportCounterWithContentTypePivot(
                        EnumeratedPlaybackPmetMetrics.PLAYBACK_FRAGMENT_QUALITY,
                        ImmutableList.of(Separator.COLON, resolutionBand), contentTypePivot);
                mPlaybackPmetMetricReporter.reportCounterWithCdnOriginPivots(
                        EnumeratedPlaybackPmetMetrics.PLAYBACK_FRAGMENT_QUALITY_CDN_ORIGIN,
                        ImmutableList.of(Separator.COLON, resolutionBand), contentTypePivot, cdnName, origin);
                // The reporter's own title id pivot switch is passed in, so the reporter decides
                // whether this title id counter is emitted.
                mPlaybackPmetMetricReporter.reportCounterWithTitleIdCdnOriginPivots(
                        mPlaybackPmetMetricReporter.mIsPmetReportingSecondaryMetricsTitleIdPivotEnabled,
                        EnumeratedPlaybackPmetMetrics.PLAYBACK_FRAGMENT_QUALITY_TITLEID_CDN_ORIGIN,
                        ImmutableList.of(Separator.COLON, resolutionBand), contentTypePivot, cdnName, origin, titleId);
            }
        }
    }

    @Override
    public void initialize() {
        // Registration is what connects the @Subscribe handlers to the bus; without it no event
        // reaches this listener.
        mEventBus.registerEventBusHandler(this);
    }

    @Override
    public void terminate() {
        // Once unregistered the handlers receive no more events; initialize can register the
        // listener again.
        mEventBus.unregisterEventBusHandler(this);
    }
}
