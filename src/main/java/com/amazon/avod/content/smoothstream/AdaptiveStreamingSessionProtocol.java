/*
 * Adapts a smooth-streaming session to the playback protocol interface. initialize stores the
 * session context, content accessor and readiness checker, builds sample streams for video, audio
 * and an optional subtitle track, and then sets the initialized flag that most public methods
 * check first. start and seekTo resolve a requested time to the live window and to a video chunk
 * boundary, record it as the play position and move the streams there. getNextSample then pulls
 * samples per type, turning a corrupt downloaded chunk into a seek-over. start also builds a
 * trickplay image downloader and registers a listener that forwards parsed event messages; stop
 * unregisters it and releases the parser, and dispose clears session state.
 */
package com.amazon.avod.content.smoothstream;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.content.Context;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.exceptions.CorruptDataStreamException;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.image.BaseImageDownloader;
import com.amazon.avod.content.image.ImageDownloadStrategy;
import com.amazon.avod.content.image.ImageDownloaderConfig;
import com.amazon.avod.content.image.ImageDownloaderFactory;
import com.amazon.avod.content.image.ImageDownloaderReporter;
import com.amazon.avod.content.image.MultipassImageDownloader;
import com.amazon.avod.content.image.SerialImageDownloader;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Implements the AVOD SmoothStreaming protocol logic, via the {@link PlaybackSessionProtocol}
 * interface.
 * <p>
 * The Adaptive Streaming Session Protocol implementation is responsible for orchestrating the 
 * interaction with {@link ContentAccessor} through the usage of {@link SampleStream}s 
 * for each medium (Audio, Video, Text, etc), and buffering of samples to give to 
 * the Playback SDK when asked.
 * <p>
 * Common seek and start operations are encapsulated by this class.
 */
public class AdaptiveStreamingSessionProtocol implements PlaybackSessionProtocol 
{	
	/**
	 * Dev Config Flags
	 */
	public final SmoothStreamingPlaybackConfig mConfig;
	
	/**
	 * Creational Dependencies
	 */
	public final Context mAppContext;
	/**
	 * Gives the audio and video quality levels that getAudioConfig and getVideoConfig turn into
	 * codec configs.
	 */
	public final DefaultQualityConfiguration mQualityConfiguration;
	/**
	 * start registers the event-message listener on this parser, and stop removes it and releases
	 * the parser.
	 */
	public final Mp4FragmentParser mMp4FragmentParser;
	/**
	 * Only passed on to the image downloader reporter built in start; the constructor rejects null
	 * here.
	 */
	public final PlaybackEventReporter mPlaybackEventReporter;
	
	/**
	 * Set true only as the last step of initialize and cleared by dispose. Because it is volatile
	 * and written after the other fields, a thread that reads true also sees the streams and
	 * context that initialize stored.
	 */
	public volatile boolean mIsInitialized = false;
	
	/**
	 * Supplies the parser, transport, buffer pools, DRM scheme and shared stream state that
	 * initialize hands to each SampleStream. dispose nulls it, and initialize dereferences it
	 * without a check, so initialize has to run before dispose.
	 */
	@Nullable public SampleStreamFactory mStreamFactory;
	/**
	 * Answers the canResume and canStartWatching queries; set by initialize.
	 */
	@Nullable public ReadyToWatch mReadyToWatch;
	
	/**
	 * Answers availability, download-error and downloaded-time queries; set by initialize.
	 */
	@Nullable public ContentAccessor mAccessor;
	
	// Stream fields are lazily instantiated during initialize()
	@Nullable public SampleStream mVideoStream;
	/**
	 * Always built by initialize, so methods that pass checkInitialized use it without a null
	 * check.
	 */
	@Nullable public SampleStream mAudioStream;
	/**
	 * Null when the stream selections hold no subtitle stream; every use checks for null first.
	 */
	@Nullable public SampleStream mSubtitleStream;

	// Index fields are lazily assigned from stream selections
	@Nullable public StreamIndex mImageStreamIndex;
	/**
	 * Used as the reference timeline when resolving seek positions and when mapping non-video
	 * chunks to seek boundaries.
	 */
	@Nullable public StreamIndex mVideoStreamIndex;
	/**
	 * Taken from the primary audio selection; getAudioConfig and boundary resolution use it.
	 */
	@Nullable public StreamIndex mAudioStreamIndex;
	
	/**
	 * Created at most once, by the first start call that finds an image stream selected. dispose
	 * stops and disposes it and then nulls it.
	 */
	@Nullable public ImageDownloader mImageDownloader;
	/**
	 * Holds the manifest, session state, config and video spec; most getters read through it.
	 */
	@Nullable public ContentSessionContext mContentSessionContext;
	public final ContentManagementEventBus mContentManagementEventBus;
	/**
	 * One listener instance is kept so that stop removes the exact object that start added.
	 */
	public final FragmentEventMessageListener mFragmentEventMessageListener
		= new FragmentEventMessageListener();
	/**
	 * Process-wide factory whose storage helper and config decide the trickplay directory and
	 * download strategy.
	 */
	public final ImageDownloaderFactory mImageDownloaderFactory
		= ImageDownloaderFactory.SingletonHolder.INSTANCE;

