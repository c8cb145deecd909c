/*
 * Builds the diagnostic overlay text for the current video specification: resolution, bitrate in
 * kilobits per second, MIME type, and whether the URL is local.
 */
package com.amazon.avod.media.playback.android;

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;
import com.amazon.avod.media.framework.util.UrlUtils;
import com.amazon.avod.util.DataUnit;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class AndroidVideoPlayerDiagnosticsController extends BaseDiagnosticsController {
    @Override
    public void showDiagnosticInfoString() {
        // Runs only when the info-string flag is false and both an anchor view and a specification
        // are set; otherwise it does nothing.
        if (!this.mDiagnosticInfoStringEnabled && this.mAnchorView != null && this.mSpecification != null) {
            boolean isCached = false;
            try {
                isCached = UrlUtils.isLocal(new URL(this.mSpecification.mUrl));
            } catch (MalformedURLException ignored) {
                // An unparsable URL is reported as not cached
            }
            // The long cast truncates the kilobit value to a whole number, and Locale.US keeps the
            // digits in ASCII form.
            showDiagnosticInfoString(String.format(Locale.US, "Resolution: %dx%d, Bitrate: %d kbps, Mime Type: %s, Cached: %s", new Object[]{Integer.valueOf(this.mSpecification.mAttributes.mResolution.getWidth()), Integer.valueOf(this.mSpecification.mAttributes.mResolution.getHeight()), Long.valueOf((long) DataUnit.BITS.toKiloBits(this.mSpecification.mAttributes.mBitrate.mRateBitsPerSecond)), this.mSpecification.mMimeType, Boolean.valueOf(isCached)}));
        }
    }
}
