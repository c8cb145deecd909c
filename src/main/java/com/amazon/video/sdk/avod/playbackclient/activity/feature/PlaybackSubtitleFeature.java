/*
 * Sets up subtitles for a playback session and keeps them in step with the audio track and the
 * user's subtitle preferences. On the first onStart, onPlaybackStarting runs a plugin executor
 * that holds only the subtitle plugin, reads audio track metadata, and builds a renderer. It then
 * fills the presenter with two preset groups, starts the subtitle download and stores the settings
 * flag. When the downloader reports its languages, the sets are filtered by the track group of the
 * active audio track. The presenter then gets the filtered sets, a preferred language is chosen
 * and the LoopRunner is started or stopped. Loaded subtitle collections reach the renderer through
 * the load listener. mIsFeatureDestroyed stops every callback once it is set, and
 * mHasPlaybackStarted makes the language callback wait for playback to start.
 */
package com.amazon.video.sdk.avod.playbackclient.activity.feature;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.method.TransformationMethod;
import android.widget.Toast;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutor;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutorFactory;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutorListener;
import com.amazon.avod.media.download.plugin.reporting.SubtitleChangeCause;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.perf.PlaybackSubtitleMetrics;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.sye.SyePlaybackExperienceController;
import com.amazon.avod.playbackclient.listeners.BasePlaybackStateEventListener;
import com.amazon.avod.playbackclient.listeners.SubtitleLoadListener;
import com.amazon.avod.playbackclient.subtitle.SubtitlePresetSource;
import com.amazon.avod.playbackclient.subtitle.download.LanguageSupportedListener;
import com.amazon.avod.playbackclient.subtitle.download.SubtitleDownloader;
import com.amazon.avod.playbackclient.subtitle.internal.AggregatingSubtitleCollectionManager;
import com.amazon.avod.playbackclient.subtitle.internal.SingleSubtitleCollectionManager;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitlePreferences;
import com.amazon.avod.playbackclient.subtitle.presenters.SubtitleRenderer;
import com.amazon.avod.playbackclient.subtitle.presenters.rendering.SubtitleStreamingRenderer;
import com.amazon.avod.playbackclient.subtitle.views.SubtitleTextController;
import com.amazon.avod.playbackclient.subtitle.views.util.EdgeRenderer;
import com.amazon.avod.playbackclient.subtitle.views.util.SubtitleRenderPreset;
import com.amazon.avod.playbackclient.subtitle.views.util.SubtitleRenderPresets;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.amazon.imdb.tv.mobile.app.R;
import com.amazon.video.sdk.avod.playbackclient.control.PlaybackEventDispatch;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleDefaults;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleEventReporter;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePreset;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitlePresets;
import com.amazon.video.sdk.avod.playbackclient.subtitle.download.SubtitleContentPlugin;
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.SubtitlePresenter;
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.rendering.PlaybackSubtitleFileRenderer;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.SubtitleRenderPresetsAivFactory;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.SubtitleRenderPresetsDeviceRetriever;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.TransformationMethods;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.util.TypefaceFactory;
import com.amazon.video.sdk.avod.playbackclient.utils.LoopRunner;
import com.amazon.video.sdk.avod.playbackclient.utils.SubtitlesLanguageHelper;
import com.amazon.video.sdk.stream.AudioStreamGroup;
import com.amazon.video.sdk.stream.StreamPreferencesProvider;
import com.amazon.video.sdk.stream.TimedTextConfig;
import com.amazon.video.sdk.stream.TimedTextStreamMatcher;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The public collaborator fields must be assigned before the first onStart. These are the
 * presenter, downloader, plugin, plugin context, updater, text controller, video presentation,
 * experience controller and event dispatch. onPlaybackStarting and the listeners use them without
 * null checks, except for the presenter.
 */
