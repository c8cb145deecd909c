/*
 * Renders a semi-transparent text overlay of playback diagnostics whenever a collector reports new
 * data. diagnosticDataUpdated casts the collector to DefaultDiagnosticDataCollector and reads its
 * session context, stream selections, CDN and throughput data points and device resources. It
 * turns them into labeled segments joined by TextBuilder with " | ", and the heuristics segment is
 * built by a nested TextBuilder using ", ". getQualityStringFormat supplies the audio and video
 * quality text, giving each level's 1-based position among the stream's sorted levels.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.TextView;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Diagnostic view that displays video quality, audio quality, content URL and player type.
 */
public class SmoothStreamDiagnosticTextView extends TextView
        implements DiagnosticUpdateListener {
    /**
     * Used with find(), so it can match inside a longer id: "abc--def_1" yields group 1 "abc" and
     * group 2 "def".
     */
    public static final Pattern MIYAGI_INFO_REGEX = Pattern.compile("(\\S+)--(\\S+)_\\S+");

    public final DeviceResources mDeviceResources;
    public final SmoothStreamingPlaybackConfig mConfig;

    /**
     * Both singletons are read once here, and checkNotNull throws at construction if either is
     * unset, so later updates can use the fields without null checks.
     */
    public SmoothStreamDiagnosticTextView(@Nonnull final Context context) {
        super(Preconditions.checkNotNull(context, "context"));
        mDeviceResources = Preconditions.checkNotNull(DeviceResources.Holder.INSTANCE, "deviceResources");
        mConfig = Preconditions.checkNotNull(SmoothStreamingPlaybackConfig.INSTANCE, "config");

        setTextColor(Color.WHITE);
        setBackgroundColor(Color.BLACK);
        setAlpha(0.5f);
        setTextSize(11);
    }

    @Override
    public void diagnosticDataUpdated(@Nonnull final DiagnosticDataCollector collector) {
        Preconditions.checkNotNull(collector, "collector");
        // The cast throws ClassCastException for any other DiagnosticDataCollector implementation,
        // because the fields read below exist only on DefaultDiagnosticDataCollector.
        final DefaultDiagnosticDataCollector defaultCollector = (DefaultDiagnosticDataCollector) collector;

        final ContentSessionContext context = defaultCollector.mContext;
        final String protocol = ContentUrl.isDashUrl(context.getContentUrl()) ? "dash" : "smooth";
        // Latest CDN switched to, or the CDN of the initial content URL if none happened
        final String cdnName = !defaultCollector.mCdnSwitchedDataPoints.isEmpty()
                ? defaultCollector.mCdnSwitchedDataPoints.last().mNewCdn
                : context.getContentUrl().cdnName;
        final ContentUrlSelector contentUrlSelector = context.mContentUrlSelector;
        // With no selector the URL is empty, and TextBuilder then drops that final segment
        // entirely.
        final String selectedContentUrl = contentUrlSelector == null ? "" : contentUrlSelector.getCurrentContentUrl().url;
        final StreamSelections streamSelections = context.mStreamSelections;
        final StreamIndex videoStreamIndex = streamSelections.mVideoStream;
        final StreamIndex audioStreamIndex = streamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex;

        final int videoBitrate = collector.getLastVideoBitrate();
        final int audioBitrate = collector.getLastAudioBitrate();
        // Each level is looked up at that stream's own consumption head with the last reported
        // bitrate, so audio and video can resolve against different positions.
        final QualityLevel selectedVideoQualityLevel =
                videoStreamIndex.getQualityLevelGreaterThanEqual(context.mState.getConsumptionHead(videoStreamIndex.getIndex()), videoBitrate);
        final QualityLevel selectedAudioQualityLevel =
                audioStreamIndex.getQualityLevelGreaterThanEqual(context.mState.getConsumptionHead(audioStreamIndex.getIndex()), audioBitrate);

        // The separator follows every non-empty value, so the finished text ends with a trailing "
        // | ".
        final TextBuilder builder = new TextBuilder(" | ");

        builder.append(context.mContent);
        builder.append(context.mSessionType);

        final TreeSet<DiagnosticDataPoint> dataPoints = defaultCollector.mDataPoints;
        final String cdnDownloadDetails;
        // Before any throughput sample arrives, dashes take the place of the numbers but the CDN
        // name is still shown.
        if (dataPoints.isEmpty()) {
            cdnDownloadDetails = String.format(Locale.US, " %s (- Kbps, - ms)", cdnName);
        } else {
            final DiagnosticDataPoint dataPoint = dataPoints.last();
            final long throughput = (long) DataUnit.BITS.toKiloBits(dataPoint.mDownloadBitsPerSecond);
            // The latest sample is used; e.g. 45,000,000 ns of latency prints as 45 ms, truncated
            // rather than rounded.
            final long latencyInMillis = TimeUnit.NANOSECONDS.toMillis(dataPoint.mLatencyInNanos);
            cdnDownloadDetails = String.format(Locale.US, " %s (%s Kbps, %s ms)", cdnName, throughput, latencyInMillis);
        }
        builder.append(cdnDownloadDetails);
        builder.append(protocol);

        final int videoStreamConsumptionHead = context.mState.getConsumptionHead(videoStreamIndex.getIndex());
        final double currentFps = collector.getFramesPerSecond();

        // This repeats the lookup at the same head and bitrate; a null result makes the segment
        // read "V: Invalid quality" with no dimensions, HDR flag or fps.
        final VideoQualityLevel videoQualityLevel = CastUtils.castTo(
                videoStreamIndex.getQualityLevelGreaterThanEqual(videoStreamConsumptionHead, videoBitrate), VideoQualityLevel.class);

        builder.append(videoQualityLevel == null
                ? "V: Invalid quality"
                : String.format(Locale.US, "V: %s %dx%d %s %.3f fps %s",
                    getQualityStringFormat(selectedVideoQualityLevel, videoStreamIndex, videoStreamConsumptionHead, videoBitrate),
                    videoQualityLevel.getMaxWidth(),
                    videoQualityLevel.getMaxHeight(),
                    videoStreamIndex.isHdr() ? "HDR" : "SDR",
                    currentFps,
                    mDeviceResources.mTunneledPlaybackInfo));

        final int audioStreamConsumptionHead = context.mState.getConsumptionHead(audioStreamIndex.getIndex());
        builder.append(String.format(Locale.US, "A: %s",
                getQualityStringFormat(selectedAudioQualityLevel, audioStreamIndex, audioStreamConsumptionHead, audioBitrate)));

        builder.append(String.format(Locale.US, "Buffering count: %s", collector.getBufferingCount()));

        builder.append(String.format(Locale.US, "Java heap: %.2f MB / %.2f MB",
                mDeviceResources.getCurrentApplicationMemoryUsageInMB(),
                mDeviceResources.getApplicationMaxHeapSizeMaxHeapSizeInMB()));
        builder.append(String.format(Locale.US, "Native heap: %.2f MB / %.2f MB",
                DataUnit.BYTES.toMegaBytes(mDeviceResources.getNativeHeapUsedSizeInBytes()),
                DataUnit.BYTES.toMegaBytes(mDeviceResources.getNativeHeapMaxSizeInBytes())));

        // Decoder and renderer drops are summed into one count.
        final int totalAvodDroppedFrames = collector.getTotalDecoderDroppedCount() +  collector.getTotalRendererDroppedCount();
        builder.append(String.format(Locale.US, "Frames Dropped: %d", totalAvodDroppedFrames));

        final String rendererScheme = Strings.nullToEmpty(defaultCollector.mRendererScheme);
        final String drmScheme = Strings.nullToEmpty(defaultCollector.mDrmScheme);
        builder.append(String.format(Locale.US, "Renderer Scheme: %s | Drm Scheme: %s", rendererScheme, drmScheme));

        final ContentType contentType = mDeviceResources.mContentType;
        // Live content gets extra detail: the config threshold is stored in milliseconds and
        // converted to seconds to sit beside the manifest's period in seconds. Any other type
        // shows just its enum name.
        builder.append(ContentType.isLive(contentType)
                ? String.format(Locale.US, "%s (DBL: %d, MinUpdPeriod: manifest %d /config %d, RefreshForLegacy: %s)",
                    contentType.name(),
                    mDeviceResources.getDelayBehindLiveHeadInSeconds(),
                    mDeviceResources.getMinimumUpdatePeriodInSeconds(),
                    TimeSpan.fromMilliseconds(mConfig.getMinUpdatePeriodToEnableManifestRefreshThresholdMillis()).getTotalSeconds(),
                    Boolean.toString(mConfig.getMultiPeriodManifestSupportForLegacyLiveStreamsEnabled()))
                : contentType.name());

        // Beta content is always reported as disabled
        builder.append("Beta Status: false");

        final String deviceProfileName = mDeviceResources.mProfile.getDeviceProfileName();
        // The name carries a "| " prefix; an empty result is skipped by TextBuilder, so no stray
        // separator appears.
        builder.append(!Strings.isNullOrEmpty(deviceProfileName)
            ? String.format(Locale.US, "| %s", deviceProfileName)
            : "");

        Preconditions.checkNotNull(mDeviceResources, "deviceResources");
        Preconditions.checkNotNull(context, "context");
        final Heuristics heuristics = context.mHeuristics;
        // Without heuristics the id is "NA", which doesn't match the pattern, so miyagi becomes
        // "NA" and cluster stays "Legacy".
        final String settingsId = heuristics != null ? heuristics.getSettingsId() : "NA";
        // Settings ids look like "<miyagi>--<cluster>_<suffix>"; anything else is treated as a legacy id
        final Matcher matcher = MIYAGI_INFO_REGEX.matcher(settingsId);
        String miyagi;
        String cluster = "Legacy";
        if (matcher.find()) {
            miyagi = matcher.group(1);
            if (matcher.groupCount() > 1 && !Strings.isNullOrEmpty(matcher.group(2))) {
                // The cluster replaces the "Legacy" default only when the second captured group is
                // non-empty.
                cluster = matcher.group(2);
            }
        } else {
            // Non-matching ids keep the text before the first underscore: "abc_1" gives "abc", and
            // an id with no underscore is kept whole.
            miyagi = settingsId.split("_")[0];
        }

        // The heuristics fields are joined with ", " and then appended as a single segment, so
        // that segment keeps its own trailing ", ".
        final TextBuilder heuristicsBuilder = new TextBuilder(", ");
        heuristicsBuilder.append(String.format(Locale.US, "Heuristics: %s", mDeviceResources.mHeuristicAlgorithm));
        heuristicsBuilder.append(String.format(Locale.US, "Miyagi: %s", miyagi));
        heuristicsBuilder.append(String.format(Locale.US, "Cluster: %s", cluster));
        heuristicsBuilder.append(String.format(Locale.US, "Timeout: %s", mDeviceResources.mTimeoutStrategy.toLowerCase(Locale.US)));
        heuristicsBuilder.append(String.format(Locale.US, "Review: %s",
                mDeviceResources.mReviewProgressStrategy.toLowerCase(Locale.US)));
        builder.append(heuristicsBuilder.toString());

        builder.append(Build.MANUFACTURER + " " + Build.MODEL);

        builder.append(selectedContentUrl);

        // Replacing the whole text on each update means nothing from the previous update survives;
        // invalidate then requests a redraw.
        setText(builder.toString());

        invalidate();
    }

    /**
     * Produces "<fourCC> <kbps> (<position>/<count>)"; e.g. the third of five sorted levels at
     * 3,000,000 bps gives "... 3000 kbps (3/5)". The bitrate is divided as an integer, so 1,999
     * bps shows as 1 kbps, and a level not in the sorted array shows position -1.
     */
    @Nonnull
    public static String getQualityStringFormat(@Nonnull final QualityLevel qualityLevel,
            @Nonnull final StreamIndex streamIndex,
            final int qualityLevelConsumptionHead,
            final int bitrate) {

        // +1 to index for readability
        int qualityLevelIndex = -1;
        // The sorted levels are fetched again on each pass and for the count below, so position
        // and count both come from the array returned for this consumption head.
        for (int i = 0; i < streamIndex.getSortedQualityLevels(qualityLevelConsumptionHead).length; ++i) {
            // Comparison is by reference, so the level must be the same object as the one in the
            // sorted array; an equal but separate instance leaves the position at -1.
            if (qualityLevel == streamIndex.getSortedQualityLevels(qualityLevelConsumptionHead)[i]) {
                qualityLevelIndex = i + 1;
                break;
            }
        }

        return String.format(Locale.US, "%s %d kbps (%d/%d)", qualityLevel.getFourCC(),
                bitrate / 1000, qualityLevelIndex, streamIndex.getSortedQualityLevels(qualityLevelConsumptionHead).length);
    }

    /**
     * Joins non-empty values, appending the joiner after each one.
     */
    public static class TextBuilder {
        /**
         * Holds every accepted value, each followed by the joiner.
         */
        public final StringBuilder sb = new StringBuilder();
        public final String mJoiner;

        public TextBuilder(@Nonnull final String joiner) {
            Preconditions.checkNotNull(joiner, "joiner");
            this.mJoiner = joiner;
        }

        @Nonnull
        public TextBuilder append(@Nullable final Object o) {
            // Null values and values whose toString is empty are skipped; e.g. append("a"),
            // append(""), append("b") with " | " gives "a | b | ".
            final String s = o != null ? o.toString() : null;
            if (!Strings.isNullOrEmpty(s)) {
                sb.append(s).append(mJoiner);
            }
            // Returns itself so calls can be chained.
            return this;
        }

        @Override
        public String toString() {
            // The result includes the joiner after the last value.
            return sb.toString();
        }
    }
}
