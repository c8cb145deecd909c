package com.amazon.avod.content.smoothstream

import com.amazon.avod.connectivity.NetworkConnectionManager
import com.amazon.avod.content.ContentException
import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.content.downloading.ContentAccessor
import com.amazon.avod.content.event.ContentFpsEvent
import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.content.event.LiveStreamingRestartEvent
import com.amazon.avod.content.event.RetriableContentEventError
import com.amazon.avod.content.exceptions.CorruptDataStreamException
import com.amazon.avod.content.exceptions.StreamSeekOverException
import com.amazon.avod.content.smoothstream.manifest.StreamIndex
import com.amazon.avod.content.smoothstream.manifest.StreamType
import com.amazon.avod.content.urlvending.ContentUrl
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.error.MediaException
import com.amazon.avod.media.framework.memory.DirectBuffer
import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer
import com.amazon.avod.media.framework.memory.GrowableBuffer
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer
import com.amazon.avod.media.framework.resources.SurgingResourcePool
import com.amazon.avod.perf.Profiler
import com.amazon.avod.playback.drm.DrmScheme
import com.amazon.avod.threading.ExecutorBuilder
import com.amazon.avod.threading.Tickers
import com.amazon.avod.util.DLog
import com.amazon.avod.util.DataUnit
import com.google.common.base.Preconditions
import com.google.common.base.Stopwatch

import java.io.IOException
import java.util.HashMap
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * {@link FragmentStream} handles the downloading and parsing of fragments from URIs by making
 * synchronous calls to a {@link ContentAccessor} on a single threaded executor.
 */
