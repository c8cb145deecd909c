/*
 * Turns audio stream matchers into track ids and checks which of those ids a title starts on,
 * depending on its video type.
 */
package com.amazon.video.sdk.stream.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.video.sdk.player.ContentConfigData;
import com.amazon.video.sdk.player.VideoType;
import com.amazon.video.sdk.stream.AudioStreamMatcher;
import com.amazon.video.sdk.stream.AudioType;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Test;

public class MultiTrackAudioUtilsTest {

    /**
     * Only the video type varies between calls; the rest of the content config is fixed.
     */
    private static ContentConfigData content(final VideoType videoType) {
        return new ContentConfigData("token", "title", 0L, videoType, null, java.util.Map.of(), null,
                false, true, false, null, List.of());
    }

    @Test
    public void vodStartsOnTheMostPreferredTrackAndLiveOnNone() {
        final MultiTrackAudioUtils utils = new MultiTrackAudioUtils();
        final ImmutableList<String> ids = utils.generateAudioTrackIdsFromStreamMatchers(List.of(
                new AudioStreamMatcher("de", AudioType.Descriptive),
                new AudioStreamMatcher("en", AudioType.Dialog),
                new AudioStreamMatcher("fr", AudioType.Commentary)));
        // Each matcher becomes language, lowercased audio type and an index, joined by underscores
        // and kept in the matchers' order. For example, de with Descriptive gives
        // de_descriptive_0.
        assertEquals(List.of("de_descriptive_0", "en_dialog_0", "fr_commentary_0"), ids);

        // VOD starts on the first id in the list and gives null when the list is empty. Live gives
        // null even when ids are present.
        assertEquals("de_descriptive_0", utils.getInitialAudioTrackId(content(VideoType.VOD), ids));
        assertNull(utils.getInitialAudioTrackId(content(VideoType.VOD), ImmutableList.of()));
        assertNull(utils.getInitialAudioTrackId(content(VideoType.Live), ids));
    }
}
