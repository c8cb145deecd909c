/*
 * Mutable per-session data shared by every engine state built by one factory. States read and
 * write its public fields directly, and this class does no synchronization or validation. The
 * content session and decryption context may be null, so code that uses them must check first or
 * require them to be set.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.drm.DecryptionContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;

import javax.annotation.Nullable;

public class PlaybackStateContext
{
    public @Nullable ContentSession mContentSession;
    public @Nullable DecryptionContext mDecryptionContext;
    public PlaybackSessionProtocol mProtocol;
    public LifecycleProfiler mLifecycleProfiler = null;
    public SubtitlesEngine mSubtitlesEngine = null;
    public VideoSpecification mVideoSpec;
    public boolean mPlaybackStarted = false;
    public MediaException mFatalException;

    /** Mask that contains flags about current status of renderers */
    public int mRendererStatusFlags;

    public PlaybackStateContext()
    {
        // No op.
    }

    public int getRendererStatusFlags()
    {
        return this.mRendererStatusFlags;
    }

    public void setRendererStatusFlags(int rendererStatusFlags)
    {
        this.mRendererStatusFlags = rendererStatusFlags;
    }
}