public class PlaybackSubtitleFeature {
    /**
     * Id of the active audio stream. It is captured in onPlaybackStarting and refreshed in
     * onResume when the active stream changes, and it is the key used to look up a track group in
     * mAudioTrackMetadataList.
     */
    public String mAudioTrackId;
    public ContentFetcherPluginContext mContentFetcherPluginContent;
    /**
     * Set once, inside the mutex in onStart. Until then, onLanguagesAvailable drops its arguments
     * and stores nothing.
     */
    public boolean mHasPlaybackStarted;
    /**
     * When false, onPlaybackStarting returns at once, so no renderer, listener or presets are
     * created. onStart still marks playback as started and may start the updater.
     */
    public boolean mIsFeatureActive;
    public PlaybackEventDispatch mPlaybackEventDispatch;
    public PlaybackExperienceController mPlaybackExperienceController;
    public String mSpokenLanguage;
    public AudioTrackChangeListener mSpokenLanguageChangeListener;
    public SubtitleDownloader mSubtitleDownloader;
    public SubtitleEventReporter mSubtitleEventReporter;
    public SubtitleContentPlugin mSubtitlePlugin;
    public SubtitlePresenter mSubtitlePresenter;
    public SubtitleRenderer mSubtitleRenderer;
    public SubtitleTextController mSubtitleTextController;
    public LoopRunner mSubtitleUpdater;
    public VideoPresentation mVideoPresentation;
    /**
     * Empty by default so that areSubtitlesAvailable and areForcedNarrativesAvailable return false
     * until the downloader reports languages.
     */
    public ImmutableSet<SubtitleLanguage> mSupportedSubtitleLanguages = ImmutableSet.of();
    public ImmutableSet<SubtitleLanguage> mSupportedNarrativeLanguages = ImmutableSet.of();
    /**
     * Stays empty if the experience controller throws while reading metadata.
     * getMatchingTrackGroupId then returns null and no track-group filtering happens.
     */
    public ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList = ImmutableList.of();
    /**
     * Checked first in every listener callback. Once it is true, each callback returns without
     * touching the renderer, presenter or updater.
     */
    public final AtomicBoolean mIsFeatureDestroyed = new AtomicBoolean();
    /**
     * Only onStart synchronizes on this lock. It makes the check and set of mHasPlaybackStarted
     * atomic, so onPlaybackStarting runs at most once for a given feature instance.
     */
    public final Object mMutex = new Object();
    /**
     * Receives the language sets from the subtitle downloader. This is where subtitle
     * availability, the chosen language and updater state are first decided.
     */
    public final LanguageSupportedListener mLanguageSupportedListener = new LanguageSupportedListener() {
        @Override
        public void onLanguagesAvailable(ImmutableSet<SubtitleLanguage> supportedSubtitleLanguages, final ImmutableSet<SubtitleLanguage> supportedNarrativeLanguages) {
            // Languages reported before playback starts are discarded. Filtering needs the
            // metadata list, track id and initialized presenter that onPlaybackStarting sets up.
            if (PlaybackSubtitleFeature.this.mIsFeatureDestroyed.get() || !PlaybackSubtitleFeature.this.mHasPlaybackStarted) {
                return;
            }
            Preconditions.checkNotNull(supportedSubtitleLanguages, "supportedSubtitleLanguages");
            PlaybackSubtitleFeature.this.mSupportedSubtitleLanguages = supportedSubtitleLanguages;
            Preconditions.checkNotNull(supportedNarrativeLanguages, "supportedNarrativeLanguages");
            PlaybackSubtitleFeature.this.mSupportedNarrativeLanguages = supportedNarrativeLanguages;
            PlaybackSubtitleFeature playbackSubtitleFeature = PlaybackSubtitleFeature.this;
            // Filtering uses the audio track captured at playback start, or refreshed on resume,
            // rather than re-reading the active stream.
            playbackSubtitleFeature.setAvailableFilteredByTrackGroupId(playbackSubtitleFeature.mAudioTrackId, PlaybackSubtitleFeature.this.mSupportedSubtitleLanguages, PlaybackSubtitleFeature.this.mSupportedNarrativeLanguages);
        }
    };
    public final PlaybackStateEventListener mPlaybackStateEventListener;
    /**
     * Handles the result of loading one subtitle language. A non-empty collection is added to the
     * renderer, and an empty or null one disables that language in the presenter.
     */
    public final SubtitleLoadListener mSubtitleLoadListener = new SubtitleLoadListener() {
        @Override
        public void onDataLoadResponded(SubtitleLanguage language, SubtitleCollection collection, Optional<Long> startTime, Optional<Long> endTime) {
            if (PlaybackSubtitleFeature.this.mIsFeatureDestroyed.get()) {
                return;
            }
            // Responses are ignored entirely while no presenter is assigned, including the success
            // metric below.
            if (PlaybackSubtitleFeature.this.mSubtitlePresenter != null) {
                SubtitlePresenter presenter = PlaybackSubtitleFeature.this.mSubtitlePresenter;
                Preconditions.checkNotNull(language, "language");
                // The presenter only becomes initialized at the end of onPlaybackStarting's preset
                // setup, so responses arriving before that skip rendering and disabling.
                if (presenter.mIsInitialized) {
                    Preconditions.checkNotNull(language, "subtitleLanguage");
                    Preconditions.checkNotNull(startTime, "startTime");
                    Preconditions.checkNotNull(endTime, "endTime");
                    if (collection != null && !collection.isEmpty()) {
                        SubtitleRenderer subtitleRenderer = presenter.mSubtitleRenderer;
                        if (subtitleRenderer != null) {
                            // The optional start and end times pass through unchanged, so the
                            // renderer decides what an absent bound means.
                            subtitleRenderer.addLanguage(language, collection, startTime, endTime);
                        }
                    } else {
                        DLog.warnf("Unable to render subtitle language %s, disabling", language.toString());
                        presenter.mDisabledLanguages.add(language);
                        // Compares counts only. For example, with three supported languages, the
                        // third failure makes both sizes three, which stops rendering and shows
                        // the error toast once.
                        if (presenter.mDisabledLanguages.size() == presenter.mSupportedSubtitleLanguages.size()) {
                            // Every supported language failed to load: stop rendering and tell the user
                            DLog.warnf("None of the supported subtitle languages are available: %s", presenter.mDisabledLanguages);
                            presenter.mSubtitleRenderer.stopRenderingSubtitles();
                            Context context = presenter.mContext;
                            presenter.mAllFailureToast = Toast.makeText(context, context.getString(R.string.AV_MOBILE_ANDROID_ERRORS_SUBTITLES), Toast.LENGTH_LONG);
                            presenter.mAllFailureToast.show();
                        } else {
                            // At least one supported language is still loadable, so only this
                            // language is taken out of the available set. Subtitles turn off only
                            // when it matches the stored preference.
                            SubtitlePreferences preferences = presenter.mSubtitlePreferences;
                            Preconditions.checkNotNull(preferences, "preferences");
                            Preconditions.checkNotNull(language, "disabledLanguage");
                            Preconditions.checkNotNull(presenter.mAvailableSubtitleLanguages, "Cannot disable a language before setting available languages");
                            // mAvailableSubtitleLanguages is the mutable copy built in
                            // setAvailableFilteredByTrackGroupId, so this removal leaves
                            // mSupportedSubtitleLanguages unchanged.
                            presenter.mAvailableSubtitleLanguages.remove(language);
                            String languageCode = preferences.mLanguageCode;
                            SubtitleType type = preferences.mType;
                            Preconditions.checkNotNull(languageCode, "languageCode");
                            Preconditions.checkNotNull(type, "type");
                            // Only turn subtitles off if the failed language is the one currently selected
                            if (com.google.common.base.Objects.equal(language.mLanguageCode, languageCode) && language.mType == type) {
                                presenter.disableSubtitles(preferences);
                            }
                        }
                    }
                }
                // This check sits outside the initialization check, so the metric and log fire for
                // any non-empty collection while a presenter exists, even if it is not yet
                // initialized.
                if (collection != null && !collection.isEmpty()) {
                    Profiler.trigger(PlaybackSubtitleMetrics.SUBTITLE_DATA_LOADED);
                    DLog.logf("%s successfully loaded", language);
                }
            }
        }
    };
    public Context mContext;
    /**
     * Supplies the user's ordered timed-text matchers. They are used only when the renderer has no
     * current language.
     */
    public final StreamPreferencesProvider<TimedTextStreamMatcher> mTimedTextStreamPreferencesProvider;
    public TimedTextConfig mTimedTextConfig;
    public final AudioStreamGroup mAudioStreamGroup;
    /**
     * Stored but not read anywhere in this class.
     */
    public final LoopRunner.Factory mLoopRunnerFactory;
    public final SubtitlesLanguageHelper mSubtitlesLanguageHelper;
    public final DownloadService mDownloadService;
    public final SubtitleConfig mSubtitleConfig;

