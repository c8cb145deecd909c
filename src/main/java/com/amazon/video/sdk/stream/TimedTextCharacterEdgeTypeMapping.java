/*
 * Pairs each subtitle character edge style with the EdgeRenderer edge type of the same name. A
 * style chosen through the public API can then be turned into the type that the renderer
 * understands.
 */
package com.amazon.video.sdk.stream;

import com.amazon.avod.playbackclient.subtitle.views.util.EdgeRenderer;

public enum TimedTextCharacterEdgeTypeMapping {
    NONE(EdgeRenderer.EdgeType.NONE),
    RAISED(EdgeRenderer.EdgeType.RAISED),
    DEPRESSED(EdgeRenderer.EdgeType.DEPRESSED),
    UNIFORM(EdgeRenderer.EdgeType.UNIFORM),
    LEFT_DROP_SHADOW(EdgeRenderer.EdgeType.LEFT_DROP_SHADOW),
    RIGHT_DROP_SHADOW(EdgeRenderer.EdgeType.RIGHT_DROP_SHADOW);

    TimedTextCharacterEdgeTypeMapping(EdgeRenderer.EdgeType edgeType) {
        this.edgeType = edgeType;
    }

    public final EdgeRenderer.EdgeType edgeType;
}