	/**
	 * Creates a new Adaptive Streaming Session Protocol implementation.
	 * @param sampleStreamFactory 
	 * 		Allows the creation of SampleStreams.
	 * @param qualityConfiguration 
	 * 		Used to accesss content quality configuration on a per device basis.
	 * @param appContext 
	 * 		Required for creation of the underlying image download strategy.
	 * @param mp4FragmentParser
	 * 		A reference to the Mp4FragmentParser. 
	 */
	public AdaptiveStreamingSessionProtocol(
			final Context appContext, 
			final Mp4FragmentParser mp4FragmentParser,
			final SampleStreamFactory sampleStreamFactory,
			final SmoothStreamingPlaybackConfig config,
			final DefaultQualityConfiguration qualityConfiguration,
			final ContentManagementEventBus contentManagementEventBus,
			final PlaybackEventReporter playbackEventReporter) {
		
		// Only appContext and playbackEventReporter are null-checked here; the other dependencies
		// are stored as given.
		checkNotNull(appContext, "appContext");
		mAppContext = appContext;
		mQualityConfiguration = qualityConfiguration;
		mMp4FragmentParser = mp4FragmentParser;
		mStreamFactory = sampleStreamFactory;
		mContentManagementEventBus = contentManagementEventBus;
		mConfig = config;
		mPlaybackEventReporter = checkNotNull(playbackEventReporter, "playbackEventReporter");
	}

	/**
	 * Delegates to the readiness checker and keeps only its yes/no answer.
	 */
	@Override
	public boolean canResumeFromTimeInNanos(final long playPositionInNanoSeconds) {
		// Throws IllegalStateException before initialize, when mReadyToWatch is still unset.
		this.checkInitialized();
		
		return mReadyToWatch.canResumeFromTimeInNanos(playPositionInNanoSeconds).isReadyToWatch();
	}

	/**
	 * Same pattern as canResumeFromTimeInNanos, for starting fresh at a position.
	 */
	@Override
	public boolean canStartWatchingFromTimeInNanos(final long playPositionInNanoSeconds) {
		this.checkInitialized();
		
		return mReadyToWatch.canStartWatchingFromTimeInNanos(playPositionInNanoSeconds).isReadyToWatch();
	}

	/**
	 * Guard used by most public methods. It throws IllegalStateException whenever initialize has
	 * not run, or dispose has run since.
	 */
	public final void checkInitialized() {
        if (!mIsInitialized)
       	{
        	throw new IllegalStateException("AdaptiveStreamingSessionProtocol is uninitialized");
       	}		
	}

	/**
	 * Safe to call more than once: the downloader is only stopped and disposed while non-null, and
	 * every other step only assigns null.
	 */
	@Override
	public void dispose() {
		// The downloader is stopped before it is disposed. The cast holds for any downloader built
		// in start, since both strategies create BaseImageDownloader subclasses.
		if (mImageDownloader != null) {
			((BaseImageDownloader) mImageDownloader).stop();
			((BaseImageDownloader) mImageDownloader).dispose();
		}
		
		// Cleared first so later protocol calls fail fast in checkInitialized instead of reaching
		// the nulled fields.
		mIsInitialized = false;
		mStreamFactory = null;
		mReadyToWatch = null;
		mAccessor = null;
		mVideoStream = null;
		mAudioStream = null;
		mSubtitleStream = null;
		mImageStreamIndex = null;
		mImageDownloader = null;
		mVideoStreamIndex = null;
		mContentSessionContext = null;
	}

	/**
	 * Asks the quality configuration for the audio level that fits this session and audio stream,
	 * then copies its codec, sample rate, channel count and bitrate into a new AudioConfig.
	 */
	@Override
	public AudioConfig getAudioConfig() {
		this.checkInitialized();
		AudioQualityLevel audioQuality = mQualityConfiguration.getAudioQuality(
				mContentSessionContext, mAudioStreamIndex);
		return new AudioConfig(
				audioQuality.getFourCC(),
				audioQuality.getSampleRate(),
				audioQuality.getNumChannels(),
				audioQuality.getBitrate());
	}

