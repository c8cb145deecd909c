/*
 * Holds one customer session's identity (random UUID, boot count and creation realtime), its
 * problem and usage counters, and a split of its elapsed realtime into foreground and background
 * totals. The foreground and background setters work as a small state machine. Each call compares
 * the two last timestamps, and the creation time, to decide which total gains the gap since the
 * previous mark, then stores its own timestamp as the newest mark. Jackson writes the annotated
 * fields and rebuilds an instance through the @JsonCreator constructor, so each property name must
 * match in both places. All timestamps come from elapsedRealtime, which counts from device boot,
 * so they only compare within one boot.
 */
package com.amazon.avod.customersession;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import java.util.UUID;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.SystemClock.elapsedRealtime;
import static com.amazon.avod.util.Preconditions2.checkArgumentWeakly;
import static com.amazon.avod.util.Preconditions2.checkAtLeast;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Mutable POJO for encoding a customer session and its accompanying metrics.
 */
public class CustomerSession {

    /**
     * Boot count read at creation. It is INITIAL_BOOT_COUNT (-1) below API 24 or when the platform
     * setting is missing.
     */
    @JsonProperty("bootCount")
    public final int mBootCount;

    /**
     * Random on fresh creation, and parsed back from its string form when restored from JSON.
     */
    @JsonProperty("uuid")
    public final UUID mUuid;

    /**
     * Realtime at creation. While both last timestamps still equal it, the setters treat the
     * session as just started.
     */
    @JsonProperty("createdRealtime")
    public final long mCreatedRealtime;

    /**
     * Realtime of the newest foreground mark. It is compared with mLastBackgroundRealtime to tell
     * which state the session was last in.
     */
    @JsonProperty("lastForegroundRealtime")
    public long mLastForegroundRealtime;

    /**
     * Realtime of the newest background mark. When it is newer than the foreground mark, the
     * session was last in background.
     */
    @JsonProperty("lastBackgroundRealtime")
    public long mLastBackgroundRealtime;

    /**
     * Milliseconds credited to foreground by the two setters. It only grows when a new mark is not
     * earlier than the mark it is measured from.
     */
    @JsonProperty("totalForegroundMillis")
    public long mTotalForegroundMillis = 0;

    /**
     * Milliseconds credited to background, only in the background-to-background and
     * background-to-foreground cases.
     */
    @JsonProperty("totalBackgroundMillis")
    public long mTotalBackgroundMillis = 0;

    @JsonProperty("totalErrorCount")
    public int mTotalErrorCount = 0;

    @JsonProperty("totalFatalCount")
    public int mTotalFatalCount = 0;

    @JsonProperty("foregroundCrashCount")
    public int mForegroundCrashCount = 0;

    @JsonProperty("backgroundCrashCount")
    public int mBackgroundCrashCount = 0;

    @JsonProperty("missingImageCount")
    public int mMissingImageCount = 0;

    @JsonProperty("foregroundOomCount")
    public int mForegroundOomCount = 0;

    @JsonProperty("backgroundOomCount")
    public int mBackgroundOomCount = 0;

    @JsonProperty("applicationNotRespondingCount")
    public int mApplicationNotRespondingCount = 0;

    @JsonProperty("userAppForceCloseCount")
    public int mUserAppForceCloseCount = 0;

    @JsonProperty("appRestartCount")
    public int mAppRestartCount = 0;

    @JsonProperty("userAppRestartCount")
    public int mUserAppRestartCount = 0;

    @JsonProperty("playbackCount")
    public int mPlaybackCount = 0;

    /**
     * Starts a session at the current realtime. Setting both last timestamps equal to
     * mCreatedRealtime makes the first setter call take the just-started branch.
     */
    public CustomerSession(final Context context) {
        checkNotNull(context, "context");
        this.mUuid = UUID.randomUUID();
        this.mBootCount = getCurrentBootCount(context);

        final long nowRealtime = elapsedRealtime();
        // Realtime counts from boot, so a negative value would break the interval arithmetic in
        // the setters.
        checkAtLeast(nowRealtime, 0, "createdRealtime");

        this.mCreatedRealtime = nowRealtime;
        this.mLastForegroundRealtime = this.mCreatedRealtime;
        this.mLastBackgroundRealtime = this.mCreatedRealtime;
    }