    /**
     * Builds its own LoopRunner factory and language helper, and takes the download service and
     * subtitle config from their process-wide singletons.
     */
    public PlaybackSubtitleFeature(Context context, StreamPreferencesProvider<TimedTextStreamMatcher> timedTextStreamPreferencesProvider, TimedTextConfig timedTextConfig, AudioStreamGroup audioStreamGroup) {
        LoopRunner.Factory loopRunnerFactory = new LoopRunner.Factory();
        SubtitlesLanguageHelper subtitlesLanguageHelper = new SubtitlesLanguageHelper();
        // Fails fast with a NullPointerException if the media system singleton has not been
        // created yet.
        Objects.requireNonNull(MediaSystem.Holder.sInstance);
        PrioritizingDownloadService downloadService = PrioritizingDownloadService.SingletonHolder.INSTANCE;
        SubtitleConfig subtitleConfig = SubtitleConfig.SingletonHolder.sInstance;
        // Created inside the constructor because it is a final field whose callbacks reach back
        // into this instance.
        this.mPlaybackStateEventListener = new BasePlaybackStateEventListener() {
            @Override
            public void onStart(PlaybackEventContext eventContext) {
                synchronized (PlaybackSubtitleFeature.this.mMutex) {
                    // A destroyed feature or a repeated onStart does nothing. Pause and resume are
                    // handled by the methods below, not by a second onStart.
                    if (!PlaybackSubtitleFeature.this.mIsFeatureDestroyed.get() && !PlaybackSubtitleFeature.this.mHasPlaybackStarted) {
                        PlaybackSubtitleFeature.this.mHasPlaybackStarted = true;
                        // Runs before the availability check, so the updater decision below sees
                        // whatever languages are stored when onStart fires.
                        PlaybackSubtitleFeature.this.onPlaybackStarting();
                        boolean subtitlesEnabled = PlaybackSubtitleFeature.this.mSubtitleConfig.getSubtitlePreferences().mEnabled;
                        // Forced narratives start the updater even when the user turned subtitles
                        // off. Regular subtitles also need the enabled preference and at least one
                        // language.
                        if (PlaybackSubtitleFeature.this.areForcedNarrativesAvailable() || (subtitlesEnabled && PlaybackSubtitleFeature.this.areSubtitlesAvailable())) {
                            PlaybackSubtitleFeature.this.mSubtitleUpdater.start();
                        }
                    }
                }
            }

            @Override
            public void onPause(PlaybackEventContext eventContext) {
                if (PlaybackSubtitleFeature.this.mIsFeatureDestroyed.get()) {
                    return;
                }
                // Stops the updater on pause. onResume decides whether to start it again.
                PlaybackSubtitleFeature.this.mSubtitleUpdater.stop();
            }

            @Override
            public void onResume(PlaybackEventContext eventContext) {
                if (PlaybackSubtitleFeature.this.mIsFeatureDestroyed.get()) {
                    return;
                }
                boolean subtitlesEnabled = PlaybackSubtitleFeature.this.mSubtitleConfig.getSubtitlePreferences().mEnabled;
                // The user may have switched audio while paused. Re-reading the active stream and
                // comparing it with the stored id catches that before the updater restarts.
                String activeAudioTrackId = PlaybackSubtitleFeature.this.mAudioStreamGroup.getActiveStream().getId();
                if (!com.google.common.base.Objects.equal(activeAudioTrackId, PlaybackSubtitleFeature.this.mAudioTrackId)) {
                    PlaybackSubtitleFeature.this.mAudioTrackId = activeAudioTrackId;
                    PlaybackSubtitleFeature playbackSubtitleFeature = PlaybackSubtitleFeature.this;
                    // Re-filters the last reported language sets against the new track. For
                    // example, a switch from a track in group g1 to one in g2 narrows the
                    // presenter to g2 languages.
                    playbackSubtitleFeature.setAvailableFilteredByTrackGroupId(playbackSubtitleFeature.mAudioTrackId, PlaybackSubtitleFeature.this.mSupportedSubtitleLanguages, PlaybackSubtitleFeature.this.mSupportedNarrativeLanguages);
                }
                if (PlaybackSubtitleFeature.this.areForcedNarrativesAvailable() || (subtitlesEnabled && PlaybackSubtitleFeature.this.areSubtitlesAvailable())) {
                    PlaybackSubtitleFeature.this.mSubtitleUpdater.start();
                }
            }
        };
        // The argument checks run after the listener is built, which is harmless because no
        // callback can fire before the constructor returns.
        Preconditions.checkNotNull(context, "context");
        this.mContext = context;
        Preconditions.checkNotNull(timedTextStreamPreferencesProvider, "timeTextPreferencesProvider");
        this.mTimedTextStreamPreferencesProvider = timedTextStreamPreferencesProvider;
        Preconditions.checkNotNull(timedTextConfig, "timedTextConfig");
        this.mTimedTextConfig = timedTextConfig;
        Preconditions.checkNotNull(audioStreamGroup, "audioStreamGroup");
        this.mAudioStreamGroup = audioStreamGroup;
        Preconditions.checkNotNull(loopRunnerFactory, "loopRunnerFactory");
        this.mLoopRunnerFactory = loopRunnerFactory;
        Preconditions.checkNotNull(subtitlesLanguageHelper, "subtitlesLanguageHelper");
        this.mSubtitlesLanguageHelper = subtitlesLanguageHelper;
        Preconditions.checkNotNull(downloadService, "downloadService");
        this.mDownloadService = downloadService;
        Preconditions.checkNotNull(subtitleConfig, "subtitleConfig");
        this.mSubtitleConfig = subtitleConfig;
    }