	/**
	 * Builds a one-line debug string from three parts: the storage directory listing, the selected
	 * stream codecs, and each manifest stream's codec by position. The video spec is appended
	 * last. It returns an empty string when the debug flag is off, and it logs the result at warn
	 * level on every call.
	 */
	@Override
	public String getContentDebugInfo() {
		final StringBuilder contentDebugInfoBuilder = new StringBuilder();
		if (mConfig.mContentDebugInfoEnabled.getValue()) {
			if (mContentSessionContext != null) {
				// The directory section is written only when a session context exists; NOT_FOUND
				// marks a missing or absent directory.
				final File storageDir = mContentSessionContext.mStoragePath;
				contentDebugInfoBuilder.append("directory{path=");
				if ((storageDir != null) && (storageDir.exists())) {
					contentDebugInfoBuilder.append(storageDir.getAbsolutePath());

					contentDebugInfoBuilder.append(", files=");
					// In detailed mode each entry is "name|fileCount|chunkCount". For example, a
					// directory holding 3 files gives fileCount 4 (the traversal includes the
					// directory itself) and chunkCount 3, while a plain file gives 1 and 0.
					if (mConfig.mDetailedContentDebugInfoEnabled.getValue()) {
						final List<String> fileDataStringEntries = new ArrayList<String>();

						// Guava's breadth-first traversal yields the start directory first, so the
						// storage directory itself appears as the first entry.
						for (File file : Files.fileTraverser().breadthFirst(storageDir)) {
							int fileCount = 0;
							int chunkCount = 0;

							for (File subfile : Files.fileTraverser().breadthFirst(file)) {
								fileCount++;
								File[] subfileContents;
								// listFiles can return null on an I/O failure, so the count is
								// only added when the array exists.
								if (subfile.isDirectory() && ((subfileContents = subfile.listFiles()) != null)) {
									chunkCount += subfileContents.length;
								}
							}
							fileDataStringEntries.add(String.format(Locale.US, "%s|%s|%s", file.getName(), fileCount, chunkCount));
						}
						Joiner.on(", ").appendTo(contentDebugInfoBuilder, fileDataStringEntries);
					} else {
						final List<String> fileNames = new ArrayList<String>();
						for (File file : Files.fileTraverser().breadthFirst(storageDir)) {
							fileNames.add(file.getName());
						}
						Joiner.on(", ").appendTo(contentDebugInfoBuilder, fileNames);
					}
				} else {
					contentDebugInfoBuilder.append("NOT_FOUND");
				}

				contentDebugInfoBuilder.append("}");
			}

			contentDebugInfoBuilder.append("selectedStreams{");
			contentDebugInfoBuilder.append("video=").append(this.getFourCCTag(mVideoStreamIndex));
			contentDebugInfoBuilder.append(", audio=").append(this.getFourCCTag(mAudioStreamIndex));
			contentDebugInfoBuilder.append("}");

			contentDebugInfoBuilder.append("adaptationSets{");

			// Indexes follow manifest order, for example "0=<fourcc><format>, 1=...".
			final List<StreamIndex> streams = mContentSessionContext.mManifest.getStreams();
			final int streamCount = streams.size();
			final List<String> fourCCs = new ArrayList<String>();
			for (int i = 0; i < streamCount; i++) {
				fourCCs.add(String.format(Locale.US, "%s=%s", i, this.getFourCCTag(streams.get(i))));
			}

			Joiner.on(", ").appendTo(contentDebugInfoBuilder, fourCCs);
			contentDebugInfoBuilder.append("}");

			contentDebugInfoBuilder.append(mContentSessionContext.mVideoSpec);
		}

		String contentDebugInfo = contentDebugInfoBuilder.toString();
		DLog.warnf("SSSP - DebugInfo: %s", contentDebugInfo);
		return contentDebugInfo;
	}

	/**
	 * Returns the base64 text of the video protection header from session state, or null when
	 * there is none.
	 */
	@Override
	@Nullable
	public String getEncodedEncryptionHeader() {
		this.checkInitialized();
		
		ProtectionHeader pistonInfo = mContentSessionContext.mState.getVideoProtectionHeader();
		return (pistonInfo == null) ? null : pistonInfo.getBase64EncodedData();
	}

	/**
	 * Decodes the header text from getEncodedEncryptionHeader into raw bytes. It returns null when
	 * no header exists and throws ContentException with INVALID_BASE64_DATA when the text is not
	 * valid base64.
	 */
	@Override
	@Nullable
	public byte[] getEncryptionInitializationData() throws ContentException {		
		// The called getter performs the initialization check for this method.
		String ssxstate = getEncodedEncryptionHeader();
		if (ssxstate == null) {
			return null;
		}

		byte[] initData = null;

		try {
			initData = Base64.decode(ssxstate);
		} catch (IOException e) {
			// If the content is corrupt, we report it rather than allow the app to crash.
			throw new ContentException(ContentException.ContentError.INVALID_BASE64_DATA, null, e, null);
		}
		
		return initData;
	}

	@Override
	public long getFirstAvailablePositionInNanos(final StreamType streamType) {
		this.checkInitialized();
		return mAccessor.getFirstAvailableTimeInNanos(streamType);
	}
	
	/**
	 * Joins the stream's FourCC and audio format with no separator, or returns NOT_FOUND for a
	 * missing stream. Both debug sections use it.
	 */
	public final String getFourCCTag(final StreamIndex streamIndex) {
		if (streamIndex == null) {
			return "NOT_FOUND";
		}
		return String.format(Locale.US, "%s%s", streamIndex.getFourCC(), streamIndex.getAudioFormat());
	}

	/**
	 * Has no initialization check; it returns null before the first start that builds a downloader
	 * and after dispose.
	 */
	@Override
	@Nullable
	public ImageDownloader getImageDownloader() {
		return mImageDownloader;
	}

