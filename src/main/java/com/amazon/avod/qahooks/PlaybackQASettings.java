package com.amazon.avod.qahooks;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.amazon.avod.fileio.MediaStoreFileUtil;
import com.amazon.avod.perf.internal.DefaultPerfSettings;
import com.amazon.avod.perf.internal.PerfSettings;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Functionality for interacting with QA_HOOKS.properties to enable QA related
 * functionalities, including Performance Logging settings.
 */
public class PlaybackQASettings {
    /** The directory in which overrides will be dropped to the device. */
    public static final String PLAYBACK_QA_HOOKS_DIRECTORY =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    /** The full path and name of the QA Overrides file which will be dropped to the device. */
    public static final String PLAYBACK_QA_HOOKS_DISK_PATH =
            PLAYBACK_QA_HOOKS_DIRECTORY + File.separator + "QA_HOOKS.properties";

    /**
     * isPlaybackQAHooksEnabled waits on this only when the app mode supports QA.
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    public File mPlaybackQAOverrideFile = new File(PLAYBACK_QA_HOOKS_DISK_PATH);
    public File mPlaybackQAOverrideDirectory = new File(PLAYBACK_QA_HOOKS_DIRECTORY);
    /**
     * Starts with hooks disabled. These fields are public and non-final, so they can be replaced.
     */
    public PlaybackQAHookSettings mPlaybackQAHookSettings = new DefaultPlaybackQAHookSettings();
    public QaSettings mQaSettings = QaSettings.SingletonHolder.INSTANCE;
    public PerfSettings mPerfSettings = new DefaultPerfSettings();
    public MediaStoreFileUtil mMediaStoreFileUtil = new MediaStoreFileUtil();

    /**
     * Implements the Initialization-on-demand pattern
     */
    public static class SingletonHolder {
        public static final PlaybackQASettings INSTANCE = new PlaybackQASettings();

        private SingletonHolder() {}
    }