    /**
     * Runs once from onStart with the mutex held. It starts the subtitle plugin, builds the
     * renderer and presenter state, and only then starts the downloader, so language callbacks
     * find an initialized presenter.
     */
    public void onPlaybackStarting() {
        if (!this.mIsFeatureActive) {
            return;
        }
        final ContentFetcherPluginExecutorFactory contentFetcherPluginExecutorFactory = new ContentFetcherPluginExecutorFactory();
        ContentFetcherPluginContext contentFetcherPluginContext = this.mContentFetcherPluginContent;
        SubtitleContentPlugin subtitleContentPlugin = this.mSubtitlePlugin;
        // The executor runs only the subtitle plugin from mSubtitlePlugin, using the plugin
        // context assigned from outside.
        ContentFetcherPluginExecutor pluginExecutor = contentFetcherPluginExecutorFactory.newPluginExecutor(contentFetcherPluginContext, ImmutableSet.of(subtitleContentPlugin));
        pluginExecutor.addPluginListener(new ContentFetcherPluginExecutorListener() {
            @Override
            public void onDownloadStart(ContentFetcherPlugin plugin) {
            }

            @Override
            public void onDownloadComplete(ContentFetcherPlugin plugin, TimeSpan duration) {
                // Tells the downloader that the plugin finished, whatever the plugin argument is.
                // The start callback above does nothing.
                PlaybackSubtitleFeature.this.mSubtitleDownloader.downloadFinished();
            }
        });
        pluginExecutor.start();
        try {
            // If this call throws, the track id and spoken language keep their earlier values.
            // Throwables2.propagateIfWeakMode decides whether the exception escapes this method.
            this.mAudioTrackMetadataList = this.mPlaybackExperienceController.getAudioTrackMetadataList();
            this.mAudioTrackId = this.mAudioStreamGroup.getActiveStream().getId();
            this.mSpokenLanguage = this.mAudioStreamGroup.getActiveStream().getLanguage();
        } catch (IllegalPlayerStateException e) {
            this.mAudioTrackMetadataList = ImmutableList.of();
            Throwables2.propagateIfWeakMode(e);
        }
        this.mSubtitleTextController.initialize(null);
        VideoPlayer videoPlayer = this.mVideoPresentation.getPlayer();
        SubtitleTextController subtitleTextController = this.mSubtitleTextController;
        PlaybackExperienceController playbackExperienceController = this.mPlaybackExperienceController;
        String spokenLanguage = this.mSpokenLanguage;
        Preconditions.checkNotNull(videoPlayer, "videoPlayer");
        Preconditions.checkNotNull(subtitleTextController, "subtitleTextController");
        Preconditions.checkNotNull(playbackExperienceController, "playbackExperienceController");
        SubtitleRenderer subtitleRenderer;
        // When streaming subtitles are supported, the file renderer gets an aggregating collection
        // manager and is wrapped by the streaming renderer. Otherwise it uses a single-collection
        // manager on its own.
        if (SubtitlesLanguageHelper.isStreamingSubtitlesSupported(playbackExperienceController)) {
            PlaybackSubtitleFileRenderer fileRenderer = new PlaybackSubtitleFileRenderer(videoPlayer, subtitleTextController, new AggregatingSubtitleCollectionManager(), spokenLanguage);
            subtitleRenderer = new SubtitleStreamingRenderer(fileRenderer, playbackExperienceController);
        } else {
            subtitleRenderer = new PlaybackSubtitleFileRenderer(videoPlayer, subtitleTextController, new SingleSubtitleCollectionManager(), spokenLanguage);
        }
        this.mSubtitleRenderer = subtitleRenderer;
        // Keeps the renderer's spoken language in step with audio track changes reported through
        // the event dispatch proxy.
        SpokenLanguageChangeListener spokenLanguageChangeListener = new SpokenLanguageChangeListener(subtitleRenderer);
        this.mSpokenLanguageChangeListener = spokenLanguageChangeListener;
        this.mPlaybackEventDispatch.mAudioTrackChangeListenerProxy.addListener(spokenLanguageChangeListener);
        // Without a presenter the renderer and downloader still start, but the load and language
        // callbacks skip their presenter work.
        if (this.mSubtitlePresenter != null) {
            DLog.logf("SubtitlePresenter has been properly instantiated. Proceeding with initializing SubtitlePresenter");
            SubtitlePresenter subtitlePresenter = this.mSubtitlePresenter;
            SubtitleRenderPresetsAivFactory aivFactory = new SubtitleRenderPresetsAivFactory(this.mContext);
            SubtitlePresets subtitlePresets = SubtitlePresets.DEFAULT_PRESETS;
            Preconditions.checkNotNull(subtitlePresets, "SubtitlePresets");
            ImmutableList.Builder<SubtitleRenderPreset> aivPresetsBuilder = new ImmutableList.Builder<>();
            // Turns each default preset into a render preset. The font picks both typeface and
            // text transformation, the edge name maps to an edge type, and each color is combined
            // with its opacity into one ARGB int.
            for (SubtitlePreset subtitlePreset : subtitlePresets.mPresets) {
                String presetName = subtitlePreset.mPresetName;
                Typeface typeface = aivFactory.mTypefaceFactory.getTypefaceFromFamily(aivFactory.mContext, subtitlePreset.mTextFont);
                // Looks up the font in FONT_TO_DETAILS_MAP without a null check, so every preset
                // font must have an entry there.
                TransformationMethod transformationMethod = TypefaceFactory.FONT_TO_DETAILS_MAP.get(subtitlePreset.mTextFont).mTransformationMethod;
                EdgeRenderer.EdgeType edgeType = SubtitleRenderPresetsAivFactory.EDGE_TYPE_MAP.get(subtitlePreset.mTextEdge);
                float textSize = subtitlePreset.getTextSize();
                int textColor = SubtitleDefaults.toArgbColor(subtitlePreset.getTextColor(), subtitlePreset.getTextOpacity());
                int backgroundColor = SubtitleDefaults.toArgbColor(subtitlePreset.getBackgroundColor(), subtitlePreset.getBackgroundOpacity());
                int windowColor = SubtitleDefaults.toArgbColor(subtitlePreset.getWindowColor(), subtitlePreset.getWindowOpacity());
                SubtitleRenderPresetsAivFactory.PresetIconRetriever iconRetriever = aivFactory.mIconRetriever;
                Context context = aivFactory.mContext;
                Drawable icon;
                if (subtitlePreset.mIconUrl == null) {
                    icon = iconRetriever.getPlaceholder(context, subtitlePreset);
                } else {
                    // Downloaded preset icons live under the "closedcaptioning" folder; fall back to the placeholder
                    String iconFilename = subtitlePreset.getNormalizedIconFilename();
                    File generalFileDir = iconRetriever.mStorageHelper.getGeneralFileDir();
                    File iconFile = new File(new File(generalFileDir, "closedcaptioning"), iconFilename);
                    if (!iconFile.exists()) {
                        icon = iconRetriever.getPlaceholder(context, subtitlePreset);
                    } else {
                        icon = Drawable.createFromPath(iconFile.getAbsolutePath());
                        // Drawable.createFromPath returns null when the file cannot be decoded, so
                        // an unreadable icon also falls back to the placeholder.
                        if (icon == null) {
                            icon = iconRetriever.getPlaceholder(context, subtitlePreset);
                        }
                    }
                }
                aivPresetsBuilder.add(new SubtitleRenderPreset(presetName, icon, typeface, transformationMethod, edgeType, textSize, textColor, backgroundColor, windowColor));
            }
            SubtitlePresetSource aivSource = SubtitlePresetSource.AIV_SERVICE;
            SubtitleRenderPresets aivRenderPresets = new SubtitleRenderPresets(aivSource, aivPresetsBuilder.build());
            Objects.requireNonNull(SubtitleRenderPresetsDeviceRetriever.DEFAULT_RETRIEVER);
            // The device group holds one preset with no icon, a text scale of 1.0, no edge, no
            // text transformation and the default colors.
            SubtitleRenderPreset devicePreset = new SubtitleRenderPreset("Default Device", null, SubtitleRenderPresetsDeviceRetriever.DEFAULT_TYPEFACE, TransformationMethods.NO_OP, EdgeRenderer.EdgeType.NONE, 1.0f, SubtitleDefaults.TEXT_ARGB_COLOR, SubtitleDefaults.BACKGROUND_ARGB_COLOR, SubtitleDefaults.WINDOW_ARGB_COLOR);
            SubtitlePresetSource deviceSource = SubtitlePresetSource.DEVICE;
            SubtitleRenderPresets deviceRenderPresets = new SubtitleRenderPresets(deviceSource, ImmutableList.of(devicePreset));
            Preconditions.checkNotNull(this.mSubtitleRenderer, "subtitleRenderer");
            subtitlePresenter.mSubtitleRenderer = this.mSubtitleRenderer;
            subtitlePresenter.mSubtitleEventReporter = this.mSubtitleEventReporter;
            Preconditions.checkNotNull(aivRenderPresets, "defaultAivRenderPresets");
            Preconditions.checkNotNull(aivRenderPresets, "Supplied defaults for [%s] were null", aivSource);
            SubtitlePresetSource aivPresetSource = aivRenderPresets.mPresetSource;
            // These checks guard the map below, which is keyed by preset source. A group built
            // with the wrong source would be stored under a key that does not match its contents.
            Preconditions.checkArgument(aivPresetSource == aivSource, "Supplied defaults for [%s] came from the wrong source [%s]", aivSource, aivPresetSource);
            Preconditions.checkNotNull(deviceRenderPresets, "defaultDeviceRenderPresets");
            Preconditions.checkNotNull(deviceRenderPresets, "Supplied defaults for [%s] were null", deviceSource);
            SubtitlePresetSource devicePresetSource = deviceRenderPresets.mPresetSource;
            Preconditions.checkArgument(devicePresetSource == deviceSource, "Supplied defaults for [%s] came from the wrong source [%s]", deviceSource, devicePresetSource);
            DLog.logf("Storing %s", aivRenderPresets);
            // put replaces any earlier group for the same source, so each source keeps exactly one
            // group.
            subtitlePresenter.mAvailableRenderPresets.put(aivRenderPresets.mPresetSource, aivRenderPresets);
            DLog.logf("Storing %s", deviceRenderPresets);
            subtitlePresenter.mAvailableRenderPresets.put(deviceRenderPresets.mPresetSource, deviceRenderPresets);
            // Set last, after the renderer, reporter and presets are in place. The load listener
            // and setAvailableFilteredByTrackGroupId check this flag before touching presenter
            // state.
            subtitlePresenter.mIsInitialized = true;
        }
        // Starts fetching subtitle data only after the presenter is ready, so the language
        // callback it triggers can filter and apply languages at once.
        this.mSubtitleDownloader.startDownload();
        SubtitlePreferences subtitlePrefs = this.mSubtitleConfig.getSubtitlePreferences();
        // Subtitle settings are turned off for Sye playback and on for every other controller. The
        // preferences object is then written back to the shared config.
        if (this.mPlaybackExperienceController instanceof SyePlaybackExperienceController) {
            subtitlePrefs.mSettingsEnabled = false;
        } else {
            subtitlePrefs.mSettingsEnabled = true;
        }
        this.mSubtitleConfig.setSubtitlePreferences(subtitlePrefs);
    }

