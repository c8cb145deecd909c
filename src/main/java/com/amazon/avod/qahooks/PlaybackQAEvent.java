/*
 * Fixed catalogue of playback QA events, each pairing a feature group with an event name for the
 * QA logging interface. toString joins the two parts with an underscore to give the event's text
 * form. Many constants share a feature such as Download or Playback and differ only in the event
 * part.
 */
package com.amazon.avod.qahooks;

import javax.annotation.Nonnull;

public enum PlaybackQAEvent implements QALog.QALoggableEvent {
    DOWNLOAD_STARTED("Download", "Start"),
    DOWNLOAD_FINISHED("Download", "Finish"),
    DOWNLOAD_PAUSED("Download", "Pause"),
    DOWNLOAD_ERROR("Download", "Error"),
    DOWNLOAD_PROGRESS_UPDATE("Download", "ProgressUpdate"),
    DOWNLOAD_ACQUIRE_LICENSE("Download", "AcquireLicense"),
    DOWNLOAD_RELEASE_RIGHT_QUEUED("Download", "ReleaseRightQueued"),
    DOWNLOAD_RELEASE_RIGHT_SENDING("Download", "ReleaseRightSending"),
    DOWNLOAD_RELEASE_RIGHT_CALL_SUCCESS("Download", "ReleaseRightCallSuccess"),
    DOWNLOAD_RELEASE_RIGHT_CALL_FAILURE("Download", "ReleaseRightCallFailure"),
    DOWNLOAD_STATE_TRANSITION("Download", "StateTransition"),
    DOWNLOAD_STORAGE_LOCATION("Download",  "StorageLocation"),
    BUFFERING_STARTED("Buffering", "Start"),
    BUFFERING_ENDED("Buffering", "End"),
    PLAYBACK_STARTED("Playback", "Start"),
    PLAYBACK_STOP("Playback", "Stop"),
    PLAYBACK_RESUME("Playback", "Resume"),
    PLAYBACK_PAUSE("Playback", "Pause"),
    PLAYBACK_BITRATE_CHANGED("Playback", "BitrateChanged"),
    PLAYBACK_AUDIO_CHANGED("Playback", "AudioChanged"),
    PLAYBACK_AUDIO_TRACK_CHANGED("Playback", "AudioTrackChanged"),
    PLAYBACK_ACQUIRE_LICENSE("Playback", "AcquireLicense"),
    /**
     * Event names may contain spaces, and toString keeps them, so this constant yields
     * "Playback_Unexpected Failure".
     */
    UNEXPECTED_PLAYBACK_FAILURE("Playback", "Unexpected Failure"),
    PLAYBACK_AUDIO_BITRATE_CHANGED("Playback", "AudioBitrateChanged"),
    PLAYBACK_AUDIO_CODEC_CHANGED("Playback", "AudioCodecChanged"),
    PLAYBACK_VIDEO_CODEC_CHANGED("Playback", "VideoCodecChanged"),
    PLAYBACK_SUBTITLE_MENU_VISIBILITY("Playback", "SubtitleMenuVisibility"),
    PLAYBACK_SUBTITLES_CHANGED("Playback", "SubtitlesChanged"),
    PLAYBACK_GET_SUBTITLES_LIST("Playback", "AvailableSubtitleLanguageCodes"),
    PLAYBACK_JUMP_TO_LIVE_ENABLED("Playback", "JumpToLiveEnabled"),
    PLAYBACK_IS_LIVE("Playback", "isLive"),
    WATCH_FROM_BEGINNING_AVAILABLE("Playback", "WatchFromBeginningAvailable"),
    NEXT_UP_AVAILABLE("Playback", "NextUpAvailable"),
    NEXT_UP_CARD_SHOWN("Playback", "NextUpCardShown"),
    HEURISTIC_NETWORK_INFO_SAVE("Heuristic", "NetworkInfoSave"),
    HEURISTIC_NETWORK_INFO_LOAD("Heuristic", "NetworkInfoLoad"),
    PLAYBACK_HEURISTICS_SETTINGS_DETAILS("Playback", "Heuristics settings details"),
    PLAYBACK_HEURISTICS_SETTINGS_PARSE_ERROR("Playback", "Heuristics settings parse error"),
    PARSE_VIDEO_METADATA("Parse", "VideoMetadata"),
    MEDIASYSTEM_INITIALIZE("MediaSystem", "Initialize"),
    RENDERER_REUSE_NOT_SUPPORTED("RendererReuse", "RendererReuseNotSupported"),
    RENDERER_NOT_REUSED("RendererReuse", "RendererNotReused"),
    RENDERER_REUSED("RendererReuse", "RendererReused"),
    CONNECTION_STATE("Network", "ConnectivityState"),
    CONNECTION_CHANGE("Network", "ConnectivityChange"),
    AUDIT_PING_SENT("AuditPing", "PingSuccess"),
    AUDIT_PING_ERROR("AuditPing", "PingNetworkError"),
    /**
     * The event part need not match the constant name: READY_TO_WATCH prints as
     * "Cache_StreamType".
     */
    READY_TO_WATCH("Cache", "StreamType"),
    TRICKPLAY_WINDOW("Trickplay", "Window"),
    TRICKPLAY_DATA("Trickplay", "Data"),
    /**
     * The feature part can contain a space too, giving "Ad Quartile_Events".
     */
    AD_QUARTILE("Ad Quartile", "Events"),
    /**
     * Grouped under Playback rather than an ad-specific feature, so it prints as
     * "Playback_AdBreak".
     */
    AD_BREAK("Playback", "AdBreak"),
    AUDIT_PING("Audit", "PingType"),
    FRAME_DROP("PlayerStatistics", "TotalFrameDrops"),
    CREATE_NEW_CACHE("Cache", "CreateNew"),
    PLAYBACK_STREAMING_QUALITY("Playback", "StreamingQuality"),
    /**
     * The last constant is followed by a lone semicolon on the next line, which ends the constant
     * list before the fields.
     */
    PLAYBACK_SUPPORT("Playback", "Support")
    ;

    /**
     * Both fields are copied straight from the constructor arguments; nothing here checks them for
     * null at runtime.
     */
    @Nonnull
    public final String mFeature;
    @Nonnull
    public final String mEvent;

    private PlaybackQAEvent(@Nonnull final String feature, @Nonnull final String event) {
        mFeature = feature;
        mEvent = event;
    }

    /**
     * Builds "<feature>_<event>". For example, DOWNLOAD_STARTED gives "Download_Start" and
     * PLAYBACK_GET_SUBTITLES_LIST gives "Playback_AvailableSubtitleLanguageCodes".
     */
    @Override
    public String toString() {
        final String event = "_" + mEvent;
        return new StringBuilder().append(mFeature).append(event).toString();
    }
}
