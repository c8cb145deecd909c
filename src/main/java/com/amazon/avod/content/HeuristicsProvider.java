package com.amazon.avod.content;

import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.media.playback.ContentType;

import java.util.Map;

/**
 * Creates the heuristics (bitrate and download decisions) of a content session.
 */
public interface HeuristicsProvider {
    /**
     * @param heuristicsSettings settings sent by the service for this session, which may override
     *                           the local ones
     */
    Heuristics get(ContentType contentType, Map<String, String> heuristicsSettings);
}
