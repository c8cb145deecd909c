/*
 * Checks that a regional preference such as pt-BR picks the Portuguese track and not the Breton
 * one, whose code br equals the region part.
 */
package com.amazon.avod.playbackclient.subtitle;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.core.subtitle.SubtitleType;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguagePreference;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subtitle language picked for the user's preferred language. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleLanguagePickerTest {

    @Test
    public void regionalPreferenceMatchesItsOwnLanguageNotOneNamedLikeTheRegion() {
        // Breton is listed first, and its code br is the same as the region part of pt-BR.
        final SubtitleLanguage breton = new SubtitleLanguage("br", SubtitleType.SUBTITLE, null, null, false, "Brezhoneg");
        final SubtitleLanguage portuguese = new SubtitleLanguage("pt", SubtitleType.SUBTITLE, null, null, false, "Português");
        final SubtitleLanguagePicker picker = new SubtitleLanguagePicker("en-US", SubtitleConfig.SingletonHolder.sInstance);

        final SubtitleLanguage picked = picker.getMatchingSubtitleLanguage(ImmutableList.of(breton, portuguese),
                new SubtitleLanguagePreference("pt-BR", SubtitleType.SUBTITLE));

        // The match goes by the language part, pt, of the preference.
        assertEquals(portuguese, picked);
    }
}
