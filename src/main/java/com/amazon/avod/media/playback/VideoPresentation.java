package com.amazon.avod.media.playback;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackEventReporter;

import java.io.File;

/**
 * Represents a representation of a particular instance of an video being played back by a {@link VideoPlayer}.
 */
public interface VideoPresentation {

    /**
     * Asynchronously puts the VideoPresentation into the Prepared state.  When this
     * method is called, work begins to prepare the video for playback.  Hardware resources
     * may be acquired, media buffered, etc.
     */
    public void prepareAsync() throws MediaException;

    /**
     * Sets the rendering settings for this renderer.  Only
     * one renderer may be set at a time, and it must be set before the
     * video presentation is prepared.  Multiple calls will override the
     * previous renderer.
     */
    public void setRenderingSettings(final VideoRenderingSettings videoRenderingSettings);
    
    /**
     * Sets the {@link VideoPresentationEventListener} for this video presentation.  Only
     * one listener may be set at a time.  Multiple calls will override the
     * previous listener.
     */
    public void setListener(VideoPresentationEventListener videoPresentationEventListener);

    /**
     * Terminates the video presentation and releases any resources that are being held.
     *
     * @param awaitTermination when true terminate call will block until resources have been
     * cleaned up, otherwise resources will be cleaned up in the background.
     */
    public void terminate(final boolean awaitTermination);

    /**
     * Gets the original {@link VideoSpecification} used to create this Video Presentation.
     * 
     * @return The Video Specification.
     */
    public VideoSpecification getSpecification();

    /**
     * Gets the {@link VideoOptions} of this presentation.
     * @return The presentation's VideoOptions.
     */
    public VideoOptions getVideoOptions();

    /**
     * Gets the video player associated with this presentation.
     */
    public VideoPlayer getPlayer();

    /**
     * @return Returns the diagnostics controller associated with this player.
     */
    public DiagnosticsController getDiagnosticsController();

    /**
     * Getter for storage path of videos stored locally (downloads) or null if
     * not available.
     */
    public File getStoragePath();

    /**
     * Get the playback event reporter for this player
     */
    public PlaybackEventReporter getReporter();
}
