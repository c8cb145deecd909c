/*
 * Live singleton of the G2S2 graphs, with the same graphs and defaults as on-demand but read under
 * g2s2Live_ keys such as g2s2Live_timeOutGraph.
 */
package com.amazon.avod.dash.config.g2s2;

/**
 * The graphs of the G2S2 heuristics for live playback, set apart from the on-demand ones by their
 * setting keys.
 */
public class G2S2GraphConfigLive extends G2S2GraphConfigVOD {
    private static final G2S2GraphConfigLive INSTANCE = new G2S2GraphConfigLive();

    public static G2S2GraphConfigLive getInstance() {
        return INSTANCE;
    }

    private G2S2GraphConfigLive() {
        super("g2s2Live_");
    }
}
