/*
 * Keeps the last list of caption channels the player reported and hands it to any reader as an
 * unmodifiable snapshot.
 */
package com.amazon.avod.playback.sye.listeners;

import com.google.common.collect.ImmutableList;
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex;
import com.valvovik.sye.syeClient.playerListeners.IClosedCaptionListener;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds the caption channels the Sye player last reported. Written on the player's thread and
 * read from others, hence the volatile immutable copy.
 */
public class SubtitleTracksHolder implements IClosedCaptionListener {
    /**
     * Starts empty, so readers never get null before the first report.
     */
    private volatile ImmutableList<ChannelIndex> mClosedCaptionChannels = ImmutableList.of();

    @Override
    public void onAvailableClosedCaptionChannels(@Nonnull final List<ChannelIndex> closedCaptionChannels) {
        // copyOf cuts ties with the caller's list and throws NullPointerException on a null
        // element; the volatile write then publishes the whole new list at once.
        mClosedCaptionChannels = ImmutableList.copyOf(closedCaptionChannels);
    }

    @Nonnull
    public ImmutableList<ChannelIndex> getClosedCaptionChannels() {
        return mClosedCaptionChannels;
    }
}
