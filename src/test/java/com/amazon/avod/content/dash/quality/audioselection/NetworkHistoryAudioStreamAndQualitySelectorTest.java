/*
 * Feeds three audio streams to NetworkHistoryAudioStreamAndQualitySelector along with a wifi
 * network history. It checks which stream comes first in the selection with no cap, with a 150,000
 * bps cap and with no history.
 */
package com.amazon.avod.content.dash.quality.audioselection;

import static org.junit.Assert.assertSame;

import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/** The audio stream is chosen from the bandwidth history of the current network. */
public class NetworkHistoryAudioStreamAndQualitySelectorTest {
    /**
     * Returns a proxy of the interface in which every method answers with the map entry for its
     * name, or null for names not in the map.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(final Class<T> type, final Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.get(method.getName()));
    }

    /**
     * Builds a stream with a single audio quality level whose bitrate is topBitrate.
     */
    private static StreamIndex stream(final int topBitrate) {
        final AudioQualityLevel quality = fake(AudioQualityLevel.class, ImmutableMap.of("getBitrate", topBitrate));
        return fake(StreamIndex.class, ImmutableMap.of("getSortedQualityLevels", new AudioQualityLevel[] {quality}));
    }

    /**
     * Always reports a network named wifi with the given history, which may be null, and ignores
     * network info updates.
     */
    private static NetworkHistoryManager history(final NetworkHistory networkHistory) {
        return new NetworkHistoryManager() {
            @Override
            public void setNetworkInfo(final int totalBytesSatisfied, final ByteBuffer buffer,
                                       final long startNanoSeconds, final long endNanoSeconds) {
            }

            @Override
            public String getCurrentNetworkName() {
                return "wifi";
            }

            @Override
            public NetworkHistory getCurrentNetworkHistory() {
                return networkHistory;
            }
        };
    }

    @Test
    public void picksTheHighestStreamTheHistoryAffords() {
        // Budget: (1,000,000 - 1.5 x 200,000) x 0.3 = 210,000 bps.
        final HeuristicsPlaybackConfig config = fake(HeuristicsPlaybackConfig.class, ImmutableMap.of(
                "getAudioTransferSpeedVariationFactorToTransferSpeedSharePair", new double[][] {{1.5, 0.3}}));
        // Zero average and deviation from the heuristics leave the network history as the only
        // source of bandwidth.
        final Heuristics heuristics = fake(Heuristics.class, ImmutableMap.of("getHeuristicsPlaybackConfig", config,
                "getBandwidthAverageBytesPerSecond", 0L, "getBandwidthStandardDeviationBytesPerSecond", 0L));
        // The streams are listed lowest first, and the expected stream is picked out by index.
        final List<StreamIndex> streams = ImmutableList.of(stream(96_000), stream(192_000), stream(384_000));
        // The values 1,000,000 and 200,000 here are the figures used in the budget above.
        final NetworkHistory wifi = new NetworkHistory("wifi", 0, null, 1_000_000L, 200_000L);

        // 96,000 and 192,000 fit under 210,000 but 384,000 does not, so the 192,000 stream at
        // index 1 comes first.
        assertSame(streams.get(1), new NetworkHistoryAudioStreamAndQualitySelector(history(wifi), heuristics,
                Integer.MAX_VALUE).select(streams).get(0).mStreamIndex);
        // The cap wins over the history; with no history nothing fits and the lowest stream is taken.
        assertSame(streams.get(0), new NetworkHistoryAudioStreamAndQualitySelector(history(wifi), heuristics,
                150_000).select(streams).get(0).mStreamIndex);
        // history(null) makes getCurrentNetworkHistory return null, so no budget can be taken from
        // it.
        assertSame(streams.get(0), new NetworkHistoryAudioStreamAndQualitySelector(history(null), heuristics,
                Integer.MAX_VALUE).select(streams).get(0).mStreamIndex);
    }
}
