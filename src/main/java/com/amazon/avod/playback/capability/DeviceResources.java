package com.amazon.avod.playback.capability;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.RateLimiter;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds transient information related to available resources on the device.
 *
 * <p>
 * While updates occur *more* frequently than any {@link android.util.Log} implementation at info level can handle logging, the {@link RateLimiter}
 * will be used to throttle the updates to an acceptable frequency.
 */
public class DeviceResources {
    public final Runtime mRuntime;

    public final RateLimiter mRateLimiter;

    public final ThirdPartyConfigurationProfile mProfile;

    public int mDelayBehindLiveHeadInSeconds;
    public int mMinimumUpdatePeriodInSeconds;
    /**
     * These byte counts are ints, so they hold at most Integer.MAX_VALUE, just under 2 GiB. Each
     * one stays 0 until its setter is called.
     */
    public int mNativeHeapAvailableSizeInBytes;
    public int mNativeHeapMaxSizeInBytes;
    public int mNativeHeapUsedSizeInBytes;

    /**
     * The content type of the playback session.
     */
    public ContentType mContentType = ContentType.Feature;

    /**
     * Strategy to use for KeyUpTimeout in case of no user interaction(such as in case of a reviewer).
     */
    public String mTimeoutStrategy = "";

    /**
     * Strategy to use for getting progress data, in case of no user interaction(such as in case of a reviewer).
     */
    public String mReviewProgressStrategy = "";

    /**
     * The playback info about Tunneling to be populated in the Device Resources message.
     */
    public String mTunneledPlaybackInfo = "NA";

    /**
     * The last desired quality score reported to the system.
     */
    public double mDesiredQualityScore = 0.0;

    public HeuristicAlgorithm mHeuristicAlgorithm;

    /**
     * The constructor is private, so the only instance is Holder.INSTANCE.
     */
    private DeviceResources() {
        mRuntime = Runtime.getRuntime();
        // A rate of 0.1 permits per second allows one permit every 10 seconds.
        final RateLimiter rateLimiter = RateLimiter.create(0.1d);
        mRateLimiter = Preconditions.checkNotNull(rateLimiter, "rateLimiter");

        final ThirdPartyConfigurationProfile thirdPartyConfigurationProfile = ThirdPartyConfigurationProfile.getInstance();
        // A null profile throws here. Because this runs while Holder is being initialized, that
        // failure surfaces as ExceptionInInitializerError on first access to Holder.
        mProfile = Preconditions.checkNotNull(thirdPartyConfigurationProfile, "thirdPartyConfigurationProfile");
    }

    /**
     * @param jsonObj the JSONObject to be appended to.
     * @throws JSONException
     */
    public JSONObject appendMemoryInformationToJsonObject(final JSONObject jsonObj)
            throws JSONException {
        // A null argument fails here, before any key is written.
        Preconditions.checkNotNull(jsonObj, "jsonObj");
        // Locale.US keeps '.' as the decimal separator whatever the device locale is, so the
        // output is stable, such as "12.35(256) MB".
        final Locale locale = Locale.US;

        // The format is "used(max) MB". Used memory is rounded to 2 decimals and max to a whole
        // number. Example: 12.345 used and 256.0 max gives "12.35(256) MB".
        jsonObj.put("javaHeap",
                    String.format(locale,
                                  "%.2f(%.0f) MB",
                                  getCurrentApplicationMemoryUsageInMB(),
                                  getApplicationMaxHeapSizeMaxHeapSizeInMB()));

        // The native heap figures are the last values passed to the setters, not a fresh
        // measurement. They read 0.00(0) until the setters have been called.
        jsonObj.put("nativeHeap",
                    String.format(locale,
                                  "%.2f(%.0f) MB",
                                  DataUnit.BYTES.toMegaBytes(getNativeHeapUsedSizeInBytes()),
                                  DataUnit.BYTES.toMegaBytes(getNativeHeapMaxSizeInBytes())));

        return jsonObj;
    }

    /**
     * Get the max heap size that this particular application is able to request in MB.
     */
    public float getApplicationMaxHeapSizeMaxHeapSizeInMB() {
        // maxMemory is the most heap the runtime will try to use, not the amount currently
        // reserved.
        final float maxHeapSizeInMB = DataUnit.BYTES.toMegaBytes(mRuntime.maxMemory());

        return maxHeapSizeInMB;
    }

    /**
     * Get the CURRENT amount of memory being used by this particular application in MB.
     */
    public float getCurrentApplicationMemoryUsageInMB() {
        // totalMemory minus freeMemory is the heap currently occupied. It includes garbage that
        // has not been collected yet.
        final long totalMemory = mRuntime.totalMemory();
        final long freeMemory = mRuntime.freeMemory();
        final float memoryUsageInMB = DataUnit.BYTES.toMegaBytes(totalMemory - freeMemory);

        return memoryUsageInMB;
    }

    public int getDelayBehindLiveHeadInSeconds() {
        return mDelayBehindLiveHeadInSeconds;
    }

    public double getDesiredQualityScore() {
        return mDesiredQualityScore;
    }

