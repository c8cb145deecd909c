package com.amazon.avod.media.playback;

import android.widget.RelativeLayout;

public final class _$$Lambda$ViewFillingVideoPlayer$fGWQlK2O6xoPphwbX3bHDpT8gSM implements Runnable {
    public final ViewFillingVideoPlayer f$0;

    public _$$Lambda$ViewFillingVideoPlayer$fGWQlK2O6xoPphwbX3bHDpT8gSM(ViewFillingVideoPlayer viewFillingVideoPlayer) {
        this.f$0 = viewFillingVideoPlayer;
    }

    @Override
    public final void run() {
        ViewFillingVideoPlayer viewFillingVideoPlayer = this.f$0;
        // Both -1 values are MATCH_PARENT, so the layout fills the parent in each direction.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        // Index 0 places the layout behind every child the parent view already holds.
        viewFillingVideoPlayer.mRenderingSettings.getParentView().addView(viewFillingVideoPlayer.mRelativeLayout, 0, layoutParams);
    }
}