	@Override
	public long getLastAvailablePositionInNanos(final StreamType streamType) {
		this.checkInitialized();
		return mAccessor.getLastAvailableTimeInNanos(streamType);
	}

	/**
	 * Converts the configured past-buffer seconds for the current heuristics into milliseconds,
	 * for example 30 s becomes 30000 ms.
	 */
	@Override
	public long getMaxBackBufferSizeInMillis() {
		this.checkInitialized();
		
		int bufferSizeInSeconds = mContentSessionContext.mConfig.getStreamingPastBufferSizeSeconds(
				mContentSessionContext.mHeuristics);
		TimeSpan maxBackBufferSize = TimeSpan.fromSeconds(bufferSizeInSeconds);
		return maxBackBufferSize.getTotalMilliseconds();
	}

	/**
	 * Same conversion as the back buffer, using the future-buffer seconds.
	 */
	@Override
	public long getMaxFrontBufferSizeInMillis() {
		this.checkInitialized();
		
		int maxBufferInSeconds = mContentSessionContext.mConfig.getStreamingFutureBufferSizeSeconds(
				mContentSessionContext.mHeuristics);
		TimeSpan maxFrontBufferSize = TimeSpan.fromSeconds(maxBufferInSeconds);
		return maxFrontBufferSize.getTotalMilliseconds();
	}

	/**
	 * Reads the next sample of the given type into the holder. It returns NO_STREAM_AVAILABLE when
	 * that type has no stream, for example subtitles when none were selected.
	 */
	@Override
	public SampleReadResult getNextSample(final SampleType sampleType,
			final SampleHolder sampleHolder) throws MediaException {
		this.checkInitialized();
		
		final SampleStream stream = getStreamForType(sampleType);
		if (stream == null) {
			return SampleReadResult.NO_STREAM_AVAILABLE;
		}
				
		try {
			return stream.readSampleToHolder(sampleHolder);
		} catch(CorruptDataStreamException corruptDataStreamException) {
			// We have reached the end of playable downloaded content, but the download still contain additional downloaded content which is not corrupted, we will now seekover to the next downloadable chunk boundary
			final SmoothStreamingURI smoothStreamingCorruptionUri = corruptDataStreamException.mSsUri;
			// The first time after the corrupt chunk is its presentation time plus its duration.
			// For example, a chunk at 10 s lasting 2 s gives 12 s.
			final long nextPlayableSegmentStartTimeNanos = smoothStreamingCorruptionUri.getPresentationTimeInNanos() + smoothStreamingCorruptionUri.getDurationInNanos();
			
			boolean downloadContainsDataAfterCorruptedSegment = mAccessor.getDownloadedTimeAfterPositionInNanos(nextPlayableSegmentStartTimeNanos) > 0L;
			// Outside download sessions, or when nothing has been downloaded past that point, the
			// underlying cause is rethrown and the error surfaces as is.
			if (!mContentSessionContext.mSessionType.mIsDownload || !downloadContainsDataAfterCorruptedSegment) {
				throw corruptDataStreamException.getCause();
			}
			
			// Playable data ends where the corrupt chunk starts.
			final long playableDownloadedDataEndTimeNanos = 
				smoothStreamingCorruptionUri.mStream.getChunkTimeInNanos(smoothStreamingCorruptionUri.getChunkIndex());
			
			final long nextSeekoverPositionNanos = 
				findNextApplicableSeekBoundary(smoothStreamingCorruptionUri.mStream, smoothStreamingCorruptionUri.getChunkIndex());			
			final String corruptionMessage = String.format(Locale.US,
					"Downloaded stream corrupt due to %s; Seeking from %s ns to %s ns",
					corruptDataStreamException,
					playableDownloadedDataEndTimeNanos,
					(nextSeekoverPositionNanos != -1L) ? String.valueOf(nextSeekoverPositionNanos) : "End of stream");
			
			// A found boundary becomes a StreamSeekOverException. It carries the stream type, the
			// end of playable data and a target resolved first to the live window and then to a
			// video chunk boundary. With no boundary left, the stream is reported as finished.
			if (nextSeekoverPositionNanos != -1L) {
				throw new StreamSeekOverException(corruptionMessage, ContentException.ContentError.DISK_ERROR, corruptDataStreamException.getCause(), 
						smoothStreamingCorruptionUri.isAudio() ? StreamType.AUDIO : StreamType.VIDEO, playableDownloadedDataEndTimeNanos, resolveTimeToVideoStreamBoundary(resolveToTimeWindow(nextSeekoverPositionNanos)));
			} else {
				return SampleReadResult.NO_MORE_DATA;
			}
		}
	}

	/**
	 * Returns the factory's shared stream state, or null once dispose has cleared the factory. It
	 * does not check initialization.
	 */
	@Override
	public SampleStreamState getSampleStreamState() {
		if (mStreamFactory == null) {
			return null;
		}
		
		return mStreamFactory.mSampleStreamState;
	}

