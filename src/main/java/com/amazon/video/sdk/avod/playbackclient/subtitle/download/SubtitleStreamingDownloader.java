/*
 * Delivers live subtitles that the playback controller pushes, instead of fetching them on
 * request. startDownload reports the languages from context and registers a listener. For each
 * pushed buffer, the listener maps the manifest code to a language, parses the buffer on a
 * background executor and posts the result to the main looper for the load listener. The
 * downloader and listener share that executor and a token object, which destroy uses to stop
 * delivery. The early returns and the parse step's finally block each call
 * onSubtitlesCallbackComplete, so the controller can push the next buffer.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import android.os.SystemClock;

import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.media.framework.memory.ByteBufferInputStream;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.playbackclient.listeners.SubtitleLoadListener;
import com.amazon.avod.playbackclient.live.LiveLanguageTransformer;
import com.amazon.avod.playbackclient.subtitle.download.LanguageSupportedListener;
import com.amazon.avod.playbackclient.subtitle.download.SubtitleDownloader;
import com.amazon.avod.playbackclient.subtitle.internal.EmptySubtitleException;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleDataProvider;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleException;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledRunnable;
import com.amazon.avod.threading.UIThreadUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleLoader;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * {@link SubtitleDownloader} for pushing subtitles received from a notification (like {@link
 * com.amazon.avod.playback.subtitles.SubtitlesListener}) rather than explicitly initiating the
 * request.
 */
public class SubtitleStreamingDownloader implements SubtitleDownloader {
    /**
     * Built in the constructor rather than injected. startDownload registers it, and destroy
     * deregisters it and uses its token to cancel pending main-thread posts.
     */
    @Nonnull public final SubtitleStreamingDownloader.DataLoadedSubtitleListener mSubtitlesListener;
    @Nonnull public final PlaybackExperienceController mPlaybackExperienceController;
    @Nonnull public final LanguageSupportedListener mLanguageSupportedListener;
    @Nonnull public final ImmutableSet<SubtitleLanguage> mAvailableSubtitleLanguages;
    /**
     * The same executor the listener parses on. It is built with a fixed pool of one thread, so
     * parses do not run in parallel. destroy shuts it down, and delivery checks that state.
     */
    @Nonnull public final ExecutorService mExecutorService;

    public SubtitleStreamingDownloader(@Nonnull final PlaybackExperienceController playbackExperienceController,
                                       @Nonnull final LanguageSupportedListener languageSupportedListener,
                                       @Nonnull final SubtitleLoadListener subtitleLoadListener,
                                       @Nonnull final ImmutableSet<SubtitleLanguage> subtitlesFromContext) {
        // Each downloader creates its own provider, and only the listener's loader uses it.
        SubtitleDataProvider subtitleDataProvider = new SubtitleDataProvider();

        final ExecutorBuilder executorBuilder = ExecutorBuilder.newBuilderFor(SubtitleStreamingDownloader.class);
        executorBuilder.withFixedThreadPoolSize(1);
        final ExecutorService executorService = executorBuilder.build();

        // The listener gets the executor and controller before the fields are assigned, so both
        // objects share one executor instance.
        DataLoadedSubtitleListener subtitlesListener = new DataLoadedSubtitleListener(subtitleDataProvider,
                subtitleLoadListener,
                executorService,
                playbackExperienceController);

        // The checks on subtitlesListener and executorService cannot fail, because both were just
        // created. The checks on the caller's arguments reject nulls.
        mPlaybackExperienceController = Preconditions.checkNotNull(playbackExperienceController, "playbackExperienceController");
        mSubtitlesListener = Preconditions.checkNotNull(subtitlesListener, "subtitlesListener");
        mLanguageSupportedListener = Preconditions.checkNotNull(languageSupportedListener, "languageSupportedListener");
        mAvailableSubtitleLanguages = Preconditions.checkNotNull(subtitlesFromContext, "subtitlesFromContext");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }

    @Override
    public void initialize() {
        // No-op
    }

    @Override
    public void startDownload() {
        // Reports the languages before any data can arrive, with an empty set as the second
        // argument. Registration follows, so buffers only start arriving after the languages are
        // known.
        mLanguageSupportedListener.onLanguagesAvailable(mAvailableSubtitleLanguages, ImmutableSet.<SubtitleLanguage>of());
        mPlaybackExperienceController.registerSubtitleListener(mSubtitlesListener);
    }

    @Override
    public void downloadFinished() {
        // No-op
    }

    @Override
    public void destroy() {
        // Deregistering first stops new buffers from reaching the listener while the pending work
        // is cleared.
        mPlaybackExperienceController.deregisterSubtitleListener(mSubtitlesListener);
        // drop any parsed subtitles still waiting to be delivered on the main thread
        Object token = Preconditions.checkNotNull(mSubtitlesListener.mToken, "token");
        // Removes every main-looper post tagged with the listener's token, so parsed collections
        // still waiting to run are dropped.
        UIThreadUtils.POST_TO_MAIN_LOOPER.removeCallbacksAndMessages(token);
        // shutdown() lets queued parse tasks finish, and those may still post to the main looper.
        // The isShutdown check in the posted runnable keeps them from delivering anything.
        mExecutorService.shutdown();
    }

    /**
     * Parses subtitle data pushed during live playback.
     */
    public static class DataLoadedSubtitleListener implements SubtitlesListener {

