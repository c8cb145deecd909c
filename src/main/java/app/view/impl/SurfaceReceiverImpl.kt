/*
 * Forwards one display's events to the video manager, passing the display with each call so the
 * manager knows which view a surface or setting came from.
 */
package app.view.impl

import android.view.Surface
import app.view.display.DisplaySurface
import com.valvovik.sye.syeClient.view.ISyeDisplaySettings
import decoder.pipeline.VideoManager

/**
 * Connects one [DisplaySurface] to the player's [VideoManager]: surfaces and display settings of
 * the display go to the manager, which decodes onto them.
 */
class SurfaceReceiverImpl(val renderer: VideoManager, val display: DisplaySurface) : DisplaySurface.SurfaceReceiver {

    fun onSurfaceAvailable(surface: Surface) {
        renderer.onSurfaceAvailable(display, surface)
    }

    fun applyDisplaySettings(displaySettings: ISyeDisplaySettings) {
        // Settings are passed on as given; nothing is stored here.
        renderer.onDisplaySettingsChanged(display, displaySettings)
    }
}
