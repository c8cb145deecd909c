package com.amazon.avod.userdownload.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * <p>
 * A utility class that tracks whether downloads are enabled for an application.  This is used so
 * applications can prevent new downloads from being queued on the device.  The status of this
 * {@code enabled} flag determines if downloads are allowed.
 */
public class DownloadEnabledStatus {

    private static final String BASE_DOWNLOAD_ENABLED_KEY = "Download_Enabled";

    @Nonnull public String mAppPackageName;
    @Nonnull public Context mContext;
    @Nonnull public HashMap<String, Boolean> mDownloadQueueEnabledMap = new HashMap<>();
    @Nonnull
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    @Nonnull
    public final ExecutorService mExecutor;
    @Nonnull
    public final Object mLock = new Object();

    /**
     * Initializes the final members of the {@link DownloadEnabledStatus}.
     */
    public DownloadEnabledStatus() {
        // A single worker thread that may expire when idle, so preference writes run one at a time
        // in the order they are submitted.
        final ExecutorBuilder eb = ExecutorBuilder.newBuilderFor(this);
        eb.allowCoreThreadExpiry();
        eb.withFixedThreadPoolSize(1);
        mExecutor = eb.build();
    }


    /**
     * Get a preference key that is associated with the {@code appPackageName}
     *
     * @param appPackageName Name of a package to get the download queue enabled preference key for
     * @return The preference key to persist to {@link android.content.SharedPreferences}
     */
    public final String getPreferenceKeyFromAppPackageName(@Nonnull final String appPackageName) {
        // Example: with mAppPackageName "a.b", the package "a.b" maps to "Download_Enabled" and
        // the package "c.d" maps to "Download_Enabled_c.d", so every other package has its own
        // preference key.
        final StringBuilder stringBuilder = new StringBuilder(BASE_DOWNLOAD_ENABLED_KEY);
        if (!mAppPackageName.equals(appPackageName)) {
            stringBuilder.append("_").append(appPackageName);
        }
        return stringBuilder.toString();
    }

    /**
     * Is the downloading of new content enabled by the application?
     *
     * @param appPackageName Name of a package to get whether the download queue is enabled for it
     * @return Whether download queuing is enabled
     */
    public boolean isDownloadEnabled(@Nonnull final String appPackageName) {
        mInitializationLatch.checkInitialized();
        checkNotNull(appPackageName, "appPackageName");

        // Reads and writes of mDownloadQueueEnabledMap in this class happen while holding mLock.
        synchronized (mLock) {
            // Once a package has been read, its value is served from the map without touching
            // preferences again.
            if (mDownloadQueueEnabledMap.containsKey(appPackageName)) {
                return mDownloadQueueEnabledMap.get(appPackageName);
            }

            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Downloads count as enabled when no preference has been stored for the key.
            final boolean prefEnabled = sp.getBoolean(getPreferenceKeyFromAppPackageName(appPackageName), true);
            mDownloadQueueEnabledMap.put(appPackageName, prefEnabled);
            return prefEnabled;
        }
    }


    /**
     * Enable an application facing flag that allows applications using this SDK to toggle
     * whether downloads can be queued.
     *
     * This setter schedules a write on the executor to persist to {@link android.content.SharedPreferences}.
     *
     * @param appPackageName Name of a package to set the download queue to enabled
     * @param enableDownloadQueueing Whether the queuing of downloads is allowed by an application
     */
    public void setDownloadEnabledFlag(@Nonnull final String appPackageName,
                                       final boolean enableDownloadQueueing) {
        mInitializationLatch.checkInitialized();
        checkNotNull(appPackageName, "appPackageName");

        synchronized (mLock) {
            // An unchanged cached value skips both the log line and the disk write.
            if (mDownloadQueueEnabledMap.containsKey(appPackageName) &&
                mDownloadQueueEnabledMap.get(appPackageName) == enableDownloadQueueing) {
                /* Download queueing flag hasn't changed */
                return;
            }

            DLog.logf("DWNLD Changing download enabled flag to: %s", enableDownloadQueueing);

            final PersistEnabledFlag preferenceKey =
                    new PersistEnabledFlag(getPreferenceKeyFromAppPackageName(appPackageName), enableDownloadQueueing);
            // The write is asynchronous, so this method returns before the preference is
            // committed.
            mExecutor.execute(preferenceKey);
            mDownloadQueueEnabledMap.put(appPackageName, enableDownloadQueueing);
        }
    }


    /**
     * <p>
     * Task to persist a given enabled value to a {@link SharedPreferences} object.
     * </p><p>
     * The commit operation is a blocking operation and thus DOES execute on the calling thread, therefore, invoke this
     * from a worker thread.
     * </p>
     */
    public class PersistEnabledFlag implements Runnable {

        /** Preference key in which to store the prefEnabled value of the downloads enabled flag. */
        @Nonnull
        public final String mPreferenceKey;
        public final boolean mEnabled;

        /**
         * @param prefEnabled  Whether the DownloadQueueEnabled flag should be enabled;
         *                         Otherwise, download queuing will be prevented until this flag as been enabled again.
         */
        public PersistEnabledFlag(@Nonnull final String preferenceKey, final boolean prefEnabled) {
            mPreferenceKey = checkNotNull(preferenceKey, "preferenceKey");
            this.mEnabled = prefEnabled;
        }

        @Override
        public void run() {
            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(mPreferenceKey, mEnabled);
            editor.commit();
        }
    }
}