	/**
	 * Maps a sample type to its stream field. The subtitle case can return null.
	 */
	@Nullable
	public final SampleStream getStreamForType(final SampleType sampleType) {
		switch(sampleType) {
		case AUDIO_SAMPLE:
			return mAudioStream;
		case VIDEO_SAMPLE:
			return mVideoStream;
		case SUBTITLE_SAMPLE:
			return mSubtitleStream;
		default:
			// checkState(false, ...) always throws IllegalStateException, so an unknown type never
			// reaches the return that follows.
			checkState(false, "cannot get stream type for SampleType: %s", sampleType);
			return null;
		}
	}

	/**
	 * Builds the video config from the manifest's video stream and the device quality level. The
	 * quality level's maximum dimensions serve as the screen resolution, and the stream's maximum
	 * dimensions serve as the video resolution.
	 */
	@Override
	public VideoConfig getVideoConfig() {
		this.checkInitialized();
	
		final Manifest manifest = mContentSessionContext.mManifest;
		StreamIndex videoStream = manifest.getVideoStream();
		
		// A display aspect ratio of -1 falls back to the quality level's width/height ratio
	    double displayAspectRatio = videoStream.getDisplayAspectRatio();
	    VideoQualityLevel videoQualityLevel = mQualityConfiguration.getVideoQuality(mContentSessionContext);
	    final int screenWidth = videoQualityLevel.getMaxWidth();
	    final int screenHeight = videoQualityLevel.getMaxHeight();
	    
	    final double appliedDisplayAspectRatio;
	    // The 0.01 tolerance treats values near -1 as the sentinel. For example, a 1920x1080
	    // quality level then gives 1920/1080, about 1.778.
	    if (Math.abs(displayAspectRatio - -1.0) < 0.01) {
	    	appliedDisplayAspectRatio = ((double) screenWidth / (double) screenHeight);
	    } else {
	    	appliedDisplayAspectRatio = displayAspectRatio;
	    }
	    
	    VideoResolution screenResolution = new VideoResolution(screenWidth, screenHeight, appliedDisplayAspectRatio);
	    // The bitrate list is sorted relative to the current consumption head of the video stream.
	    QualityLevel[] availableBitrates = videoStream.getSortedQualityLevels(mContentSessionContext.mState.getConsumptionHead(videoStream.getIndex()));
	    VideoResolution videoResolution = new VideoResolution(
	    		videoStream.getMaxWidth(), videoStream.getMaxHeight(), appliedDisplayAspectRatio);

	    final String codecData = videoQualityLevel.getCodecData();
	    SampleCodecData initializationDataOverride = null;
	    // Codec data from the quality level overrides the stream's initialization data only when
	    // it is non-empty hex text.
	    if (!Strings.isNullOrEmpty(codecData)) {
	    	initializationDataOverride = SampleCodecData.fromHexString(codecData);
	    }
	    
	    boolean isLiveContent = manifest.isDynamic();
	    boolean isHdrContent = manifest.isHdr();

	    return new VideoConfig(
	    	videoQualityLevel.getFourCC(), 
	    	screenResolution, 
	    	videoResolution, 
	    	initializationDataOverride,
	    	isHdrContent,
	    	isLiveContent,
	    	appliedDisplayAspectRatio,
	    	videoQualityLevel.getFrameRate(),
	    	availableBitrates);
	}

	@Override
	public boolean hasDownloadErrors() {
		this.checkInitialized();
		return mAccessor.hasDownloadErrors();
	}

	@Override
	public boolean hasUpdatesForContentView() {
		this.checkInitialized();
		return mAccessor.hasUpdatesForContentView();
	}

	/**
	 * Must run before any method that calls checkInitialized. It reads the video, audio and image
	 * indexes from the stream selections and builds the streams; all three streams share the
	 * factory's parser, transport, DRM scheme and sample state, but each type gets its own parsing
	 * buffer pool.
	 */
	@Override
	public void initialize(final ContentSessionContext contentSessionContext,
			final ContentAccessor accessor, final ReadyToWatch readyToWatch) {
		mContentSessionContext = contentSessionContext;
		final StreamSelections mediaStreamSelections = contentSessionContext.mStreamSelections;
		
		mVideoStreamIndex = mediaStreamSelections.mVideoStream;
		mAudioStreamIndex = mediaStreamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex;
		mImageStreamIndex = mediaStreamSelections.mImageStream; 
		
		mAccessor = accessor;
		mReadyToWatch = readyToWatch;
		
		final StreamIndex videoStreamIndex = contentSessionContext.mStreamSelections.mVideoStream;
		// The video codec data is built from the video stream's FourCC, whereas audio and subtitle
		// codec data take no arguments.
		mVideoStream = new SampleStream(contentSessionContext, videoStreamIndex, mStreamFactory.mMp4FragmentParser,
				mAccessor, new VideoCodecData(videoStreamIndex.getFourCC()), mStreamFactory.mContentTransport,
				mStreamFactory.mVideoFragmentParsingBufferPool, mStreamFactory.mDrmScheme,
				mStreamFactory.mSampleStreamState);

		final StreamIndex audioStreamIndex = contentSessionContext.mStreamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex;
		mAudioStream = new SampleStream(contentSessionContext, audioStreamIndex, mStreamFactory.mMp4FragmentParser,
				mAccessor, new AudioCodecData(), mStreamFactory.mContentTransport,
				mStreamFactory.mAudioFragmentParsingBufferPool, mStreamFactory.mDrmScheme,
				mStreamFactory.mSampleStreamState);

		final StreamIndex subtitleStreamIndex = contentSessionContext.mStreamSelections.mSubtitleStream;
		mSubtitleStream = (subtitleStreamIndex == null) ? null
				: new SampleStream(contentSessionContext, subtitleStreamIndex, mStreamFactory.mMp4FragmentParser,
						mAccessor, new SubtitleCodecData(), mStreamFactory.mContentTransport,
						mStreamFactory.mSubtitleFragmentParsingBufferPool, mStreamFactory.mDrmScheme,
						mStreamFactory.mSampleStreamState);

		// Set only after every field is assigned, so callers that see true find the streams in
		// place.
		mIsInitialized = true;
	}

