/*
 * Gets the DRM protection header (PSSH) for a stream by downloading one fragment through a
 * RetryingObjectAcquirer and parsing it with Mp4FragmentParser. The public entry points pick the
 * video or primary audio stream from the session context and build a fragment URL. They then pass
 * the acquirer a set of callbacks tied to the content store, which check for, store, load and
 * delete the fragment, supply its URL and headers, and translate download errors. Retry count,
 * backoff, timeout and response caching come from SmoothStreamingPlaybackConfig, and each phase is
 * timed with the MediaProfiler.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingDownloadExceptionUtils;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingRequestPrioritizationUtils;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Acquires PSSH header data by downloading a representative audio/video fragment and parsing out the PSSH.
 */
public class PsshFragmentAcquirer {
    public final MediaProfiler mMediaProfiler;
    /**
     * Performs the download with retries; it is built in the constructor from the given download
     * service and event bus rather than passed in.
     */
    public final RetryingObjectAcquirer<ProtectionHeader> mDelegate;
    public final SmoothStreamingContentStore mContentStore;
    public final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    public final Mp4FragmentParser mParser;
    public final SmoothStreamingPlaybackConfig mConfig;
    public final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    /**
     * Not null-checked; a null scheme is treated like any non-PlayReady scheme when choosing the
     * PSSH.
     */
    public final DrmScheme mDrmScheme;

    public PsshFragmentAcquirer(final DownloadService downloadService,
                                final ContentManagementEventBus contentManagementEventBus,
                                final MediaProfiler mediaProfiler,
                                @Nonnull final SmoothStreamingContentStore contentStore,
                                @Nonnull final Mp4FragmentParser parser,
                                final DrmScheme drmScheme) {
        final RetryingObjectAcquirer<ProtectionHeader> delegate =
                new RetryingObjectAcquirer<ProtectionHeader>(downloadService, contentManagementEventBus);
        final SmoothStreamingDownloadExceptionUtils exceptionUtils = new SmoothStreamingDownloadExceptionUtils();
        final SmoothStreamingPlaybackConfig config = SmoothStreamingPlaybackConfig.INSTANCE;
        final SmoothStreamingRequestPrioritizationUtils prioritizationUtils = new SmoothStreamingRequestPrioritizationUtils(config);
        mMediaProfiler = Preconditions.checkNotNull(mediaProfiler, "mediaProfiler");
        mDelegate = Preconditions.checkNotNull(delegate, "delegate");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mExceptionUtils = Preconditions.checkNotNull(exceptionUtils, "exceptionUtils");
        mParser = Preconditions.checkNotNull(parser, "parser");
        mConfig = Preconditions.checkNotNull(config, "config");
        mPrioritizationUtils = Preconditions.checkNotNull(prioritizationUtils, "prioritizationUtils");
        mDrmScheme = drmScheme;
    }

    /**
     * Downloads representative fragment for the specified fragment number and extracts the
     * {@link ProtectionHeader} from it.
     */
    @Nonnull
    public ProtectionHeader getProtectionHeaderFromFragment(
            final int fragmentNumber,
            @Nonnull final ContentUrlSelector selector,
            @Nonnull final ContentSessionContext context,
            final boolean isVideo,
            final String bookmark) throws ContentException
    {
        // A single fragment is a range whose first and last numbers are equal, e.g. fragment 7
        // becomes the range 7 to 7.
        return getProtectionHeaderFromFragment(fragmentNumber, fragmentNumber, selector, context, isVideo, bookmark);
    }

