/*
 * Parses JSON shaped like the native client's output into stream, frontend, metrics and caption
 * models. It also round-trips audio and closed-caption settings through their JSON. The tests
 * check mapped enum values, rejected or incomplete input, and which fields the settings write.
 */
package com.valvovik.sye.syeClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.captions.json.JsonCaptionData;
import com.valvovik.sye.syeClient.audio.SyeAudioCodec;
import com.valvovik.sye.syeClient.audio.SyeAudioSettings;
import com.valvovik.sye.syeClient.audio.SyeAudioTrackSwitchMode;
import com.valvovik.sye.syeClient.closedCaptions.CCType;
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings;
import com.valvovik.sye.syeClient.generated.enums.GeneratedAudioCodec;
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity;
import com.valvovik.sye.syeClient.metrics.SyeMetrics;
import com.valvovik.sye.syeClient.status.SyeFrontendInfo;
import com.valvovik.sye.syeClient.video.SyeVideoCodec;
import com.valvovik.sye.syeClient.video.SyeVideoStreamInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The JSON the native client sends, parsed into the client's models, and the settings it reads back. */
@RunWith(RobolectricTestRunner.class)
public class SyeClientModelsTest {
    @Test
    public void streamFrontendAndMetricsJsonParse() throws Exception {
        SyeVideoStreamInfo stream = SyeVideoStreamInfo.parseJson(
                "{\"codec\":2,\"width\":1920,\"height\":1080,\"framerateNum\":30000,\"framerateDen\":1001,\"bitrate\":6000000}");
        // Codec 2 maps to HEVC; height and bitrate are read as given.
        assertEquals(SyeVideoCodec.HEVC, stream.getCodec());
        assertEquals(1080, stream.getHeight());
        assertEquals(6000000, stream.getBitrate());
        // A codec number with no mapping, here 3, is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SyeVideoStreamInfo.parseJson(
                "{\"codec\":3,\"width\":1,\"height\":1,\"framerateNum\":1,\"framerateDen\":1,\"bitrate\":1}"));
        // A body missing the size, rate and bitrate fields fails with some RuntimeException; the
        // test does not pin the subtype.
        assertThrows(RuntimeException.class, () -> SyeVideoStreamInfo.parseJson("{\"codec\":1}"));

        // The literal JSON null parses to a null object instead of throwing.
        assertNull(SyeFrontendInfo.parseJson("null"));
        // The comparison uses equals, so the model matches by its domain name and url.
        assertEquals(new SyeFrontendInfo("eu", "https://frontend"),
                SyeFrontendInfo.parseJson("{\"domainName\":\"eu\",\"url\":\"https://frontend\"}"));

        JSONObject metrics = new JSONObject();
        for (String key : Arrays.asList("roundtripMillis", "bitrateTotal", "bytesReceived", "packetsReceived",
                "packetsRetransmitReceived", "packetsLost", "packetsInvalid", "audioDropoutMillis", "videoFramesDropped",
                "videoFramesDamaged", "videoDecodeFailures", "videoDivergenceMillis", "videoFramesReceived",
                "thumbnailsReceived", "notificationsReceived")) {
            // Every listed counter gets 7, so no field is missing when the metrics are parsed.
            metrics.put(key, 7);
        }
        // packetsLost is then overwritten with the text 42, checking that a numeric string is read
        // as a long.
        metrics.put("egressEndpoint", "egress-1").put("pitcherGroup", "g").put("packetsLost", "42");
        SyeMetrics parsed = new SyeMetrics(metrics.toString());
        assertEquals(42L, parsed.getPacketsLost());
        // The toString output is itself parseable JSON that keeps the egress endpoint.
        assertEquals("egress-1", new SyeMetrics(parsed.toString()).getEgressEndpoint());
    }

    @Test
    public void captionFrameParses() {
        String token = "{\"bgColor\":0,\"bgOpacity\":0,\"end\":5,\"fontStyle\":0,\"pos\":2,\"rowSubString\":\"Hello\","
                + "\"textColor\":16777215,\"textEdgeColor\":0,\"textEdgeStyle\":0,\"textItalics\":false,"
                + "\"textOpacity\":0,\"textUnderline\":true}";
        String window = "{\"area\":{\"w\":640,\"h\":80,\"x\":10,\"y\":400},\"ax\":0,\"ay\":0,\"borderColor\":0,"
                + "\"borderStyle\":0,\"ch\":40,\"cw\":20,\"fillColor\":0,\"fillOpacity\":2,\"fontHeight\":32,"
                + "\"justification\":2,\"rows\":[[" + token + "]]}";
        String frame = "{\"baseHeight\":720,\"baseWidth\":1280,\"localDisplayTime\":99,\"safeArea\":{\"w\":1,\"h\":1,"
                + "\"x\":0,\"y\":0},\"service\":1,\"windows\":[" + window + "]}";
        JsonCaptionData caption = new JsonCaptionData(frame);
        assertEquals(CCType.DTVCC, caption.getType());
        // The duration is taken from localDisplayTime, here 99.
        assertEquals(99L, caption.getDuration());
        assertFalse(caption.isEmpty());
        JsonCaptionData.CaptionFrame.CaptionWindow parsed = caption.getFrame().getWindows().get(0);
        // fillOpacity 2 maps to Translucent, the same number the closed-caption settings write for
        // it below.
        assertEquals(Opacity.Translucent, parsed.getFillOpacity());
        assertEquals("Hello", parsed.getRows().get(0).getTokens().get(0).getText());
        // With the windows list emptied, the caption counts as empty.
        assertTrue(new JsonCaptionData(frame.replace("[" + window + "]", "[]")).isEmpty());
    }

    @Test
    public void settingsRoundTripAndOverrideFlags() {
        SyeAudioSettings settings = new SyeAudioSettings(2, 128000, "en", SyeAudioCodec.EC3,
                SyeAudioTrackSwitchMode.NewPlay, Arrays.asList(GeneratedAudioCodec.AAC, GeneratedAudioCodec.EC3), 6, 1L);
        // Rebuilding from toJson keeps the preferred codec, the switch mode, the order of the
        // codec list and the channel count.
        SyeAudioSettings read = new SyeAudioSettings(settings.toJson());
        assertEquals(SyeAudioCodec.EC3, read.getPreferredCodec());
        assertEquals(SyeAudioTrackSwitchMode.NewPlay, read.getSwitchMode());
        assertEquals(Arrays.asList(GeneratedAudioCodec.AAC, GeneratedAudioCodec.EC3), read.getSupportedCodecs());
        assertEquals(6, read.getMaxChannels());

        SyeDTVCCSettings cc = new SyeDTVCCSettings();
        // A new settings object writes no fields at all.
        assertEquals("{}", cc.toJson());
        cc.setTextColor(255);
        cc.setTextOpacity(Opacity.Translucent);
        // Only the fields that were set are written, with the opacity as its number.
        assertEquals("{\"textColor\":255,\"textOpacity\":2}", cc.toJson());
        // The copy constructor carries over exactly the fields that were set on the source.
        assertEquals(cc.toJson(), new SyeDTVCCSettings(cc).toJson());
    }
}
