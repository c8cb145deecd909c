/*
 * Holds the settings a player uses to render video: surface handling mode, an optional surface,
 * system UI flags, track recreation flag and IVA config. The parent view is read back through a
 * weak reference, so the value returned can turn null once the view is collected. Equality, hash
 * and string output are written by hand and use that current value, so their results depend on
 * whether the view is still reachable.
 */
package com.amazon.video.sdk.player

import android.view.Surface
import android.view.ViewGroup
import java.lang.ref.WeakReference

class RenderingConfigData(
    override val surfaceHandlingMode: SurfaceHandlingMode,
    val originalParentView: ViewGroup? = null,
    surface: Surface? = null,
    override val systemUiFlags: Int = -1,
    override val enableVideoTrackRecreation: Boolean = false,
    config: IVAConfig? = null,
) : RenderingConfig {
    override val playbackSurface: Surface? = surface

    override val ivaConfig: IVAConfig? = config

    /**
     * Built once from originalParentView, so parentView always reflects that view or null.
     */
    val parentViewWeakReference = WeakReference(originalParentView)

    override val parentView: ViewGroup?
        get() = parentViewWeakReference.get()

    /**
     * Compares the current parentView value rather than originalParentView, so two configs built
     * from the same view stay equal only while both references still resolve.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as RenderingConfigData
        if (surfaceHandlingMode != other.surfaceHandlingMode) return false
        if (parentView != other.parentView) return false
        if (playbackSurface != other.playbackSurface) return false
        if (systemUiFlags != other.systemUiFlags) return false
        if (enableVideoTrackRecreation != other.enableVideoTrackRecreation) return false
        if (ivaConfig != other.ivaConfig) return false
        return true
    }

    /**
     * Hashes exactly the six values that equals compares, keeping hash and equality consistent,
     * for example a null parentView contributes to both the same way.
     */
    override fun hashCode(): Int = arrayOf<Any?>(
        surfaceHandlingMode,
        parentView,
        playbackSurface,
        systemUiFlags,
        enableVideoTrackRecreation,
        ivaConfig,
    ).contentHashCode()

    override fun toString(): String =
        "RenderingConfigData(surfaceHandlingMode=$surfaceHandlingMode, parentView=$parentView, " +
            "playbackSurface=$playbackSurface, systemUiFlags=$systemUiFlags, " +
            "enableVideoTrackRecreation=$enableVideoTrackRecreation, ivaConfig=$ivaConfig)"
}
