/*
 * Maps each text edge style to an action that draws it on a TextView through its shadow layer. A
 * caller looks up a preset's EdgeType in EDGE_TO_ACTION_MAP and calls renderEdge on the result;
 * each action sets a fixed blur radius, x and y offset and color.
 */
package com.amazon.avod.playbackclient.subtitle.views.util;

import android.graphics.Color;
import android.widget.TextView;

import com.amazon.avod.util.Preconditions2;
import com.google.common.collect.ImmutableMap;

/**
 * Class related to rendering edges for subtitles. This class is intended to contain the code to apply the correct TextEdge type
 * using the TextView's shadow properties.
 */
public class EdgeRenderer {
    public static final ImmutableMap<EdgeType, EdgeRenderAction> EDGE_TO_ACTION_MAP;

    static {
        EDGE_TO_ACTION_MAP = new ImmutableMap.Builder<EdgeType, EdgeRenderAction>()
                .put(EdgeType.NONE, new NoEdgeRenderAction())
                .put(EdgeType.RAISED, new RaisedEdgeRenderAction())
                .put(EdgeType.DEPRESSED, new DepressedEdgeRenderAction())
                .put(EdgeType.UNIFORM, new UniformEdgeRenderAction())
                .put(EdgeType.LEFT_DROP_SHADOW, new LeftDropShadowRenderAction())
                .put(EdgeType.RIGHT_DROP_SHADOW, new RightDropShadowRenderAction())
                .build();
        // every EdgeType must have an action
        Preconditions2.checkFullKeyMapping(EdgeType.class, EDGE_TO_ACTION_MAP);
    }

    /**
     * All possible options for how an edge around the text is rendered.
     */
    public enum EdgeType {NONE, RAISED, DEPRESSED, UNIFORM, LEFT_DROP_SHADOW, RIGHT_DROP_SHADOW}

    public static class NoEdgeRenderAction implements EdgeRenderAction {
        /**
         * The constructors are private, so these stateless actions are built only here for the
         * map, and callers reuse those shared instances.
         */
        private NoEdgeRenderAction() {}

        @Override
        public void renderEdge(final TextView textView) {
            // no shadow, so leave the shadow layer unset
        }
    }

    public static class RaisedEdgeRenderAction implements EdgeRenderAction {
        private RaisedEdgeRenderAction() {}

        @Override
        public void renderEdge(final TextView textView) {
            // A white glow offset one pixel up and left with a 0.6 blur lights the top-left edges,
            // so the text reads as raised.
            textView.setShadowLayer(0.6f, -1f, -1f, Color.WHITE);
        }
    }

    public static class DepressedEdgeRenderAction implements EdgeRenderAction {
        private DepressedEdgeRenderAction() {}

        @Override
        public void renderEdge(final TextView textView) {
            // This is the same highlight as raised but offset one pixel down and right, so the
            // light falls on the opposite edges.
            textView.setShadowLayer(0.6f, 1f, 1f, Color.WHITE);
        }
    }

    public static class UniformEdgeRenderAction implements EdgeRenderAction {
        private UniformEdgeRenderAction() {}

        @Override
        public void renderEdge(final TextView textView) {
            // A zero offset with a 4.0 blur spreads the white glow evenly around every glyph,
            // giving an outline rather than a directional shadow.
            textView.setShadowLayer(4.0f, 0f, 0f, Color.WHITE);
        }
    }

    public static class LeftDropShadowRenderAction implements EdgeRenderAction {
        private LeftDropShadowRenderAction() {}

        @Override
        public void renderEdge(final TextView textView) {
            // The negative dx moves the black shadow 3 pixels left and the positive dy moves it 3
            // pixels down; RightDropShadow differs only in the sign of dx.
            textView.setShadowLayer(1.5f, -3f, 3f, Color.BLACK);
        }
    }

    public static class RightDropShadowRenderAction implements EdgeRenderAction {
        private RightDropShadowRenderAction() {}

        @Override
        public void renderEdge(final TextView textView) {
            textView.setShadowLayer(1.5f, 3f, 3f, Color.BLACK);
        }
    }
}
