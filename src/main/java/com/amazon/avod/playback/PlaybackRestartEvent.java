package com.amazon.avod.playback;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Represents the event processed by restart handlers that describes a playback prarameter
 * change that requires playback restart.
 */
public class PlaybackRestartEvent extends PlaybackEvent {

    /**
     * Defines the reason for restart.
     */
    public static final int AUDIO_TRACK_CHANGE = 0;
    /**
     * The type values are not contiguous because 2 is unassigned. Any new type also needs a case
     * in getTypeString, or that method throws for it.
     */
    public static final int LIVE_RESTART_ON_ORIGIN_FAILOVER = 1;
    public static final int LIVE_KEY_ROTATION = 3;
    public static final int AUDIO_ADAPTATION_SET_CHANGE_BUFFER = 4;
    public static final int AUDIO_ADAPTATION_SET_CHANGE_SEEK = 5;
    public static final int RENDERER_DECODER_STALLED_RESTART = 6;
    public static final int PLAYER_CORRUPT_FRAGMENT_RESTART = 7;
    public static final int AUDIO_FORMAT_CHANGE = 8;
    public static final int PLAYBACK_AUDIO_TRACK_DIED_RESTART = 9;
    public static final int LIVE_MANIFEST_DOWNLOAD_FAILED_RESTART = 10;
    // This refers to the case were a audio track change and a video change
    // were requested at the same time
    public static final int AUDIO_TRACK_AND_FORMAT_CHANGE = 11;
    public static final int PLAYER_PERF_EVALUATOR_SFR_FALLBACK = 12;
    public static final int PLAYER_PERF_EVALUATOR_HFR_DYNAMIC_CAPPING = 13;
    public static final int PLAYER_AUTO_EVAL_CANARY_FAILED = 14;
    /** Triggered when the player has been evaluated to have overall poor playback performance */
    public static final int PLAYER_AUTO_EVAL_POOR_PLAYER_PERFORMANCE = 15;

    /**
     * Holds one of the type constants above. It is not checked at construction, so an undefined
     * value only shows up when getTypeString throws.
     */
    public final int mType;
    public final String mContentSessionUUID;
    public final String mLanguageCode;
    public final AudioVideoUrls mAudioVideoUrls;
    public final boolean mOverridePreviousRestart;

    /** Message to be exposed in print statements */
    public final String mMessage;

    /** Id of the content URL set */
    public final String mContentUrlSetId;

    /** The time at which the playback should be restarted at. */
    public final long mRestartTimeMillis;

    /** The time before the restart. */
    public final long mTimeBeforeRestartMillis;

    /** A Set of a string types that are allowed to be reported */
    public static final ImmutableSet<String> RESTART_TYPES_WHITELIST =
            ImmutableSet.of("AudioTrackChange", "LiveRestartOnOriginFailover", "LiveKeyRotation", "AudioAdaptationSetChange-Seek",
                    "AudioAdaptationSetChange-Buffer", "RendererDecoderStalledRestart", "PlayerCorruptFragmentRestart",
                    "AudioFormatChange", "PlaybackAudioTrackDiedRestart", "LiveManifestDownloadFailedRestart",
                    "PlayerPerfEvaluatorSFRFallback", "PlayerPerfEvaluatorHFRDynamicCapping",
                    "AudioTrackAndFormatChange");

    /**
     * The parameter is named mType and shadows the field, so the assignment below must keep
     * this.mType.
     */
    public PlaybackRestartEvent(final int mType,
                                final long timeBeforeRestartMillis,
                                final long restartTimeMillis,
                                final String languageCode,
                                final String contentUrlSetId,
                                final AudioVideoUrls audioVideoUrls,
                                final boolean overridePreviousRestart,
                                final String contentSessionUUID,
                                final String message) {
        // Every restart event carries a zero time and a null second argument at the PlaybackEvent
        // level. Restart timing lives in mRestartTimeMillis and mTimeBeforeRestartMillis instead.
        super(TimeSpan.fromMilliseconds(0), null);
        this.mType = mType;
        this.mTimeBeforeRestartMillis = timeBeforeRestartMillis;
        this.mRestartTimeMillis = restartTimeMillis;
        this.mLanguageCode = languageCode;
        this.mContentUrlSetId = contentUrlSetId;
        this.mAudioVideoUrls = audioVideoUrls;
        this.mOverridePreviousRestart = overridePreviousRestart;
        this.mContentSessionUUID = contentSessionUUID;
        this.mMessage = message;
    }

