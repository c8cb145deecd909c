/*
 * Checks that subtitle XML read from a file or a stream becomes timed cues with their text, region
 * and style. Cues whose times are not clock times, or that end before they begin, are dropped.
 * Stream times are moved by the two given offsets. A cue naming an unknown style keeps its text
 * without a style, and a region laid out by a nested style keeps its origin and extent.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** DFXP subtitles read from a downloaded file into timed cues with their styles and regions. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleParserTest {
    /**
     * Four cues: a valid one with a region, a style and a line break; one ending before it begins;
     * a valid one with a styled span; and one with offset times instead of clock times.
     */
    private static final String DFXP = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\">"
            + "<head><styling><style xml:id=\"s1\" tts:color=\"white\" tts:textAlign=\"center\"/></styling>"
            + "<layout><region xml:id=\"bottom\" style=\"s1\"/></layout></head>"
            + "<body><div>"
            + "<p begin=\"00:00:01.000\" end=\"00:00:03.500\" region=\"bottom\" style=\"s1\">Hello<br/>there</p>"
            + "<p begin=\"00:00:05.000\" end=\"00:00:04.000\">ends before it begins</p>"
            + "<p begin=\"00:00:06.250\" end=\"00:00:08.000\">Second <span style=\"s1\">cue</span></p>"
            + "<p begin=\"6s\" end=\"7s\">not a clock time</p>"
            + "</div></body></tt>";

    @Rule
    public final TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void fileIsParsedIntoTimedCuesAndBadTimesAreDropped() throws Exception {
        final File file = mFolder.newFile("en.dfxp");
        Files.write(file.toPath(), DFXP.getBytes(StandardCharsets.UTF_8));
        final Subtitle subtitle = new Subtitle("English", "en-US", "file://en.dfxp", "subtitle", "dialog", "DFXP", null, false);

        final SubtitleCollection cues = new SubtitleParser().parseXmlFile(file, subtitle);

        // Only the two valid cues are kept, in file order.
        assertEquals(2, cues.mSubtitleList.size());
        final SubtitleTextElement first = cues.mSubtitleList.get(0);
        // The br element becomes LINE_SEPARATOR between the two text runs.
        assertEquals("Hello" + SubtitleParser.LINE_SEPARATOR + "there", first.mSubtitleText);
        assertEquals(1000, first.mBeginTimeMillis);
        assertEquals(3500, first.mEndTimeMillis);
        assertEquals("bottom", cues.getRegionForElement(first).getId());
        assertEquals("s1", cues.getStyleForElement(first).getId());
        final SubtitleTextElement second = cues.mSubtitleList.get(1);
        // The span's text joins the paragraph's text with the space kept, and the span's style
        // becomes the cue's one text style.
        assertEquals("Second cue", second.mSubtitleText);
        assertEquals(6250, second.mBeginTimeMillis);
        assertEquals(1, second.mTextStyles.size());

        // 2000 falls inside 1000 to 3500. 8000, the second cue's end, still finds that cue, so a
        // search at the end time counts as inside.
        assertEquals(first, cues.subtitleSearch(2000).get(0));
        assertEquals(second, cues.subtitleSearch(8000).get(0));
        // 4500 lies between the first cue's end and the second cue's start, so nothing is found.
        assertTrue(cues.subtitleSearch(4500).isEmpty());
        // A result of -1 from parseTime marks a time that is not a clock time like 00:00:06.250.
        assertEquals(-1, SubtitleParser.parseTime("6s"));
    }

    @Test
    public void streamTimesAreShiftedAndRebasedOnTheFirstCue() throws Exception {
        final SubtitleCollection cues = new SubtitleParser().parseXmlStream(
                new ByteArrayInputStream(DFXP.getBytes(StandardCharsets.UTF_8)), 1000, 500);

        // The first cue starts at the sync-sample delay plus the shift; later cues keep their distance to it.
        assertEquals(1500, cues.mSubtitleList.get(0).mBeginTimeMillis);
        // Traced: the first cue begins at 1000 in the XML and becomes 1000 plus 500, which is
        // 1500. Every time then moves by 500: its end goes from 3500 to 4000, and the second cue
        // goes from 6250 to 6750 and from 8000 to 8500.
        assertEquals(4000, cues.mSubtitleList.get(0).mEndTimeMillis);
        assertEquals(6750, cues.mSubtitleList.get(1).mBeginTimeMillis);
        assertEquals(8500, cues.mSubtitleList.get(1).mEndTimeMillis);
    }

    @Test
    public void cueNamingAnUnknownStyleIsKeptWithoutAStyle() throws Exception {
        // The style id missing is defined nowhere, since this document has no head.
        final String dfxp = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
                + "<p begin=\"00:00:01.000\" end=\"00:00:02.000\" style=\"missing\">Hello</p>"
                + "</div></body></tt>";
        final File file = mFolder.newFile("fr.dfxp");
        Files.write(file.toPath(), dfxp.getBytes(StandardCharsets.UTF_8));
        final Subtitle subtitle = new Subtitle("French", "fr-FR", "file://fr.dfxp", "subtitle", "dialog", "DFXP", null, false);

        final SubtitleCollection cues = new SubtitleParser().parseXmlFile(file, subtitle);

        assertEquals(1, cues.mSubtitleList.size());
        assertEquals("Hello", cues.mSubtitleList.get(0).mSubtitleText);
        // The cue survives with its text and a null style element instead of failing the parse.
        assertNull(cues.mSubtitleList.get(0).mStyleElement);
    }

    @Test
    public void regionLaidOutByANestedStyleIsKeptWithItsLayout() throws Exception {
        // The region has no style attribute; its origin and extent come from the style element
        // nested inside it.
        final String ttml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\">"
                + "<head><layout><region xml:id=\"top\"><style tts:origin=\"10% 5%\" tts:extent=\"80% 20%\"/></region></layout></head>"
                + "<body><div><p begin=\"00:00:01.000\" end=\"00:00:02.000\" region=\"top\">Hello</p></div></body></tt>";
        final File file = mFolder.newFile("ja.ttml");
        Files.write(file.toPath(), ttml.getBytes(StandardCharsets.UTF_8));
        final Subtitle subtitle = new Subtitle("Japanese", "ja-JP", "file://ja.ttml", "subtitle", "dialog", "TTMLv2", null, false);

        final SubtitleCollection cues = new SubtitleParser().parseXmlFile(file, subtitle);

        final SubtitleRegionElement region = cues.getRegionForElement(cues.mSubtitleList.get(0));
        assertEquals("top", region.getId());
        // Origin 10% 5% and extent 80% 20% are compared as parsed dimensions, not as strings.
        assertEquals(Dimension.from("10% 5%"), region.getOrigin());
        assertEquals(Dimension.from("80% 20%"), region.getExtent());
    }
}
