package com.amazon.avod.media.playback;

import android.graphics.Color;
import android.widget.RelativeLayout;

public final class _$$Lambda$ViewFillingVideoPlayer$k9vY7noEdWcf6rsz3QFBbRY_F9I implements Runnable {
    public final ViewFillingVideoPlayer f$0;

    public _$$Lambda$ViewFillingVideoPlayer$k9vY7noEdWcf6rsz3QFBbRY_F9I(ViewFillingVideoPlayer viewFillingVideoPlayer) {
        this.f$0 = viewFillingVideoPlayer;
    }

    @Override
    public final void run() {
        ViewFillingVideoPlayer viewFillingVideoPlayer = this.f$0;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        // An opaque black backdrop shows wherever the video does not cover the layout.
        viewFillingVideoPlayer.mBackgroundView.setBackgroundColor(Color.argb(255, 0, 0, 0));
        // Adding a view that already has a parent throws, so this check lets the runnable run more
        // than once.
        if (viewFillingVideoPlayer.mBackgroundView.getParent() == null) {
            // Index 0 keeps the backdrop beneath the layout's other children.
            viewFillingVideoPlayer.mRelativeLayout.addView(viewFillingVideoPlayer.mBackgroundView, 0, layoutParams);
        }
    }
}