    /**
     * Downloads representative fragment for the specified playin fragment range and extracts the
     * {@link ProtectionHeader} from it.
     */
    @Nonnull
    public ProtectionHeader getProtectionHeaderFromFragment(
            final int fragmentNumber,
            final int lastFragmentNumber,
            @Nonnull final ContentUrlSelector selector,
            @Nonnull final ContentSessionContext context,
            final boolean isVideo,
            final String bookmark) throws ContentException
    {
        // Audio comes only from the primary audio selection; other audio streams are not consulted
        // here.
        StreamIndex streamIndex = isVideo ? context.mStreamSelections.mVideoStream
                                          : context.mStreamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex;
        // Takes element 0 of the sorted levels for this fragment; an empty array would throw
        // ArrayIndexOutOfBoundsException.
        QualityLevel level = streamIndex.getSortedQualityLevels(fragmentNumber)[0];
        final SmoothStreamingURI psshFragmentUrl = new SmoothStreamingURI(
                streamIndex,
                level,
                fragmentNumber,
                lastFragmentNumber,
                true,
                FragmentType.DEFAULT);

        // The callbacks close over context and psshFragmentUrl, so every store operation below
        // targets this one fragment in this session.
        RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<ProtectionHeader> callbacks =
                new RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<ProtectionHeader>() {
            
            @Override
            public void deleteLocalObject() {
                mContentStore.deleteErroredFragment(context, psshFragmentUrl);
            }
            
            @Override
            public Map<String, String> getObjectHeaders() {
                return psshFragmentUrl.getDownloadHeaders();
            }
            
            @Override
            public String getObjectUrl(final ContentUrl contentUrl) {
                // The absolute URL is built from the ContentUrl the acquirer passes in, not from
                // the selector given to this method.
                return psshFragmentUrl.getAbsoluteUrl(contentUrl.url);
            }
            
            @Override
            public boolean localObjectExists() {
                // Any stored quality counts, not just the level picked above, which is why
                // readLocalObject asks the store for the best quality available.
                return mContentStore.isAnyFragmentAvailable(context, psshFragmentUrl);
            }
            
            @Override
            public ProtectionHeader readLocalObject(@SuppressWarnings("unused") final Map<String, List<String>> responseHeaders)
                    throws ContentException
            {
                ByteBuffer buffer = null;
                mMediaProfiler.start("rtwLoadPSSHFragmentFromDisk");
                try {
                    // The fragment read back can be at a different quality level than
                    // psshFragmentUrl; the PSSH is taken from whichever copy the store ranks best.
                    final SmoothStreamingURI maxQualityFragmentUrl = mContentStore.getBestQualityAvailable(context, psshFragmentUrl);
                    buffer = mContentStore.loadFragment(context, maxQualityFragmentUrl);
                } finally {
                    mMediaProfiler.stop("rtwLoadPSSHFragmentFromDisk");
                }
                // The whole capacity is copied, starting from position 0 after the rewind, into a
                // plain array so the parser works on bytes separate from the store's buffer.
                final int length = buffer.capacity();
                final byte[] bytes = new byte[length];
                buffer.rewind();
                buffer.get(bytes, 0, length);
                mMediaProfiler.start("rtwParsePSSHFragment");
                try {
                    // The flag tells getPssh which scheme's header to return.
                    final boolean isPlayReady = (mDrmScheme == DrmScheme.PLAYREADY);
                    // Each parse gets a new scratch buffer of 1024 * 1024 = 1,048,576 bytes; the
                    // audio flag comes from the URL, not from isVideo.
                    final ProtectionHeader protectionHeader = mParser.parse(bytes, 0, length, psshFragmentUrl.isAudio(), new SlowGrowingDirectBuffer(1024 * 1024))
                            .getPssh(isPlayReady);
                    return protectionHeader;
                } finally {
                    mMediaProfiler.stop("rtwParsePSSHFragment");
                    // The loaded buffer goes back to the store for this session type even when
                    // parsing throws.
                    mContentStore.releaseBuffer(context.mSessionType, buffer);
                }
            }
            
            @Override
            public void save(final InputStream inputStream, final int contentLength) throws ContentException {
                final ContentUrlSelector contentUrlSelector = context.mContentUrlSelector;
                // The CDN recorded with the fragment comes from the context's selector, not the
                // selector argument, and is null when the context has none.
                final String lastKnownCDN = (contentUrlSelector == null) ? null : contentUrlSelector.getCurrentContentUrl().url;
                mContentStore.storeFragment(context, psshFragmentUrl, inputStream, contentLength, lastKnownCDN);
            }
            
            @Override
            public ContentException translateException(final Exception exception, final DownloadStatistics tracker) {
                // The message gets a "Fragment: " prefix, so failures here read as fragment
                // download errors.
                return mExceptionUtils.translateException(
                    exception,
                    mExceptionUtils.getPrefixedMessage(exception, null, "Fragment: "),
                    tracker);
            }
        };
        
        // This timer spans the whole acquireObject call and stops in finally whether a header is
        // returned or a ContentException escapes.
        mMediaProfiler.start("rtwAcquirePSSHFragment");
        try {
            // Retry count, backoff, timeout and response caching are read from config on each
            // call; the priority is computed for this URL with a 0L argument, and the remaining
            // literal flags are passed through unchanged.
            return mDelegate.acquireObject(
                selector,
                context.mContent,
                context.mSessionType,
                mConfig.getNumberOfPsshFragmentDownloadTries(),
                mConfig.getStreamingRetryDelayBackoff(),
                null,
                callbacks,
                mPrioritizationUtils.computeFragmentPriority(context.getEffectiveSessionType(), psshFragmentUrl, 0L),
                true,
                true,
                false,
                false,
                mConfig.mPsshFragmentDownloadTimeout.getValue(),
                false,
                bookmark,
                DownloadType.FRAGMENT,
                context.mVideoSpec.mContentType,
                mConfig.mPsshFragmentResponseCacheEnabled.getValue(),
                true,
                false
            );
        } finally {
            mMediaProfiler.stop("rtwAcquirePSSHFragment");
        }
    }
}