	@Override
	public boolean isDownload() {
		this.checkInitialized();
		
		return mContentSessionContext.mSessionType.mIsDownload;
	}

	@Override
	public boolean isEncryptedContent() {
		this.checkInitialized();
		return mContentSessionContext.mManifest.isEncrypted();
	}

	@Override
	public boolean isStreamingSubtitlesSupported() {
		this.checkInitialized();
		return mContentSessionContext.mStreamSelections.mSubtitleStream != null;
	}

	/**
	 * Forwards the buffering start to the session's QoE evaluator, with no initialization check.
	 */
	@Override
	public void onBufferingStart() {
		mContentSessionContext.mQoeEvaluator.onBufferingStart();
	}

	@Override
	public void onBufferingStop() {
		mContentSessionContext.mQoeEvaluator.onBufferingStop();
	}

	/**
	 * Releases the current fragment under the stream's own mutex, so the release does not
	 * interleave with other code that locks the same mutex. It does nothing when that type has no
	 * stream.
	 */
	@Override
	public void releaseFragment(final SampleType sampleType,
			final SampleHolder sampleHolder) {
		final SampleStream stream = getStreamForType(sampleType);
		if (stream != null) {
			synchronized(stream.mMutex) {
				stream.releaseCurrentFragment();
			}
		}
	}
	
	/**
	 * Snaps a non-negative time to a video stream boundary via StreamingUtils, using both the
	 * video and audio indexes, and logs the before and after values. A negative time throws
	 * IllegalArgumentException.
	 */
	public long resolveTimeToVideoStreamBoundary(final long startTimeInNanoSeconds) throws ContentException {
		checkArgument(startTimeInNanoSeconds >= 0, "Negative seek position %s", startTimeInNanoSeconds);
		
		long updatedStartTimeInNanoSeconds = StreamingUtils.resolveTimeToVideoStreamBoundary(startTimeInNanoSeconds, mVideoStreamIndex, mAudioStreamIndex);
		
		DLog.logf("Original seek position %s nanoseconds, calculated position = %s nanoseconds",
				startTimeInNanoSeconds, updatedStartTimeInNanoSeconds);
		
		return updatedStartTimeInNanoSeconds;
	}

	/**
	 * Only live streams are snapped to the media time window through session state; for any other
	 * stream a non-negative position is returned unchanged.
	 */
	public long resolveToTimeWindow(final long playPositionInNanoseconds) throws ContentException {
		checkArgument(playPositionInNanoseconds >= 0, "Negative position %s", playPositionInNanoseconds);
		
		long resolvedPlayPositionInNanoseconds = playPositionInNanoseconds;
		if (mContentSessionContext.mVideoSpec.isLiveStream()) {
			resolvedPlayPositionInNanoseconds = mContentSessionContext.mState.resolveToMediaTimeWindowBoundary(playPositionInNanoseconds, false);
		}

		return resolvedPlayPositionInNanoseconds;
	}