    /**
     * @return A JSON formatted String of the memory information returned by {@link #appendMemoryInformationToJsonObject(JSONObject)}
     */
    public String getMemoryUsageAsJsonString() {
        // On JSONException the failure is logged and null is returned, so callers must handle a
        // null string.
        try {
            final JSONObject jsonObj = appendMemoryInformationToJsonObject(new JSONObject());

            return jsonObj.toString();
        } catch (final JSONException e) {
            DLog.warnf("Could not create create json format of the memory portion of device resources: %s", e);
        }

        return null;
    }

    public int getMinimumUpdatePeriodInSeconds() {
        return mMinimumUpdatePeriodInSeconds;
    }

    public int getNativeHeapAvailableSizeInBytes() {
        return mNativeHeapAvailableSizeInBytes;
    }

    public int getNativeHeapMaxSizeInBytes() {
        return mNativeHeapMaxSizeInBytes;
    }

    public int getNativeHeapUsedSizeInBytes() {
        return mNativeHeapUsedSizeInBytes;
    }

    /**
     * @param delayBehindLiveHeadInSeconds
     *            Delay, in seconds, behind the live edge of the stream.
     */
    public void setDelayBehindLiveHeadInSeconds(final int delayBehindLiveHeadInSeconds) {
        mDelayBehindLiveHeadInSeconds = delayBehindLiveHeadInSeconds;
    }

    /**
     * Store the quality score for the session.
     *
     * @param qualityScore
     *          Quality score set by {@link HeuristicAlgorithm} for the session.
     */
    public void setDesiredQualityScore(final double qualityScore) {
        mDesiredQualityScore = qualityScore;
    }

    /**
     * This is the minimumUpdatePeriod of the DASH media presentation in seconds.
     * minimumUpdatePeriod indicates the smallest period in seconds in which the MPD is updated on the server.
     *
     * @param minimumUpdatePeriodInSeconds
     *          The minimum update period value in seconds.
     */
    public void setMinimumUpdatePeriodInSeconds(final int minimumUpdatePeriodInSeconds) {
        mMinimumUpdatePeriodInSeconds = minimumUpdatePeriodInSeconds;
    }

    /**
     * Set the amount of native heap space that is available to be used.
     *
     * @param nativeHeapAvailableInBytes
     *            - The number of bytes available to be used.
     */
    public void setNativeHeapAvailableSizeInBytes(final int nativeHeapAvailableInBytes) {
        mNativeHeapAvailableSizeInBytes = nativeHeapAvailableInBytes;
    }

    /**
     * Set the maximum native heap size available to this application.
     *
     * @param nativeHeapMaxSizeInBytes
     *            - The maximum number of bytes that could theoretically be allocated.
     */
    public void setNativeHeapMaxSizeInBytes(final int nativeHeapMaxSizeInBytes) {
        mNativeHeapMaxSizeInBytes = nativeHeapMaxSizeInBytes;
    }

    /**
     * Set the amount of native heap space that is currently being used by this application.
     *
     * @param nativeHeapUsedSizeInBytes
     *            - The number of bytes currently in use.
     */
    public void setNativeHeapUsedSizeInBytes(final int nativeHeapUsedSizeInBytes) {
        // The stored value is updated on every call. Only the block below is throttled.
        mNativeHeapUsedSizeInBytes = nativeHeapUsedSizeInBytes;

        // tryAcquire does not block. The first call succeeds immediately, and later calls succeed
        // at most about once every 10 seconds.
        if (mRateLimiter.tryAcquire()) {
            Locale locale = Locale.US;
            // The heap summaries are formatted but not written anywhere.
            String.format(locale, "Java heap: %.2f MB / %.2f MB",
                    DataUnit.BYTES.toMegaBytes(mRuntime.totalMemory() - mRuntime.freeMemory()),
                    DataUnit.BYTES.toMegaBytes(mRuntime.maxMemory()));
            String.format(locale, "Native heap: %.2f MB / %.2f MB",
                    DataUnit.BYTES.toMegaBytes(mNativeHeapUsedSizeInBytes),
                    DataUnit.BYTES.toMegaBytes(mNativeHeapMaxSizeInBytes));
        }
    }

    /**
     * Set the strategy to use for getting progress data, in case of no user interaction(such as in
     * case of a reviewer).
     *
     * @param strategy
     *            Tells the strategy to be used for getting progress data, in case of no user
     *            interaction(such as in case of a reviewer).
     */
    public void setReviewProgressStrategy(final String strategy) {
        // A null strategy throws NullPointerException and leaves the previous value in place. An
        // empty string is accepted.
        Preconditions.checkNotNull(strategy, "reviewProgressStrategy");
        mReviewProgressStrategy = strategy;
    }

    /**
     * Set the strategy to use for KeyUp timeout(such as in case of a reviewer).
     *
     * @param strategy
     *            Tells the strategy to be used for the KeyUp timeout in case of no user
     *            interaction(such as in case of a reviewer).
     */
    public void setTimeoutStrategy(final String strategy) {
        // A null strategy throws NullPointerException, and mTimeoutStrategy keeps its old value.
        Preconditions.checkNotNull(strategy, "timeoutStrategy");
        mTimeoutStrategy = strategy;
    }

    /**
     * This class is the lazy initialization singleton implementation
     */
    public static class Holder {
        /**
         * The JVM runs this initializer once, on first use of Holder. Class initialization is
         * thread-safe, so concurrent first callers see the same instance.
         */
        public static DeviceResources INSTANCE = new DeviceResources();

        private Holder() { }
    }
}
