/*
 * Draws the bitrate and bandwidth diagnostics graph for a playback session on an Android Canvas,
 * with a vertical axis in kbps on a linear, logarithmic or equally spaced scale. On the first draw
 * call it reads the manifest's video quality levels and audio streams to fix the axis range, the
 * scale constants and several lookup maps. Every draw call then lays out per-level labels, a text
 * header, line series for audio, video and bandwidth values, and markers for errors, buffering,
 * CDN switches and manifest refreshes, then time labels and the playhead. createPoint maps a kbps
 * value to a pixel for the labels, series and error markers, and it depends on the fields set in
 * that first setup and on mSpaceBetweenYLabels, which is set later in draw. Collections from the
 * collector are read inside synchronized blocks on the collections themselves.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class BandwidthGraphPlotter extends GraphPlotter {
    /**
     * Legend labels for the resolution bands, each followed by a separator so they can be written
     * side by side; the last one, UHD, has no separator.
     */
    public static final String SUB_SD = String.format(Locale.US, "%s ,", VideoResolution.ResolutionBand.SUB_SD.name());
    public static final String SD = String.format(Locale.US, "%s ,", VideoResolution.ResolutionBand.SD.name());
    public static final String HD = String.format(Locale.US, "%s ,", VideoResolution.ResolutionBand.HD.name());
    public static final String HD_1080P = String.format(Locale.US, "%s ,", VideoResolution.ResolutionBand.HD_1080P.name());
    public static final String UHD = String.format(Locale.US, "%s", VideoResolution.ResolutionBand.ULTRA_HD.name());
    /**
     * Custom colors for the resolution legend and level labels; gold yellow is used for the SD
     * band and dark pink for ultra HD.
     */
    public static final int COLOR_LIGHT_BULE = Color.rgb(62, 112, 166);
    public static final int COLOR_GOLD_YELLOW = Color.rgb(191, 157, 41);
    public static final int COLOR_DARK_PINK = Color.rgb(167, 27, 64);
    /**
     * Video quality levels at the consumption head, fetched once per session and reused by every
     * draw for the labels and the equispaced ranks.
     */
    public QualityLevel[] mSortedVideoQualityLevels;
    public boolean mIsCompactViewEnabled;
    /**
     * Top of the vertical axis in kbps. mMaxBitrate is the value in use and is copied from one of
     * the other three by setAxisScale, so switching scale only needs that call once the three are
     * set.
     */
    public int mMaxBitrate, mMaxBitrateLinear, mMaxBitrateLogarithmic, mMaxBitrateEqualSpacedBandwidth;
    public DiagnosticsController.BandwidthScale mScale;
    /**
     * Pixel height of the plotting area; createPoint and every marker scale against it, and while
     * it is zero every point lands on the origin line.
     */
    public int mLineGraphHeight = 0;
    /**
     * Bottom of the logarithmic scale in kbps, taken as three quarters of the smallest video or
     * audio bitrate.
     */
    public int mMinBitrate;
    /**
     * Pixel gap between the origin and the first sorted quality level, which createPoint uses to
     * offset equispaced points that fall between levels.
     */
    public float mSpaceBetweenYLabels;
    public int mNumQualityLevels;
    /**
     * log10 of mMinBitrate and the factor that stretches the logarithmic scale so that mMinBitrate
     * sits on the origin and mMaxBitrateLogarithmic at the top of the graph.
     */
    public double mLogMin;
    public double mHeightRatio;
    public Paint mBitratePoint = null;
    public Paint mUpgradeBitratePoint = null;
    public Paint mBaselineBitratePoint = null;
    public Paint mAudioBitratePoint = null;
    public Paint mBitrateLine = null;
    public Paint mBitrateCapLine = null;
    public Paint mUpgradeBitrateLine = null;
    public Paint mBaselineBitrateLine = null;
    public Paint mAudioBitrateLine = null;
    public Paint mAudioBitrateCapLine = null;
    public Paint mResolutionSchemeLine = null;
    public Paint mRectPaint = null;
    public Paint mBandwidthPoint = null;
    public Paint mBandwidthErrorPoint = null;
    public Paint mCdnSwitchedLine = null;
    public Paint mQoeTriggeredCdnSwitchedLine = null;
    public Paint mCdnSwitchedText = null;
    public Paint mBufferingPoint = null;
    public Paint mBandwidthLine = null;
    public Paint mManifestRefreshLine = null;
    public Paint mPlayHeadLine = null;
    public Paint mPlayHeadText = null;
    public Paint mResolutionPaint = null;
    /**
     * Radius of the dot drawn at each error marker.
     */
    public float thickStrokeWidth;
    /**
     * Guards the once-per-session setup in draw; while it is true, the cached levels, maps and
     * axis limits are reused.
     */
    public boolean mInitForSession = false;
    // Resolution Band and Min vertical pixels
    // Key (Min vertical pixels threshold) , Value: Color Scheme Coding
    public final TreeMap<Integer, Integer> mResolutionColorSchemeMap = new TreeMap<>();
    // Key Bitrate (kbps), value Y coordinate
    public final Map<Integer, Float> mBitrateYMap = new HashMap<>();
    // Key: Bitrate (kbps), value Bitrate Index
    public final TreeMap<Integer, Integer> mBitrateIndexMap= new TreeMap<>();
    // Key Bitrate (kbps), value Resolution Height (max vertical pixels)
    public final Map<Integer, Integer> mBitrateResolutionMap = new HashMap<>();

    /**
     * Draws each error as a full-height vertical line plus a dot at its bitrate, capped at
     * mMaxBitrate so that a large value stays inside the graph.
     */
    public final DataPointDrawer<ErrorDataPoint> mBandwidthErrorDataDrawer = new DataPointDrawer<ErrorDataPoint>() {
        @Override
        public void drawDataPoint(final Canvas canvas, final ErrorDataPoint dataPoint, final float x) {
            canvas.drawLine(x, mOrigin.y, x, mOrigin.y - mLineGraphHeight, mBandwidthErrorPoint);
            final float errorLogarithmicPosition = BandwidthGraphPlotter.this.createPoint(x, Math.min(mMaxBitrate, DataUnit.BITS.toKiloBits(dataPoint.getBitrate()))).y;
            canvas.drawCircle(x, errorLogarithmicPosition, thickStrokeWidth, mBandwidthErrorPoint);
        }
    };

    /**
     * Marks buffering as a full-height vertical line with no bitrate position.
     */
    public final DataPointDrawer<BufferingDataPoint> mBufferingDataDrawer = new DataPointDrawer<BufferingDataPoint>() {
        @Override
        public void drawDataPoint(final Canvas canvas, final BufferingDataPoint dataPoint, final float x) {
            //TODO: Differentiate different levels of Buffering using different Colors
            canvas.drawLine(x, mOrigin.y, x, mOrigin.y - mLineGraphHeight, mBufferingPoint);
        }
    };

    /**
     * Draws a CDN switch as a dashed vertical line from the origin upward, with 15 pixel dashes
     * and 15 pixel gaps, stopping once the top of the graph is reached; switches whose failover
     * rule id is qoe get their own paint.
     */
    public final DataPointDrawer<CdnSwitchedDataPoint> mCdnSwitchedDataDrawer = new DataPointDrawer<CdnSwitchedDataPoint>() {
        @Override
        public void drawDataPoint(final Canvas canvas, final CdnSwitchedDataPoint dataPoint, final float x) {
            float verticalHeight = mOrigin.y;
            while (verticalHeight > mOrigin.y - mLineGraphHeight) {
                if ("qoe".equals(dataPoint.mFailoverRuleId)) {
                    canvas.drawLine(x, verticalHeight, x, verticalHeight - 15, mQoeTriggeredCdnSwitchedLine);
                } else {
                    canvas.drawLine(x, verticalHeight, x, verticalHeight - 15, mCdnSwitchedLine);
                }
                // Each pass moves up 30 pixels, so a graph 300 pixels high gets 10 dashes.
                verticalHeight -= 30;
            }
        }
    };

    /**
     * Marks a manifest refresh with a short 10 pixel tick that starts halfway up the graph.
     */
    public final DataPointDrawer<ManifestRefreshDataPoint> mManifestRefreshDataDrawer = new DataPointDrawer<ManifestRefreshDataPoint>() {
        @Override
        public void drawDataPoint(final Canvas canvas, final ManifestRefreshDataPoint dataPoint, final float x) {
            final float verticalHeight = mOrigin.y - 0.5f*mLineGraphHeight;
            canvas.drawLine(x, verticalHeight, x, verticalHeight - 10, mManifestRefreshLine);
        }
    };

    /**
     * Renders one frame of the graph. The first call per session runs the setup block; later calls
     * redraw from the cached state plus whatever data the collector holds at that moment.
     */
    @Override
    public void draw(final Canvas canvas, final DiagnosticDataCollector diagnosticDataCollector) {
        final ContentSessionContext contentSessionContext = diagnosticDataCollector.getContext();
        final Manifest manifest = contentSessionContext.mManifest;

        /*
          Do initialization and setup for each content session
         */
        if (!mInitForSession) {
            final StreamIndex videoStreamIndex = manifest.getVideoStream();
            // Levels are taken for the segment at the video consumption head, so the labels
            // reflect the levels available at that point.
            mSortedVideoQualityLevels = videoStreamIndex.getSortedQualityLevels(contentSessionContext.mState.getConsumptionHead(videoStreamIndex.getIndex()));

            // Each level's kbps value is keyed to the max height of the level at or above that
            // bitrate. The draw loop below unboxes these values, so every sorted level needs an
            // entry.
            mBitrateResolutionMap.clear();
            final int videoStreamHeadSegmentID = contentSessionContext.mState.getConsumptionHead(videoStreamIndex.getIndex());
            for (final QualityLevel level : mSortedVideoQualityLevels) {
                // Collects resolution data for UI labeling
                final VideoQualityLevel vql = (VideoQualityLevel)videoStreamIndex.getQualityLevelGreaterThanEqual(videoStreamHeadSegmentID, level.getBitrate());
                mBitrateResolutionMap.put((int) DataUnit.BITS.toKiloBits(level.getBitrate()), vql.getMaxHeight());
            }
            // Calculate the minimum video and audio bitrates
            int minVideoBitrate = Integer.MAX_VALUE;
            // Bitrates here are still in bits per second; they are divided by 1000 further down.
            int maxVideoBitrate = 0;
            for (final QualityLevel qualityLevel : mSortedVideoQualityLevels) {
                maxVideoBitrate = Math.max(maxVideoBitrate, qualityLevel.getBitrate());
                minVideoBitrate = Math.min(minVideoBitrate, qualityLevel.getBitrate());
            }
            // Smallest audio bitrate across the listed audio stream types, using the first sorted
            // level of each. A type missing from the manifest is skipped, and with no audio at all
            // this stays Integer.MAX_VALUE so the video minimum wins below.
            int minAudioBitrate = Integer.MAX_VALUE;
            final List<String> audioFourCCList = Lists.newArrayList(AudioStreamType.AACH.fourCC, AudioStreamType.AACHV2.fourCC, AudioStreamType.AACL.fourCC, AudioStreamType.DDP.fourCC);
            for (final String fourCC : audioFourCCList) {
                final StreamIndex audioStreamIndex = manifest.getAudioStream(fourCC, null);
                if (audioStreamIndex != null) {
                    final QualityLevel[] audioSortedQualityLevels = audioStreamIndex.getSortedQualityLevels(contentSessionContext.mState.getConsumptionHead(audioStreamIndex.getIndex()));
                    if (audioSortedQualityLevels.length > 0) {
                        minAudioBitrate = Math.min(minAudioBitrate, audioSortedQualityLevels[0].getBitrate());
                    }
                }
            }
            // The maximum linear bitrate graph.
            mMaxBitrateLinear = maxVideoBitrate/1000 + 500;
            // Headroom above the top video level: for a top level of 8,000,000 bps, the linear
            // scale tops out at 8500 kbps and the logarithmic and equispaced scales at 12000 kbps.
            mMaxBitrateLogarithmic = maxVideoBitrate/1000 + 4000;
            mMaxBitrateEqualSpacedBandwidth = mMaxBitrateLogarithmic;

            // Picks mMaxBitrate for the current mScale. It has to come after the three limits are
            // set, and mScale must already be non-null, because a switch on a null enum throws
            // NullPointerException.
            setAxisScale(mScale);

            // The compound multiply on an int truncates: a 64000 bps minimum gives 64 kbps, then
            // 48.
            mMinBitrate = Math.min(minVideoBitrate, minAudioBitrate)/1000;
            mMinBitrate *= 0.75;

            // Calculate the logarithmic scaling necessary to be able to accommodate very small and very large bitrates
            mLogMin = Math.log10(mMinBitrate);
            // Normalises the log scale, which createPoint computes as (log10(b)/mLogMin - 1) times
            // this ratio times the height. With mMinBitrate 48 and a top of 12000, mLogMin is
            // about 1.681 and log10(12000) about 4.079, so the ratio is about 1/(2.427 - 1) =
            // 0.701; 48 kbps lands on the origin and 12000 kbps at the top.
            mHeightRatio = 1.0/(Math.log10(mMaxBitrateLogarithmic)/mLogMin - 1.0);

            mNumQualityLevels = mSortedVideoQualityLevels.length;

            mBitrateIndexMap.clear();
            // Ranks levels by their position in the sorted array, starting at 1 so that rank 0 is
            // left for the origin.
            for (int i = 0; i < mSortedVideoQualityLevels.length; ++i) {
                mBitrateIndexMap.put((int)DataUnit.BITS.toKiloBits(mSortedVideoQualityLevels[i].getBitrate()), i+1);
            }
            // Adds the axis top as rank N+1, so an equispaced value near mMaxBitrate reaches the
            // top of the graph. The key is whatever mMaxBitrate was for the scale set above.
            mBitrateIndexMap.put(mMaxBitrate, mNumQualityLevels + 1); // stretch up to mMaxBitrate

            // Store the Y coordinates of each of the possible bitrates
            mBitrateYMap.clear();

            // Store resolution to color scheme mapping
            // mResolutionColorSchemeMap key is Min vertical pixels, value is the color line scheme
            mResolutionColorSchemeMap.put(VideoResolution.ResolutionBand.SUB_SD.getMinHeight(),   Color.CYAN);
            mResolutionColorSchemeMap.put(VideoResolution.ResolutionBand.SD.getMinHeight(),       COLOR_GOLD_YELLOW);
            mResolutionColorSchemeMap.put(VideoResolution.ResolutionBand.HD.getMinHeight(),       Color.RED);
            mResolutionColorSchemeMap.put(VideoResolution.ResolutionBand.HD_1080P.getMinHeight(), Color.GREEN);
            mResolutionColorSchemeMap.put(VideoResolution.ResolutionBand.ULTRA_HD.getMinHeight(), COLOR_DARK_PINK);

            // Set last, so the setup runs again on the next call if anything above throws.
            mInitForSession = true;
        }

        final VideoFragmentQualityCounter videoFragmentCounter = diagnosticDataCollector.getVideoFragmentQualityCounter();
        // The axis is drawn before the level labels and series, so they are painted over it.
        drawAxis(canvas, mMaxBitrate, mLineGraphHeight);

        // In compact view the mRectPaint backdrop reaches 50 pixels left of and 40 pixels below
        // the origin and spans getWidth by getHeight.
        if (mIsCompactViewEnabled) {
            // Makes the graph easier to read if the backdrop for the quality levels is lighter
            canvas.drawRect(
                mOrigin.x - 50,
                mOrigin.y + 40 - getHeight(),
                mOrigin.x - 50 + getWidth(),
                mOrigin.y + 40,
                mRectPaint);
        }

        final int totalSamples = videoFragmentCounter.getTotalSampleCount();
        // Draw the quality levels and calculate where each bar must be
        for (final QualityLevel level : mSortedVideoQualityLevels) {
            // Unboxing here relies on the setup having stored an entry for every sorted level.
            final int pixelHeight = mBitrateResolutionMap.get((int) DataUnit.BITS.toKiloBits(level.getBitrate()));
            final PointF point = createPoint(mOrigin.x, DataUnit.BITS.toKiloBits(level.getBitrate()));
            // Caches each level's y so that mSpaceBetweenYLabels can be read after the loop. In
            // equispaced mode an exact level bitrate returns from createPoint before
            // mSpaceBetweenYLabels is used, so the labels can be placed before that gap is known.
            mBitrateYMap.put((int) DataUnit.BITS.toKiloBits(level.getBitrate()), point.y);

            final int bitrate = level.getBitrate();
            final String countText;
            if (videoFragmentCounter.mBitrateCountMap.containsKey(bitrate)) {
                final int samples = videoFragmentCounter.mBitrateCountMap.get(bitrate).intValue();
                if (totalSamples > 0) {
                    // The integer percentage rounds down: 37 of 120 samples gives 3700 / 120 = 30,
                    // shown as 37(30%).
                    final int percentage = samples * 100 / totalSamples;
                    countText = String.format(Locale.US, " %s(%s%%) ", samples, percentage);
                } else {
                    // When playback hasn't started or a page change clears the data, we have no data
                    countText = " No data. ";
                }
            } else {
                // Once any samples exist, a level never downloaded shows 0(0%).
                final int samples = 0;
                if (totalSamples > 0) {
                    final int percentage = samples * 100 / totalSamples;
                    countText = String.format(Locale.US, " %s(%s%%) ", samples, percentage);
                } else {
                    // When playback hasn't started or a page change clears the data, we have no data
                    countText = " No data. ";
                }
            }

            final String bitrateValueTagText = String.valueOf((int) DataUnit.BITS.toKiloBits(level.getBitrate()));
            final String pixelHeightTagText = String.valueOf(pixelHeight);
            // The right-hand label is the sample count and percentage, followed by the level's
            // pixel height in parentheses.
            final String resolutionText = countText + "(" + pixelHeightTagText + ")";
            // Draw the horizontal axis and labels
            final Paint scalePaint = mLightAxisPaint;

            // Picks the band color for this pixel height. floorEntry gives the band whose minimum
            // is at or below it and ceilingEntry the next band minimum at or above it. A height
            // strictly below the ceiling key takes the floor band's color, and a height equal to a
            // band minimum takes that band's color.
            Map.Entry<Integer, Integer> minorColorSchemeEntry = mResolutionColorSchemeMap.floorEntry(pixelHeight);
            Map.Entry<Integer, Integer> majorColorSchemeEntry = mResolutionColorSchemeMap.ceilingEntry(pixelHeight);

            final Integer color = pixelHeight < majorColorSchemeEntry.getKey() ?
                    minorColorSchemeEntry.getValue() :
                    majorColorSchemeEntry.getValue();

            // mResolutionPaint is shared, so its color has to be set for each level before that
            // level is drawn.
            mResolutionPaint.setColor(color);
            drawHorizontalAxis(canvas, point, bitrateValueTagText, resolutionText, scalePaint, mResolutionPaint);
        }

        // Pixel distance from the origin to the first sorted level, read from the y values cached
        // in the loop above.
        mSpaceBetweenYLabels = mOrigin.y -
            mBitrateYMap.get((int) DataUnit.BITS.toKiloBits(mSortedVideoQualityLevels[0].getBitrate()));

        // The cap texts stay absent unless a matching data point supplies them.
        Optional<String> videoBitrateCapText = Optional.absent();
        Optional<String> audioBitrateCapText = Optional.absent();
        //Display Bandwidth and Bitrate information
        final TreeSet<DiagnosticDataPoint> dataPoints = diagnosticDataCollector.getDiagnosticDataPoints();
        // With no data points, the header shows these labels with no values after them.
        String diagnosticsString = "Bandwidth:    ";
        String videoBitrateDescription = "Video Bitrate:";
        String audioBitrateDescription = "Audio Bitrate:";

        // Reads the set while holding its monitor, the same lock taken for the other scans of
        // collector sets in this class.
        synchronized (dataPoints) {
        if (!dataPoints.isEmpty()) {
            // The bandwidth value comes from the newest point of any stream type, shown in kbps
            // after integer division by 1000.
            final DiagnosticDataPoint latest = dataPoints.last();
            diagnosticsString = String.format(Locale.US, "%s %s kbps", diagnosticsString, padLeft(latest.mDownloadBitsPerSecond / 1000, 8));
            // Scans from newest to oldest and stops at the first video point, so the header shows
            // the most recent video bitrate and, when that point carries one, its cap.
            for (final DiagnosticDataPoint d : dataPoints.descendingSet()) {
                if (d.mStreamType == StreamType.VIDEO) {
                    videoBitrateDescription = String.format(Locale.US, "%s %s", videoBitrateDescription, padLeft(d.getBitrate(), 8));
                    if (d.mBitrateCap.isPresent()) {
                        videoBitrateCapText = Optional.of(String.format(Locale.US, " (%s%s - %s)",
                            "Cap:",
                            padLeft(d.mBitrateCap.get().intValue(), 8),
                            d.mBitrateCapDescription.or("Unknown")));
                    }
                    break;
                }
            }
            // Same scan for audio; the audio cap text is set from the newest audio point whenever
            // one exists, falling back to Unknown when it has no description.
            for (final DiagnosticDataPoint d : dataPoints.descendingSet()) {
                if (d.mStreamType == StreamType.AUDIO) {
                    audioBitrateDescription = String.format(Locale.US, "%s %s", audioBitrateDescription, padLeft(d.getBitrate(), 8));
                    audioBitrateCapText = Optional.of(String.format(Locale.US, " (%s)", d.mBitrateCapDescription.or("Unknown")));
                    break;
                }
            }
        }
        }

        // The text cursor starts 5 pixels right of the origin and 20 pixels below the top of the
        // graph; each writeText result moves it right by the text width or down by the text
        // height.
        final PointF textDrawingPoint = new PointF(mOrigin.x + 5, mOrigin.y - mLineGraphHeight + 20);
        // Bandwidth
        final PointF bandwidthTextSize = writeText(canvas, diagnosticsString, textDrawingPoint, mBandwidthLine);
        textDrawingPoint.y += bandwidthTextSize.y;

        // The bitrate lines and the resolution legend appear only outside compact view.
        if (!mIsCompactViewEnabled) {
            textDrawingPoint.x = mOrigin.x + 5;
            // Video Bitrate
            final PointF videoBitrateTextSize = writeText(canvas, videoBitrateDescription, textDrawingPoint, mBitrateLine);
            textDrawingPoint.x += videoBitrateTextSize.x;
            // Video Bitrate Cap <optional>
            final PointF videoBitrateCapTextSize = videoBitrateCapText.isPresent() ?
                    writeText(canvas, videoBitrateCapText.get(), textDrawingPoint, mBitrateCapLine) :
                    videoBitrateTextSize;

            textDrawingPoint.y += Math.max(videoBitrateCapTextSize.y, videoBitrateTextSize.y);
            textDrawingPoint.x = mOrigin.x + 5;
            // Audio Bitrate
            final PointF audioBitrateTextSize = writeText(canvas, audioBitrateDescription, textDrawingPoint, mAudioBitrateLine);
            textDrawingPoint.x += audioBitrateTextSize.x;
            // Audio Bitrate Cap <optional>
            if (audioBitrateCapText.isPresent()) {
                writeText(canvas, audioBitrateCapText.get(), textDrawingPoint, mAudioBitrateLine);
            }

            textDrawingPoint.y += Math.max(audioBitrateTextSize.y, videoBitrateTextSize.y);
            textDrawingPoint.x = mOrigin.x + 5;
            // Write the Video Resolution Color Scheme information, each with a different color
            mResolutionSchemeLine.setColor(Color.CYAN);
            final PointF subSDTextSize = writeText(canvas, SUB_SD, textDrawingPoint, mResolutionSchemeLine);
            textDrawingPoint.x += subSDTextSize.x;
            mResolutionSchemeLine.setColor(COLOR_GOLD_YELLOW);
            final PointF SDTextSize = writeText(canvas, SD, textDrawingPoint, mResolutionSchemeLine);
            textDrawingPoint.x += SDTextSize.x;
            mResolutionSchemeLine.setColor(Color.RED);
            final PointF HDTextSize = writeText(canvas, HD, textDrawingPoint, mResolutionSchemeLine);
            textDrawingPoint.x += HDTextSize.x;
            mResolutionSchemeLine.setColor(Color.GREEN);
            final PointF HD1080TextSize = writeText(canvas, HD_1080P, textDrawingPoint, mResolutionSchemeLine);
            textDrawingPoint.x += HD1080TextSize.x;
            mResolutionSchemeLine.setColor(COLOR_DARK_PINK);
            writeText(canvas, UHD, textDrawingPoint, mResolutionSchemeLine);
        }

        /*
         * Draw the remaining of the bitrate graph
         */
        final TimeSpan playhead = new TimeSpan(diagnosticDataCollector.getPlayHeadInNanos());
        // Stays 0 when there are no data points; this value is also the time base for the markers
        // and time labels below.
        long minTimeStampInMillisecond = 0;
        PointF lastVideoLocation = null;
        PointF lastBandwidthLocation = null;
        PointF lastAverageBitratePoint = null;
        PointF lastAudioLocation = null;
        PointF lastUpgradeLocation = null;
        PointF lastBaselineLocation = null;
        // Each series keeps its own last point, so lines only join points of the same series.
        DiagnosticDataPoint previousDataPoint = null;
        // draw up to N data points
        synchronized (dataPoints) {
            if (!dataPoints.isEmpty()) {
                // Iteration starts where findStartingIterator places it for the playhead; that
                // first point fixes minTimeStampInMillisecond, the x origin for every series and
                // marker below.
                final Iterator<DiagnosticDataPoint> dataPointIterator =
                        findStartingIterator(dataPoints, playhead);
                previousDataPoint = dataPointIterator.next();
                minTimeStampInMillisecond = previousDataPoint.mTimeStamp.getTotalMilliseconds();
                // Each pass plots the previous point, so a point is drawn only once a later point
                // follows it, and the newest point in the set is not plotted.
                while (dataPointIterator.hasNext()) {
                    final DiagnosticDataPoint currentDataPoint = dataPointIterator.next();

                    // Download bandwidth and its average come from the same point as the bitrate,
                    // and they are plotted only for video points.
                    final long videoBitrate = previousDataPoint.mDownloadBitsPerSecond;
                    final long averageVideoBitrate = previousDataPoint.mAverageDownloadBitsPerSecond;
                    final float xLocation = getXLocationFromTimeStamp(previousDataPoint.mTimeStamp, minTimeStampInMillisecond);
                    switch(previousDataPoint.mStreamType) {
                        case AUDIO:
                            lastAudioLocation = drawLineSegment(canvas, xLocation, lastAudioLocation, previousDataPoint.getBitrate(), mAudioBitrateLine, mAudioBitratePoint);
                            break;
                        case VIDEO:
                            switch (previousDataPoint.mFragmentType) {
                                case BASELINE:
                                    lastBaselineLocation = drawLineSegment(canvas, xLocation, lastBaselineLocation, previousDataPoint.getBitrate(), mBaselineBitrateLine, mBaselineBitratePoint);
                                    break;
                                case UPGRADE:
                                    lastUpgradeLocation = drawLineSegment(canvas, xLocation, lastUpgradeLocation, previousDataPoint.getBitrate(), mUpgradeBitrateLine, mUpgradeBitratePoint);
                                    break;
                                default:
                                    lastVideoLocation = drawLineSegment(canvas, xLocation, lastVideoLocation, previousDataPoint.getBitrate(), mBitrateLine, mBitratePoint);
                            }
                            // Bandwidth is plotted as dots with no connecting line and the average
                            // as a line with no dots, because drawLineSegment skips whichever
                            // paint is null.
                            lastBandwidthLocation = drawLineSegment(canvas, xLocation, lastBandwidthLocation, videoBitrate, null, mBandwidthPoint);
                            lastAverageBitratePoint = drawLineSegment(canvas, xLocation, lastAverageBitratePoint, averageVideoBitrate, mBandwidthLine, null);
                            break;
                        default:
                            break;
                    }
                    previousDataPoint = currentDataPoint;
                }
            }
        }

        // The markers share minTimeStampInMillisecond with the series, so they line up in time.
        drawDataPoints(canvas, diagnosticDataCollector.getErrorDataPoints(), playhead, minTimeStampInMillisecond, mBandwidthErrorDataDrawer);
        drawDataPoints(canvas, diagnosticDataCollector.getBufferingDataPoints(), playhead, minTimeStampInMillisecond, mBufferingDataDrawer);
        final TreeSet<CdnSwitchedDataPoint> cdnSwitchedList = diagnosticDataCollector.getCdnSwitchedDataPoints();
        drawDataPoints(canvas, cdnSwitchedList, playhead, minTimeStampInMillisecond, mCdnSwitchedDataDrawer);

        // Shows the old and new CDN of the newest switch, 60 pixels below the top of the graph.
        if (!cdnSwitchedList.isEmpty()) {
            final PointF cdnInfoTextDrawingPoint = new PointF(mOrigin.x + 5, mOrigin.y - mLineGraphHeight + 60);
            final String cdnSwitchingInfoString = "Old CDN: " + cdnSwitchedList.last().mOldCdn +
                " -> New CDN: " + cdnSwitchedList.last().mNewCdn;
            canvas.drawText(cdnSwitchingInfoString, cdnInfoTextDrawingPoint.x, cdnInfoTextDrawingPoint.y, mCdnSwitchedText);
        }

        Preconditions.checkNotNull(diagnosticDataCollector, "collector");
        drawDataPoints(canvas, diagnosticDataCollector.getManifestRefreshDataPoints(), playhead, minTimeStampInMillisecond, mManifestRefreshDataDrawer);

        // Draw the time labels down the bottom
        float xTimeCoordinate = mOrigin.x;
        // Ten labels 30 seconds apart, starting at the first plotted time; with a width of 1055
        // pixels each step is (1055 - 55) / 10 = 100 pixels.
        long time = minTimeStampInMillisecond;
        final int iterations = 10;
        final float xStep = (getWidth() - 50 + 0f - 5f)/iterations;
        for (int i = 0; i < iterations; i++) {
            final PointF point = new PointF(xTimeCoordinate, mOrigin.y);
            final TimeSpan timeSpan = TimeSpan.fromMilliseconds(time);
            drawXAxisLabel(canvas, point, timeSpan.toString(TimeUnit.MILLISECONDS), mXAxisTextPaint);
            time += 30000;
            xTimeCoordinate += xStep;
        }

        // Draw the play head
        float xCoordinate = getXLocationFromTimeStamp(playhead, minTimeStampInMillisecond);
        // Keeps the playhead from being drawn left of mFirstXLocation.
        xCoordinate = Math.max(mFirstXLocation, xCoordinate);
        canvas.drawLine(xCoordinate, mOrigin.y, xCoordinate, mOrigin.y - mLineGraphHeight, mPlayHeadLine);
        canvas.drawText(playhead.toString(), xCoordinate, mOrigin.y - mLineGraphHeight - 3, mPlayHeadText);
    }

    /**
     * Draws each point from the starting iterator onward with the given drawer, skipping any whose
     * x is not strictly right of mFirstXLocation. The set is scanned while holding its own
     * monitor.
     */
    public final <T extends DataPoint> void drawDataPoints(final Canvas canvas,
                                                      final TreeSet<T> dataPoints,
                                                      final TimeSpan playhead,
                                                      final long minTimeStampInMillisecond,
                                                      final DataPointDrawer<T> dataPointDrawer) {
        synchronized(dataPoints) {
            if (!dataPoints.isEmpty()) {
                final Iterator<T> dataPointIterator = findStartingIterator(dataPoints, playhead);
                while (dataPointIterator.hasNext()) {
                    final T dataPoint = dataPointIterator.next();
                    float errorLogXLocation = getXLocationFromTimeStamp(dataPoint.mTimeStamp, minTimeStampInMillisecond);
                    if (errorLogXLocation > mFirstXLocation) {
                        dataPointDrawer.drawDataPoint(canvas, dataPoint, errorLogXLocation);
                    }
                }
            }
        }
    }

    /**
     * Callback that paints one marker at an x position already computed from the marker's
     * timestamp.
     */
    public interface DataPointDrawer<T extends DataPoint> {
        void drawDataPoint(Canvas canvas, T datapoint, float xLocation);
    }

    /**
     * Maps a bitrate in bits per second to a point clamped to mMaxBitrate in kbps. It draws a dot
     * when pointPaint is set, and a line from lastLocation when both linePaint and lastLocation
     * exist. It returns the new point so the caller can pass it back as lastLocation on the next
     * call.
     */
    public final PointF drawLineSegment(final Canvas canvas,
                                   final float xLocation,
                                   final PointF lastLocation,
                                   final long bitsPerSecond,
                                   final Paint linePaint,
                                   final Paint pointPaint) {
        final PointF nextLocation = createPoint(xLocation, Math.min(mMaxBitrate, DataUnit.BITS.toKiloBits(bitsPerSecond)));
        if (pointPaint != null) {
            canvas.drawCircle(nextLocation.x, nextLocation.y, mMediumStrokeWidth, pointPaint);
        }
        if (linePaint != null && lastLocation != null) {
            canvas.drawLine(lastLocation.x, lastLocation.y, nextLocation.x, nextLocation.y, linePaint);
        }
        return nextLocation; // return last draw point
    }

    /**
     * Right-aligns a number in a field of spaces: 512 with width 8 becomes five spaces followed by
     * 512, and a longer number is returned without padding.
     */
    public final String padLeft(final long number, final int width) {
        return Strings.padStart(Long.toString(number), width, ' ');
    }

    /**
     * Set and update the vertical axis scale
     */
    public void setAxisScale(final DiagnosticsController.BandwidthScale scale) {
        // Stores the scale for createPoint and copies the matching precomputed limit into
        // mMaxBitrate; limits not yet computed in draw are still 0.
        mScale = scale;
        switch (scale) {
            case LINEAR:
                mMaxBitrate = mMaxBitrateLinear;
                break;
            case LOGARITHMIC:
                mMaxBitrate = mMaxBitrateLogarithmic;
                break;
            case EQUISPACED:
                mMaxBitrate = mMaxBitrateEqualSpacedBandwidth;
                break;
            default:
                break;
        }
    }

    /**
     * Converts a kbps value to a y pixel for the current mScale, keeping the given x. Linear
     * divides by mMaxBitrateLinear, logarithmic uses mLogMin and mHeightRatio, and equispaced
     * places each quality level at an equal step by rank. Any other scale returns null.
     */
    public final PointF createPoint(final float xCoordinate, final float bitrate) {
        switch (mScale) {
            case LINEAR:
                return new PointF(xCoordinate, mOrigin.y - (bitrate / mMaxBitrateLinear) * mLineGraphHeight);
            case LOGARITHMIC:
                return new PointF(xCoordinate, (float) (mOrigin.y - (Math.log10(bitrate)/mLogMin - 1.0) * mLineGraphHeight * mHeightRatio));
            case EQUISPACED:
                float yCoordinate = 0;
                // Within the set bitrate level, find the rank of the nearest bitrate
                final Map.Entry<Integer, Integer> bitrateFloorEntry = mBitrateIndexMap.floorEntry((int) bitrate);
                final Map.Entry<Integer, Integer> bitrateCeillingEntry = mBitrateIndexMap.ceilingEntry((int) bitrate);
                Integer currentBitrateLevelRank = 0;
                if (bitrateFloorEntry != null && bitrateCeillingEntry != null) {
                    currentBitrateLevelRank =
                        Math.abs(bitrate - bitrateFloorEntry.getKey().intValue()) < Math.abs(bitrate - bitrateCeillingEntry.getKey().intValue()) ?
                            bitrateFloorEntry.getValue() : bitrateCeillingEntry.getValue();
                } else if (!(bitrateFloorEntry == null && bitrateCeillingEntry == null)) {
                    currentBitrateLevelRank = (bitrateFloorEntry != null ? bitrateFloorEntry.getValue() : bitrateCeillingEntry.getValue());
                }

                // Equal steps: with three levels, ranks 1 to 4 sit at quarters of the height, so
                // rank 2 is halfway up.
                yCoordinate = (float)currentBitrateLevelRank/(mNumQualityLevels + 1);
                yCoordinate = mOrigin.y - yCoordinate * mLineGraphHeight;

                // Move the current yCoordinate where it needs to be
                // This is calculated proportional to the fraction above in conjunction to bitrate
                Map.Entry<Integer, Integer> actualFloorEntry = bitrateFloorEntry;
                Map.Entry<Integer, Integer> actualCeillingEntry = bitrateCeillingEntry;
                // Below the lowest key the floor is treated as bitrate 0 at rank 0, so the gap to
                // the first level is measured from zero.
                if (actualFloorEntry == null) {
                    final TreeMap<Integer, Integer> zeroEntryMap = new TreeMap<>();
                    zeroEntryMap.put(0, 0);
                    actualFloorEntry = zeroEntryMap.firstEntry();
                }
                // Above the highest key the ceiling becomes the floor, which leads to the early
                // return below.
                if (actualCeillingEntry == null) {
                    actualCeillingEntry = actualFloorEntry;
                }

                // Note Key is bitrate
                if ((int)actualFloorEntry.getKey() == actualCeillingEntry.getKey()) {
                    return new PointF(xCoordinate, yCoordinate);
                }

                float yDiff;
                // Offsets y from the chosen rank toward the actual value, scaled so that a full
                // gap between neighbouring keys equals mSpaceBetweenYLabels. For 300 between 200
                // and 400 the ceiling is chosen and yDiff is -100, so y moves down from the rank 2
                // line by 100 * S / 200, half a label gap.
                if (Math.abs(bitrate - actualFloorEntry.getKey().intValue()) < Math.abs(bitrate - actualCeillingEntry.getKey().intValue())) {
                    yDiff = bitrate - actualFloorEntry.getKey().floatValue();
                } else {
                    yDiff = bitrate - actualCeillingEntry.getKey().floatValue();
                }

                yCoordinate -= yDiff * mSpaceBetweenYLabels / (actualCeillingEntry.getKey() - actualFloorEntry.getKey());

                return new PointF(xCoordinate, yCoordinate);

            default:
                break;
        }
        return null;
    }

    /**
     * Draws the text with its baseline at the given point, then returns the width and height of
     * its bounds from Paint.getTextBounds for the caller to add to its cursor.
     */
    public final PointF writeText(final Canvas canvas,
                             final String text,
                             final PointF textBottomLeftCoordinate,
                             final Paint textPaint) {
        canvas.drawText(text, textBottomLeftCoordinate.x, textBottomLeftCoordinate.y, textPaint);
        final Rect dimension = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), dimension);
        return new PointF(Math.abs(dimension.right - dimension.left), Math.abs(dimension.top - dimension.bottom));
    }
}