	/**
	 * Returns the play position it records. The exact path seeks the streams first and then
	 * resolves the position, while the other path resolves and records before seeking.
	 */
	@Override
	public TimeSpan seekTo(TimeSpan playPosition, boolean exactSeek) throws ContentException {
		this.checkInitialized();

		final long seekPositionInNanoseconds;
		if (exactSeek) {
			// The streams seek to the exact position; only the reported play position is resolved to the video stream boundary
			final long defaultSeekPositionInNanoseconds = playPosition.mTimeNanoSeconds;
			
			// The chunk indexes are logged for both the video and audio timelines at the
			// unresolved position.
			DLog.warnf("Protocol seek-over to exact seek position: %s, translates to videoChunkIndex: %s audioChunkIndex: %s",
					defaultSeekPositionInNanoseconds,
					mVideoStreamIndex.getChunkIndexFromNanos(defaultSeekPositionInNanoseconds),
					mAudioStreamIndex.getChunkIndexFromNanos(defaultSeekPositionInNanoseconds));

			mVideoStream.seekToNanos(defaultSeekPositionInNanoseconds);
			mAudioStream.seekToNanos(defaultSeekPositionInNanoseconds);
			if (mSubtitleStream != null) {
				mSubtitleStream.seekToNanos(defaultSeekPositionInNanoseconds);
			}

			seekPositionInNanoseconds = resolveTimeToVideoStreamBoundary(defaultSeekPositionInNanoseconds);
			setPlayPositionInNanos(seekPositionInNanoseconds);
		} else {
			// Resolve to the live time window and then to the video stream boundary
			final long defaultSeekPositionInNanoseconds = resolveToTimeWindow(playPosition.mTimeNanoSeconds);
	
			seekPositionInNanoseconds = resolveTimeToVideoStreamBoundary(defaultSeekPositionInNanoseconds);
			setPlayPositionInNanos(seekPositionInNanoseconds);
			mVideoStream.seekToNanos(seekPositionInNanoseconds);
			mAudioStream.seekToNanos(seekPositionInNanoseconds);
			if (mSubtitleStream != null) {
				mSubtitleStream.seekToNanos(seekPositionInNanoseconds);
			}
		}

		// The returned time is always the boundary-resolved position, even when the streams were
		// moved to the exact time.
		return new TimeSpan(seekPositionInNanoseconds);
	}

	/**
	 * Writes the position straight into session state; seekTo and start call it with
	 * boundary-resolved times.
	 */
	@Override
	public void setPlayPositionInNanos(final long playPositionInNanoSeconds) {
		this.checkInitialized();
		
		mContentSessionContext.mState.mPlayPositionInNanoseconds = playPositionInNanoSeconds;
	}

	/**
	 * Resolves the start time in the same order as an inexact seek and starts only the video and
	 * audio streams; the subtitle stream starts through startStream. It then builds and starts the
	 * trickplay downloader and registers the event listener.
	 */
	@Override
	public TimeSpan start(TimeSpan startTime) throws ContentException {
		this.checkInitialized();
		
		// Resolve to the live time window and perform boundary checks
		final long startTimeInNanoSeconds = resolveToTimeWindow(startTime.mTimeNanoSeconds);
		
		// The play position is updated to the resolved video stream boundary
		final long resolvedStartTimeInNanoseconds = resolveTimeToVideoStreamBoundary(startTimeInNanoSeconds);
		setPlayPositionInNanos(resolvedStartTimeInNanoseconds);

		mVideoStream.startAtNanos(resolvedStartTimeInNanoseconds);
		mAudioStream.startAtNanos(resolvedStartTimeInNanoseconds);

		// The downloader is built only when an image stream was selected and none exists yet, so
		// repeated start calls reuse the first one.
		if ((mImageStreamIndex != null) && (mImageDownloader == null)) {
			final VideoSpecification videoSpecification = mContentSessionContext.mVideoSpec;
			checkNotNull(mAppContext, "context");
			checkNotNull(mContentSessionContext, "sessionContext");
			checkNotNull(videoSpecification, "videoSpecification");
			checkNotNull(mImageStreamIndex, "imageStreamIndex");

			// Trickplay images go under the general file directory in
			// streaming-plugins/<titleId>/live_trickplay.
			final File pluginDir = new File(mImageDownloaderFactory.mStorageHelper.getGeneralFileDir(),
					String.format(Locale.ENGLISH, "streaming-plugins/%s", videoSpecification.mTitleId));
			final File trickplayDir = new File(pluginDir, "live_trickplay");
			final ImageDownloaderReporter imageDownloaderReporter = new ImageDownloaderReporter(mPlaybackEventReporter,
					mContentManagementEventBus, PlaybackPmetMetricReporter.SingletonHolder.INSTANCE);

			// The absolute value keeps the window duration non-negative whichever bound is larger.
			final long timeWindowDurationNanos = Math.abs(mContentSessionContext.mState.getMediaTimeWindowEndNanos()
					- mContentSessionContext.mState.getMediaTimeWindowStartNanos());
			final ImageDownloaderConfig imageDownloaderConfig = mImageDownloaderFactory.mConfig;
			final boolean isLongEnoughForMultipass =
					imageDownloaderConfig.mMinDurationForMultipass.getValue().mTimeNanoSeconds < timeWindowDurationNanos;
			ImageDownloadStrategy strategy = imageDownloaderConfig.mImageDownloadStrategy.getValue();
			// Multipass is kept only when the window is strictly longer than the configured
			// minimum. For example, a 60 s minimum and a 30 s window switch to serial.
			if (strategy.equals(ImageDownloadStrategy.MULTIPASS) && !isLongEnoughForMultipass) {
				DLog.logf("Falling back to serial because content duration is too short for multipass");
				strategy = ImageDownloadStrategy.SERIAL;
			}

			final BaseImageDownloader imageDownloader;
			switch (strategy) {
			case MULTIPASS:
				DLog.logf("Selecting MultipassImageDownloader");
				imageDownloader = new MultipassImageDownloader(mAppContext, mContentSessionContext, mImageStreamIndex,
						trickplayDir, imageDownloaderReporter);
				break;
			case SERIAL:
				DLog.logf("Selecting SerialImageDownloader");
				imageDownloader = new SerialImageDownloader(mAppContext, mContentSessionContext, mImageStreamIndex,
						trickplayDir, imageDownloaderReporter);
				break;
			// Any other strategy leaves the downloader null. The null check below then skips
			// starting it, and a later start tries again.
			default:
				DLog.warnf("No live trickplay image downloaders enabled by config %s, returning null", strategy.name());
				imageDownloader = null;
				break;
			}
			mImageDownloader = imageDownloader;
		}
		
		if (mImageDownloader != null) {
			mImageDownloader.start();
		}
		// Each start adds the listener again; stop removes it.
		mMp4FragmentParser.addEventMessageListener(mFragmentEventMessageListener);
		
		return new TimeSpan(resolvedStartTimeInNanoseconds);
	}