    /**
     * Maps the catalog audio track id to a track group id, returning null where filtering should
     * be skipped. Example: with metadata {a→g1, b→g2} and id b, the result is g2. If all metadata
     * ids are empty and the id is x, the result is null. If only some are empty, it throws the
     * missing-id error. If none match, it throws the no-match error.
     */
    public static String getMatchingTrackGroupId(ImmutableList<AudioTrackMetadata> audioTrackMetadataList, String audioTrackId) throws IllegalPlayerStateException {
        Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        // An empty metadata list or a null id returns null. getLanguageSetFilteredByTrackGroupId
        // treats null as a reason to keep every language.
        if (audioTrackMetadataList.isEmpty()) {
            DLog.warnf("SubtitleFeature: MLFv2 metadata list is empty");
            return null;
        } else if (audioTrackId == null) {
            DLog.warnf("SubtitleFeature: Null audioTrackId from catalog metadata");
            return null;
        } else {
            int emptyAudioTrackIdCount = 0;
            Iterator<AudioTrackMetadata> it = audioTrackMetadataList.iterator();
            while (it.hasNext()) {
                AudioTrackMetadata audioTrackMetadata = it.next();
                // Counts empty ids while scanning, so the checks after the loop can tell whether
                // the metadata lacks ids everywhere or only in some tracks.
                if (audioTrackMetadata.mAudioTrackId.isEmpty()) {
                    emptyAudioTrackIdCount++;
                }
                // The first match wins, so if two tracks share an id, the earlier track's group is
                // returned. An empty catalog id matches the first metadata entry whose id is also
                // empty.
                if (com.google.common.base.Objects.equal(audioTrackMetadata.mAudioTrackId, audioTrackId)) {
                    return audioTrackMetadata.mTrackGroupId;
                }
            }
            if (emptyAudioTrackIdCount == audioTrackMetadataList.size() && !audioTrackId.isEmpty()) {
                DLog.warnf("SubtitleFeature: AudioTrackId is empty in ALL MLFv2 metadata, but non-empty in catalog metadata");
                return null;
            } else if (emptyAudioTrackIdCount < audioTrackMetadataList.size() && !audioTrackId.isEmpty()) {
                throw new IllegalPlayerStateException("MLFv2 metadata list has missing audioTrackId in some tracks");
            } else {
                throw new IllegalPlayerStateException("No matching audioTrackId from catalog metadata is found in MLFv2 metadata");
            }
        }
    }

