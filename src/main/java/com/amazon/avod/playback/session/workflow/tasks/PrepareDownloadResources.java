/*
 * If the session context holds a download, rewrites that context for offline playback; with no
 * download it returns without touching anything. It marks the session as a downloaded,
 * progressive, download-delivered session and rebuilds the stored video spec from the download's
 * audio format, quality, audio track ids and a fixed mime type. It then stores audio/video urls,
 * which come either from the download's own url and session id or from a fresh request to the
 * content url policy manager. Finally it copies the download's offline key id, when it has one.
 * The stored urls and key id are read back later: PrepareDRMScheme reads the first content url,
 * and PrepareLicense reads the key id.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.AudioVideoUrlsBuilder;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.util.Collections;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Prepare the resources required for download playback, or no-op if the playback is not a download.
 */
public class PrepareDownloadResources extends SimpleTask {
    /**
     * Both fields are shared with the other workflow tasks; execute only writes into the context
     * and reads from the resources.
     */
    public final PlaybackSessionResources mPlaybackSessionResources;
    public final PlaybackSessionContext mPlaybackSessionContext;

    /**
     * Constructor for PrepareDownloadResources initialized with playbackSessionResources and playbackSessionContext
     * @param eventBus the event bus to watch for events
     * @param exceptionCallback the exception callback to notify for exceptions
     * @param playbackSessionResources the resources required for playback
     * @param playbackSessionContext the context for this playback session
     */
    public PrepareDownloadResources(@Nonnull final EventBus eventBus, @Nonnull final ExceptionCallback exceptionCallback,
                         @Nonnull final PlaybackSessionResources playbackSessionResources,
                         @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        // A null argument fails at construction with a NullPointerException that names the
        // argument, rather than failing later inside execute.
        this.mPlaybackSessionResources = Preconditions.checkNotNull(playbackSessionResources, "playbackSessionResources");
        this.mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    public void execute() throws MediaException {
        final PVDownloadPlayerShim download = this.mPlaybackSessionContext.getDownload();
        // Streaming sessions keep whatever data source, delivery type, video spec and urls earlier
        // steps stored.
        if (download == null) {
            return;
        }

        // All three values are set before any check below can throw, so they are already in the
        // context even if the video spec check fails.
        this.mPlaybackSessionContext.setDataSource(PlaybackDataSource.DOWNLOADED);
        this.mPlaybackSessionContext.setContentSessionType(ContentSessionType.PROGRESSIVE_PLAYBACK);
        this.mPlaybackSessionContext.setDeliveryType(DeliveryType.DOWNLOAD);

        // The context must already hold a video spec, which PreparePlaybackSession stores; a null
        // one throws a NullPointerException with the message "contextVideoSpec".
        final VideoSpecification contextVideoSpec = Preconditions.checkNotNull(this.mPlaybackSessionContext.getVideoSpec(), "contextVideoSpec");
        // Copying the existing spec carries over every field not overwritten here, such as start
        // time and playback envelope; only the four fields set below change.
        final VideoSpecification.Builder videoSpecBuilder = new VideoSpecification.Builder(contextVideoSpec);
        videoSpecBuilder.mAudioFormat = download.getAudioFormat();
        videoSpecBuilder.mMediaQuality = download.getDownloadQuality();
        videoSpecBuilder.mMimeType = "video/aiv-asin";
        // A download with no audio track id list makes requireNonNull throw a
        // NullPointerException, and the context keeps its earlier spec.
        videoSpecBuilder.mAudioTrackIds = Objects.requireNonNull(download.getAudioTrackIds());
        final VideoSpecification videoSpec = videoSpecBuilder.build();

        // The new spec is stored before the url request below, which is also given the same new
        // spec directly.
        this.mPlaybackSessionContext.setVideoSpec(videoSpec);

        final AudioVideoUrls audioVideoUrls;

        final Optional<String> downloadURL = download.getUrl();
        final Optional<String> sessionId = download.getSessionId();
        final ImmutableList<AudioTrackMetadata> audioTrackMetadataList = download.getAudioTrackMetadataList();
        // Both values are needed to build a ContentUrl locally; if either is absent, for example a
        // url with no session id, the else branch requests fresh urls instead.
        if (downloadURL.isPresent() && sessionId.isPresent()) {
            AudioVideoUrlsBuilder audioVideoUrlsBuilder = new AudioVideoUrlsBuilder();
            final ContentUrl contentUrl = new ContentUrl(downloadURL.get(), sessionId.get());
            // The list holds exactly one entry, so the mContentUrls.get(0) read by
            // PrepareDRMScheme sees this download url.
            audioVideoUrlsBuilder.setContentUrls(ImmutableList.of(contentUrl));

            // Set the audio track metadata list
            audioVideoUrlsBuilder.setAudioTrackMetadataList(audioTrackMetadataList);

            // Set the playback setting override collection to an empty map
            audioVideoUrlsBuilder.setPlaybackSettingsOverride(Collections.emptyMap());

            // Build audio video url object from builder
            audioVideoUrls = audioVideoUrlsBuilder.build();
        } else {
            // The download has no url or session id, so request fresh urls here
            DLog.logf("PrepareDownloadResources - requesting fresh audioVideoUrls as they are not currently available.");
            final SmoothStreamingVideoPresentationEventReporter eventReporter = this.mPlaybackSessionResources.getEventReporter();
            // A download with no stored renderer scheme type passes null both to getRendererScheme
            // and to the url request.
            final RendererSchemeType rendererSchemeType = download.getRendererSchemeType().orNull();
            // Uses whatever DRM scheme the context holds at this moment, so the scheme chosen for
            // the renderer depends on whether a scheme has already been set when this task runs.
            final RendererScheme rendererScheme = this.mPlaybackSessionResources.getRendererSchemeController().getRendererScheme(rendererSchemeType, this.mPlaybackSessionContext.getDrmScheme());

            audioVideoUrls = this.mPlaybackSessionResources.getContentUrlPolicyManager().getAudioVideoUrls(videoSpec, this.mPlaybackSessionContext.getVideoOptions().mSessionContext,
                    this.mPlaybackSessionContext.getContentSessionType(), eventReporter.getUserWatchSessionId(),
                    eventReporter.mPlaybackReporterView, rendererSchemeType, rendererScheme, false);
        }
        // Stored on both branches, overwriting any urls an earlier step placed in the context.
        this.mPlaybackSessionContext.setAudioVideoUrls(audioVideoUrls);

        // Keeps the QoS reporter's delivery type in step with the DOWNLOAD value set on the
        // context above.
        this.mPlaybackSessionResources.getEventReporter().mPlaybackEventListener.mReporter.setDeliveryType(DeliveryType.DOWNLOAD);

        final Optional<String> offlineKeyId = download.getOfflineKeyId();
        // An absent key id leaves the context's previous value in place; PrepareLicense skips its
        // cache lookup for downloads, so that value goes to licensing as it is.
        if (offlineKeyId.isPresent()) {
            this.mPlaybackSessionContext.setOfflineKeyId(offlineKeyId.get());
        }
    }
}