	/**
	 * Accepts only non-audio, non-video types, which throw IllegalArgumentException. Any accepted
	 * type starts the subtitle stream, if one exists, at the given position.
	 */
	@Override
	public void startStream(StreamType streamType, long streamPositionInNanos) {
		checkNotNull(streamType, "streamType");
		checkArgument(streamType != StreamType.AUDIO && streamType != StreamType.VIDEO,
				"streamType should not be audio/video");

		if (mSubtitleStream != null) {
			mSubtitleStream.startAtNanos(streamPositionInNanos);
		}
	}

	/**
	 * Stops the audio, video and subtitle streams, then unregisters the event listener before
	 * releasing the parser. The image downloader is not stopped here; dispose does that.
	 */
	@Override
	public void stop() {
		this.checkInitialized();
		
		DLog.logf("Stopping SmoothStreamingSession.");

		mAudioStream.stop();
		mVideoStream.stop();
		if (mSubtitleStream != null) {
			mSubtitleStream.stop();
		}
		
		mMp4FragmentParser.removeEventMessageListener(mFragmentEventMessageListener);
		mMp4FragmentParser.release();
	}

	/**
	 * Same type restriction as startStream; any accepted type stops the subtitle stream when one
	 * exists.
	 */
	@Override
	public void stopStream(StreamType streamType) {
		checkNotNull(streamType, "streamType");
		checkArgument(streamType != StreamType.AUDIO && streamType != StreamType.VIDEO,
				"streamType should not be audio/video");

		if (mSubtitleStream != null) {
			mSubtitleStream.stop();
		}
	}

	/**
	 * Finds the position to seek over to after the given chunk, or -1 if there is none.
	 */
	private long findNextApplicableSeekBoundary(final StreamIndex stream, final int currentChunkIndex) {
		this.checkInitialized();
		// Stays -1 when the chunk is the stream's last playable one.
		long adjustedTime = -1L;
		// For a video stream the result is just the start of the following chunk, for example
		// chunk 5 leads to the start time of chunk 6.
		if (!stream.isLastPlayableChunk(currentChunkIndex)) {
			// A video stream seeks to the start of its next chunk
			if (stream.isVideo()) {
				adjustedTime = stream.getChunkTimeInNanos(currentChunkIndex + 1);
			// Other streams seek to the first video chunk starting at or after their next chunk
			} else {
				final long chunkApproximateTimeNanos = stream.getChunkTimeInNanos(currentChunkIndex + 1);
				
				// The selected video index gives the timeline for the mapping.
				final StreamIndex correspondingVideoStream = mVideoStreamIndex;
				int videoTestIndex = correspondingVideoStream.getChunkIndexFromNanos(
						chunkApproximateTimeNanos);
				
				long videoTestTime = correspondingVideoStream.getChunkTimeInNanos(videoTestIndex);
				// Moves forward through video chunks until one starts at or after the non-video
				// chunk's time. For example, an audio chunk at 4.1 s maps first to a video chunk
				// at 4.0 s and then moves to the one at 6.0 s. The walk also stops at the last
				// playable chunk index of the video stream.
				while ((videoTestTime < chunkApproximateTimeNanos) && (!correspondingVideoStream.isLastPlayableChunk(videoTestIndex))) {
					videoTestTime = correspondingVideoStream.getChunkTimeInNanos(++videoTestIndex);
				}
				
				// No such video chunk means there is no seek boundary
				if (videoTestTime < chunkApproximateTimeNanos) {
					adjustedTime = -1L;
				} else {
					adjustedTime = videoTestTime;
				}
			}
		}
		return adjustedTime;
	}

	/**
	 * Forwards each parsed event message, in collection order, to the content management event
	 * bus. start registers it and stop removes it.
	 */
	public class FragmentEventMessageListener implements Mp4FragmentParser.EventMessageListener {

		@Override
		public void onEventMessage(Collection<EventMessage> messages) {
			for(EventMessage message : messages) {
				mContentManagementEventBus.postEvent(message);
			}
		}
		
	}
}