    /**
     * Returns the input unchanged when filtering is off, and keeps every language when the group
     * id is null or empty. Otherwise it keeps only languages whose own group id equals it.
     * Example: {en/g1, fr/g2} with g1 gives {en/g1}.
     */
    public static ImmutableSet<SubtitleLanguage> getLanguageSetFilteredByTrackGroupId(ImmutableSet<SubtitleLanguage> langs, String trackGroupId, boolean languageFilteringEnabled) {
        if (!languageFilteringEnabled) {
            return langs;
        }
        ImmutableSet.Builder<SubtitleLanguage> builder = new ImmutableSet.Builder<>();
        Iterator<SubtitleLanguage> it = langs.iterator();
        while (it.hasNext()) {
            SubtitleLanguage lang = it.next();
            if (Strings.isNullOrEmpty(trackGroupId) || com.google.common.base.Objects.equal(lang.mTrackGroupId, trackGroupId)) {
                builder.add(lang);
            }
        }
        return builder.build();
    }

    /**
     * Null-safe, so it returns true only for a non-empty narrative set.
     */
    public final boolean areForcedNarrativesAvailable() {
        ImmutableSet<SubtitleLanguage> narrativeLanguages = this.mSupportedNarrativeLanguages;
        return (narrativeLanguages == null || narrativeLanguages.isEmpty()) ? false : true;
    }

