/*
 * Single-method callback that applies edge rendering to the Android TextView it is given.
 */
package com.amazon.avod.playbackclient.subtitle.views.util;

import android.widget.TextView;

public interface EdgeRenderAction {
    void renderEdge(TextView textView);
}