    /**
     * @param type defines the restart typ;
     *             one of AUDIO_TRACK_CHANGE, LIVE_KEY_ROTATION, AUDIO_ADAPTATION_SET_CHANGE_BUFFER
     *             and so on.
     * @param languageCode the language to change to; may be null if audioVideoUrls is given.
     * @param audioVideoUrls the urls to change to; may be null if languageCode is given.
     */
    public static PlaybackRestartEvent newAudioChangeEvent(final int type,
                                                           final String languageCode,
                                                           final AudioVideoUrls audioVideoUrls) {

        // checkState throws IllegalStateException, not IllegalArgumentException, when both are
        // null. Either value or both may be given. The times are stored as -1 because an audio
        // change carries no restart time.
        Preconditions.checkState(languageCode != null || audioVideoUrls != null,
                "Must pass either a language code or audioVideoUrls");

        // Perform an audio track or language change in the playback.
        return new PlaybackRestartEvent(type, -1, -1, languageCode, null, audioVideoUrls,
                false, null, null);
    }

    /**
     *
     * @param message which contains a message to print with a canary failure / forced AutoEval event
     */
    public static PlaybackRestartEvent newAutoEvalCanaryFailedRestartEvent(long restartTimeInMillis, String message) {

        // Both times are set from the same argument, so mTimeBeforeRestartMillis always equals
        // mRestartTimeMillis here. For example, passing 90000 stores 90000 in both.
        long nowMillis = restartTimeInMillis;
        long restartTimeMillis = restartTimeInMillis;
        final int type = PLAYER_AUTO_EVAL_CANARY_FAILED;

        return new PlaybackRestartEvent(type, nowMillis, restartTimeMillis,  null, null, null,
                false, null, message);
    }

    public int getType() {
        return mType;
    }

    /**
     * @return a string description of the restart event type. This string cannot be null
     * @throws IllegalStateException if the type is not one of the defined types
     */
    public String getTypeString() {
        String restartReason;

        // Every type constant has a case here. Each string must be kept in step with
        // RESTART_TYPES_WHITELIST if that type should be reported.
        switch (mType) {
            case AUDIO_TRACK_CHANGE:
                restartReason = "AudioTrackChange";
                break;
            case LIVE_RESTART_ON_ORIGIN_FAILOVER:
                restartReason = "LiveRestartOnOriginFailover";
                break;
            case LIVE_KEY_ROTATION:
                restartReason = "LiveKeyRotation";
                break;
            case AUDIO_ADAPTATION_SET_CHANGE_BUFFER:
                restartReason = "AudioAdaptationSetChange-Buffer";
                break;
            case AUDIO_ADAPTATION_SET_CHANGE_SEEK:
                restartReason = "AudioAdaptationSetChange-Seek";
                break;
            case RENDERER_DECODER_STALLED_RESTART:
                restartReason = "RendererDecoderStalledRestart";
                break;
            case PLAYER_CORRUPT_FRAGMENT_RESTART:
                restartReason = "PlayerCorruptFragmentRestart";
                break;
            case AUDIO_FORMAT_CHANGE:
                restartReason = "AudioFormatChange";
                break;
            case PLAYBACK_AUDIO_TRACK_DIED_RESTART:
                restartReason = "PlaybackAudioTrackDiedRestart";
                break;
            case AUDIO_TRACK_AND_FORMAT_CHANGE:
                restartReason = "AudioTrackAndFormatChange";
                break;
            case LIVE_MANIFEST_DOWNLOAD_FAILED_RESTART:
                restartReason = "LiveManifestDownloadFailedRestart";
                break;
            case PLAYER_PERF_EVALUATOR_SFR_FALLBACK:
                restartReason = "PlayerPerfEvaluatorSFRFallback";
                break;
            case PLAYER_PERF_EVALUATOR_HFR_DYNAMIC_CAPPING:
                restartReason = "PlayerPerfEvaluatorHFRDynamicCapping";
                break;
            case PLAYER_AUTO_EVAL_CANARY_FAILED:
                restartReason = "PlayerAutoEvalCanaryFailed";
                break;
            case PLAYER_AUTO_EVAL_POOR_PLAYER_PERFORMANCE:
                restartReason = "PlayerAutoEvalPoorPlayerPerformance";
                break;
            default:
                // Reached for any mType outside the defined constants, including the unassigned
                // value 2.
                throw new IllegalStateException("PlaybackRestartEvent mType must be one of the defined types!");
        }
        return restartReason;
    }

    /**
     * Maps the type to a string from RESTART_TYPES_WHITELIST with "Unknown" as the fallback. The
     * two auto-eval type strings are not in that set.
     */
    public ReportableString toReportableString() {
        try {
            return new ReportableString(this.getTypeString(), RESTART_TYPES_WHITELIST, "Unknown");
        } catch (Exception ex) {
            // An undefined mType makes getTypeString throw. The exception is swallowed here and an
            // empty string is used, so this method never throws for a bad type.
            return new ReportableString("", RESTART_TYPES_WHITELIST, "Unknown");
        }
    }

    public long getTimeBeforeRestartMillis() {
        return mTimeBeforeRestartMillis;
    }
}
