/*
 * Contract between a video view and the player: the view reports changes of stream size, exposes
 * its display settings and resolution, and can be torn down, while the receiver set on it takes
 * its surface.
 */
package app.view.display;

import android.view.View;

import com.valvovik.sye.syeClient.view.ISyeDisplaySettings;

/**
 * A view that video is decoded onto. It hands its {@link android.view.Surface} to the
 * {@link SurfaceReceiver} set on it and lays the picture out by the video size and settings.
 */
public interface DisplaySurface {
    /**
     * Receives the surface of a {@link DisplaySurface}; see {@link app.view.impl.SurfaceReceiverImpl}.
     */
    interface SurfaceReceiver {
    }

    void onVideoStreamSizeChanged(int width, int height);

    View getContainingView();

    ISyeDisplaySettings getDisplaySettings();

    void setDisplaySettings(ISyeDisplaySettings displaySettings);

    Resolution2 getResolution();

    void setSurfaceReceiver(SurfaceReceiver receiver);

    void teardown();
}
