package com.amazon.video.sdk.stream

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.amazon.avod.core.Subtitle
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage
import com.amazon.avod.util.DLog
import com.amazon.avod.util.SDKPlayerLogger
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackSubtitleFeature
import com.google.common.collect.ImmutableList
import java.util.ArrayList

/**
 * The Default Implementation for a timed text stream group.
 * This is a wrapper for the PlaybackSubtitleFeature class.
 */
class TimedTextStreamGroupImpl (
    context: Context,
    timedTextStreamPreferencesProvider: StreamPreferencesProvider<TimedTextStreamMatcher>,
    timedTextConfig: TimedTextConfig,
    audioStreamGroup: AudioStreamGroup,
    private val aloysiusInteractionReporter: AloysiusInteractionReporter,
    defaultTimedTextLanguageCodes: Set<String> = SubtitleConfig.SingletonHolder.sInstance.mDefaultLanguageCodes.value.split(",").toSet()
): TimedTextStreamGroup{
    private var defaultSubtitleLanguageCodes: Set<String> = defaultTimedTextLanguageCodes
    private val subtitlePreferencesProvider: StreamPreferencesProvider<TimedTextStreamMatcher> = timedTextStreamPreferencesProvider
    val playbackSubtitleFeature = PlaybackSubtitleFeature(context, timedTextStreamPreferencesProvider, timedTextConfig, audioStreamGroup)
    val mainThreadHandler = Handler(Looper.getMainLooper())
    /**
     * Placeholder with an empty language (type Caption, subtype Dialog).
     * CaptionsVisibilityRunnable treats an empty language as "not resolved yet".
     */
    var currentActiveStream: TimedTextStream = TimedTextStreamData("", "", TimedTextType.from(""), TimedTextSubtype.from(""), TimedTextStreamMatcher("", TimedTextSubtype.Dialog))
    private var currentTimedTextConfig = timedTextConfig


    override fun getActiveStream(): TimedTextStream {
        return this.currentActiveStream
    }

    /**
     * The current available timed text streams.
     * Returns an empty list if there are no timed text streams available.  <br></br>IMPORTANT NOTE:
     * As defined by this method, a list is only available after the playback has
     * been prepared.
     *
     *
     * This may be used by UI components to know the available timed text streams.
     *
     * @return the list of available timed text streams or an empty list if prepareForPlayback has not been
     * completed.
     */
    override fun getStreams(): List<TimedTextStream> {
        // The presenter is null until prepareForPlayback has run, so this returns an empty
        // immutable list instead of failing.
        if (playbackSubtitleFeature.mSubtitlePresenter == null) {
            DLog.warnf("getCurrentTimedTextStreams() called before prepareForPlayback() can instantiate a SubtitlePresenter instance")
            return ImmutableList.of()
        }
        /*
         * Note, we use the info through SubtitleLanguagesHelper first. The languages of the
         * SubtitlePresenter instance are only used when the helper provides none.
         */
        val avail = playbackSubtitleFeature.mSubtitlesLanguageHelper.getAvailableSubtitles()
        // An absent helper result is treated as no subtitles, which lets the presenter fallback
        // below run.
        val subtitleLanguages = avail.or(ImmutableList.of<Subtitle>())


        val timedTextStreams: MutableList<TimedTextStream> = ArrayList<TimedTextStream>()


        subtitleLanguages.forEach {
            DLog.logf(
                "Found time text language %s, %s, %s", it.mLanguageCode, it.mType, it.mSubType)
            val subType = TimedTextSubtype.from(it.mSubType.name)
            // The display name serves as both id and label, so two entries with the same display
            // name share an id.
            val timetextStream = TimedTextStreamData(
                it.mDisplayName, it.mLanguageCode, TimedTextType.from(it.mType.name), subType,
                TimedTextStreamMatcher(it.mLanguageCode, subType), it.mDisplayName)
            timedTextStreams.add(timetextStream)
        }

        // Fallback to the languages known to the subtitle presenter
        val subtitleLanguageAndroidList: Set<SubtitleLanguage>? =
            playbackSubtitleFeature.mSubtitlePresenter.mSupportedSubtitleLanguages

        // The presenter's languages are used only when the helper produced nothing; the two
        // sources are never merged.
        if (timedTextStreams.isEmpty() && subtitleLanguageAndroidList != null) {
            subtitleLanguageAndroidList.forEach {
                DLog.logf(
                    "Found time text language %s, %s, %s", it.mLanguageCode, it.mType, it.mSubtitleSubtype)
                val subType = TimedTextSubtype.from(it.mSubtitleSubtype.name)
                val timetextStream = TimedTextStreamData(
                    it.mDisplayName, it.mLanguageCode, TimedTextType.from(it.mType.name), subType,
                    TimedTextStreamMatcher(it.mLanguageCode, subType), it.mDisplayName)
                timedTextStreams.add(timetextStream)
            }
        }

        // Callers get an immutable copy, so later changes to the local list can't leak out.
        return ImmutableList.copyOf(timedTextStreams)
    }

    /**
     * Reads the stored preference, not what the renderer is currently drawing.
     */
    override fun isShowingCaptions(): Boolean {
        return playbackSubtitleFeature.mSubtitleConfig.subtitlePreferences.mEnabled
    }

    override fun showCaptions(showing: Boolean) {
        SDKPlayerLogger.log("StreamFeature.TimedTextStreamGroup.showCaptions(%s)", showing)
        aloysiusInteractionReporter.reportEvent(if(showing) {
            AloysiusInteractionReporter.Type.TimedTextOn
        } else {
            AloysiusInteractionReporter.Type.TimedTextOff
        }, AloysiusInteractionReporter.Source.PlayerSDK)
        // The visibility change and the active-stream update run on the main thread; this call
        // returns before they happen.
        mainThreadHandler.post(CaptionsVisibilityRunnable(this, showing))
    }

    /**
     * A language reported by the renderer always wins. Otherwise the stream is derived from the
     * available streams, the preferences and the default language codes.
     */
    fun updateActiveStream() {
        val activeSubtitle: SubtitleLanguage? = playbackSubtitleFeature.mSubtitleRenderer
            ?.getCurrentSubtitleLanguage()

        if(activeSubtitle == null) {
            val streams = getStreams()
            val prompts = subtitlePreferencesProvider.get()

            //1) if there is only 1 subtitle available, set that as active subtitle
            currentActiveStream = if (streams.size == 0) {
                //if there are no streams, the active stream is an empty placeholder
                TimedTextStreamData("", "", TimedTextType.from(""), TimedTextSubtype.from(""), TimedTextStreamMatcher("", TimedTextSubtype.Dialog))
            } else if (streams.size == 1) {
                streams[0]
            } else {
                //2) Set active stream per `prompts`, ie. the stream preferences
                var result: TimedTextStream? = null
                // An exact match on language and subtype returns at once. A language-only match is
                // kept as a fallback, and the last such match wins. Language is compared
                // case-sensitively here.
                for (prompt in prompts) {
                    for (stream in streams) {
                        if (prompt.language == stream.language) {
                            if (prompt.subType == stream.subtype) {
                                currentActiveStream = stream
                                return
                            } else {
                                result = stream
                            }
                        }
                    }
                }

                //3) No matches per `prompts`, set the active subtitle as the first stream
                // matching one of the default language codes
                if (result == null) {
                    // Default codes match case-insensitively. The first code, in set iteration
                    // order, that matches any stream wins.
                    defaultSubtitleLanguageCodes.forEach{
                        for (stream in streams) {
                            if(stream.language.equals(it, ignoreCase = true)) {
                                result = stream
                                currentActiveStream = result as TimedTextStream
                                return
                            }
                        }
                    }
                }
                //If it still hasn't been set after checking for `prompts` and
                //`defaultSubtitleLanguageCodes` force set the currentActiveStream to be the first stream in the array
                result ?: streams.first()
            }
        } else {
            // The subtype is parsed through its string form; an unrecognized value becomes Dialog.
            val subType = TimedTextSubtype.from(activeSubtitle.mSubtitleSubtype.toString())
            // A null display name gives an empty id, while the label stays null.
            val displayName = activeSubtitle.mDisplayName ?: ""
            val languageCode = activeSubtitle.mLanguageCode
            val type = TimedTextType.from(activeSubtitle.mType.toString())
            val streamMatcher = TimedTextStreamMatcher(languageCode, subType)
            val sourceName = activeSubtitle.mDisplayName

            currentActiveStream = TimedTextStreamData(displayName, languageCode, type, subType, streamMatcher, sourceName)
            DLog.logf("current Active TimedText Stream Language: %s", currentActiveStream.language)
        }
    }

    /**
     * Tears the subtitle feature down; run on the main thread once the presentation is detached.
     */
    fun destroy() {
        ClearSubtitleFeatureTask(this).run()
    }

    companion object {
        private class CaptionsVisibilityRunnable(
            private val group: TimedTextStreamGroupImpl,
            private val showing: Boolean
        ): Runnable {
            override fun run() {
                //If the current active stream isn't initialized and the showCaptions api is invoked with true, then we have
                //to set the active stream before we enable the timed text
                if(group.currentActiveStream.language == "" && showing == true) {
                    DLog.logf("Setting current active stream by promps")
                    // Resolves a stream before captions are first enabled. In this branch
                    // SubtitleUtil.showSubtitles is not called.
                    group.updateActiveStream()
                }else {
                    val renderer = group.playbackSubtitleFeature.mSubtitleRenderer
                    if (showing) renderer?.startRenderingSubtitles() else renderer?.stopRenderingSubtitles()
                }
                // Runs in both branches so the active stream reflects the renderer after the
                // change.
                group.updateActiveStream()
                // Persists the showing flag to the subtitle preferences.
                SetSubtitlesEnabledTask(group, showing).run()
            }
        }
    }
}
