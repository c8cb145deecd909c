/*
 * Names of QoS event kinds. Other code turns them into strings with name(), as QOSMetaData does,
 * so renaming a constant changes the emitted string.
 */
package com.amazon.avod.qos.metadata;

public enum QOSEventName
{
    Crash,
    AppLoad,
    TryConnection,
    RetryConnection,
    StartDownload,
    ReadyToWatch,
    PauseDownload,
    QueueDownload,
    CancelDownload,
    StopDownload,
    AmountDownloaded,
    AmountStreamed,
    HTTPError,
    HTTPTimeout,
    Error,
    StartPlayback,
    StopPlayback,
    Buffering,
    DownloadSession,
    PlaybackSession,
    DRMLicense,
    StreamingBitrateChange,
    SmoothStream,
    ReachedEndOfDownloadedRegion,
    /**
     * TimedText and TrickPlay also become keys of QOSMetaData's plugin availability map through
     * name().
     */
    TimedText,
    TrickPlay,
    WhisperCache,
    CDNSwitch,
    Metric,
    MultiTrackAudio,
    StreamSwitch,
    AudioBitrateChange,
    Application,
    DownloadEvent,
    PlayerSdkDownloadEvent,
    Fullscreen,
    Information,
    BookmarkStartTime,
    BookmarkStopTime,
    PresentationType
}
