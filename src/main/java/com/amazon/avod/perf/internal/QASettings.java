package com.amazon.avod.perf.internal;

import com.amazon.avod.fileio.MediaStoreFileUtil;
import com.amazon.avod.qahooks.QaSettings;
import com.amazon.avod.util.InitializationLatch;

import java.io.File;

/**
 * Singleton providing access to QA settings.
 * @see DefaultQAHookSettings and {@link DefaultPerfSettings} for the default values.
 *
 */
public class QASettings {
    public static final String QA_HOOKS_DISK_PATH = "/sdcard" + File.separator + "QA_HOOKS.properties";

    /**
     * The latch receives this instance while fields are still being initialized, before the
     * constructor body runs.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    public QAHookSettings mQAHookSettings;
    public PerfSettings mPerfSettings;
    public QaSettings mQaSettings;

    /**
     * Avoid direct instantiation; use {@link #getInstance}.
     */
    public QASettings() {
        new File(QA_HOOKS_DISK_PATH);
        mQAHookSettings = new DefaultQAHookSettings();
        mPerfSettings = new DefaultPerfSettings();
        mQaSettings = QaSettings.SingletonHolder.INSTANCE;
        new MediaStoreFileUtil();
    }

    /**
     * Getter
     * @return The single instance of this class.
     */
    public static final QASettings getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Get the interval at which to report download progress.
     *
     * @return the setting; the default settings return 10.
     */
    public int getDownloadProgressIntervalInSeconds() {
        // Only QA-capable app modes wait for initialization. Otherwise the current settings,
        // possibly still the defaults, are returned at once.
        if (mQaSettings.mAppMode.mSupportsQa) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mQAHookSettings.getDownloadProgressIntervalInSeconds();
    }

    /**
     * Unlike the download interval, this never waits on the latch.
     */
    public int getTraceLevel() {
        return mPerfSettings.getTraceLevel();
    }

    /**
     * Holds the lazily created instance.
     */
    public static class SingletonHolder {
        /**
         * The JVM creates INSTANCE on first access to this holder. getInstance therefore builds it
         * lazily and only once, without explicit locking.
         */
        public static final QASettings INSTANCE = new QASettings();
    }

    /**
     * Default values used when no value is found.
     */
    public static class DefaultQAHookSettings implements QAHookSettings {
        @Override
        public int getDownloadProgressIntervalInSeconds() {
            // Progress is reported every 10 seconds.
            return 10;
        }
    }
}
