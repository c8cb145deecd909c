package com.amazon.avod.smoothstream.dash

import android.util.LongSparseArray

import com.amazon.avod.content.ContentException
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.content.smoothstream.manifest.Manifest
import com.amazon.avod.content.smoothstream.manifest.StreamType
import com.amazon.avod.media.AudioStreamType
import com.amazon.avod.media.ExternalFourCCMapper
import com.amazon.avod.media.VideoStreamType
import com.amazon.avod.media.framework.config.DashConfig
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader
import com.amazon.avod.playback.drm.DrmScheme
import com.amazon.avod.pmet.PlaybackPmetMetricReporter
import com.amazon.avod.util.DLog
import com.google.common.base.Preconditions
import com.google.common.base.Strings

import java.net.URI
import java.net.URISyntaxException
import java.nio.ByteBuffer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Objects
import java.util.TimeZone

/** Thread-safe JNI access to the native DASH manifest parser. */
open class DashManifestJni(libraryLoader: PlaybackNativeLibrariesLoader) {
    /**
     * This is read and written under mSyncObject when initialize is reached through parse.
     * initialize itself takes no lock.
     */
    @JvmField var mInitialized: Boolean = false
    @JvmField val mLibraryLoader: PlaybackNativeLibrariesLoader
    /**
     * This lock guards the native parser state, mInitialized, the date format and the frame-rate
     * cache. Accessors that call other accessors, such as isEncrypted or getQualityLevelFourCC,
     * take it again from the same thread. That is allowed because the monitor is reentrant.
     */
    @JvmField val mSyncObject = Any()
    @JvmField val mDashConfig: DashConfig
    // DASH uses supplemental property to determine if the content is of certain types,
    // or how the content is grouped.
    // This is a list whitelisting the values that we have to operate on.
    // The format of this list is <scheme id uri>,<value>
    @JvmField val mValidAtmosSupplementalProperties: List<String>
    @JvmField val mPmetMetricReporter: PlaybackPmetMetricReporter
    @JvmField val mCachedQualityLevelFrameRate = LongSparseArray<Float>()
    /**
     * SimpleDateFormat keeps parse state and cannot be shared across threads. Here it is only used
     * inside synchronized(mSyncObject). The 'Z' is matched as a literal and carries no zone, so
     * the UTC zone set in init decides how the text is read. A value without exactly three
     * millisecond digits, or one with a numeric offset instead of Z, fails to parse.
     */
    @JvmField val mRFC_3339_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    init {
        mLibraryLoader = Objects.requireNonNull(libraryLoader)
        // The pattern matches 'Z' only as literal text. Without this line the value would be read
        // in the device's default zone and shifted by that zone's offset.
        mRFC_3339_DATE_FORMAT.timeZone = TimeZone.getTimeZone("UTC")
        // Construction fails with NullPointerException if the DashConfig or the
        // PlaybackPmetMetricReporter singleton is missing.
        mDashConfig = Preconditions.checkNotNull(DashConfig.getInstance(), "dashConfig")
        // This is read once at construction. Later changes to DashConfig do not affect ATMOS
        // detection in this instance.
        mValidAtmosSupplementalProperties = mDashConfig.validAtmosSupplementalProperties
        mPmetMetricReporter = Preconditions.checkNotNull(
                PlaybackPmetMetricReporter.SingletonHolder.INSTANCE,
                "PlaybackPmetMetricReporter"
        )
    }

    /** @param manifestUrl URL which was used to retrieve the manifest
    * @param mpdBaseUrl value of BaseURL element under "MPD"
    * @param periodBaseUrl value of BaseURL element under "Period"
    * @param adaptationSetBaseUrl value of BaseURL element under "AdaptationSet"
    * @return A String Url
     */
    open fun getBaseUrlHelper(
            manifestUrl: String,
            mpdBaseUrl: String?,
            periodBaseUrl: String?,
            adaptationSetBaseUrl: String?
    ): String {
        try {
            var resolvedUrl: URI = URI(manifestUrl)

            if (!Strings.isNullOrEmpty(mpdBaseUrl)) {
                resolvedUrl = resolvedUrl.resolve(mpdBaseUrl)
            }
            if (!Strings.isNullOrEmpty(periodBaseUrl)) {
                resolvedUrl = resolvedUrl.resolve(periodBaseUrl)
            }
            if (!Strings.isNullOrEmpty(adaptationSetBaseUrl)) {
                resolvedUrl = resolvedUrl.resolve(adaptationSetBaseUrl)
            }

            return resolvedUrl.toString()
        } catch (e: URISyntaxException) {
            // The URI constructor reports malformed input as URISyntaxException.
            // URI.resolve(String) reports it as IllegalArgumentException, so both paths end the
            // same way.
            DLog.errorf("Encountered exception while resolving manifest url against base urls. ManifestUrl: %s, exception message: %s",
                    manifestUrl, e.message)
            mPmetMetricReporter
                    .reportFragmentURLResolutionErrorMetrics(FragmentURLResolutionPmetMetrics.toReportableString(
                            FragmentURLResolutionPmetMetrics.FRAGMENT_URL_HIERARCHICAL_PARSING_ERROR))
            // On failure every base URL is dropped and the raw manifest URL is returned, so a
            // fragment URL is still built from it.
            return manifestUrl
        } catch (e: IllegalArgumentException) {
            DLog.errorf("Encountered exception while resolving manifest url against base urls. ManifestUrl: %s, exception message: %s",
                    manifestUrl, e.message)
            mPmetMetricReporter
                    .reportFragmentURLResolutionErrorMetrics(FragmentURLResolutionPmetMetrics.toReportableString(
                            FragmentURLResolutionPmetMetrics.FRAGMENT_URL_HIERARCHICAL_PARSING_ERROR))
            return manifestUrl
        }
    }

    /** Returns the aspect ratio of a stream (ex 1:1, 4:3, 16:9), or -1 if it is unknown.
     */
    open fun getStreamDisplayAspectRatio(adaptationSetHandle: Long): Double {
        var displayAspectRatio = -1.0
        val aspectRatioString = synchronized(mSyncObject) { getAdaptationSetAspectRatio(adaptationSetHandle) }
        if (!Strings.isNullOrEmpty(aspectRatioString)) {
            // Trailing empty parts are dropped, so "16:" gives one part and the result stays -1.
            // For example, "16:9" gives about 1.778 and "4:3" about 1.333. Three parts, a
            // non-number, or a width or height of zero or less also leave -1.
            val aspectRatioParts = aspectRatioString.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (aspectRatioParts.size == 2) {
                try {
                    val width = java.lang.Double.valueOf(aspectRatioParts[0])
                    val height = java.lang.Double.valueOf(aspectRatioParts[1])
                    if (!(width <= 0.0) && !(height <= 0.0)) {
                        displayAspectRatio = width / height
                    }
                } catch (e: NumberFormatException) {
                }

            }
        }
        return displayAspectRatio
    }

    /** Initialize the JNI interface. Only needs to be called once. */
    @Throws(ContentException::class)
    fun initialize() {
        // This blocks until the native library loader finishes. If loading failed,
        // ContentException is thrown and no native method is called.
        val playbackNativeLibrariesLoaded = mLibraryLoader.waitForInitialization()
        if (!playbackNativeLibrariesLoaded) {
            throw ContentException(
                    ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                    "Failed to load the playback native libraries!",
                    null,
                    null
            )
        }

        val nativeVersion = getNativeLibraryVersion()
        DLog.logf("%s library: version %s, compile time %s", JNI_LIBRARY_NAME, nativeVersion, getNativeCodeCompileTime())
        // The version reported by the native library must equal JNI_LIBRARY_VERSION exactly as a
        // string. Any other value throws IllegalStateException, so a mismatched .so is never used.
        Preconditions.checkState(
                nativeVersion == JNI_LIBRARY_VERSION,
                "FATAL DEPLOYMENT ERROR: " + "This AIV app is built to run with version %s of the lib%s.so library, "
                        + "but version %s was found on this device",
                JNI_LIBRARY_VERSION,
                JNI_LIBRARY_NAME,
                nativeVersion
        )

        // This is set only after both the load check and the version check pass.
        mInitialized = true
    }

    /** Verifies that the provided manifest handle is valid */
    fun checkManifestHandle(manifestHandle: Long) {
        // 0 is the handle value for a manifest that has not been parsed. Accessors reject it with
        // IllegalStateException before calling into native code.
        Preconditions.checkState(manifestHandle != 0L, "Need to parse the manifest first")
    }