        @Nonnull public final SubtitleLoader mSubtitleLoader;
        @Nonnull public final SubtitleLoadListener mSubtitleLoadListener;
        @Nonnull public final LiveLanguageTransformer mLiveLanguageTransformer;
        @Nonnull public final ExecutorService mExecutorService;
        @Nonnull public final PlaybackExperienceController mPlaybackExperienceController;
        /**
         * A private identity object used only as the token for main-looper posts, so destroy can
         * remove exactly this listener's callbacks.
         */
        @Nonnull public final Object mToken;

        /**
         * @param subtitleDataProvider Subtitle data provider, used to parse subtitle data.
         * @param subtitleLoadListener Subtitle load listener, used to deliver subtitle data
         *                             to the player.
         */
        public DataLoadedSubtitleListener(@Nonnull final SubtitleDataProvider subtitleDataProvider,
                                   @Nonnull final SubtitleLoadListener subtitleLoadListener,
                                   @Nonnull final ExecutorService executorService,
                                   @Nonnull final PlaybackExperienceController playbackExperienceController) {
            // Only the loader's mSubtitleDataProvider is used below, to parse the buffers.
            mSubtitleLoader = new SubtitleLoader(subtitleDataProvider);
            mSubtitleLoadListener = Preconditions.checkNotNull(subtitleLoadListener, "subtitleLoadListener");
            mLiveLanguageTransformer = new LiveLanguageTransformer();
            mToken = new Object();
            mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
            mPlaybackExperienceController = Preconditions.checkNotNull(playbackExperienceController, "playbackExperienceController");
        }

        @Override
        public void onRenderSubtitles(@Nonnull final ByteBuffer byteBuffer, final long startTimeMillis,
                                      final long endTimeMillis, final long audioVideoOffsetMillis,
                                      @Nonnull final String manifestCode) {
            // The callback must arrive off the main thread. Parsing is handed off to the executor
            // anyway, and delivery goes back to the main looper.
            Preconditions2.checkNotMainThread();

            // A null or empty code drops the buffer but still signals completion, so the
            // controller is not left waiting for this callback.
            if (Strings.isNullOrEmpty(manifestCode)) {
                mPlaybackExperienceController.onSubtitlesCallbackComplete();
                return;
            }

            // map the manifest code to a language code
            final String languageCode = mLiveLanguageTransformer.transformManifestCodeToLanguageCode(manifestCode);
            // A code the transformer cannot map gives null. The buffer is skipped in the same way,
            // with completion signalled.
            if (languageCode == null) {
                mPlaybackExperienceController.onSubtitlesCallbackComplete();
                return;
            }

            // The stream is created on the callback thread but read later on the executor thread.
            final ByteBufferInputStream byteBufferInputStream = new ByteBufferInputStream(byteBuffer);
            // Both times are always present here. They are wrapped only because
            // onDataLoadResponded takes Optionals.
            final Optional<Long> optionalStartTime = Optional.of(startTimeMillis);
            final Optional<Long> optionalEndTime = Optional.of(endTimeMillis);

            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // create subtitle data object
                    final SubtitleLanguage language = new SubtitleLanguage(languageCode,
                            SubtitleType.SUBTITLE,
                            null,
                            null,
                            false,
                            "");

                    Preconditions.checkNotNull(byteBufferInputStream, "inputStream");
                    Preconditions.checkNotNull(language, "language");
                    // Traces the parse, labelled with the language, and the finally block below
                    // ends the trace.
                    TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s parse", language);
                    SubtitleCollection subtitleCollection;
                    try {
                        // The audio-video offset and the start time are passed to the parser,
                        // which uses them for the collection it builds.
                        subtitleCollection = mSubtitleLoader.mSubtitleDataProvider.getSubtitleCollection(
                                byteBufferInputStream, audioVideoOffsetMillis, startTimeMillis);
                    } catch (EmptySubtitleException e) {
                        // An empty buffer is logged and not treated as an error. A null collection
                        // means nothing is posted.
                        DLog.logf("Empty captions received from InputStream.");
                        subtitleCollection = null;
                    } catch (SubtitleException e) {
                        // Other parse failures are logged with their code and also leave the
                        // collection null.
                        DLog.exceptionf(e, "An error has occurred of type: %s", e.mCode);
                        subtitleCollection = null;
                    } finally {
                        // Runs on success, on the two caught failures and on any unchecked
                        // exception, so the trace is always ended.
                        Profiler.endTrace(traceKey);
                        // prepare listener to receive next data callback
                        mPlaybackExperienceController.onSubtitlesCallbackComplete();
                    }

                    // Only a successful parse reaches the main thread.
                    if (subtitleCollection != null) {
                        final SubtitleCollection parsedCollection = subtitleCollection;
                        // deliver the parsed subtitles on the main thread
                        final ProfiledRunnable runnable = new ProfiledRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Reading isShutdown on the main thread drops collections parsed
                                // before destroy but posted after its removeCallbacksAndMessages
                                // call.
                                if (!mExecutorService.isShutdown()) {
                                    mSubtitleLoadListener.onDataLoadResponded(language, parsedCollection, optionalStartTime, optionalEndTime);
                                }
                            }
                        }, Profiler.TraceLevel.INFO, "Live Subtitle Parse Runnable");

                        // the token lets destroy() remove callbacks that are still pending
                        Preconditions.checkNotNull(runnable, "profiledRunnable");
                        Preconditions.checkNotNull(mToken, "token");
                        // Posting at the current uptime runs the delivery as soon as the main
                        // looper reaches it. The token marks the post so destroy can remove it.
                        UIThreadUtils.POST_TO_MAIN_LOOPER.postAtTime(runnable, mToken, SystemClock.uptimeMillis());
                    }
                }
            });
        }
    }
}
