package com.amazon.video.sdk.player.fsm

import com.amazon.avod.core.CachedPresentationCallback
import com.amazon.avod.fsm.Trigger
import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.player.RenderingConfig

/**
 * Each nested trigger reports one fixed Type constant, one class per Type value.
 */
class Triggers {
  /**
   * isFollowedByPlaybackStart defaults to false, so callers expecting playback right after loading
   * must pass true.
   */
  class Load constructor(val content: ContentConfig, val renderingConfig: RenderingConfig, val isFollowedByPlaybackStart: Boolean = false, callback: CachedPresentationCallback? = null): Trigger {
    override val type = Type.LOAD

    // TODO: callback
    val callback: CachedPresentationCallback? = null
  }

  /**
   * onSeekEnd defaults to false here, while Pause must state it explicitly.
   */
  class Play(val onSeekEnd: Boolean = false): Trigger {
    override val type = Type.PLAY
  }

  class Pause(val onSeekEnd: Boolean): Trigger {
    override val type = Type.PAUSE
  }

  class Seek(val position: Long): Trigger {
    override val type = Type.SEEK
  }

  class Unload(val newContent: ContentConfig?, val isDestroyed: Boolean) : Trigger {
    override val type = Type.UNLOAD
  }

  class Idle: Trigger {
    override val type = Type.IDLE
  }

  class Destroy: Trigger {
    override val type = Type.DESTROY
  }

  class Error: Trigger {
    override val type = Type.ERROR
  }

  /**
   * An enum of all playback triggers.
   */
  enum class Type {
    LOAD,
    PLAY,
    PAUSE,
    SEEK,
    UNLOAD,
    IDLE,
    DESTROY,
    ERROR
  }
}
