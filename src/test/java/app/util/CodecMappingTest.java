/*
 * Checks how audio track JSON and audio preferences turn numeric codec values into API enums, how
 * API codecs map to engine audio formats, and how video input buffer sizes follow the codec. Each
 * assertion fixes one mapping, so a change in a table shows up here.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.media.MediaFormat;

import app.audio.AudioTrackInfo;
import app.media.format.VideoFormat;
import com.amazon.avod.media.AudioFormat;
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack;
import com.valvovik.sye.syeClient.audio.SyeAudioCodec;
import com.valvovik.sye.syeClient.audio.SyeAudioCodecProfile;
import com.valvovik.sye.syeClient.audio.SyeAudioPreferences;
import com.valvovik.sye.syeClient.generated.enums.GeneratedAudioCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Audio/video track models and the codec mapping rules between the client, the public API and the engine. */
@RunWith(RobolectricTestRunner.class)
public class CodecMappingTest {
    @Test
    public void audioTracksAndPreferencesMapCodecs() {
        // Codec 2 with profile 2 must read as EC3 Atmos and codec 1 as AAC. The track list keeps
        // the input order.
        List<ISyeAudioTrack> tracks = AudioTrackInfo.Parser.parseTracks("[{\"language\":\"en\",\"languageDescription\":"
                + "\"English\",\"codec\":2,\"codecProfile\":2,\"numChannels\":6},{\"language\":\"fr\","
                + "\"languageDescription\":\"French\",\"codec\":1,\"codecProfile\":1,\"numChannels\":2}]");
        assertEquals(2, tracks.size());
        assertEquals(SyeAudioCodec.EC3, tracks.get(0).getAudioCodec());
        assertEquals(SyeAudioCodecProfile.EC3_Atmos, tracks.get(0).getAudioCodecProfile());
        assertEquals("EC3", tracks.get(0).getCodecName());
        assertEquals(SyeAudioCodec.AAC, tracks.get(1).getAudioCodec());
        // Codec 5 has no mapping and is rejected.
        assertThrows(IllegalArgumentException.class, () -> AudioTrackInfo.Parser.parseTracks("[{\"language\":\"en\","
                + "\"languageDescription\":\"\",\"codec\":5,\"codecProfile\":0,\"numChannels\":2}]"));
        // An entry missing every field apart from language fails to parse.
        assertThrows(RuntimeException.class, () -> AudioTrackInfo.Parser.parseTracks("[{\"language\":\"en\"}]"));

        SyeAudioPreferences preferences = SyeAudioPreferences.parseJson("{\"language\":\"de\",\"codec\":1,\"channels\":2}");
        assertEquals(SyeAudioCodec.AAC, preferences.getCodec());
        // Writing preferences to JSON and reading them back keeps the codec.
        assertEquals(SyeAudioCodec.AAC, SyeAudioPreferences.parseJson(preferences.toJson()).getCodec());
        assertThrows(IllegalArgumentException.class,
                () -> SyeAudioPreferences.parseJson("{\"language\":\"de\",\"codec\":9,\"channels\":2}"));
    }

    @Test
    public void nullAudioTrackEntriesAreSkipped() {
        // A null array entry is dropped, so the French track moves to index 0.
        List<ISyeAudioTrack> tracks = AudioTrackInfo.Parser.parseTracks("[null,{\"language\":\"fr\","
                + "\"languageDescription\":\"French\",\"codec\":1,\"codecProfile\":1,\"numChannels\":2}]");
        assertEquals(1, tracks.size());
        assertEquals("fr", tracks.get(0).getLanguage());
    }

    @Test
    public void codecMappingRules() {
        assertEquals(SyeAudioCodec.AC3, CodecMappingKt.toSyeAudioCodec(GeneratedAudioCodec.fromValue(3)));
        // EC3 with Atmos maps to the 7.1 format. AC3 with no profile maps to 5.1, and AAC LC maps
        // to stereo.
        assertEquals(AudioFormat.AC_3_7_1, CodecMappingKt.fromSyeAudioCodec(SyeAudioCodec.EC3, SyeAudioCodecProfile.EC3_Atmos));
        assertEquals(AudioFormat.AC_3_5_1, CodecMappingKt.fromSyeAudioCodec(SyeAudioCodec.AC3, SyeAudioCodecProfile.Undefined));
        assertEquals(AudioFormat.STEREO, CodecMappingKt.fromSyeAudioCodec(SyeAudioCodec.AAC, SyeAudioCodecProfile.AAC_LC));

        // Input buffers: HEVC w*h*3/8, AVC rounded up to 16-pixel blocks *3/4, unknown size none.
        assertEquals(777600, new VideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1280, 720, 25f, 1920, 1080).getMaxInputSize());
        // 1920/16 = 120 blocks wide and 1080/16 = 67.5, rounded up to 68 high. That gives 8160
        // blocks of 256 pixels = 2088960, and 3/4 of that is 1566720.
        assertEquals(1566720, new VideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720, 25f, 1920, 1080).getMaxInputSize());
        // A maximum width of 0 means the size is unknown, so no input size is set.
        assertEquals(0, new VideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720, 25f, 0, 1080).getMaxInputSize());
    }
}