    /**
     * On API 24 and later it reads the global boot count. If the setting is missing, it logs and
     * returns INITIAL_BOOT_COUNT, as it does on older versions, so callers see -1 whenever no boot
     * count is available.
     */
    public static int getCurrentBootCount(final Context context) {
        if (SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT);
            } catch (final Settings.SettingNotFoundException settingNotFoundException) {
                DLog.exceptionf(settingNotFoundException,
                        "Unable to get boot count, reverting to pre-API 24 behavior for session tracking");
                return CustomerSession.INITIAL_BOOT_COUNT;
            }
        } else {
            return CustomerSession.INITIAL_BOOT_COUNT;
        }
    }

    public int getAppRestartCount() {
        return mAppRestartCount;
    }

    public int getApplicationNotRespondingCount() {
        return mApplicationNotRespondingCount;
    }

    public int getBackgroundCrashCount() {
        return mBackgroundCrashCount;
    }

    public int getBackgroundOomCount() {
        return mBackgroundOomCount;
    }

    public int getForegroundCrashCount() {
        return mForegroundCrashCount;
    }

    public int getForegroundOomCount() {
        return mForegroundOomCount;
    }

    public int getMissingImageCount() {
        return mMissingImageCount;
    }

    public int getPlaybackCount() {
        return mPlaybackCount;
    }

    public int getSessionBootCount() {
        return mBootCount;
    }

    public int getTotalErrorCount() {
        return mTotalErrorCount;
    }

    public int getTotalFatalCount() {
        return mTotalFatalCount;
    }

    public int getUserAppForceCloseCount() {
        return mUserAppForceCloseCount;
    }

    public int getUserAppRestartCount() {
        return mUserAppRestartCount;
    }

    /**
     * Adds crash, error and OOM totals only. Fatal, not-responding, force-close, restart,
     * missing-image and playback counts are left out. Example: 1 foreground crash, 2 errors and 1
     * background OOM give 4.
     */
    public int getTotalProblemCount() {
        return getTotalCrashCount() + getTotalErrorCount() + getTotalOomCount();
    }

    /**
     * Example: 2 foreground OOMs and 1 background OOM give 3.
     */
    public int getTotalOomCount() {
        return getForegroundOomCount() + getBackgroundOomCount();
    }

    public int getTotalCrashCount() {
        return getForegroundCrashCount() + getBackgroundCrashCount();
    }

    /**
     * Update the most recent background timestamp, and record how long the {@link CustomerSession}
     * has been in background.
     *
     * @param backgroundRealtime The new value of realtime to use as the most recent background timestamp.
     */
    public void setLastBackgroundRealtime(final long backgroundRealtime) {
        // A negative realtime is rejected before any total changes.
        checkAtLeast(backgroundRealtime, 0, "newBackgroundRealtime");
        if (mCreatedRealtime == mLastForegroundRealtime && mCreatedRealtime == mLastBackgroundRealtime) {
            /*
             * Handle when the session has just started and this is the first elapsed time we are
             * reporting. Since the session just started, we don't want to include any premature
             * background time that was on the device.
             */
            checkArgumentWeakly(backgroundRealtime >= mCreatedRealtime, "mCreatedRealtime > newBackgroundRealtime");
            // Example: created at 1000 with both marks still at 1000. A first background mark at
            // 4000 adds 3000 ms to the foreground total, because the session is taken to have been
            // in foreground since creation.
            mTotalForegroundMillis += (backgroundRealtime - mCreatedRealtime);
        } else if (mLastBackgroundRealtime < mLastForegroundRealtime) {
            /*
             * Handle when the previous state was also in foreground and update accordingly. We
             * should have been in foreground state the entire time, so we need to work backwards in
             * time and see how long we were actually in foreground and not background.
             */
            checkArgumentWeakly(backgroundRealtime >= mLastForegroundRealtime, "mLastForegroundRealtime > newBackgroundRealtime");
            // Foreground-to-background case, where the foreground mark is strictly newer. Example:
            // last foreground 5000, last background 4000, new background 9000 adds 4000 ms to the
            // foreground total.
            mTotalForegroundMillis += (backgroundRealtime - mLastForegroundRealtime);
        } else {
            checkArgumentWeakly(backgroundRealtime >= mLastBackgroundRealtime, "mLastBackgroundRealtime > newBackgroundRealtime");
            // Background-to-background case, which also covers equal marks after the first call.
            // Example: last background 6000, new background 8000 adds 2000 ms to the background
            // total.
            mTotalBackgroundMillis += (backgroundRealtime - mLastBackgroundRealtime);
        }
        // Stored in every branch, so the next call of either setter measures from this mark.
        mLastBackgroundRealtime = backgroundRealtime;
    }

    /**
     * Update the most recent foreground timestamp, and record how long the {@link CustomerSession}
     * has been in foreground.
     *
     * @param foregroundRealtime The new value of realtime to use as the most recent foreground timestamp.
     */
    public void setLastForegroundRealtime(final long foregroundRealtime) {
        // A negative realtime is rejected before any total changes.
        checkAtLeast(foregroundRealtime, 0, "newForegroundRealtime");
        if (mCreatedRealtime == mLastForegroundRealtime && mCreatedRealtime == mLastBackgroundRealtime) {
            /*
             * Handle when the session has just started and this is the first elapsed time we are
             * reporting. Since the session just started, we don't want to include any premature
             * background time that was on the device.
             */
            checkArgumentWeakly(foregroundRealtime >= mCreatedRealtime, "mCreatedRealtime > newForegroundRealtime");
            // Even the first mark of a new session counts its gap as foreground. Example: created
            // at 1000, a first foreground mark at 1500 adds 500 ms to the foreground total.
            mTotalForegroundMillis += (foregroundRealtime - mCreatedRealtime);
        } else if (mLastForegroundRealtime < mLastBackgroundRealtime) {
            /*
             * Handle when the previous state was also in background and update accordingly. We
             * should have been in background state the entire time, so we need to work backwards in
             * time and see how long we were actually in background and not foreground.
             */
            checkArgumentWeakly(foregroundRealtime >= mLastBackgroundRealtime, "mLastBackgroundRealtime > newForegroundRealtime");
            // Background-to-foreground case, where the background mark is strictly newer. Example:
            // last background 7000, new foreground 10000 adds 3000 ms to the background total.
            mTotalBackgroundMillis += (foregroundRealtime - mLastBackgroundRealtime);
        } else {
            checkArgumentWeakly(foregroundRealtime >= mLastForegroundRealtime, "mLastForegroundRealtime > newForegroundRealtime");
            // Foreground-to-foreground case, including equal marks after the first call. Example:
            // last foreground 2000, new foreground 2600 adds 600 ms to the foreground total.
            mTotalForegroundMillis += (foregroundRealtime - mLastForegroundRealtime);
        }
        // Stored in every branch. The manager's timeout check reads this mark to compute its
        // deadline.
        mLastForegroundRealtime = foregroundRealtime;
    }

    @Override
    public String toString() {
        // Prints the same fields Jackson serializes, in declaration order, so a session can be
        // compared with its stored JSON.
        return MoreObjects
                .toStringHelper(this)
                .add("mBootCount", mBootCount)
                .add("mUuid", mUuid)
                .add("mCreatedRealtime", mCreatedRealtime)
                .add("mLastForegroundRealtime", mLastForegroundRealtime)
                .add("mLastBackgroundRealtime", mLastBackgroundRealtime)
                .add("mTotalForegroundMillis", mTotalForegroundMillis)
                .add("mTotalBackgroundMillis", mTotalBackgroundMillis)
                .add("mTotalErrorCount", mTotalErrorCount)
                .add("mTotalFatalCount", mTotalFatalCount)
                .add("mForegroundCrashCount", mForegroundCrashCount)
                .add("mBackgroundCrashCount", mBackgroundCrashCount)
                .add("mMissingImageCount", mMissingImageCount)
                .add("mForegroundOomCount", mForegroundOomCount)
                .add("mBackgroundOomCount", mBackgroundOomCount)
                .add("mApplicationNotRespondingCount", mApplicationNotRespondingCount)
                .add("mUserAppForceCloseCount", mUserAppForceCloseCount)
                .add("mAppRestartCount", mAppRestartCount)
                .add("mUserAppRestartCount", mUserAppRestartCount)
                .add("mPlaybackCount", mPlaybackCount)
                .toString();
    }

    /**
     * Restores a session exactly as stored, without the realtime or boot-count checks of the other
     * constructor. The restored timestamps may therefore come from an earlier boot, which the
     * manager checks for.
     */
    @JsonCreator
    public CustomerSession(@JsonProperty("uuid") final String uuid,
                           @JsonProperty("bootCount") final int bootCount,
                           @JsonProperty("createdRealtime") final long createdRealtime,
                           @JsonProperty("lastForegroundRealtime") final long lastForegroundRealtime,
                           @JsonProperty("lastBackgroundRealtime") final long lastBackgroundRealtime,
                           @JsonProperty("totalForegroundMillis") final long totalForegroundMillis,
                           @JsonProperty("totalBackgroundMillis") final long totalBackgroundMillis,
                           @JsonProperty("totalErrorCount") final int totalErrorCount,
                           @JsonProperty("totalFatalCount") final int totalFatalCount,
                           @JsonProperty("foregroundCrashCount") final int foregroundCrashCount,
                           @JsonProperty("backgroundCrashCount") final int backgroundCrashCount,
                           @JsonProperty("missingImageCount") final int missingImageCount,
                           @JsonProperty("foregroundOomCount") final int foregroundOomCount,
                           @JsonProperty("backgroundOomCount") final int backgroundOomCount,
                           @JsonProperty("applicationNotRespondingCount") final int applicationNotRespondingCount,
                           @JsonProperty("userAppForceCloseCount") final int userAppForceCloseCount,
                           @JsonProperty("appRestartCount") final int appRestartCount,
                           @JsonProperty("userAppRestartCount") final int userAppRestartCount,
                           @JsonProperty("playbackCount") final int playbackCount) {
        checkNotNull(uuid, "uuid");
        // UUID.fromString throws IllegalArgumentException on a malformed string, which makes the
        // whole deserialization fail.
        this.mUuid = UUID.fromString(uuid);
        this.mBootCount = bootCount;
        this.mCreatedRealtime = createdRealtime;
        this.mLastForegroundRealtime = lastForegroundRealtime;
        this.mLastBackgroundRealtime = lastBackgroundRealtime;
        this.mTotalForegroundMillis = totalForegroundMillis;
        this.mTotalBackgroundMillis = totalBackgroundMillis;
        this.mTotalErrorCount = totalErrorCount;
        this.mTotalFatalCount = totalFatalCount;
        this.mForegroundCrashCount = foregroundCrashCount;
        this.mBackgroundCrashCount = backgroundCrashCount;
        this.mMissingImageCount = missingImageCount;
        this.mForegroundOomCount = foregroundOomCount;
        this.mBackgroundOomCount = backgroundOomCount;
        this.mApplicationNotRespondingCount = applicationNotRespondingCount;
        this.mUserAppForceCloseCount = userAppForceCloseCount;
        this.mAppRestartCount = appRestartCount;
        this.mUserAppRestartCount = userAppRestartCount;
        this.mPlaybackCount = playbackCount;
    }

    /**
     * Marks an unknown boot count. The manager treats any boot count of zero or less as absent.
     */
    @VisibleForTesting
    static final int INITIAL_BOOT_COUNT = -1;
}
