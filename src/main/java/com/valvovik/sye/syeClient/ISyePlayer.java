/*
 * Declares the calls an app drives a player through. Listeners are added per event type, and views
 * are attached for video and captions. Playback then starts with playFromLive or playFromUtcTime,
 * and can be paused, resumed, stopped or restarted with start; teardown ends it. The getters
 * expose state, metrics, stream info and SCTE channels, and the setters change audio and caption
 * choices while the player exists.
 */
package com.valvovik.sye.syeClient;

import android.view.SurfaceView;
import android.view.TextureView;

import com.valvovik.sye.syeClient.audio.ISyeAudioPreferences;
import com.valvovik.sye.syeClient.closedCaptions.CCType;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener;
import com.valvovik.sye.syeClient.playerListeners.IClosedCaptionListener;
import com.valvovik.sye.syeClient.playerListeners.IDTVClosedCaptionListener;
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;
import com.valvovik.sye.syeClient.playerListeners.INotificationListener;
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener;
import com.valvovik.sye.syeClient.playerListeners.IStatusListener;
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener;
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener;
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener;
import com.valvovik.sye.syeClient.video.ISyeVideoStreamInfo;
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;

import java.util.List;

/**
 * A low-latency live player, created by {@link SyeAPI#createPlayer}. It plays one channel of its
 * {@link SyeSystem} onto the attached views and reports through the listeners added to it.
 */
public interface ISyePlayer {
    /**
     * There is one overload per listener type, so a listener joins only its own event type. An
     * object that implements several of these interfaces makes the call ambiguous, so it must be
     * cast to pick one.
     */
    void addListener(IStatusListener listener);

    void addListener(IErrorListener listener);

    void addListener(IStateChangeListener listener);

    void addListener(IEgressInfoListener listener);

    void addListener(IAudioTrackListener listener);

    void addListener(IVideoTrackListener listener);

    void addListener(IClosedCaptionListener listener);

    void addListener(IDTVClosedCaptionListener listener);

    void addListener(INotificationListener listener);

    void addListener(ITimelineListener listener);

    void addListener(ITeardownListener listener);

    /**
     * Only state-change listeners have a remove, so listeners of other types cannot be taken off
     * through this interface.
     */
    void removeListener(IStateChangeListener listener);

    /**
     * Video goes to an attached SurfaceView or TextureView, and caption text goes to a
     * SyeClosedCaptionView. Each attach has a matching detach.
     */
    void attach(SurfaceView view);

    void attach(TextureView view);

    void attach(SyeClosedCaptionView view);

    void detach(SurfaceView view);

    void detach(TextureView view);

    void detach(SyeClosedCaptionView view);

    /**
     * Plays the channel's live edge.
     */
    void playFromLive(String channelId);

    /**
     * Plays the channel from a wall-clock time within its time-shift window.
     */
    void playFromUtcTime(String channelId, long utcTimeMillis);

    /**
     * Starts the last requested channel again.
     */
    void start();

    void pause();

    void playResume();

    void stop();

    void teardown();

    /**
     * Moves the player to another frontend or token; takes effect with the next play.
     */
    void updateSyeSystem(SyeSystem syeSystem);

    SyePlayerState getPlayerState();

    /**
     * Shorthand for getPlayerState() being the Error state.
     */
    boolean isInErrorState();

    /**
     * A structured view of the same data that getStatistics returns as JSON.
     */
    ISyeMetrics getMetrics();

    /**
     * The current metrics as the client reports them (JSON, see {@link ISyeMetrics}).
     */
    String getStatistics();

    /**
     * The video stream playing, or null before the first one.
     */
    ISyeVideoStreamInfo getVideoStreamInfo();

    ISyeAudioPreferences getAudioPreferences();

    void setAudioPreferences(ISyeAudioPreferences audioPreferences);

    void setAudioVolume(float volume);

    void setClosedCaptionsEnabled(boolean enabled);

    void setSelectedCCType(CCType ccType);

    /**
     * Both interval bounds are UTC milliseconds, like the start time of playFromUtcTime.
     */
    void cacheThumbnailsForInterval(long startUtcMillis, long endUtcMillis);

    List<ISyeScteChannelInfo> getAllScteChannelInfo();
}
