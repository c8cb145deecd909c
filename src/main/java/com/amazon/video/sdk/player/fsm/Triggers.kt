/*
 * Defines the trigger objects fed to a playback state machine: each one reports a fixed Type
 * through getType, and some also carry the data that transition needs, such as content to load or
 * a seek position. Because every trigger is an inner class, creating one needs an existing
 * Triggers instance, as in triggers.Play().
 */
package com.amazon.video.sdk.player.fsm

import com.amazon.avod.core.CachedPresentationCallback
import com.amazon.avod.fsm.Trigger
import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.player.RenderingConfig

class Triggers {
  inner class Load constructor(val content: ContentConfig, val renderingConfig: RenderingConfig, val isFollowedByPlaybackStart: Boolean = false, callback: CachedPresentationCallback? = null): Trigger<Type> {
    override fun getType() = Type.LOAD

    val callback: CachedPresentationCallback? = callback
  }

  inner class Play(val onSeekEnd: Boolean = false): Trigger<Type> {
    override fun getType() = Type.PLAY
  }

  /**
   * Unlike Play, onSeekEnd has no default here, so every caller must pass it.
   */
  inner class Pause(val onSeekEnd: Boolean): Trigger<Type> {
    override fun getType() = Type.PAUSE
  }

  inner class Seek(val position: Long): Trigger<Type> {
    override fun getType() = Type.SEEK
  }

  inner class Unload(val newContent: ContentConfig?, val isDestroyed: Boolean) : Trigger<Type> {
    override fun getType() = Type.UNLOAD
  }

  inner class Idle: Trigger<Type> {
    override fun getType() = Type.IDLE
  }

  inner class Destroy: Trigger<Type> {
    override fun getType() = Type.DESTROY
  }

  inner class Error: Trigger<Type> {
    override fun getType() = Type.ERROR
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
