/*
 * Shows the diagnostics overlay line for an image player. It acts only when an anchor view and a
 * video specification are present and the overlay string is not already enabled, and it reports
 * the image resolution, its MIME type and whether its URL is local.
 */
package com.amazon.avod.media.playback.image;

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;
import com.amazon.avod.media.framework.util.UrlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Class that manages the diagnostics overlay for a {@link ImageVideoPlayer}.
 */
public class ImageVideoPlayerDiagnosticsController extends BaseDiagnosticsController {

    @Override
    public void showDiagnosticInfoString() {
        if (mDiagnosticInfoStringEnabled
               || mAnchorView == null
               || mSpecification == null)
        {
            return;
        }

        boolean isCached = false;

        try {
            // A malformed URL leaves Cached as false instead of failing the overlay.
            isCached = (UrlUtils.isLocal(new URL(mSpecification.mUrl)));
        } catch (final MalformedURLException e) {
            // no-op
        }

        showDiagnosticInfoString(String.format(Locale.US, "Resolution: %dx%d,  MimeType: %s, Cached: %s",
                mSpecification.mAttributes.mResolution.getWidth(),
                mSpecification.mAttributes.mResolution.getHeight(),
                mSpecification.mMimeType,
                isCached));
    }
}
