/*
 * Fans out each report of supported and unsupported subtitle languages to every listener in the
 * inherited mListeners set. Both immutable sets go to every listener as the same instances.
 */
package com.amazon.avod.playbackclient.subtitle.download;

import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

public class LanguageSupportedListenerProxy extends SetListenerProxy<LanguageSupportedListener>
    implements LanguageSupportedListener {

    @Override
    public void onLanguagesAvailable(@Nonnull final ImmutableSet<SubtitleLanguage> supportedLanguages,
                                     @Nonnull final ImmutableSet<SubtitleLanguage> unsupportedLanguages) {
        // Calls run in the set's iteration order on the caller's thread, and an exception from one
        // listener skips the rest.
        for (final LanguageSupportedListener listener : mListeners) {
            listener.onLanguagesAvailable(supportedLanguages, unsupportedLanguages);
        }
    }
}
