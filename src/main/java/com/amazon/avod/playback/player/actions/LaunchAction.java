/*
 * Bundles what a LaunchPlayback action needs: display settings, a DRM scheme, a renderer scheme
 * type, a DASH flag and an offline key id. The constructor null-checks the display settings, DRM
 * scheme and renderer scheme type, so only the offline key id can be null afterwards.
 */
package com.amazon.avod.playback.player.actions;

import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LaunchAction extends Action {
    public final VideoRenderingSettings mDisplaySettings;
    public final DrmScheme mDrmScheme;
    public final boolean mIsDash;
    public final String mOfflineKeyId;
    public final RendererSchemeType mRendererSchemeType;

    public LaunchAction(@Nonnull VideoRenderingSettings displaySettings, @Nullable String offlineKeyId, @Nonnull DrmScheme drmScheme, @Nonnull RendererSchemeType rendererSchemeType, boolean isDash) {
        this.mDisplaySettings = Objects.requireNonNull(displaySettings);
        // Stored without any check, so readers of this field must handle null.
        this.mOfflineKeyId = offlineKeyId;
        // Guava's checkNotNull puts the given name into the exception message, which the bare
        // requireNonNull above does not.
        this.mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        this.mRendererSchemeType = Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        this.mIsDash = isDash;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.LaunchPlayback;
    }
}