class FragmentStream(
        @JvmField val mContext: ContentSessionContext,
        @JvmField val mStream: StreamIndex,
        val mMp4FragmentParser: Mp4FragmentParser,
        val mAccessor: ContentAccessor,
        @JvmField val mEventBus: ContentManagementEventBus,
        val mFragmentParsingBufferPool: SurgingResourcePool<DirectBuffer>,
        drmScheme: DrmScheme
) {
    @JvmField var mCurrentFragmentFuture: Future<FragmentWrapper?>? = null
    var mExecutor: ExecutorService? = null

    /**
     * Buffer holding the bytes of fragments that are not backed by an accessible array while parsing.
     */
    val mFragmentBuffer: GrowableBuffer
    val mFpsReporter: FpsReporterInterface
    val mFragmentRepairEnabledOnWAN: Boolean
    val mDrmScheme: DrmScheme
    val mNetworkConnectionManager: NetworkConnectionManager
    val mShouldConsumeExactAudioFragment: Boolean
    val mUseDashFragmentParserForSmooth: Boolean

    @JvmField val mMutex = Any()

    /**
     * Map for storing already downloaded INIT fragments for this stream, keyed by the init fragment URI.
     */
    val mInitFragmentMap = HashMap<SmoothStreamingURI, Fragment>()

    /**
     * Chunk index of the most recently submitted fragment task.
     */
    @JvmField var mCurrentFragmentIndex = INVALID_CHUNK_INDEX

    /**
     * The corrupt chunk index that is waiting to be repaired, if any.
     */
    var mCorruptFragmentChunkIndex = INVALID_CHUNK_INDEX

    /**
     * Indicate there is a pending request to restart the stream player.
     */
    var mIsRestartRequested = false

    init {
        mNetworkConnectionManager = NetworkConnectionManager.SingletonHolder.sInstance
        mFpsReporter = FpsReporter(mEventBus)

        // Create a growable byte buffer needed for holding the bytes of the
        // fragments while parsing.
        mFragmentBuffer = DoublingGrowableBuffer(INITIAL_FRAGMENT_BUFFER_SIZE_BYTES)
        val config = SmoothStreamingPlaybackConfig.INSTANCE
        mShouldConsumeExactAudioFragment =
                config.shouldConsumeExactAudioFragment(mContext.mVideoSpec.isLiveStream)
        mFragmentRepairEnabledOnWAN = config.mFragmentRepairEnabledOnWAN.value
        mUseDashFragmentParserForSmooth = config.mUseDashFragmentParserForSmoothStreams.value
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme")
    }

    /**
     * Checks if this {@link FragmentStream} is done processing fragments or not.
     * @return {@code true} if this {@link FragmentStream} is processing fragments or waiting on
     *         future, {@code false} otherwise.
     */
    operator fun hasNext(): Boolean {
        synchronized(mMutex) {
            if (!isRunning) {
                return false
            }

            // A live stream can always receive more fragments.
            if (mContext.mVideoSpec.isLiveStream) {
                return true
            }

            // A non-live stream has more only while a future is outstanding or unread.
            return mCurrentFragmentFuture != null
        }
    }

    /**
     * Checks whether the stream was started. Must be called while holding the mutex.
     *
     * @return `true` if the stream is running, `false` otherwise.
     */
    val isRunning: Boolean
        get() {
            // Callers must hold mMutex, which guards mExecutor and mCurrentFragmentFuture.
            Preconditions.checkState(Thread.holdsLock(mMutex))
            return mExecutor != null
        }

    @Throws(StreamSeekOverException::class, CorruptDataStreamException::class)
    fun readFutureIfDone(): FragmentWrapper? {
        Preconditions.checkState(Thread.holdsLock(mMutex))
        val future = mCurrentFragmentFuture ?: return null
        if (!future.isDone) {
            return null
        }
        var res: FragmentWrapper? = null
        try {
            // get() is reached only once isDone is true, so the timeout does not block in
            // practice. Interruption, cancellation and timeout all just drop the future.
            res = future.get(10, TimeUnit.SECONDS)
            mCurrentFragmentFuture = null
        } catch (ie: InterruptedException) {
            mCurrentFragmentFuture = null
        } catch (ce: CancellationException) {
            mCurrentFragmentFuture = null
        } catch (te: TimeoutException) {
            mCurrentFragmentFuture = null
        } catch (ee: ExecutionException) {
            val cause = ee.cause
            if (cause is CorruptDataStreamException) {
                // Only set the current future to null if it's not one of the two recoverable exceptions
                throw cause
            }
            if (cause is StreamSeekOverException) {
                throw cause
            }
            mCurrentFragmentFuture = null
            // Any other cause clears the future, so this stream stops producing until it is sought
            // or restarted.
            throw IllegalStateException("Callable is not CorruptDataStreamException!", cause)
        }
        return res
    }

    /**
     * Restricts the downloader to only process fragments before an input chunk index. This is used to
     * manage the corrupt fragment boundary by preventing the downloader from racing too far ahead while
     * already buffered data is still being decoded and rendered, and the current corrupt fragment still
     * exists. Once the corrupt fragment is repaired, this method is used to remove the restriction in
     * order for the downloader to continue to the remainder of the content.
     *
     * @param isPlaybackRestrictedToBufferedContent the indicator to restrict the playback.
     * @param corruptFragmentChunkIndex the fragment chunk index need to repair.
     */
    fun restrictDownloaderForCorruptFragment(isPlaybackRestrictedToBufferedContent: Boolean,
                                             corruptFragmentChunkIndex: Int) {
        mCorruptFragmentChunkIndex = corruptFragmentChunkIndex
        val count = mContext.mState.mConcurrentFragmentRepairCount
        if (!isPlaybackRestrictedToBufferedContent) {
            // mConcurrentFragmentRepairCount is shared through mState, so each repairing stream
            // adds one. The restriction is lifted only when the last of them finishes.
            // mCorruptFragmentChunkIndex is still updated on the early return.
            count.decrementAndGet()
            if (count.get() > 0) {
                // Another stream which is being repaired, skip this call
                DLog.logf("Another fragment repair is in progress, decrementing count and returning")
                return
            }
        } else {
            count.incrementAndGet()
        }
        val message = if (mCorruptFragmentChunkIndex == INVALID_CHUNK_INDEX) {
            "Fragment repaired"
        } else {
            "Corrupt fragment chunk index: $mCorruptFragmentChunkIndex"
        }
        DLog.logf("Restricting fragment downloader: %s, %s", isPlaybackRestrictedToBufferedContent, message)
        mContext.mState.mIsPlaybackRestrictedToBufferedContent = isPlaybackRestrictedToBufferedContent
        mAccessor.onContentContextChanged()
    }

    /**
     * Seeks the stream to a new position.  This cancels the outstanding future, updates the
     * consumption head, seeks the accessor and starts a new future.
     */
    fun seekToNanos(nanos: Long) {
        synchronized(mMutex) {
            if (!isRunning) {
                return
            }
            cancelFuture()
            // The future is cancelled before the consumption head moves, so a stale fragment is
            // not delivered for the new position.
            val uri = SmoothStreamingURI(mStream, mStream.getChunkIndexFromNanos(nanos))
            mContext.mState.updateConsumptionHead(mStream.index, uri.chunkIndex)
            mAccessor.seek(nanos)
            submitFuture(uri)
        }
    }


    /** Cancels any outstanding futures loading the next fragment. */
    fun cancelFuture() {
        Preconditions.checkState(Thread.holdsLock(mMutex))

        mCurrentFragmentFuture?.let { future ->
            future.cancel(true)

            var wrapper: FragmentWrapper? = null
            try {
                wrapper = readFutureIfDone()
            } catch (sose: StreamSeekOverException) { // the future is being dropped, so its error is ignored
            } catch (cdse: CorruptDataStreamException) { // the future is being dropped, so its error is ignored
            }

            // Dropping the future abandons the pending repair, so this stream gives back its share
            // of the repair count and may lift the restriction.
            if (mCorruptFragmentChunkIndex != INVALID_CHUNK_INDEX) {
                restrictDownloaderForCorruptFragment(false, INVALID_CHUNK_INDEX)
            }

            // A fragment that finished before cancellation is never consumed, so return its buffer.
            if (wrapper != null) {
                wrapper.mFragment.release(mFragmentParsingBufferPool)
            }
        }
    }

    /**
     * Starts the asynchronous loading and process of the stream.
     * @param startNanos The time at which this stream should start.
     */
    fun startAtNanos(startNanos: Long) {
        val executor = ExecutorBuilder.newBuilderFor(this, mStream.type.toString())
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build()
        synchronized(mMutex) {
            check(!isRunning) { "Can't call start() twice!" }

            // Subtitles streams are enabled on the accessor when started.
            if (StreamType.SUBTITLES == mStream.type) {
                mAccessor.enableStream(mStream.type)
            }
            mExecutor = executor
            val uri = SmoothStreamingURI(mStream, mStream.getChunkIndexFromNanos(startNanos))
            mContext.mState.updateConsumptionHead(mStream.index, uri.chunkIndex)
            submitFuture(uri)
        }
    }

    /** Terminates the currently running stream and releases the cached init fragments. */
    fun stop() {
        synchronized(mMutex) {
            if (!isRunning) {
                return
            }
            if (StreamType.SUBTITLES == mStream.type) {
                mAccessor.disableStream(mStream.type)
            }

            cancelFuture()
            // mExecutor set to null is what isRunning reports as stopped.
            mExecutor!!.shutdown()
            mExecutor = null

            for (fragment in mInitFragmentMap.values) {
                // Init fragments use buffers outside the pool, so a null pool avoids inserting
                // them into it.
                fragment.release(null /* return without reinserting into pool */)
            }
            mInitFragmentMap.clear()
        }
    }

    /* submits the future for the async running of the uri. IFF shouldConsumeExactAudioFragment then audio uris are fetched at the primary audio quality */
    fun submitFuture(uri: SmoothStreamingURI){
        Preconditions.checkState(Thread.holdsLock(mMutex))
        Objects.requireNonNull(uri)

        // Once the executor has been shut down, nothing is submitted and mCurrentFragmentFuture is
        // left as it is.
        if ( mExecutor!!.isShutdown ){
            return
        }

        // With exact audio consumption on, audio is fetched at the primary audio quality.
        // mCurrentFragmentIndex still records the requested chunk index.
        mCurrentFragmentFuture = mExecutor!!.submit(FragmentTask(if(uri.isAudio && mShouldConsumeExactAudioFragment){
            uri.getSmoothStreamingUriForQuality(mContext.mStreamSelections.mPrimaryAudioStreamAndQualityPair.mAudioQualityLevel)
        } else {
            uri
        }))
        // keep the future's fragment index.
        mCurrentFragmentIndex = uri.chunkIndex
    }

    /**
     * Holds a parsed fragment together with its init fragment, if any.
     */
    class FragmentWrapper(@JvmField val mUri: SmoothStreamingURI,
                          @JvmField val mFragment: Fragment,
                          val mInitUri: SmoothStreamingURI?,
                          @JvmField val mInitFragment: Fragment?)

    /**
     * Task for downloading and parsing fragments.  Returns a wrapper that also contains the responded
     * URI of the fragment and its init fragment (if any).
     */
    inner class FragmentTask(val mUri: SmoothStreamingURI) : Callable<FragmentWrapper?> {
        val mTimer: Stopwatch
        val mIsAudio: Boolean

        init {
            mTimer = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER)
            mIsAudio = mUri.mStream.isAudio
        }

        @Throws(Exception::class)
        override fun call(): FragmentWrapper? {
            var initUri: SmoothStreamingURI? = null
            var initFragment: Fragment? = null

            // A null result means the failure was handled by a queued retry or a rotated key.
            // readFutureIfDone then returns null.
            val result = readFragment(mUri) ?: return null
            val fragment = parseFragment(result) ?: return null

            val resultUri = result.mResponsedURI
            if (mStream.requiresInitFragments()) {

                val initFragmentUri = resultUri.getInitFragmentUri()
                // Each init fragment is downloaded and parsed once per URI. If its read or parse
                // fails, nothing is cached and the next fragment retries it.
                if(!mInitFragmentMap.containsKey(initFragmentUri)) {

                    val initResult = readFragment(initFragmentUri)
                    if (initResult != null) {
                        initUri = initResult.mResponsedURI
                        initFragment = parseFragment(initResult)
                        if (initFragment != null) {
                            // The cache is keyed by the requested init URI, while initUri holds
                            // the responded one.
                            mInitFragmentMap.put(initFragmentUri, initFragment)
                        }
                    }
                } else {
                    initUri = initFragmentUri
                    initFragment = mInitFragmentMap[initFragmentUri]
                }
            }

            // Report the content frame rate computed from the sample durations of video fragments.
            val reporter = mFpsReporter as FpsReporter
            // For example, 60 samples of 333667 at timescale 10,000,000 last 2.002002 s. That
            // gives rint(29970.0) / 1000 = 29.97 fps.
            if (resultUri.mStream.isVideo
                    && (!reporter.postedOnce || !reporter.shouldPostSingleContentFpsEvent)) {
                val numFrames = fragment.sampleCount
                var lengthInSeconds = 0.0f
                val quality = resultUri.mQuality
                val timeScale = if (quality != null) {
                    quality.timeScale.toFloat()
                } else {
                    1.0f /** there is no quality level for subtitles */
                }

                for (i in 0 until numFrames) {
                    lengthInSeconds += fragment.getSampleDuration(i) / timeScale
                }

                // rounds to three decimal places
                val framesPerSecond = Math.rint(numFrames * 1000.0 / lengthInSeconds) / 1000.0

                // An event is posted only when the rounded rate differs from the last one
                // reported.
                if (framesPerSecond != reporter.priorReportedFramesPerSecond) {
                    reporter.eventTransport.postEvent(ContentFpsEvent(mContext.mContent, mContext.mSessionType, framesPerSecond))
                    reporter.priorReportedFramesPerSecond = framesPerSecond
                    reporter.postedOnce = true
                }
            }

            // Reading and parsing the corrupt chunk successfully is what lifts the restriction set
            // for its repair.
            if (mCorruptFragmentChunkIndex != INVALID_CHUNK_INDEX
                    && resultUri.chunkIndex == mCorruptFragmentChunkIndex) {
                // The corrupt fragment was read and parsed successfully, so remove the restriction on the downloader.
                restrictDownloaderForCorruptFragment(false, INVALID_CHUNK_INDEX)
            }
            return FragmentWrapper(resultUri, fragment, initUri, initFragment)
        }

        fun parseFragment(fragmentStreamRequestResult: FragmentStreamRequestResult): Fragment? {
            var fragmentParsingBuffer: DirectBuffer? = null
            val resultUri = fragmentStreamRequestResult.mResponsedURI
            val isInitFragment = resultUri.isInitFragment
            val parsedFragment: Fragment

            try {
                // The timer is shared with readFragment, so it is reset to time only the parse.
                mTimer.reset()
                mTimer.start()
                val byteBuffer = fragmentStreamRequestResult.mByteBuffer

                parsedFragment =
                    if ((ContentUrl.isDashUrl(mContext.contentUrl) || mUseDashFragmentParserForSmooth) && byteBuffer.isDirect) {
                        byteBuffer.rewind()
                        mMp4FragmentParser.parse(byteBuffer, mIsAudio)
                    } else {
                        // Init fragments get their own buffer, not one from the pool, because they
                        // stay cached in mInitFragmentMap. stop() releases them with a null pool.
                        if (isInitFragment) {
                            fragmentParsingBuffer = SlowGrowingDirectBuffer(INITIAL_FRAGMENT_BUFFER_SIZE_BYTES)
                        } else {
                            // A pooled buffer must go back to mFragmentParsingBufferPool on every
                            // path that drops the fragment, as at the release calls below and in
                            // cancelFuture().
                            fragmentParsingBuffer = mFragmentParsingBufferPool.requestResource() as DirectBuffer
                        }
                        val fragmentBuffer = getDataBuffer(fragmentStreamRequestResult)
                        // The backing array may be longer than the fragment, so the parsed region
                        // is bounded by getFragmentLength().
                        mMp4FragmentParser.parse(
                            fragmentBuffer,
                            0, /* region offset */
                            fragmentStreamRequestResult.getFragmentLength(),
                            mIsAudio,
                            fragmentParsingBuffer
                        )
                    }

                // Only non-init audio or video fragments of an encrypted live stream are checked
                // for a rotated key. The PlayReady flag selects which PSSH is read.
                if(mContext.mVideoSpec.isLiveStream && mContext.mManifest.isEncrypted && (!isInitFragment && ( resultUri.isAudio || resultUri.isVideo)) && mContext.mState.mKeyRotationState.checkKeyRotated( parsedFragment.getPssh(DrmScheme.PLAYREADY == mDrmScheme), resultUri.isVideo )) {
                    // mIsRestartRequested limits the restart event to one per stream. Audio
                    // fragments with a rotated key are dropped without posting.
                    if(resultUri.isVideo && !mIsRestartRequested){
                        mIsRestartRequested = true
                        // Only the video stream posts the restart event.
                        val epocMilis = TimeUnit.MILLISECONDS.convert(
                            TimeSpan.nanosecondsFromTimeScale(parsedFragment.fragmentPresentationTime, resultUri.mQuality.timeScale) + resultUri.durationInNanos,
                            TimeUnit.NANOSECONDS)
                        mEventBus.postEvent(LiveStreamingRestartEvent.newKeyRotationEvent(epocMilis))
                    }
                    releaseResourceIfNecessary(isInitFragment, fragmentParsingBuffer)
                    DLog.logf("fragment with a new keyid detected uri: %s. Prevent submission to render.", resultUri)
                    // Fragments with a rotated key are not submitted to render.
                    return null
                }
            } catch (me: MediaException) {
                releaseResourceIfNecessary(isInitFragment, fragmentParsingBuffer)
                // This either throws when repair is impossible or queues a retry. Either way this
                // fragment yields null.
                handleReadOrParseFailure(resultUri, me)
                return null
            } catch (ioe: IOException) {
                releaseResourceIfNecessary(isInitFragment, fragmentParsingBuffer)
                // An IOException is not retried here. It surfaces as a CDN_ERROR corrupt-stream
                // failure that readFutureIfDone rethrows.
                throw CorruptDataStreamException(
                        ioe.message,
                        ContentException(ContentException.ContentError.CDN_ERROR, null, null, null),
                        resultUri,
                        if (mContext.mContentUrlSelector == null)
                            null
                        else
                            mContext.mContentUrlSelector!!.currentContentUrl.url
                )
            }
            finally {
                mTimer.stop()
            }

            val elapsed = mTimer.elapsed(TimeUnit.MILLISECONDS)
            if (elapsed >= 500L) {
                DLog.logf("Took %s ms to parse fragment %s", elapsed, resultUri)
            }
            return parsedFragment
        }

        fun releaseResourceIfNecessary(isInitFragment: Boolean, fragmentParsingBuffer: DirectBuffer?) {
            if(isInitFragment) return
            fragmentParsingBuffer?.apply { mFragmentParsingBufferPool.releaseResource(fragmentParsingBuffer) }
        }

        /** Returns a byte array holding the entire request data byte buffer */
        fun getDataBuffer(fragmentStreamRequestResult: FragmentStreamRequestResult): ByteArray {
            val byteBuffer = fragmentStreamRequestResult.mByteBuffer
            val hasArray =
                    try {
                        // Some buffers throw instead of reporting that no accessible array backs them.
                        byteBuffer.hasArray() && !byteBuffer.isDirect
                    } catch (usoe: UnsupportedOperationException) {
                        false
                    }

            val buffer = if (hasArray) {
                byteBuffer.array()
            } else {
                // A heap buffer is returned as is, but this path copies the fragment bytes into
                // mFragmentBuffer. That shared buffer is only safe to reuse because the executor
                // has a single thread.
                byteBuffer.rewind()

                val requestLength = byteBuffer.limit()
                mFragmentBuffer.ensureCapacity(requestLength)
                // The array is read after ensureCapacity because growing may replace it.
                val buffer = mFragmentBuffer.mBuffer
                try {
                    byteBuffer.get(buffer, 0, requestLength)
                } finally {
                    // The accessor's fragment is released even if the copy fails.
                    mAccessor.releaseFragment(fragmentStreamRequestResult)
                }
                buffer
            }
            return buffer
        }

        /**
         * Reads the fragment for the given uri from the accessor.
         *
         * @param uri The uri of the fragment to read.
         * @return the request result, or `null` if the read failed and was handled.
         * @throws StreamSeekOverException if the uri fell out of the manifest's edge.
         */
        fun readFragment(uri: SmoothStreamingURI): FragmentStreamRequestResult? {
            mTimer.start()
            var fragmentStreamRequestResult: FragmentStreamRequestResult? = null
            try {
                fragmentStreamRequestResult = mAccessor.getFragmentStream(uri)
            } catch (ce: ContentException) {
                handleReadOrParseFailure(uri, ce)
            } catch (ioobe: IndexOutOfBoundsException) {
                DLog.warnf("FragmentStream: falling out of the manifest's edge causing VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE." +
                        "Self correcting to nearest point within the latest manifest")
                val code = ContentException.ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE
                throw StreamSeekOverException(
                        "Fell out of manifest's edge",
                        code,
                        ContentException(code, null, ioobe, null),
                        if (uri != null && uri.isAudio) StreamType.AUDIO else StreamType.VIDEO,
                        -1L,
                        mContext.mState.resolveToMediaTimeWindowBoundary(mContext.mState.mPlayPositionInNanoseconds, false)
                )
            } finally {
                mTimer.stop()
            }
            if (fragmentStreamRequestResult == null) {
                return null
            }
            val responsedURI = fragmentStreamRequestResult.mResponsedURI

            val elapsed = mTimer.elapsed(TimeUnit.MILLISECONDS)
            // Reads are logged only when slow, at 1500 ms or more. Parses are logged at 500 ms.
            if (elapsed >= 1500L) {
                val responseMessage = responsedURI.toString()
                DLog.logf("Took %s ms to read fragment %s", elapsed, responseMessage)
            }
            return fragmentStreamRequestResult
        }

        /**
         * Handles the case where a fragment cannot be read or parsed.
         *
         * @param uri The issuing uri that had the read/parse failure.
         * @param me The MediaException thrown during read/parse.
         */
        fun handleReadOrParseFailure(uri: SmoothStreamingURI, me: MediaException) {
            val messageRes = String.format(
                    Locale.US, "Unable to read or parse fragment %s (this is a recoverable error)", uri)
            val currentUrl =
                    if (mContext.mContentUrlSelector == null)
                        null
                    else
                        mContext.mContentUrlSelector!!.currentContentUrl.url
            val cde = CorruptDataStreamException(
                    messageRes, me, uri, currentUrl)
            DLog.warnf(cde.toString())

            // Repair is impossible offline or on WAN during a download session. Throwing the
            // exception makes readFutureIfDone rethrow it so playback seeks over the fragment.
            if (!mNetworkConnectionManager.hasDataConnection()) {
                DLog.logf("No data connection, cannot repair corrupt or missing Fragment, throwing exception to seek over it!")
                throw cde  // cannot repair, throw and we'll seek over this part
            } else if (mNetworkConnectionManager.hasWANConnection()
                    && (mContext.mSessionType.mIsDownload || !mFragmentRepairEnabledOnWAN)) {
                DLog.logf("WAN streaming is disabled, cannot repair corrupt or missing Fragment, throwing exception to seek over it!")
                throw cde  // cannot repair, throw and we'll seek over this part
            }

            // At this point, we'll try to repair the exception.

            // first, post the retriable error
            mEventBus.postEvent(RetriableContentEventError(
                    mContext.mContent, mContext.mSessionType, cde, null, uri, 1, null))

            // then tell the accessor that the fragment is corrupt
            mAccessor.notifyFragmentStreamCorrupt(uri)

            // Retry by re-submitting the original uri.
            synchronized(mMutex) {
                // The task being retried no longer owns the current future, so its null result is
                // never read as the stream's output.
                mCurrentFragmentFuture = null  // set null as the current future was done exceptionally
                // Resubmits mUri as first requested, not the responded URI. This runs on the
                // executor thread, so the new task queues behind the current one, which then
                // returns null.
                submitFuture(mUri)
            }
        }

    }

    companion object {
        @JvmField
        val INITIAL_FRAGMENT_BUFFER_SIZE_BYTES = DataUnit.KILOBYTES.toBytes(256.0f).toInt()

        /** Marks that no chunk index is set. */
        private const val INVALID_CHUNK_INDEX = Int.MIN_VALUE
    }
}
