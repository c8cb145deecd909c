package com.amazon.avod.media.playback;

public final class _$$Lambda$ViewFillingVideoPlayer$ZrgIWA7EhaXGlgw8G4eCLuvpi4E implements Runnable {
    public final ViewFillingVideoPlayer f$0;

    public _$$Lambda$ViewFillingVideoPlayer$ZrgIWA7EhaXGlgw8G4eCLuvpi4E(ViewFillingVideoPlayer viewFillingVideoPlayer) {
        this.f$0 = viewFillingVideoPlayer;
    }

    @Override
    public final void run() {
        // Detaches the player's layout from the parent view held by the rendering settings. This
        // undoes the add step.
        this.f$0.mRenderingSettings.getParentView().removeView(this.f$0.mRelativeLayout);
    }
}
