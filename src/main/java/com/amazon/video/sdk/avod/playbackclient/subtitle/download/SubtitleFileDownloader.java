/*
 * Turns downloaded subtitle files into parsed subtitle collections, one background parse per
 * language. initialize registers the caller's listeners and an internal cleanup listener on the
 * load proxy and enables the component. startDownload wraps the language and download proxies with
 * the proxy factory and hands them to the plugin's language action, then releases the latch that
 * action waits on. Each download event starts a SubtitleParseTask, which is recorded in
 * mSubtitleParseTasks until its result comes back through the load proxy. destroy cancels pending
 * parses, clears every listener list and disables the component, so initialize must run again
 * before reuse.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.events.proxy.EventListenerProxy;
import com.amazon.avod.events.proxy.HandlerBasedListenerProxyFactory;
import com.amazon.avod.perf.PlaybackSubtitleMetrics;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playbackclient.listeners.SubtitleLoadListener;
import com.amazon.avod.playbackclient.subtitle.download.LanguageDownloadListener;
import com.amazon.avod.playbackclient.subtitle.download.LanguageDownloadListenerProxy;
import com.amazon.avod.playbackclient.subtitle.download.LanguageSupportedListener;
import com.amazon.avod.playbackclient.subtitle.download.LanguageSupportedListenerProxy;
import com.amazon.avod.playbackclient.subtitle.download.SubtitleDownloader;
import com.amazon.avod.playbackclient.subtitle.download.SubtitleLoadListenerProxy;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleDataProvider;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleException;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.threading.ATVAndroidAsyncTask;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleLoader;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SubtitleFileDownloader implements SubtitleDownloader {

    public final SubtitleDataProvider mSubtitleDataProvider;
    public final SubtitleLoadListenerProxy mSubtitleLoadListenerProxy;
    public final HandlerBasedListenerProxyFactory mHandlerBasedListenerProxyFactory;
    public final LanguageSupportedListenerProxy mLanguageSupportedListenerProxy;
    public final LanguageDownloadListenerProxy mLanguageDownloadListenerProxy;

    /**
     * Started in startDownload; Guava's Stopwatch throws IllegalStateException when start is
     * called on a running watch, so a second startDownload on the same instance would fail here.
     */
    public final Stopwatch mTimer = Stopwatch.createUnstarted(Tickers.ANDROID_TICKER);
    @Nonnull
    public final Map<SubtitleLanguage, SubtitleParseTask> mSubtitleParseTasks;
    /**
     * Set by initialize and cleared by destroy; while false, download events are ignored and
     * destroy does nothing.
     */
    public boolean mIsInitialized;
    public final LanguageSupportedListener mLanguageSupportedListener;
    public final SubtitleLoadListener mSubtitleLoadListener;
    public final SubtitleContentPlugin mSubtitlePlugin;

    /**
     * Removes the finished language's task whether the collection is null (failed parse) or not,
     * so a later download of that language can be parsed again.
     */
    public final SubtitleLoadListener mSubtitleParseLoadListener = new SubtitleLoadListener() {
        @Override
        public void onDataLoadResponded(SubtitleLanguage language, SubtitleCollection subtitleCollection, Optional<Long> loadSize, Optional<Long> loadDuration) {
            mSubtitleParseTasks.remove(language);
        }
    };

    public final LanguageDownloadListener mLanguageDownloadListener = new LanguageDownloadListener() {
        @Override
        public void onLanguageDownload(Subtitle subtitle, long downloadDuration, File subtitleFile) {
            // Ignores downloads that arrive before initialize or after destroy, so no parse starts
            // that destroy could no longer cancel.
            if (!mIsInitialized) {
                return;
            }
            DLog.logf("%s ready to parse (took %s to download)", subtitle, downloadDuration);
            // HashMap lookup uses SubtitleLanguage equality, so a second download for a language
            // whose parse is still pending is dropped rather than parsed twice.
            final SubtitleLanguage subtitleLanguage = new SubtitleLanguage(subtitle);
            if (!mSubtitleParseTasks.containsKey(subtitleLanguage)) {
                final SubtitleParseTask subtitleParseTask = new SubtitleParseTask(subtitleFile, subtitle, mSubtitleLoadListenerProxy, mSubtitleDataProvider);
                final Void[] params = new Void[0];
                // Runs on the shared executor when one is set, otherwise falls back to the task's
                // default execute.
                final Executor executor = ATVAndroidAsyncTask.sAsyncTaskExecutor;
                if (executor == null) {
                    subtitleParseTask.mAsyncTaskDelegate.execute(params);
                } else {
                    subtitleParseTask.mAsyncTaskDelegate.executeOnExecutor(executor, params);
                }
                // Recorded so destroy can cancel it and so repeat downloads of the same language
                // are skipped.
                mSubtitleParseTasks.put(subtitleLanguage, subtitleParseTask);
                DLog.logf("Started parsing: %s for %s",
                        subtitleParseTask,
                        subtitleLanguage.toString().toLowerCase());
            }
        }
    };

    /**
     * Builds its own data provider and proxies; only the three arguments come from the caller, and
     * a null one throws NullPointerException carrying the argument name.
     */
    public SubtitleFileDownloader(final LanguageSupportedListener languageSupportedListener,
                                  final SubtitleLoadListener subtitleLoadListener,
                                  final SubtitleContentPlugin subtitlePlugin) {
        mSubtitleParseTasks = new HashMap<>();

        mSubtitleDataProvider = Preconditions.checkNotNull(new SubtitleDataProvider(),
                "SubtitleDataProvider cannot be null");
        mSubtitleLoadListenerProxy = Preconditions.checkNotNull(new SubtitleLoadListenerProxy(),
                "SubtitleLoadListenerProxy cannot be null");
        mHandlerBasedListenerProxyFactory = Preconditions.checkNotNull(
                new HandlerBasedListenerProxyFactory(), "HandlerBasedListenerProxyFactory cannot be null");
        mLanguageSupportedListenerProxy = Preconditions.checkNotNull(
                new LanguageSupportedListenerProxy(), "LanguageSupportedListenerProxy cannot be null");
        mLanguageDownloadListenerProxy = Preconditions.checkNotNull(
                new LanguageDownloadListenerProxy(), "LanguageDownloadListenerProxy cannot be null");
        mLanguageSupportedListener = Preconditions.checkNotNull(languageSupportedListener,
                "languageSupportedListener");
        mSubtitleLoadListener = Preconditions.checkNotNull(subtitleLoadListener,
                "subtitleLoadListener");
        mSubtitlePlugin = Preconditions.checkNotNull(subtitlePlugin,
                "subtitlePlugin");
    }

    /**
     * Internal initialization; must be called before using this component
     */
    @Override
    public void initialize() {
        // Every parse result goes through this proxy to both the internal cleanup listener and the
        // caller's listener; language-availability events reach the caller through the other
        // proxy.
        mSubtitleLoadListenerProxy.addListener(mSubtitleParseLoadListener);
        mLanguageSupportedListenerProxy.addListener(mLanguageSupportedListener);
        mSubtitleLoadListenerProxy.addListener(mSubtitleLoadListener);
        mIsInitialized = true;
    }

    @Override
    public void startDownload() {
        Profiler.trigger(PlaybackSubtitleMetrics.BEGIN_SUBTITLE_DOWNLOAD_TASK);
        mTimer.start();
        // Registered here rather than in initialize, so download events reach the parse step only
        // once a download has been started.
        mLanguageDownloadListenerProxy.addListener(mLanguageDownloadListener);

        // The plugin action calls these factory-made wrappers, which forward to the proxies,
        // rather than calling the proxies directly.
        final LanguageSupportedListener uiLanguageSupportedListenerProxy = mHandlerBasedListenerProxyFactory.createUiProxy(
                LanguageSupportedListener.class, mLanguageSupportedListenerProxy);
        final LanguageDownloadListener uiLanguageDownloadListener = mHandlerBasedListenerProxyFactory.createUiProxy(
                LanguageDownloadListener.class, mLanguageDownloadListenerProxy);

        EventListenerProxy.startDispatchingEvents(uiLanguageSupportedListenerProxy);
        EventListenerProxy.startDispatchingEvents(uiLanguageDownloadListener);

        // Hand the listeners to the plugin's actions and release the language action waiting for its listener
        SubtitleLanguageAction subtitleLanguageAction = mSubtitlePlugin.mFirstAction.mUrlAction.mLanguageAction;
        // Both listeners must be assigned before countDown(). The action waiting on the latch reads
        // them right after it wakes and goes on to download.
        subtitleLanguageAction.mLanguageSupportedListener = uiLanguageSupportedListenerProxy;
        subtitleLanguageAction.mDownloadAction.mLanguageDownloadListener = uiLanguageDownloadListener;
        // Wakes notifyAvailableLanguages in the language action; if its wait already timed out
        // while the listener was still null, the available languages were not reported.
        subtitleLanguageAction.mInitializationLatch.countDown();

    }

    @Override
    public void downloadFinished() {
        // Only records the end metric; parsing and listeners are unaffected.
        Profiler.trigger(PlaybackSubtitleMetrics.END_SUBTITLE_DOWNLOAD_TASK);
    }

    /**
     * Tears-down the component.
     */
    @Override
    public void destroy() {
        // Calling destroy before initialize, or twice in a row, returns here without touching
        // tasks or listeners.
        if (!mIsInitialized) {
            return;
        }
        final Iterable<SubtitleParseTask> tasksToCancel = Preconditions.checkNotNull(mSubtitleParseTasks.values(), "tasksToCancel");
        for (final SubtitleParseTask task : tasksToCancel) {
            if (task == null) {
                continue;
            }
            DLog.logf("Async task (%s) is (%s), cancelling it", task, task.mAsyncTaskDelegate.getStatus());
            // The cancellation flag is set unless the config disables it; cancel(true) is called
            // either way and may interrupt the running parse.
            if (!ATVAndroidAsyncTask.mATVAndroidAsyncTaskConfig.mDisablePreJBFix.getValue()) {
                task.mIsCancelled.set(true);
            }
            task.mAsyncTaskDelegate.cancel(true);
        }
        // Emptied so tasks cancelled here cannot block a new parse of the same language after a
        // later initialize.
        mSubtitleParseTasks.clear();
        if (mSubtitlePlugin != null) {
            // With the lists empty, later events reach no listener; initialize and startDownload
            // register them again.
            mLanguageDownloadListenerProxy.mListeners.clear();
            mLanguageSupportedListenerProxy.mListeners.clear();
        }

        mSubtitleLoadListenerProxy.mListeners.clear();
        mIsInitialized = false;
    }

    /**
     * Task responsible for starting the parsing operation off the main thread.
     */
    public static class SubtitleParseTask extends ATVAndroidAsyncTask {
        public final File mFile;
        public final Subtitle mSubtitleData;
        public final SubtitleLoadListener mSubtitleLoadListener;
        public final SubtitleLoader mSubtitleLoader;

        /**
         * Creates its own SubtitleLoader around the given provider; every argument must be
         * non-null or a NullPointerException is thrown.
         */
        public SubtitleParseTask(@Nonnull final File subtitleFile,
                                 @Nonnull final Subtitle subtitleData,
                                 @Nonnull final SubtitleLoadListener subtitleLoadListener,
                                 @Nonnull final SubtitleDataProvider subtitleDataProvider) {
            final SubtitleLoader subtitleLoader = new SubtitleLoader(subtitleDataProvider);
            mFile = Preconditions.checkNotNull(subtitleFile, "subtitleFile");
            mSubtitleData = Preconditions.checkNotNull(subtitleData, "subtitleData");
            mSubtitleLoadListener = Preconditions.checkNotNull(subtitleLoadListener, "SubtitleLoadListener cannot be null");
            mSubtitleLoader = Preconditions.checkNotNull(subtitleLoader, "subtitleLoader");
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Bridges the untyped task signature to the typed method; the returned value becomes
            // onPostExecute's argument.
            return doInBackground();
        }

        @Nullable
        public SubtitleCollection doInBackground() {
            Preconditions.checkNotNull(mFile, "file");
            Preconditions.checkNotNull(mSubtitleData, "subtitleData");
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "Subtitle language %s parse",
                    mSubtitleData.mLanguageCode);
            try {
                // Returns the parsed collection; on SubtitleException the error code is logged and
                // null is returned, while any other exception propagates; the trace ends on every
                // path.
                return mSubtitleLoader.mSubtitleDataProvider.getSubtitleCollection(mFile, mSubtitleData);
            } catch (SubtitleException e) {
                DLog.exceptionf(e, "An error has occurred of type: %s", e.mCode);
            } finally {
                Profiler.endTrace(traceKey);
            }
            return null;
        }

        @Override
        public void onPostExecute(Object param) {
            // Null when parsing failed; listeners get the null collection and must handle it, and
            // size and duration are always absent here.
            final SubtitleCollection subtitleCollection = (SubtitleCollection) param;
            final SubtitleLanguage subtitleLanguage = new SubtitleLanguage(mSubtitleData);
            // Goes to the load proxy, so the downloader's cleanup listener removes this task and
            // the caller's listener receives the collection.
            mSubtitleLoadListener.onDataLoadResponded(subtitleLanguage, subtitleCollection, Optional.<Long>absent(), Optional.<Long>absent());
        }
    }

}
