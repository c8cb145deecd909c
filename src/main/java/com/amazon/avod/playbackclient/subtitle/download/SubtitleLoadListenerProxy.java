/*
 * Relays each subtitle data load response to every listener in the inherited mListeners set,
 * passing the language, loaded lines and optional duration and byte count unchanged. An absent
 * Optional stays absent for every listener.
 */
package com.amazon.avod.playbackclient.subtitle.download;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.playbackclient.listeners.SubtitleLoadListener;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

public class SubtitleLoadListenerProxy extends SetListenerProxy<SubtitleLoadListener>
    implements SubtitleLoadListener {

    @Override
    public void onDataLoadResponded(@Nonnull final SubtitleLanguage language,
                                    @Nonnull final SubtitleCollection lines,
                                    @Nonnull final Optional<Long> duration,
                                    @Nonnull final Optional<Long> bytes) {
        // Listeners are called one at a time on the caller's thread in the set's iteration order.
        // An exception thrown by one listener stops the loop, so later listeners never see that
        // response.
        for (final SubtitleLoadListener listener : mListeners) {
            listener.onDataLoadResponded(language, lines, duration, bytes);
        }
    }
}
