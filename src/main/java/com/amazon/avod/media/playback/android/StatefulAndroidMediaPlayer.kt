/*
 * Owns one Android MediaPlayer and registers itself for all six callback kinds, turning each
 * callback into a transition of a shared state tracker. Position and duration queries read the
 * player only while the tracker is in a playback state. Otherwise, or when the player throws
 * IllegalStateException, they fall back to a cached value or zero. Buffering percentages are
 * stored and forwarded to an optional listener. Errors are posted as retriable playback error
 * events through the QOS service's transport.
 */
package com.amazon.avod.media.playback.android

import android.content.Context
import android.media.MediaPlayer

import com.amazon.avod.content.ContentException
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.playback.PlaybackDataSource
import com.amazon.avod.media.playback.QOSCommunicationService
import com.amazon.avod.media.playback.internal.GenericVideoPlayerState
import com.amazon.avod.media.playback.internal.GenericVideoPlayerStateTracker
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent
import com.amazon.avod.util.DLog

import java.util.Locale

/**
 * StatefulAndroidMediaPlayer wraps Android's MediaPlayer object.
 */
internal open class StatefulAndroidMediaPlayer(
        @JvmField val mContext: Context?,
        @JvmField var mQOSCommunicationService: QOSCommunicationService?
) : MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * Callbacks below write this tracker, and the getters and pause read it to decide whether the
     * MediaPlayer may be queried.
     */
    @JvmField
    val mStateTracker = GenericVideoPlayerStateTracker()
    @JvmField
    val mMediaPlayer = MediaPlayer()
    @JvmField
    var mInitialDataSource: PlaybackDataSource? = null
    /**
     * Holds the last position read in a playback state and is returned unchanged when the player
     * can't be read.
     */
    @JvmField
    var mCachedPosition = 0
    /**
     * Holds the last value from onBufferingUpdate and stays 0 until the first report.
     */
    var mBufferedPercentage = 0
    @JvmField
    var mOnBufferingUpdateListener: MediaPlayer.OnBufferingUpdateListener? = null

    init {
        mMediaPlayer.setOnCompletionListener(this)
        mMediaPlayer.setOnErrorListener(this)
        mMediaPlayer.setOnPreparedListener(this)
        mMediaPlayer.setOnBufferingUpdateListener(this)
        mMediaPlayer.setOnInfoListener(this)
        mMediaPlayer.setOnSeekCompleteListener(this)
    }

    open fun getCurrentPosition(): Int {
        try {
            if (mStateTracker.mState.isPlayback()) {
                // The position is clamped to the duration, so a reported 10050 ms against a 10000
                // ms duration caches 10000.
                mCachedPosition = mMediaPlayer.currentPosition.coerceAtMost(mMediaPlayer.duration)
            }
        } catch (e: IllegalStateException) {
            DLog.exceptionf(e)
        }

        // A negative reading such as -5 is replaced by 0, and the 0 is also cached.
        if (mCachedPosition < 0) {
            DLog.warnf("MediaPlayer returns negative playback position: %s", mCachedPosition)
            mCachedPosition = 0
        }
        return mCachedPosition
    }

    open fun getDuration(): Int {
        try {
            if (mStateTracker.mState.isPlayback()) {
                return mMediaPlayer.duration
            }
        } catch (e: IllegalStateException) {
            DLog.exceptionf(e)
        }

        return 0
    }

    open fun getBufferPosition(): Int {
        val duration = getDuration()
        val bufferedPercentage = mBufferedPercentage
        // For example, 40 percent of a 90000 ms duration gives 36000; outside playback states the
        // duration is 0, so the result is 0.
        return (bufferedPercentage / 100.0 * duration.toDouble()).toInt()
    }

    open fun getBufferPercentage(): Int {
        return mBufferedPercentage
    }

    open fun getVideoHeight(): Int {
        return mMediaPlayer.videoHeight
    }

    open fun getVideoWidth(): Int {
        return mMediaPlayer.videoWidth
    }

    open fun pause() {
        try {
            // While buffering, the player itself is not paused; the request is only recorded and
            // is applied in onInfo when buffering ends.
            if (mStateTracker.mState == GenericVideoPlayerState.BUFFERING) {
                mStateTracker.changeState(GenericVideoPlayerState.PAUSED_DURING_BUFFERING)
            } else if (mMediaPlayer.isPlaying) {
                mMediaPlayer.pause()
                mStateTracker.changeState(GenericVideoPlayerState.PAUSED)
            }
        } catch (e: IllegalStateException) {
            DLog.exceptionf(e)
        }
    }

    override fun onCompletion(mediaPlayer: MediaPlayer) {
        DLog.logf("onCompletion invoked.")
        mStateTracker.changeState(GenericVideoPlayerState.COMPLETED)
    }

    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        DLog.logf("onError invoked: %d,%d", what, extra)
        mStateTracker.changeState(GenericVideoPlayerState.ERRORED)

        val contentException = ContentException(ContentException.ContentError.UNKNOWN_ERROR, String.format(Locale.US, "onError invoked. what: %d extra: %d", what, extra), null, null)
        val retriablePlaybackErrorEvent = RetriablePlaybackErrorEvent(
                TimeSpan.fromMilliseconds(getCurrentPosition().toLong()), contentException)

        // No event is posted when the service or its transport is null.
        mQOSCommunicationService?.eventTransport?.postEvent(retriablePlaybackErrorEvent)

        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true
    }

    override fun onInfo(mediaPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
        DLog.logf("onInfo received: %d,%d", what, extra)

        val behaviorOverride = AndroidVideoPlayerConfig.mPreventBufferTransitionBeforePrepare.value
        // With the config flag on, a buffering start during a pre-playback state is ignored and
        // the current state is kept.
        val ignoreBufferingDuringPreplayback = behaviorOverride && mStateTracker.mState.mIsPrePlayback

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && !ignoreBufferingDuringPreplayback) {
            DLog.logf("MediaPlayer beginning buffering")
            mStateTracker.changeState(GenericVideoPlayerState.BUFFERING)
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            DLog.logf("MediaPlayer ending buffering")
            // This applies a pause requested mid-buffering: the state is no longer BUFFERING, so
            // pause() stops the player if it is playing.
            if (mStateTracker.mState === GenericVideoPlayerState.PAUSED_DURING_BUFFERING) {
                pause()
            } else {
                mStateTracker.changeState(GenericVideoPlayerState.PLAYING)
            }
        }
        return false
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        DLog.logf("onPrepared invoked.")
        mStateTracker.changeState(GenericVideoPlayerState.PREPARED)
    }

    override fun onSeekComplete(mediaPlayer: MediaPlayer) {
        DLog.logf("onSeekComplete invoked.")
        // Every completed seek moves the tracker to PLAYING, whatever the state was before the
        // seek.
        mStateTracker.changeState(GenericVideoPlayerState.PLAYING)
    }

    override fun onBufferingUpdate(mediaPlayer: MediaPlayer, percentage: Int) {
        mBufferedPercentage = percentage

        // The listener is called after the field is updated, so getBufferPosition already reflects
        // the new percentage.
        mOnBufferingUpdateListener?.onBufferingUpdate(mediaPlayer, percentage)
    }
}
