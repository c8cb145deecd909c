/*
 * Callback through which a subtitle data load reports its result. A single call delivers the
 * language, its subtitle collection, and a fragment count and stream offset that may be absent.
 */
package com.amazon.avod.playbackclient.listeners;

import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.google.common.base.Optional;

/**
 * Interface used for getting the results of the data load call
 */
public interface SubtitleLoadListener {
    void onDataLoadResponded(final SubtitleLanguage language,
                             final SubtitleCollection subtitleCollection,
                             final Optional<Long> numFragments,
                             final Optional<Long> streamOffset);
}