    /** Returns true if the manifest is of the dynamic type */
    open fun isDynamic(manifestHandle: Long): Boolean {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            // Type 1 is a "dynamic" (live) manifest.
            return getMpdType(manifestHandle) == 1
        }
    }

    /** Returns true if the first stream of any period has content protection */
    open fun isEncrypted(manifestHandle: Long): Boolean {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)

            // Only the first adaptation set of each period is checked. Encryption found only in
            // later sets of a period does not count.
            for (periodIndex in 0 until this.getPeriodCount(manifestHandle)) {
                val availableStreamHandle = this.getAvailableStream(manifestHandle, periodIndex, 0)
                val protectionCount = getAdaptationSetProtectionCount(availableStreamHandle)
                if (protectionCount > 0) {
                    return true
                }
            }
            return false
        }
    }

    /** Parse the manifest.
     * @param manifestBuffer The manifest data
     * @param drmScheme the DRM scheme
     * @return The parsed manifest
     */
    @Throws(ContentException::class)
    open fun parse(manifestBuffer: ByteBuffer, drmScheme: DrmScheme): Manifest {
        synchronized(mSyncObject) {
            // Initialization happens lazily under the lock, so concurrent first parses load and
            // check the native library once. If initialize throws, mInitialized stays false and
            // the next parse tries again.
            if (!mInitialized) {
                initialize()
            }

            // The native parser takes its validation switch as an int, 1 for on and 0 for off.
            // Validation is controlled by DashConfig.
            val validateParsedObjectGraph = if (mDashConfig.getIsDashManifestValidateParsedObjectGraphEnabled()) 1 else 0
            val directBuffer = Mp4FragmentJni.getDirectByteBuffer(manifestBuffer)
            // The whole buffer capacity is passed as the byte length. The returned handle is owned
            // by the DashManifest built below, and it is freed only through releaseManifest.
            val handle = parse(directBuffer, directBuffer.capacity(), validateParsedObjectGraph)
            return DashManifest(this, handle, drmScheme, SmoothStreamingPlaybackConfig.INSTANCE)
        }
    }

    /** Indicates we're done with this manifest.
     * @param manifestRef The pointer to the manifest.
     */
    open fun releaseManifest(manifestRef: Long) {
        synchronized(mSyncObject) {
            // A zero handle means nothing was parsed, so releasing it does nothing.
            if (0L != manifestRef) {
                release(manifestRef)
            }
        }
    }

    /**
     * Returns whether the manifest is a pattern template manifest.
     * @param manifestHandle The handle of the manifest
     */
    open fun isPattermTemplateManifest(manifestHandle: Long): Boolean {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            return getMpdIsPattermTemplateManifest(manifestHandle)
        }
    }

    /**
     * Returns the duration of the MPD period at the given index.
     *
     * @param manifestHandle The handle of the manifest.
     * @param defaultIndex The index of the period.
     *
     * @return The period duration, or -1 if there is no period at that index.
     */
    open fun getCurrentPeriodDuration(manifestHandle: Long, defaultIndex: Int): Long {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            var periodDuration = -1L
            val periodCount = getMpdPeriodCount(manifestHandle)
            // The result is -1 when the manifest has no periods or defaultIndex is at or past the
            // period count.
            if (0 != periodCount && defaultIndex < periodCount) {
                periodDuration = getPeriodDuration(getMpdPeriod(manifestHandle, defaultIndex))
            }
            return periodDuration
        }
    }

    /**
     * Returns the period count for the stream.
     *
     * @param manifestHandle The handle of the manifest.
     *
     * @return The period count.
     */
    open fun getPeriodCount(manifestHandle: Long): Int {
        synchronized(mSyncObject) { return getMpdPeriodCount(manifestHandle) }
    }

    /**
     * Returns the handle of the period at the given index.
     *
     * @param manifestHandle The handle of the manifest.
     * @param periodIndex The index of the period.
     *
     * @return The period handle.
     */
    open fun getPeriodHandle(manifestHandle: Long, periodIndex: Int): Long {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            return getMpdPeriod(manifestHandle, periodIndex)
        }
    }

    /** Verifies that the provided period handle is valid */
    fun checkPeriodHandle(periodHandle: Long) {
        Preconditions.checkState(periodHandle != 0L, "Invalid period handle")
    }

    /**
     * Returns the period id string.
     *
     * @param periodHandle The handle for the period
     *
     * @return The period id String.
     */
    open fun getPeriodIdString(periodHandle: Long): String {
        synchronized(mSyncObject) { return getPeriodId(periodHandle) }
    }

    /**
     * Returns the start time of the period.
     * @param periodHandle The handle for the period
     *
     * @return The start time of the period
     */
    open fun getPeriodStartTime(periodHandle: Long): Long {
        synchronized(mSyncObject) { return getPeriodStart(periodHandle) }
    }

    /**
     * Returns the media presentation duration of the manifest.
     *
     * @param manifestHandle The handle of the manifest.
     *
     * @return The manifest duration.
     */
    open fun getManifestDuration(manifestHandle: Long): Long {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            return getMpdMediaPresentationDuration(manifestHandle)
        }
    }

    /**
     * Returns the suggested presentation delay, as declared in the MPD.
     *
     * @param manifestHandle The handle of the manifest.
     *
     * @return The "suggested presentation delay" value.
     */
    open fun getFrontMargin(manifestHandle: Long): Long {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            return getMpdSuggestedPresentationDelay(manifestHandle)
        }
    }

    /**
     * Returns the availability start time declared in the MPD.
     *
     * @param manifestHandle The handle of the manifest.
     *
     * @return The availability start time.
     */
    open fun getAvailabilityStartTimeUTC(manifestHandle: Long): String {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            return getMpdAvailabilityStartTime(manifestHandle)
        }
    }

    /**
     * Returns the MPD minimum update period.
     *
     * @param manifestHandle The handle of the manifest.
     *
     * @return The refresh period.
     */
    open fun getMinimumUpdatePeriod(manifestHandle: Long): Long {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            return getMpdMinimumUpdatePeriod(manifestHandle)
        }
    }

    /**
     * Returns the MPD time shift buffer depth.
     *
     * @param manifestHandle The handle of the manifest.
     *
     * @return The time shift buffer depth.
     */
    open fun getTimeShiftBufferDepth(manifestHandle: Long): Long {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            return getMpdTimeShiftBufferDepth(manifestHandle)
        }
    }

    /**
     * Returns the time when the selected period of the media content was encoded.
     * @param periodHandle The period to get the information from
     * @return The time when the selected period of the media content was encoded, or -1 if not found
     */
    open fun getPeriodEncodeTimeEpochMillis(periodHandle: Long): Long {
        synchronized(mSyncObject) {
            checkPeriodHandle(periodHandle)
            val supplementalPropertyCount = getPeriodSupplementalPropertyCount(periodHandle)
            for (index in 0 until supplementalPropertyCount) {
                val supplementalProperty = getSupplementalPropertyFromPeriod(periodHandle, index)
                // The scheme id is compared case-insensitively. An entry that fails to parse is
                // logged and the loop goes on to later entries, so the first parseable match wins.
                // The result is -1 when none parses.
                if (supplementalProperty != null && supplementalProperty.mSchemeIdUri.equals(
                                "urn:scte:dash:utc-time",
                                ignoreCase = true
                        )) {

                    try {
                        // The result is epoch milliseconds, read as UTC because of the zone set on
                        // the format.
                        return mRFC_3339_DATE_FORMAT.parse(supplementalProperty.mValue).time
                    } catch (e: ParseException) {
                        DLog.exceptionf(e, "Exception while parsing period encode utc time: ")
                    }

                }
            }
            return -1L
        }
    }

    /**
     * @param manifestHandle  The handle to the manifest
     * @param protectionScheme The scheme of the protection requested
     * @return  The protection header, if present. Null if no header was found of the specified scheme
     */
    open fun getProtectionHeader(manifestHandle: Long, protectionScheme: DrmScheme): String {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            // Each scheme flag is set when the requested scheme matches it.
            return getPssh(manifestHandle, protectionScheme == DrmScheme.PLAYREADY, protectionScheme == DrmScheme.WIDEVINE)
        }
    }

    /** Verifies that the provided stream handle is valid */
    fun checkStreamHandle(streamHandle: Long) {
        Preconditions.checkState(streamHandle != 0L, "Invalid stream handle")
    }

    /**
     * Verifies that the provided quality level handle is valid
     */
    fun checkQualityLevelHandle(qualityLevelHandle: Long) {
        Preconditions.checkState(qualityLevelHandle != 0L, "Invalid quality level handle")
    }

    /** 100ns resolution.
     * @param streamHandle The handle of the segment durations
     * @param index The index of the segment
     * @return The duration of the segment
     */
    open fun getStreamChunkDurationFromSegmentDurations(streamHandle: Long, index: Int): Long {
        synchronized(mSyncObject) {
            Preconditions.checkState(streamHandle != 0L, "Invalid segment durations handle")
            val timescale = getSegmentDurationsTimescale(streamHandle)
            Preconditions.checkArgument(timescale > 0, "timescale")
            val chunkDuration = getSegmentDuration(streamHandle, index)
            // The value is converted from timescale units to 100ns units. For example, 96096 at
            // timescale 48000 is 2.002 s, which gives 20,020,000. toLong truncates toward zero. A
            // timescale of zero or less throws IllegalArgumentException before any division.
            return (chunkDuration.toDouble() / timescale.toDouble() * 1E7).toLong()
        }
    }

    /**
     * @param streamHandle The handle of the stream
     * @param periodIndex The first index passed to the native lookup
     * @param segmentIndex The second index passed to the native lookup
     * @return The byte range of the chunk.
     */
    open fun getStreamChunkRange(streamHandle: Long, periodIndex: Int, segmentIndex: Int): String {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            return getRange(streamHandle, periodIndex, segmentIndex)
        }
    }

    /** 100ns resolution.
     * @param segmentDurationsHandle The handle of the segment durations
     * @param segmentIndex The index of the segment
     * @return The timestamp of the chunk
     */
    open fun getStreamChunkTimestamp(segmentDurationsHandle: Long, segmentIndex: Int): Long {
        synchronized(mSyncObject) {
            Preconditions.checkState(segmentDurationsHandle != 0L, "Invalid segment durations handle")
            val timescale = getSegmentDurationsTimescale(segmentDurationsHandle)
            Preconditions.checkArgument(timescale > 0, "timescale")
            val timestamp = getSegmentDurationTimestamp(segmentDurationsHandle, segmentIndex)
            // The conversion is the same as for durations. For example, 90000 at timescale 90000
            // gives 10,000,000, which is one second in 100ns units.
            return (timestamp.toDouble() / timescale.toDouble() * 1E7).toLong()
        }
    }

    /**
     * @param adaptationSetHandle The stream to be queried.
     * @return The stream type derived from the mime type
     */
    open fun getStreamIndexType(adaptationSetHandle: Long): StreamType {
        synchronized(mSyncObject) {
            checkStreamHandle(adaptationSetHandle)

            val contentType = getAdaptationSetMimeType(adaptationSetHandle)

            // The mime types are matched case-insensitively but as whole strings. A value carrying
            // parameters, such as "video/mp4; codecs=...", falls through to UNSUPPORTED.
            return when {
                contentType.equals("video/mp4", ignoreCase = true) -> StreamType.VIDEO
                contentType.equals("audio/mp4", ignoreCase = true) -> StreamType.AUDIO
                contentType.equals("application/mp4", ignoreCase = true) -> StreamType.SUBTITLES
                contentType.equals("image/jpeg", ignoreCase = true) -> StreamType.IMAGE
                else -> StreamType.UNSUPPORTED
            }
        }
    }

    /**
     * @param qualityLevelHandle The handle of the representation to be queried.
     * @return The base url of the representation.
     */
    open fun getBaseUrlFromRepresentation(qualityLevelHandle: Long): String {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)

            return getRepresentationBaseUrl(qualityLevelHandle)
        }
    }

    /** Returns the closest non-empty base url: AdaptationSet first, then Period, then MPD. */
    open fun getBaseUrl(manifestHandle: Long, periodHandle: Long, adaptationSetHandle: Long): String? {
        synchronized(mSyncObject) {
            // The nearest non-empty base URL wins, and the levels are not combined, unlike the
            // overload below. If AdaptationSet and Period are both empty, the MPD value is
            // returned as is, even if empty.
            val adaptationSetBaseUrl = getAdaptationSetBaseUrl(adaptationSetHandle)
            if (!Strings.isNullOrEmpty(adaptationSetBaseUrl)) {
                return adaptationSetBaseUrl
            }
            val periodBaseUrl = getPeriodBaseUrl(periodHandle)
            if (!Strings.isNullOrEmpty(periodBaseUrl)) {
                return periodBaseUrl
            }
            return getMpdBaseUrl(manifestHandle)
        }
    }

    /** Resolves the manifest url against the base URLs of "MPD", "Period" and "AdaptationSet". */
    open fun getBaseUrl(manifestUrl: String, manifestHandle: Long, periodHandle: Long, adaptationSetHandle: Long): String {
        synchronized(mSyncObject) {
            // All three levels are read up front and combined by getBaseUrlHelper. This is unlike
            // the overload above, which returns only the nearest level.
            val mpdBaseUrl = getMpdBaseUrl(manifestHandle)
            val periodBaseUrl = getPeriodBaseUrl(periodHandle)
            val adaptationSetBaseUrl = getAdaptationSetBaseUrl(adaptationSetHandle)

            return getBaseUrlHelper(manifestUrl, mpdBaseUrl, periodBaseUrl, adaptationSetBaseUrl)
        }
    }

    /**
     * Maps the codec id and supplemental properties to a FourCC code.
     */
    open fun convertCodecToFourCC(codec: String?, supplementalPropertyList: List<SupplementalProperty>?): String? {
        Preconditions.checkNotNull(codec, "codec")
        Preconditions.checkNotNull(supplementalPropertyList, "supplementalPropertyList")

        // Locale.US keeps lower-casing independent of the device locale. In some locales "I" would
        // lower-case to a dotless i and miss the map keys.
        val codecLowerCase = codec!!.lowercase(Locale.US)

        val audioStreamType: AudioStreamType?
        val audioTypeName = ExternalFourCCMapper.mFourCCMapConfig.mAudioFourCCMap
                .value[codecLowerCase.lowercase(Locale.US)]
        audioStreamType = if (audioTypeName != null) {
            AudioStreamType.valueOf(audioTypeName)
        } else {
            null
        }

        if (audioStreamType != null) {
            if (audioStreamType == AudioStreamType.DDP) {
                for (property in supplementalPropertyList!!) {
                    val propertyString = String.format(Locale.US,
                            "%s,%s",
                            property.mSchemeIdUri,
                            property.mValue
                    )

                    // This is a substring test, not equality. A DDP track becomes ATMOS when
                    // "<scheme id uri>,<value>" of any of its supplemental properties appears
                    // inside a configured entry. With an empty property list the result is always
                    // the DDP fourCC.
                    for (validSupplementalProperty in mValidAtmosSupplementalProperties) {
                        if (validSupplementalProperty.contains(propertyString)) {
                            return AudioStreamType.ATMOS.fourCC
                        }
                    }
                }
                return audioStreamType.fourCC
            } else {
                return audioStreamType.fourCC
            }
        }

        // video stream type
        val videoStreamType = ExternalFourCCMapper.mapVideoCodecToStreamType(codecLowerCase)
        return videoStreamType?.fourCC
    }

    /** Returns the supplemental property based on the scheme ID URI value that is passed in without checking if the value is empty.
     * @param periodHandle Handle to the period to get  period level tags
     * @param schemeIdUri The scheme ID URI of the supplemental property that is being checked
     * @return The period level supplemental property or null
     */
    fun getSupplementalProperty(periodHandle: Long, schemeIdUri: String): String? {
        synchronized(mSyncObject) {
            checkPeriodHandle(periodHandle)
            val supplementalPropertyCount = getPeriodSupplementalPropertyCount(periodHandle)
            for (index in 0 until supplementalPropertyCount) {
                val supplementalProperty = getSupplementalPropertyFromPeriod(periodHandle, index)
                // The first property whose scheme id matches, ignoring case, is returned. Its
                // value is returned even when empty. Properties with a missing handle or missing
                // fields are skipped.
                if (supplementalProperty != null && supplementalProperty.mSchemeIdUri.equals(
                                schemeIdUri,
                                ignoreCase = true
                        )) {

                    return supplementalProperty.mValue
                }
            }

            // nothing found
            return null
        }
    }

    /**
     * Returns the supplemental property.
     * @param periodHandle Handle to the period to get  period level tags
     * @param index The index of the supplemental property we are looking for
     * @return The period level SupplementalProperty or null
     */
    fun getSupplementalPropertyFromPeriod(periodHandle: Long, index: Int): SupplementalProperty? {
        synchronized(mSyncObject) {
            checkPeriodHandle(periodHandle)
            val supplementalPropertyHandle = getPeriodSupplementalProperty(periodHandle, index)
            if (supplementalPropertyHandle == 0L) {
                return null
            }

            val supplementalPropertySchemeIdUri = getSupplementalPropertySchemeIdUri(supplementalPropertyHandle)
            val supplementalPropertyValue = getSupplementalPropertyValue(supplementalPropertyHandle)
            // The property is returned only when both the scheme id and the value are present. If
            // either is null the whole property is dropped.
            return if (supplementalPropertySchemeIdUri == null || supplementalPropertyValue == null) {
                null
            } else SupplementalProperty(supplementalPropertySchemeIdUri, supplementalPropertyValue)
        }
    }

    /**
     * Returns the essential property of the representation.
     * @param streamHandle Handle to the representation
     * @param index The index of the essential property we are looking for
     * @return The EssentialProperty or null
     */
    open fun getEssentialProperty(streamHandle: Long, index: Int): EssentialProperty? {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            val essentialPropertyHandle = getRepresentationEssentialProperty(streamHandle, index)
            if (essentialPropertyHandle == 0L) {
                return null
            }

            val essentialPropertySchemeIdUri = getEssentialPropertySchemeIdUri(essentialPropertyHandle)
            val essentialPropertyValue = getEssentialPropertyValue(essentialPropertyHandle)
            // As for supplemental properties, an essential property missing either its scheme id
            // or its value yields null.
            return if (essentialPropertySchemeIdUri == null || essentialPropertyValue == null) {
                null
            } else EssentialProperty(essentialPropertySchemeIdUri, essentialPropertyValue)
        }
    }

    /**
     * @return The handle of the stream at the given index of the given period, or 0 if the manifest has no period.
     */
    open fun getAvailableStream(manifestHandle: Long, periodIndex: Int, streamIndex: Int): Long {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            var adaptationSetHandle: Long = 0
            val periodCount = getMpdPeriodCount(manifestHandle)
            // The result is 0 when the manifest has no periods. Otherwise the native lookup is
            // made with the given indexes.
            if (0 != periodCount) {
                adaptationSetHandle = getPeriodAdaptationSet(getMpdPeriod(manifestHandle, periodIndex), streamIndex)
            }
            return adaptationSetHandle
        }
    }

    /**
     * @return The number of available streams in the given period.
     */
    open fun getAvailableStreamCount(manifestHandle: Long, periodIndex: Int): Int {
        synchronized(mSyncObject) {
            checkManifestHandle(manifestHandle)
            var count = 0
            val periodCount = getMpdPeriodCount(manifestHandle)
            // The result is 0 when the manifest has no periods or periodIndex is at or past the
            // period count.
            if (0 != periodCount && periodIndex < periodCount) {
                count = getPeriodAdaptationSetCount(getMpdPeriod(manifestHandle, periodIndex))
            }
            return count
        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The quality level's bitrate.
     */
    open fun getQualityLevelBitrate(qualityLevelHandle: Long): Int {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            return getRepresentationBandwidth(qualityLevelHandle)
        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The quality level's max width of a sample.
     */
    open fun getQualityLevelMaxWidth(qualityLevelHandle: Long): Int {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            return getRepresentationWidth(qualityLevelHandle)
        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The quality level's max height of a sample.
     */
    open fun getQualityLevelMaxHeight(qualityLevelHandle: Long): Int {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            return getRepresentationHeight(qualityLevelHandle)
        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The quality level's fourCC code string. Null if the string cannot be extracted.
     */
    open fun getQualityLevelFourCC(qualityLevelHandle: Long): String? {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            // Representation-level supplemental properties are collected, and incomplete ones are
            // skipped. They let convertCodecToFourCC turn DDP into ATMOS.
            val codec = getRepresentationCodecs(qualityLevelHandle)
            val supplementalPropertyCount = getRepresentationSupplementalPropertyCount(qualityLevelHandle)
            val supplementalPropertyList = mutableListOf<SupplementalProperty>()
            for (index in 0 until supplementalPropertyCount) {
                var supplementalProperty: SupplementalProperty? = null

                synchronized(mSyncObject) {
                    // The check is only that the handle is non-zero. The value is a representation
                    // handle, so it is the same test as checkQualityLevelHandle.
                    checkStreamHandle(qualityLevelHandle)
                    val supplementalPropertyHandle = getRepresentationSupplementalProperty(qualityLevelHandle, index)
                    if (supplementalPropertyHandle != 0L) {
                        val supplementalPropertySchemeIdUri =
                                getSupplementalPropertySchemeIdUri(supplementalPropertyHandle)
                        val supplementalPropertyValue = getSupplementalPropertyValue(supplementalPropertyHandle)
                        if (supplementalPropertySchemeIdUri == null || supplementalPropertyValue == null) {
                            supplementalProperty = null
                        } else {
                            supplementalProperty =
                                    SupplementalProperty(supplementalPropertySchemeIdUri, supplementalPropertyValue)
                        }
                    }
                }
                if (supplementalProperty != null) {
                    supplementalPropertyList.add(supplementalProperty)
                }
            }
            // The result is null when neither the audio map nor the video mapper knows the codec.
            return convertCodecToFourCC(codec, supplementalPropertyList)
        }
    }

    /**
     * @param qualityLevel The handle of the quality level.
     * @return Returns true if the codecs string of the quality level indicates HDR, false otherwise.
     */
    open fun isHdr(qualityLevel: Long): Boolean {
        // Only the native read is made under the lock. The string checks below need no shared
        // state.
        val codecPrivateData = synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevel)
            getRepresentationCodecs(qualityLevel)
        }
        if (Strings.isNullOrEmpty(codecPrivateData)) {
            return false
        }

        val codecPrivateDataLowerCase = codecPrivateData.lowercase(Locale.US)

        if (!Strings.isNullOrEmpty(codecPrivateDataLowerCase)) {
            if (codecPrivateDataLowerCase.startsWith(VideoStreamType.AV01.fourCC.lowercase(Locale.US))) {
                // A full av01 codec string has ten dot-separated fields. Index 6 holds the colour
                // primaries and index 7 the transfer characteristics. For example,
                // "av01.0.04M.10.0.112.09.16.09.0" is HDR. A shorter form that omits the optional
                // fields yields false. The comparison is on two-digit text, so "9" does not match
                // "09".
                val parts = codecPrivateDataLowerCase.split("[.]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (parts.size == 10) {
                    val colorSpace = parts[6]
                    val transferCharacteristics = parts[7]
                    return if ("09" == colorSpace && "16" == transferCharacteristics) {
                        // conform to the BT 2020 standard
                        true
                    } else false
                }
            } else {
                // HEVC Main 10 or Dolby Vision
                return codecPrivateDataLowerCase.startsWith("hev1.2.")
                        || codecPrivateDataLowerCase.startsWith("hvc1.2.")
                        || codecPrivateDataLowerCase.startsWith("dvhe")
            }
        }

        return false
    }

    /**
     * @param qualityLevel The handle of the quality level.
     * @return The codec private data of the quality level
     */
    open fun getQualityLevelCodecData(qualityLevel: Long): String {
        synchronized(mSyncObject) {
            Preconditions.checkState(qualityLevel != 0L, "Invalid quality level handle")
            return getRepresentationCodecPrivateData(qualityLevel)
        }
    }

    /**
     * @param qualityLevel The quality level.
     * @return The quality level's audio sampling rate.
     */
    open fun getQualityLevelSampleRate(qualityLevel: Long): Int {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevel)
            return getRepresentationAudioSamplingRate(qualityLevel)
        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The value of the quality level's audio channel configuration, or null if there is none.
     */
    open fun getAudioChannelConfiguration(qualityLevelHandle: Long): String? {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            val audioChannelConfiguration = getRepresentationAudioChannelConfiguration(qualityLevelHandle)
            // A zero handle means no AudioChannelConfiguration element, and null is returned
            // without a further native call.
            return if (audioChannelConfiguration == 0L) {
                null
            } else getAudioChannelConfigurationValue(audioChannelConfiguration)
        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The frame rate of the quality level or null.
     */
    open fun getQualityLevelFrameRate(qualityLevelHandle: Long): Float? {
        synchronized(mSyncObject) {
            Preconditions.checkState(qualityLevelHandle != 0L, "Invalid quality level handle")

            // Results are cached by native handle, so the frame-rate string is read and parsed
            // only once per representation. An empty or missing string is never cached: it is read
            // again on every call and null is returned, because LongSparseArray.get yields null
            // for an absent key.
            if (mCachedQualityLevelFrameRate.indexOfKey(qualityLevelHandle) < 0) {
                val frameRateString = getRepresentationFrameRate(qualityLevelHandle)
                if (!Strings.isNullOrEmpty(frameRateString)) {
                    val frameRateArray = frameRateString.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // A rate of "30000/1001" is cached as about 29.97, "24/0" as 24 because a "0"
                    // denominator counts as unassigned, and "25" or "25/" as 25, since trailing
                    // empty parts are dropped. The match is on the exact string "0", so "00" is
                    // used as a real denominator. A part that is not a number throws
                    // NumberFormatException to the caller, and nothing is cached for that handle.
                    if (frameRateArray.size > 1 && !frameRateArray[1].equals(DashManifestJni.Companion.FRAME_RATE_DENOMINATOR_WHEN_UNASSIGNED)) {
                        mCachedQualityLevelFrameRate.append(
                                qualityLevelHandle,
                                frameRateArray[0].toFloat() / frameRateArray[1].toFloat()
                        )
                    } else {
                        mCachedQualityLevelFrameRate.append(qualityLevelHandle, frameRateArray[0].toFloat())
                    }
                }
            }
            return mCachedQualityLevelFrameRate.get(qualityLevelHandle)
        }
    }

    /**
     * @param qualityLevelHandle The quality level.
     * @return The quality level's init file size, or -1 if it has no segment list
     */
    open fun getQualityLevelInitFragmentSize(qualityLevelHandle: Long): Int {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            // The result is -1 when the representation has no segment list, so template-based
            // streams report no init size here.
            val segmentList = getRepresentationSegmentList(qualityLevelHandle)
            if (0L == segmentList) {
                return -1
            } else {
                    val initRangeBegin = getSegmentListInitRangeBegin(segmentList)
                    val initRangeEnd = getSegmentListInitRangeEnd(segmentList)
                    // Byte ranges are inclusive at both ends. For example, begin 0 and end 1199
                    // gives 1200 bytes. A size that does not fit in an Int throws
                    // IllegalArgumentException instead of wrapping.
                    val initSize = initRangeEnd - initRangeBegin + 1
                    val initSizeInt = initSize.toInt()
                    Preconditions.checkArgument(initSizeInt.toLong() == initSize, "Out of range: %s", initSize)
                    return initSizeInt
            }
        }
    }

    /**
     * @param qualityLevelHandle specifies which quality level
     * @return the byte range of the initialization chunk, or an empty string if there is no segment list
     */
    open fun getQualityLevelInitRange(qualityLevelHandle: Long): String {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            val segmentList = getRepresentationSegmentList(qualityLevelHandle)
            if (0L == segmentList) {
                return ""
            } else {
                // Locale.US keeps the digits ASCII. The output has the form "0-1199", which is the
                // same inclusive range used for the init size.
                return String.format(
                        Locale.US,
                        "%d-%d",
                        getSegmentListInitRangeBegin(segmentList),
                        getSegmentListInitRangeEnd(segmentList)
                )
            }
        }
    }

    /**
     * @param streamHandle The handle of the stream.
     * @return The number of quality levels.
     */
    open fun getStreamQualityLevelCount(streamHandle: Long): Int {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            return getAdaptationSetRepresentationCount(streamHandle)
        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The start number of the quality level's segment template, or 0 if there is none.
     */
    open fun getQualityLevelChunkStartNumber(qualityLevelHandle: Long): Int {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            // Only the representation's own template is read, without the AdaptationSet and Period
            // fallback of getStartNumberFromSegmentTemplate. The result is 0 when the
            // representation has none.
            val template = getRepresentationSegmentTemplate(qualityLevelHandle)
            if (0L == template) {
                return 0
            } else {
                return getSegmentTemplateStartNumber(template)
            }
        }
    }

    /**
     * @param qualityLevel The stream handle.
     * @param index the quality level index in the quality level array to lookup
     * @return The quality level handle from the given stream handle and quality level index.
     */
    open fun getStreamQualityLevel(qualityLevel: Long, index: Int): Long {
        synchronized(mSyncObject) {
            checkStreamHandle(qualityLevel)
            //Using getRepresentation from Dash
            return getAdaptationSetRepresentation(qualityLevel, index)
        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The timescale for the quality level.
     */
    open fun getQualityLevelTimeScale(qualityLevelHandle: Long): Long {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            // The timescale comes from the segment list. The result is 0 when there is none, and
            // template-based representations also get 0.
            val segmentList = getRepresentationSegmentList(qualityLevelHandle)
            if (0L == segmentList) {
                return 0
            } else {
                return getSegmentListTimescale(segmentList).toLong()
            }
        }
    }

    /**
     * @param streamHandle The handle of the stream
     * @return The audio track id value associated with the given stream handle
     */
    open fun getStreamAudioTrackId(streamHandle: Long): String {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            return getAdaptationSetAudioTrackId(streamHandle)
        }
    }

    /**
     * @param streamHandle The handle of the stream
     * @return The language associated with the given stream handle
     */
    open fun getStreamLanguage(streamHandle: Long): String {
        synchronized(mSyncObject) {
            // The value is returned as the native parser reports it, without normalization of case
            // or form.
            checkStreamHandle(streamHandle)
            return getAdaptationSetLanguage(streamHandle)
        }
    }

    /**
     * @param streamHandle The handle to the stream
     * @return
     * true: list based
     * false: template based
     */
    open fun isSegmentListBased(streamHandle: Long): Boolean {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            // The choice is made from the first representation alone, and an AdaptationSet with no
            // representations throws IllegalStateException. A representation with neither a
            // segment list nor a template counts as not list-based.
            val representation = getAdaptationSetRepresentation(streamHandle, 0)
            Preconditions.checkState(
                    representation != 0L,
                    "Invalid representation handle"
            )

            return 0L != getRepresentationSegmentList(representation)
        }
    }

    open fun isSegmentTemplateBased(streamHandle: Long): Boolean {
        // This is the plain negation of isSegmentListBased. A stream with no segment list is
        // reported as template-based even if it has no template.
        return !isSegmentListBased(streamHandle)
    }

    /**
     * @param streamHandle The handle of the stream for which the count is desired
     * @return The number of media ranges in the segment list of the first quality level
     */
    open fun getStreamChunkCountFromSegmentList(streamHandle: Long): Int {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            // Counts come from the first representation only. The result is 0 when it or its
            // segment list is missing.
            val representation = getAdaptationSetRepresentation(streamHandle, 0)
            if (0L == representation) {
                return 0
            }

            val segmentList = getRepresentationSegmentList(representation)
            if (0L == segmentList) {
                return 0
            }

            return getSegmentListMediaRangeCount(segmentList)
        }
    }

    /**
     * @param streamHandle The handle of the stream for which the count is desired
     * @return The number of chunks in the segment timeline of the first quality level
     */
    open fun getStreamChunkCountFromSegmentTemplate(streamHandle: Long): Int {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            // The result is 0 when the first representation or its own template is missing.
            // Templates found only at the AdaptationSet or Period level are not counted here.
            val representation = getAdaptationSetRepresentation(streamHandle, 0)
            if (0L == representation) {
                return 0
            }

            val segmentTemplate = getRepresentationSegmentTemplate(representation)
            if (0L == segmentTemplate) {
                return 0
            }

            return getSegmentTimelineChunkCount(segmentTemplate)
        }
    }


    /** 100ns resolution.
     * @param streamHandle The handle of the stream
     * @param index The index of the chunk in the list of chunks for the segment
     * @return The duration of the chunk
     */
    open fun getStreamChunkDurationFromSegmentTemplate(streamHandle: Long, index: Int): Long {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)

            val representation = getAdaptationSetRepresentation(streamHandle, 0)
            if (0L == representation) {
                return 0
            }

            val segmentTemplate = getRepresentationSegmentTemplate(representation)
            if (0L == segmentTemplate) {
                return 0
            }

            val timescale = getSegmentTemplateTimescale(segmentTemplate)
            val duration = getSegmentTimelineDuration(segmentTemplate, index)

            // The duration is read from the timeline of the first representation's template only.
            // For example, 2002 at timescale 1000 gives 20,020,000. The result is 0 when that
            // representation or its template is missing.
            return (duration.toLong().toDouble() / timescale.toDouble() * 1E7).toLong()
        }
    }

    /** 100ns resolution.
     * @param streamHandle The handle of the stream
     * @param index The index of the chunk in the list of chunks for the segment
     * @return The time offset for this chunk
     */
    open fun getStreamChunkTimeOffsetFromSegmentTemplate(streamHandle: Long, index: Int): Long {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            //Templates are expected to be attached to the first qual level
            val representation = getAdaptationSetRepresentation(streamHandle, 0)
            if (0L == representation) {
                return 0
            }

            val segmentTemplate = getRepresentationSegmentTemplate(representation)
            if (0L == segmentTemplate) {
                return 0
            }

            val timescale = getSegmentTemplateTimescale(segmentTemplate)
            val timeoffset = getSegmentTimelineTimeOffset(segmentTemplate, index)
            // The offset is converted to 100ns units in the same way as durations and timestamps.
            // For example, 500 at timescale 1000 gives 5,000,000.
            return (timeoffset.toDouble() / timescale.toDouble() * 1E7).toLong()
        }
    }

    /** 100ns resolution.
     * @param streamHandle The handle of the stream
     * @param index The index of the chunk in the list of chunks for the segment
     * @return The timestamp (time) of the chunk
     */
    open fun getStreamChunkTimeStampFromSegmentTemplate(streamHandle: Long, index: Int): Long {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            val representation = getAdaptationSetRepresentation(streamHandle, 0)
            if (0L == representation) {
                return 0
            }

            val segmentTemplate = getRepresentationSegmentTemplate(representation)
            if (0L == segmentTemplate) {
                return 0
            }

            val timescale = getSegmentTemplateTimescale(segmentTemplate)
            val timestamp = getSegmentTimelineTime(segmentTemplate, index)

            // The timeline time is converted to 100ns units. Values above 2^53 lose precision in
            // the double before truncation.
            return (timestamp.toDouble() / timescale.toDouble() * 1E7).toLong()
        }
    }

    /**
     * @param streamHandle The handle of the stream
     * @param periodIndex The first index passed to the native lookup
     * @param segmentIndex The second index passed to the native lookup
     * @return The size of the chunk
     */
    open fun getStreamChunkSize(streamHandle: Long, periodIndex: Int, segmentIndex: Int): Long {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            // The indexes are passed through unchanged to the same native lookup scheme as
            // getStreamChunkRange.
            return getFragmentSize(streamHandle, periodIndex, segmentIndex)
        }
    }

    /**
     * @param qualityLevel Representation handle.
     * @return The media url of the representation's segment template, or an empty string if there is none.
     */
    open fun getMediaFromSegmentTemplate(qualityLevel: Long): String {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevel)
            // This reads the representation's own template only. It returns "" when there is none,
            // with no fallback to enclosing levels.
            val segmentTemplate = getRepresentationSegmentTemplate(qualityLevel)
            return if (segmentTemplate == 0L) {
                ""
            } else getSegmentTemplateMedia(segmentTemplate)

        }
    }

    /**
     * @param streamHandle The handle of the stream
     * @return The handle of the segment durations of the stream.
     */
    open fun getSegmentDurationsHandle(streamHandle: Long): Long {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            // The returned handle is what getStreamChunkTimestamp and
            // getStreamChunkDurationFromSegmentDurations expect.
            return getAdaptationSetSegmentDurations(streamHandle)
        }
    }

    /**
     * Returns the quality score associated with the chunk that is provided.
     *
     * @param streamHandle   the handle to the stream within the manifest, for accessing the chunk
     * @param qualityLevelIndex the index of the quality level
     * @param chunkIndex     the index of the chunk, for accessing the chunk info
     */
    open fun getChunkQualityScore(streamHandle: Long, qualityLevelIndex: Int, chunkIndex: Int): Double {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)
            // Both indexes are passed through to the native lookup unchanged.
            return getFragmentQualityScore(streamHandle, qualityLevelIndex, chunkIndex)
        }
    }

    /**
     * @param streamHandle  The handle of the stream for which data is desired
     * @return              The default KeyId of the stream
     * This currently gets a match by iterating over all ContentProtections and returning the first
     * non-empty default KeyId.
     */
    open fun getDefaultKeyId(streamHandle: Long): String? {
        synchronized(mSyncObject) {
            checkStreamHandle(streamHandle)

            // ContentProtection elements are scanned in order, and the first non-empty default KID
            // is returned. The result is null when there are none or all are empty.
            val adaptationSetHandleCount = getAdaptationSetProtectionCount(streamHandle)
            for (index in 0 until adaptationSetHandleCount) {
                val protectionHandle = getAdaptationSetProtection(streamHandle, index)
                val kid = getProtectionDefaultKid(protectionHandle)
                if (!Strings.isNullOrEmpty(kid)) {
                    return kid
                }
            }

            return null
        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The media url for the initialization fragment.
     */
    open fun getInitializationFromSegmentTemplate(qualityLevelHandle: Long): String {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            // This reads the representation's own template only. It returns "" when there is none.
            val segmentTemplateHandle = getRepresentationSegmentTemplate(qualityLevelHandle)
            return if (segmentTemplateHandle == 0L) {
                ""
            } else getSegmentTemplateInitialization(segmentTemplateHandle)

        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The source url for the initialization fragment.
     */
    open fun getInitializationSegmentSourceUrl(qualityLevelHandle: Long): String? {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            val segmentList = getRepresentationSegmentList(qualityLevelHandle)
            // The result is null, not "", when the representation has no segment list.
            return if (0L == segmentList) null else getSegmentListSourceUrl(segmentList)
        }
    }

    /**
     * @param periodHandle The handle of the period
     * @param streamHandle The handle of the stream
     * @param qualityLevelHandle The handle of the quality level.
     * @return The presentation time offset of the closest segment template
     */
    open fun getPresentationTimeOffsetFromSegmentTemplate(
            periodHandle: Long,
            streamHandle: Long,
            qualityLevelHandle: Long
    ): Long {
        synchronized(mSyncObject) {
            checkPeriodHandle(periodHandle)
            checkStreamHandle(streamHandle)
            checkQualityLevelHandle(qualityLevelHandle)

            val segmentTemplate = getSegmentTemplate(periodHandle, streamHandle, qualityLevelHandle)

            // 0 is returned both when no template exists at any level and when the template
            // declares an offset of 0. Callers cannot tell these apart.
            return if (0L == segmentTemplate) {
                0
            } else getSegmentTemplatePresentationTimeOffset(segmentTemplate)
        }
    }

    /**
     * @param periodHandle The handle of the period
     * @param streamHandle The handle of the stream
     * @param qualityLevelHandle The handle of the quality level.
     * @return The availability time offset of initialization/media segments.
     */
    open fun getAvailabilityTimeOffsetFromSegmentTemplate(
            periodHandle: Long,
            streamHandle: Long,
            qualityLevelHandle: Long
    ): Int {
        synchronized(mSyncObject) {
            checkPeriodHandle(periodHandle)
            checkStreamHandle(streamHandle)
            checkQualityLevelHandle(qualityLevelHandle)
            val segmentTemplate = getSegmentTemplate(periodHandle, streamHandle, qualityLevelHandle)

            // 0 is returned when no template exists at any level. That is the same value as a
            // declared offset of 0.
            if (0L == segmentTemplate) {
                return 0
            } else {
                return getSegmentTemplateAvailabilityTimeOffset(segmentTemplate)
            }
        }
    }

    /**
     * @param periodHandle The handle of the period
     * @param streamHandle The handle of the stream
     * @param qualityLevelHandle The handle of the quality level.
     * @return The media url for the media fragment.
     */
    open fun getMediaFromSegmentTemplate(periodHandle: Long, streamHandle: Long, qualityLevelHandle: Long): String {
        synchronized(mSyncObject) {
            checkPeriodHandle(periodHandle)
            checkStreamHandle(streamHandle)
            checkQualityLevelHandle(qualityLevelHandle)
            var result = ""
            val segmentTemplate = getSegmentTemplate(periodHandle, streamHandle, qualityLevelHandle)

            // The media pattern comes from the nearest template in the hierarchy. The result is ""
            // when no level has one.
            if (0L != segmentTemplate) {
                result = getSegmentTemplateMedia(segmentTemplate)
            }

            return result
        }
    }

    /**
     * @param periodHandle The handle of the period
     * @param streamHandle The handle of the stream
     * @param qualityLevelHandle The handle of the quality level.
     * @return The default duration per segment.
     */
    open fun getDurationFromSegmentTemplate(periodHandle: Long, streamHandle: Long, qualityLevelHandle: Long): Int {
        synchronized(mSyncObject) {
            checkPeriodHandle(periodHandle)
            checkStreamHandle(streamHandle)
            checkQualityLevelHandle(qualityLevelHandle)
            val segmentTemplate = getSegmentTemplate(periodHandle, streamHandle, qualityLevelHandle)

            // 0 is returned when no template exists at any level, and it is also a possible
            // declared duration.
            return if (0L == segmentTemplate) {
                0
            } else getSegmentTemplateDuration(segmentTemplate)
        }
    }

    /**
     * @param periodHandle The handle of the period
     * @param streamHandle The handle of the stream
     * @param qualityLevelHandle The handle of the quality level.
     * @return The start number of the initialization/media segments.
     */
    open fun getStartNumberFromSegmentTemplate(periodHandle: Long, streamHandle: Long, qualityLevelHandle: Long): Int {
        synchronized(mSyncObject) {
            checkPeriodHandle(periodHandle)
            checkStreamHandle(streamHandle)
            checkQualityLevelHandle(qualityLevelHandle)
            val segmentTemplate = getSegmentTemplate(periodHandle, streamHandle, qualityLevelHandle)

            // 0 is returned when no template exists at any level. A caller numbering segments from
            // this would start at 0.
            return if (0L == segmentTemplate) {
                0
            } else getSegmentTemplateStartNumber(segmentTemplate)
        }
    }

    /**
     * @param periodHandle The handle of the period
     * @param streamHandle The handle of the stream
     * @param qualityLevelHandle The handle of the quality level.
     * @return The time scale to be used for all the time - durations are specified in units of that time scale.
     */
    open fun getTimescaleFromSegmentTemplate(periodHandle: Long, streamHandle: Long, qualityLevelHandle: Long): Int {
        synchronized(mSyncObject) {
            checkPeriodHandle(periodHandle)
            checkStreamHandle(streamHandle)
            checkQualityLevelHandle(qualityLevelHandle)
            val segmentTemplate = getSegmentTemplate(periodHandle, streamHandle, qualityLevelHandle)

            // 0 is returned when no template exists at any level. Dividing by this result needs a
            // guard.
            return if (0L == segmentTemplate) {
                0
            } else getSegmentTemplateTimescale(segmentTemplate)
        }
    }

    /**
     * @param qualityLevelHandle The handle of the quality level.
     * @return The timescale to be used for all the time - durations are specified in units of that time scale.
     */
    open fun getQualityLevelTimeScaleFromSegmentTemplate(qualityLevelHandle: Long): Long {
        synchronized(mSyncObject) {
            checkQualityLevelHandle(qualityLevelHandle)
            // The timescale is taken from the representation level only, unlike
            // getTimescaleFromSegmentTemplate, which also falls back to the AdaptationSet and the
            // Period.
            val segmentTemplate = getRepresentationSegmentTemplate(qualityLevelHandle)

            return if (0L == segmentTemplate) {
                0
            } else getSegmentTemplateTimescale(segmentTemplate).toLong()
        }
    }

    /**
     * Performs hierarchy lookup for segment template: the representation's first, then the
     * adaptation set's, else the segment template from the period
     *
     * @param periodHandle The handle of the period
     * @param streamHandle The handle of the stream
     * @param qualityLevelHandle The handle of the quality level.
     * @return The 'closest' existing segment template to the quality level
     */
    open fun getSegmentTemplate(
            periodHandle: Long,
            streamHandle: Long,
            qualityLevelHandle: Long
    ): Long {
        // The lookup order is Representation, then AdaptationSet, then Period. The first non-zero
        // handle wins. 0 means no level declares a template.
        synchronized(mSyncObject) {
            checkPeriodHandle(periodHandle)
            checkStreamHandle(streamHandle)
            checkQualityLevelHandle(qualityLevelHandle)
            val qualityLevelSegmentTemplate = getRepresentationSegmentTemplate(qualityLevelHandle)

            if (0L != qualityLevelSegmentTemplate) {
                return qualityLevelSegmentTemplate
            }

            val adaptationSetSegmentTemplate = getAdaptationSetSegmentTemplate(streamHandle)

            return if (0L != adaptationSetSegmentTemplate) {
                adaptationSetSegmentTemplate
            } else {
                getPeriodSegmentTemplate(periodHandle)
            }// If there is no segment template at Representation and AdaptationSet level; we check the period wise segment template.
        }
    }

    companion object {
        /**
         * Compared as text, so only the exact denominator "0" is treated as unassigned.
         */
        private val FRAME_RATE_DENOMINATOR_WHEN_UNASSIGNED = "0"
        private const val JNI_LIBRARY_NAME = "AIVDash"
        /**
         * This is compared as text with getNativeLibraryVersion during initialize. It must change
         * together with the native library.
         */
        private const val JNI_LIBRARY_VERSION = "2.14"

        /**
         * The native library binds to these methods by class, name and signature. Renaming one,
         * changing its parameters or moving the class breaks the binding at call time.
         */
        @JvmStatic
        @Throws(ContentException::class)
        private external fun parse(manifest: ByteBuffer, bufferCapacity: Int, validateFlag: Int): Long

        @JvmStatic
        private external fun release(manifestRef: Long)

        @JvmStatic
        private external fun getMpdProfiles(manifestHandle: Long): String

        @JvmStatic
        private external fun getMpdMinBufferTime(manifestHandle: Long): Long

        @JvmStatic
        private external fun getMpdPeriodCount(manifestHandle: Long): Int

        @JvmStatic
        private external fun getMpdPeriod(manifestHandle: Long, index: Int): Long

        @JvmStatic
        private external fun getMpdType(manifestHandle: Long): Int

        @JvmStatic
        private external fun getMpdBaseUrl(manifestHandle: Long): String

        @JvmStatic
        private external fun getMpdSchemaLocation(manifestHandle: Long): String

        @JvmStatic
        private external fun getMpdIsPattermTemplateManifest(manifestHandle: Long): Boolean

        @JvmStatic
        private external fun getMpdMediaPresentationDuration(manifestHandle: Long): Long

        @JvmStatic
        private external fun getMpdSuggestedPresentationDelay(manifestHandle: Long): Long

        @JvmStatic
        private external fun getMpdAvailabilityStartTime(manifestHandle: Long): String

        @JvmStatic
        private external fun getMpdMinimumUpdatePeriod(manifestHandle: Long): Long

        @JvmStatic
        private external fun getMpdTimeShiftBufferDepth(manifestHandle: Long): Long

        @JvmStatic
        private external fun getPeriodAdaptationSetCount(periodHandle: Long): Int

        @JvmStatic
        private external fun getPeriodAdaptationSet(periodHandle: Long, index: Int): Long

        @JvmStatic
        private external fun getPeriodAdaptationSetGroup(periodHandle: Long): Int

        @JvmStatic
        private external fun getPeriodId(periodHandle: Long): String

        @JvmStatic
        private external fun getPeriodStart(periodHandle: Long): Long

        @JvmStatic
        private external fun getPeriodDuration(periodHandle: Long): Long

        @JvmStatic
        private external fun getPeriodBaseUrl(periodHandle: Long): String


        @JvmStatic
        private external fun getPeriodSegmentTemplate(periodHandle: Long): Long

        @JvmStatic
        private external fun getPeriodSegmentList(periodHandle: Long): Long

        @JvmStatic
        private external fun getPeriodSupplementalProperty(periodHandle: Long, index: Int): Long

        @JvmStatic
        private external fun getPeriodSupplementalPropertyCount(periodHandle: Long): Int

        @JvmStatic
        private external fun getSupplementalPropertySchemeIdUri(supplementalPropertyHandle: Long): String?

        @JvmStatic
        private external fun getSupplementalPropertyValue(supplementalPropertyHandle: Long): String?

        @JvmStatic
        private external fun getPeriodPeriodAssetIdentifierSchemeIdUri(periodHandle: Long): String

        @JvmStatic
        private external fun getPeriodPeriodAssetIdentifierValue(periodHandle: Long): String

        @JvmStatic
        private external fun getAdaptationSetProtectionCount(adaptationSetHandle: Long): Int

        @JvmStatic
        private external fun getAdaptationSetProtection(adaptationSetHandle: Long, index: Int): Long

        @JvmStatic
        private external fun getProtectionSchemeIdUri(protectionHandle: Long): String

        @JvmStatic
        private external fun getProtectionValue(protectionHandle: Long): String

        @JvmStatic
        private external fun getProtectionDefaultKid(protectionHandle: Long): String

        @JvmStatic
        private external fun getProtectionPssh(protectionHandle: Long): String

        @JvmStatic
        private external fun getAdaptationSetRepresentationCount(adaptationSetHandle: Long): Int

        @JvmStatic
        private external fun getAdaptationSetRepresentation(adaptationSetHandle: Long, index: Int): Long

        @JvmStatic
        private external fun getAdaptationSetSegmentTemplate(adaptationSetHandle: Long): Long

        @JvmStatic
        private external fun getAdaptationSetSegmentDurations(adaptationSetHandle: Long): Long

        @JvmStatic
        private external fun getAdaptationSetSegmentList(adaptationSetHandle: Long): Long

        @JvmStatic
        private external fun getAdaptationSetSubsegmentAlignment(adaptationSetHandle: Long): Boolean

        @JvmStatic
        private external fun getAdaptationSetSubsegmentStartsWithSap(adaptationSetHandle: Long): Int

        @JvmStatic
        private external fun getAdaptationSetBitstreamSwitching(adaptationSetHandle: Long): Boolean

        @JvmStatic
        private external fun getAdaptationSetSegmentAlignment(adaptationSetHandle: Long): Boolean

        @JvmStatic
        private external fun getAdaptationSetContentType(adaptationSetHandle: Long): String

        @JvmStatic
        private external fun getAdaptationSetMimeType(adaptationSetHandle: Long): String

        @JvmStatic
        private external fun getAdaptationSetAudioTrackId(adaptationSetHandle: Long): String

        @JvmStatic
        private external fun getAdaptationSetStartWithSap(adaptationSetHandle: Long): Int

        @JvmStatic
        private external fun getAdaptationSetAspectRatio(adaptationSetHandle: Long): String

        @JvmStatic
        private external fun getAdaptationSetBaseUrl(adaptationSetHandle: Long): String

        @JvmStatic
        private external fun getAdaptationSetLanguage(adaptationSetHandle: Long): String


        @JvmStatic
        private external fun getRepresentationId(representationHandle: Long): String

        @JvmStatic
        private external fun getRepresentationBandwidth(representationHandle: Long): Int

        @JvmStatic
        private external fun getRepresentationWidth(representationHandle: Long): Int

        @JvmStatic
        private external fun getRepresentationHeight(representationHandle: Long): Int

        @JvmStatic
        private external fun getRepresentationFrameRate(representationHandle: Long): String

        @JvmStatic
        private external fun getRepresentationCodecs(representationHandle: Long): String

        @JvmStatic
        private external fun getRepresentationCodecPrivateData(representationHandle: Long): String

        @JvmStatic
        private external fun getRepresentationStorageAspectRatio(representationHandle: Long): String

        @JvmStatic
        private external fun getRepresentationAudioSamplingRate(representationHandle: Long): Int

        @JvmStatic
        private external fun getRepresentationAudioChannelConfiguration(representationHandle: Long): Long

        @JvmStatic
        private external fun getRepresentationBaseUrl(representationHandle: Long): String

        @JvmStatic
        private external fun getRepresentationSegmentList(representationHandle: Long): Long

        @JvmStatic
        private external fun getRepresentationSegmentTemplate(representationHandle: Long): Long

        @JvmStatic
        private external fun getRepresentationEssentialPropertyCount(representationHandle: Long): Int

        @JvmStatic
        private external fun getRepresentationEssentialProperty(representationHandle: Long, index: Int): Long

        @JvmStatic
        private external fun getRepresentationSupplementalPropertyCount(representationHandle: Long): Int

        @JvmStatic
        private external fun getRepresentationSupplementalProperty(representationHandle: Long, index: Int): Long

        @JvmStatic
        private external fun getAudioChannelConfigurationSchemeIdUri(audioChannelConfigurationHandle: Long): String

        @JvmStatic
        private external fun getAudioChannelConfigurationValue(audioChannelConfigurationHandle: Long): String

        @JvmStatic
        private external fun getEssentialPropertySchemeIdUri(essentialPropertyHandle: Long): String?

        @JvmStatic
        private external fun getEssentialPropertyValue(essentialPropertyHandle: Long): String?

        @JvmStatic
        private external fun getSegmentListDuration(segmentListHandle: Long): Int

        @JvmStatic
        private external fun getSegmentListSourceUrl(segmentListHandle: Long): String

        @JvmStatic
        private external fun getSegmentListInitRangeBegin(segmentListHandle: Long): Long

        @JvmStatic
        private external fun getSegmentListInitRangeEnd(segmentListHandle: Long): Long

        @JvmStatic
        private external fun getSegmentListTimescale(segmentListHandle: Long): Int

        @JvmStatic
        private external fun getSegmentListMediaRangeCount(segmentListHandle: Long): Int

        @JvmStatic
        private external fun getSegmentListMediaRangeBegin(segmentListHandle: Long, index: Int): Long

        @JvmStatic
        private external fun getSegmentListMediaRangeEnd(segmentListHandle: Long, index: Int): Long

        @JvmStatic
        private external fun getSegmentTemplateTimescale(segmentTemplateHandle: Long): Int

        @JvmStatic
        private external fun getSegmentTemplatePresentationTimeOffset(segmentTemplateHandle: Long): Long

        @JvmStatic
        private external fun getSegmentTemplateAvailabilityTimeOffset(segmentTemplateHandle: Long): Int

        @JvmStatic
        private external fun getSegmentTemplateStartNumber(segmentTemplateHandle: Long): Int

        @JvmStatic
        private external fun getSegmentTemplateMedia(segmentTemplateHandle: Long): String

        @JvmStatic
        private external fun getSegmentTemplateInitialization(segmentTemplateHandle: Long): String

        @JvmStatic
        private external fun getSegmentTemplateDuration(segmentTemplateHandle: Long): Int

        @JvmStatic
        private external fun getSegmentTimelineCount(segmentTemplateHandle: Long): Int

        @JvmStatic
        private external fun getSegmentTimelineChunkCount(segmentTemplateHandle: Long): Int

        @JvmStatic
        private external fun getSegmentTimelineDuration(segmentTemplateHandle: Long, index: Int): Int

        @JvmStatic
        private external fun getSegmentTimelineRepeat(segmentTemplateHandle: Long, index: Int): Int

        @JvmStatic
        private external fun getSegmentTimelineTime(segmentTemplateHandle: Long, index: Int): Long

        /**
         * @param streamHandle the handle of the segment durations
         * @param index is the given segment we're selecting
         * @return the duration of the given segment, in units of the segment durations timescale
         */
        @JvmStatic
        private external fun getSegmentDuration(streamHandle: Long, index: Int): Int

        @JvmStatic
        private external fun getSegmentTimelineTimeOffset(segmentTemplateHandle: Long, index: Int): Long

        /**
         * @param streamHandle the handle of the segment durations
         * @param index is the given segment we're selecting
         * @return the start time of the given segment, in units of the segment durations timescale
         */
        @JvmStatic
        private external fun getSegmentDurationTimestamp(streamHandle: Long, index: Int): Long

        @JvmStatic
        private external fun getSegmentDurationsTimescale(segmentDurationsHandle: Long): Int

        @JvmStatic
        private external fun getSegmentDurationsCount(segmentDurationsHandle: Long): Int

        /**
         * @return the size of the given fragment
         */
        @JvmStatic
        private external fun getFragmentSize(streamHandle: Long, periodIndex: Int, qualityLevelIndex: Int): Long

        /**
         * @return the quality score of the given fragment
         */
        @JvmStatic
        private external fun getFragmentQualityScore(streamHandle: Long, periodIndex: Int, qualityLevelIndex: Int): Double

        /**
         * @return the byte range of the given fragment
         */
        @JvmStatic
        private external fun getRange(streamHandle: Long, periodIndex: Int, qualityLevelIndex: Int): String

        /**
         * @param manifestHandle the handle of the manifest
         * @return the protection header of the manifest
         */
        @JvmStatic
        private external fun getPssh(manifestHandle: Long, playReady: Boolean, widevine: Boolean): String

        /**
         * @return the version of the native library
         */
        @JvmStatic
        private external fun getNativeLibraryVersion(): String

        /**
         * @return the compile time of the native library
         */
        @JvmStatic
        private external fun getNativeCodeCompileTime(): String
    }
}