    /**
     * Null-safe, so it returns true only for a non-empty subtitle set.
     */
    public final boolean areSubtitlesAvailable() {
        ImmutableSet<SubtitleLanguage> subtitleLanguages = this.mSupportedSubtitleLanguages;
        return (subtitleLanguages == null || subtitleLanguages.isEmpty()) ? false : true;
    }

    /**
     * Holds the renderer that existed when it was registered, so a later renderer would not
     * receive spoken-language updates through this listener.
     */
    public class SpokenLanguageChangeListener implements AudioTrackChangeListener {
        public final SubtitleRenderer mSubtitleRenderer;

        @Override
        public void onAudioTrackChangeStarted(Optional<String> fromTrackGroupId, Optional<String> toTrackGroupId) {
        }

        public SpokenLanguageChangeListener(SubtitleRenderer subtitleRenderer) {
            Preconditions.checkNotNull(subtitleRenderer, "subtitleRenderer");
            this.mSubtitleRenderer = subtitleRenderer;
        }

        @Override
        public void onAudioTrackChangeCompleted(AudioTrackChangeListener.Status status) {
            PlaybackSubtitleFeature playbackSubtitleFeature = PlaybackSubtitleFeature.this;
            playbackSubtitleFeature.mSpokenLanguage = playbackSubtitleFeature.mAudioStreamGroup.getActiveStream().getLanguage();
            this.mSubtitleRenderer.updateSpokenLanguage(PlaybackSubtitleFeature.this.mSpokenLanguage);
        }
    }