    /**
     * Returns true if the override file exists or was created. Below Q it makes any missing
     * directories and then the file. From Q on it opens a MediaStore output stream by file name
     * only.
     */
    public final boolean ensureQaHooksOverrideFile(@Nullable Context context) {
        if (mPlaybackQAOverrideFile.exists()) {
            return true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                if (!mPlaybackQAOverrideDirectory.exists()) {
                    // If mkdirs fails, createNewFile is never tried and the result is false.
                    return mPlaybackQAOverrideDirectory.mkdirs() &&
                            mPlaybackQAOverrideFile.createNewFile();
                }
                // Returns false if the file appeared between the exists check and this call.
                return mPlaybackQAOverrideFile.createNewFile();
            } catch (IOException e) {
                DLog.warnf("Unable to create new QA_HOOKS file");
                return false;
            }
        } else {
            String filePath = mPlaybackQAOverrideFile.getName();
            // The stream is closed right away; it is opened only to create the entry.
            try (OutputStream stream =
                     mMediaStoreFileUtil.openOutputStream(filePath, context, null)) {
                if (stream == null) {
                    DLog.warnf("Unable to create writeable file");
                    return false;
                } else {
                    // Success is judged by the path check, so an entry the path cannot reach still
                    // yields false.
                    return mPlaybackQAOverrideFile.exists();
                }
            } catch (IOException e) {
                DLog.warnf("Unable to create writeable file");
                return false;
            }
        }
    }
    /**
     * Parses properties from QA_HOOKS.properties to override memory buffer size
     * and trace level
     */
    public static class PlaybackQAOverrideSettingsParser extends
    CoreQAOverrideSettingsParser {

        public PlaybackQAOverrideSettingsParser(@Nonnull final File file, @Nullable Context context) {
            super(file, context);
        }

        /**
         * A missing key gives 50000. An unparsable value is logged and also gives 50000.
         */
        private int getMemoryBufferMaxSize() {
            try {
                return Integer.parseInt(MoreObjects.firstNonNull(
                        mSettings.get("aiv_profiler_memory_buffer_size"),
                        "50000"));
            } catch (NumberFormatException e) {
                DLog.exceptionf(e);
                return 50000;
            }
        }

        /**
         * A missing key gives 0. An unparsable value is logged and also gives 0.
         */
        private int getTraceLevel() {
            try {
                return Integer.parseInt(MoreObjects.firstNonNull(
                        mSettings.get("aiv_profiler_trace_level"),
                        "0"));
            } catch (NumberFormatException e) {
                DLog.exceptionf(e);
                return 0;
            }
        }
    }

    /**
     * A PerfSettings implementation that simply loads settings from
     * a {@link PlaybackQAOverrideSettingsParser}
     */
    public static class OverridePerfSettings implements PerfSettings {

        @Nonnull
        public final PlaybackQAOverrideSettingsParser mParser;

        public OverridePerfSettings(@Nonnull final PlaybackQAOverrideSettingsParser parser) {
            mParser = parser;
        }

        @Override
        public int getMemoryBufferMaxSize() {
            return mParser.getMemoryBufferMaxSize();
        }

        @Override
        public boolean isPerfLoggingEnabled() {
            // Only "true", in any case, enables this. A missing key or any other value disables
            // it.
            return "true".equalsIgnoreCase(
                    mParser.mSettings.get("aiv_profiler_file_logging"));
        }

        @Override
        public int getTraceLevel() {
            return mParser.getTraceLevel();
        }

        @Override
        public boolean isLazyFormattingEnabled() {
            // Same rule as file logging: only "true", in any case, enables it.
            return "true".equalsIgnoreCase(
                    mParser.mSettings.get("aiv_profiler_lazy_formatting"));
        }
    }

    /**
     * A PlaybackQAHookSettings implementation that simply loads settings from
     * a {@link PlaybackQAOverrideSettingsParser}
     */
    public static class OverridePlaybackQAHookSettings implements PlaybackQAHookSettings {

        @Nonnull
        public final PlaybackQAOverrideSettingsParser mParser;

        public OverridePlaybackQAHookSettings(
                @Nonnull final PlaybackQAOverrideSettingsParser playbackQAOverrideSettingsParser) {
            Preconditions.checkNotNull(playbackQAOverrideSettingsParser,
                                       "playbackQAOverrideSettingsParser");
            mParser = playbackQAOverrideSettingsParser;
        }

        @Override
        public boolean isPlaybackQAHooksEnabled() {
            // Inverted: hooks stay enabled unless disable_qa_hooks is "true" in any case. A
            // missing key means enabled.
            return !"true".equalsIgnoreCase(
                    mParser.mSettings.get("disable_qa_hooks"));
        }

        @Override
        public boolean isDownloadsMigrationDebugEnabled() {
            // Only "true", in any case, enables it.
            return "true".equalsIgnoreCase(mParser.mSettings.get("downloads_migration_debug"));
        }
    }

    /**
     * Default settings, under which playback QA hooks are disabled.
     */
    public static class DefaultPlaybackQAHookSettings implements PlaybackQAHookSettings {

        private DefaultPlaybackQAHookSettings() {}

        @Override
        public boolean isPlaybackQAHooksEnabled() {
            return false;
        }

        @Override
        public boolean isDownloadsMigrationDebugEnabled() {
            return false;
        }
    }

    public static PlaybackQASettings getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * True when QA hooks are enabled from an override file that sets downloads_migration_debug,
     * so the downloads migration reads its debug settings.
     */
    public boolean isDownloadsMigrationDebugEnabled() {
        return isPlaybackQAHooksEnabled() && mPlaybackQAHookSettings instanceof OverridePlaybackQAHookSettings
                && "true".equalsIgnoreCase(((OverridePlaybackQAHookSettings) mPlaybackQAHookSettings)
                        .mParser.mSettings.get("downloads_migration_debug"));
    }

    /**
     * Determines if playback QA hooks are enabled, waiting for initialization
     * when the app mode supports QA.
     *
     * @return true if playback QA hooks are enabled, false otherwise.
     */
    public boolean isPlaybackQAHooksEnabled() {
        // Blocks until initialized only in QA-capable modes. Other modes read the current settings
        // at once, which report disabled unless replaced.
        if (mQaSettings.mAppMode.mSupportsQa) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mPlaybackQAHookSettings.isPlaybackQAHooksEnabled();
    }

    /**
     * As {@link #isPlaybackQAHooksEnabled()}, for the downloads migration debug values.
     */
    public boolean isDownloadsMigrationDebugEnabled() {
        if (mQaSettings.mAppMode.mSupportsQa) {
            mInitializationLatch.waitOnInitializationUninterruptibly();
        }
        return mPlaybackQAHookSettings.isDownloadsMigrationDebugEnabled();
    }

    public static PlaybackQASettings getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private, so SingletonHolder.INSTANCE is the only instance.
     */
    private PlaybackQASettings() {
    }
}