    /**
     * Filters the reported language sets by the audio track's group and gives the result to an
     * initialized presenter. It then picks a subtitle language, updates preferences with the
     * PLAYBACK_START cause and starts or stops the updater. The stored supported sets are left
     * unfiltered, so onResume can re-filter for another track.
     */
    public final void setAvailableFilteredByTrackGroupId(String newAudioTrackId, ImmutableSet<SubtitleLanguage> subtitleLanguages, ImmutableSet<SubtitleLanguage> narrativeLanguages) {
        // With no presenter nothing changes, including preferences and the updater.
        if (this.mSubtitlePresenter == null) {
            DLog.warnf("Cannot set available subtitle languages filtered by trackId because SubtitlePresenter has not yet been instantiated");
            return;
        }
        Preconditions.checkNotNull(subtitleLanguages, "supportedSubtitleLanguages");
        Preconditions.checkNotNull(narrativeLanguages, "supportedNarrativeLanguages");
        ImmutableSet<SubtitleLanguage> langSet = subtitleLanguages;
        try {
            String matchingTrackGroupId = getMatchingTrackGroupId(this.mAudioTrackMetadataList, newAudioTrackId);
            // The config flag decides whether track-group filtering applies. Example: with
            // filtering off, a g1 track still shows all reported languages.
            langSet = getLanguageSetFilteredByTrackGroupId(subtitleLanguages, matchingTrackGroupId, this.mSubtitleConfig.mIsSubtitleLanguageFilteringEnabled.getValue().booleanValue());
            getLanguageSetFilteredByTrackGroupId(narrativeLanguages, matchingTrackGroupId, this.mSubtitleConfig.mIsNarrativeLanguageFilteringEnabled.getValue().booleanValue());
        } catch (IllegalPlayerStateException e) {
            if (this.mSubtitleConfig.mIsSubtitleLanguageFilteringEnabled.getValue().booleanValue()) {
                langSet = ImmutableSet.of();
            }
            DLog.exceptionf(e, "Can't find trackGroupId for given audioTrackId");
        }
        SubtitlePresenter subtitlePresenter = this.mSubtitlePresenter;
        if (subtitlePresenter.mIsInitialized) {
            Preconditions.checkNotNull(langSet, "subtitleLanguages");
            subtitlePresenter.mSupportedSubtitleLanguages = langSet;
            Preconditions.checkNotNull(langSet, "supportedLanguages");
            // A fresh insertion-ordered copy, so the load listener can remove failed languages
            // without touching the supported set.
            subtitlePresenter.mAvailableSubtitleLanguages = new LinkedHashSet<>();
            for (SubtitleLanguage language : langSet) {
                subtitlePresenter.mAvailableSubtitleLanguages.add(language);
            }
            // An empty set stops rendering at once, so no earlier language's text stays on screen.
            if (langSet.isEmpty()) {
                subtitlePresenter.mSubtitleRenderer.stopRenderingSubtitles();
            }
            subtitlePresenter.updateSubtitleAvailability(Optional.absent(), false);
        }
        // Keeps the renderer's current language if it has one. Otherwise it searches the
        // preference matchers for a language.
        SubtitleLanguage currentSubtitleLanguage = null;
        SubtitleLanguage fallbackSubtitleLanguage = null;
        SubtitleRenderer subtitleRenderer = this.mSubtitleRenderer;
        if (subtitleRenderer != null) {
            currentSubtitleLanguage = subtitleRenderer.getCurrentSubtitleLanguage();
        }
        // Prefer a language matching both language and subtype; otherwise take the first language-only match
        findPreferredLanguage:
        if (currentSubtitleLanguage == null) {
            // Candidates are taken from the subtitleLanguages argument in its order, and each
            // candidate is checked against every preference in list order.
            List<TimedTextStreamMatcher> list = this.mTimedTextStreamPreferencesProvider.get();
            if (list != null && !list.isEmpty()) {
                for (SubtitleLanguage candidate : subtitleLanguages) {
                    for (TimedTextStreamMatcher preference : list) {
                        if (preference.getLanguage().equalsIgnoreCase(candidate.mLanguageCode)) {
                            if (preference.getSubType().toString().equalsIgnoreCase(candidate.mSubtitleSubtype.toString())) {
                                currentSubtitleLanguage = candidate;
                                // Breaking out of the labeled block skips the fallback assignment
                                // below, so an exact match is never overwritten. Example: with
                                // preference en/SDH and candidates en/CC then en/SDH, en/CC
                                // becomes the fallback and en/SDH is chosen.
                                break findPreferredLanguage;
                            }
                            if (fallbackSubtitleLanguage == null) {
                                fallbackSubtitleLanguage = candidate;
                            }
                        }
                    }
                }
            }
            // Reached when no candidate matched both language and subtype. It takes the first
            // language-only match, or null if nothing matched or there were no preferences.
            currentSubtitleLanguage = fallbackSubtitleLanguage;
        }
        SubtitlePreferences subtitlePrefs = this.mSubtitleConfig.getSubtitlePreferences();
        // The stored language and type change only when a language was found. Otherwise the
        // existing preferences go to the presenter unchanged.
        if (currentSubtitleLanguage != null) {
            String languageCode = currentSubtitleLanguage.mLanguageCode;
            Objects.requireNonNull(languageCode);
            subtitlePrefs.mLanguageCode = languageCode;
            SubtitleType subtitleType = currentSubtitleLanguage.mType;
            Objects.requireNonNull(subtitleType);
            subtitlePrefs.mType = subtitleType;
        }
        this.mSubtitlePresenter.updateUserPreferences(subtitlePrefs, Optional.of(SubtitleChangeCause.PLAYBACK_START));
        startUpdaterIfNecessary(subtitlePrefs);
    }

    /**
     * Starts the updater when forced narratives exist, or when subtitles are both available and
     * enabled, and stops it otherwise. Example: no narratives, two subtitle languages and
     * subtitles disabled gives stop.
     */
    public final void startUpdaterIfNecessary(SubtitlePreferences preferences) {
        if (!areForcedNarrativesAvailable() && (!areSubtitlesAvailable() || !preferences.mEnabled)) {
            this.mSubtitleUpdater.stop();
        } else {
            this.mSubtitleUpdater.start();
        }
    }
}
