package com.amazon.avod.media.diagnostics;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;

/**
 * This class implements the basic diagnostics functionality. It keeps track of which diagnostic overlays are enabled
 * and shows the diagnostic information string in a {@link TextView} added to the anchor view taken from the
 * {@link VideoRenderingSettings}.
 */
public class BaseDiagnosticsController implements DiagnosticsController {
    
    /**
     * Taken from the rendering settings' parent view. It is null before setRenderingSettings and
     * after dispose, and the show, hide and dispose methods return early while it is null.
     */
    public ViewGroup mAnchorView;
    /**
     * Created on first show and added to the anchor. It is re-created on a later show if it is no
     * longer a child of the current anchor.
     */
    public TextView mDiagnosticText;
    public BandwidthScale mBandwidthScale;
    
    public boolean mIsCompactViewEnabled = false;
    public boolean mDiagnosticInfoStringEnabled = false;
    public boolean mDiagnosticGraphIsVisible = false;
    public boolean mDiagnosticCdnGraphEnabled = false;
    public boolean mQualityScoreGraphEnabled = false;
    public boolean mInternalStateVisible = false;
    public VideoSpecification mSpecification;

    @Override
    public void showDiagnosticInfoString() {
    }

    @Override
    public void hideDiagnosticInfoString() {
        if (!mDiagnosticInfoStringEnabled) {
            return;
        }
        if (mAnchorView == null) {
            return;
        }
        mDiagnosticText.setVisibility(View.GONE);
        mDiagnosticInfoStringEnabled = false;
    }

    @Override
    public boolean diagnosticInfoStringVisible() {
        return mDiagnosticInfoStringEnabled;
    }

    @Override
    public void showDiagnosticToast() {

    }

    @Override
    public void hideDiagnosticToast() {

    }

    @Override
    public void showQualityScoreGraph() {
        mQualityScoreGraphEnabled = true;
    }

    @Override
    public void hideQualityScoreGraph() {
        mQualityScoreGraphEnabled = false;
    }
    
    @Override
    public boolean qualityScoreGraphVisible() {
        return mQualityScoreGraphEnabled;
    }

    @Override
    public void showInternalState() {

    }

    @Override
    public void hideInternalState() {

    }

    @Override
    public boolean internalStateVisible() {
        return mInternalStateVisible;
    }
    
    @Override
    public void showDiagnosticGraph(final BandwidthScale scale, final boolean isCompactViewEnabled) {
        // Only records the scale and compact flag. DiagnosticsOverlayToggler takes a non-null
        // scale to mean there is a graph to move.
        mBandwidthScale = scale;
        mIsCompactViewEnabled = isCompactViewEnabled;
    }

    @Override
    public void hideDiagnosticGraph() {
    
    }

    @Override
    public boolean isCompactViewEnabled() {
        return mIsCompactViewEnabled;
    }

    @Override
    public BandwidthScale getBandwidthScale() {
        return mBandwidthScale;
    }
    
    @Override
    public void showDiagnosticCdnGraph() {
        mDiagnosticCdnGraphEnabled = true;
    }
    
    @Override
    public void hideDiagnosticCdnGraph() {
        mDiagnosticCdnGraphEnabled = false;
    }
    
    @Override
    public boolean diagnosticCdnGraphVisible() {
        return mDiagnosticCdnGraphEnabled;
    }

    @Override
    public boolean isEnabled() {
        // Always true, so DiagnosticsOverlayToggler will move overlays to and from this
        // controller.
        return true;
    }

    /**
     * Disposes of the {@link BaseDiagnosticsController}. This removes the diagnostics text box from the anchor view.
     */
    @Override
    public void dispose() {
        // Nothing to remove if no anchor was set or no text view was ever created.
        if (mAnchorView == null || mDiagnosticText == null) {
            return;
        }
        mAnchorView.removeView(mDiagnosticText);
        mAnchorView = null;
        mDiagnosticInfoStringEnabled = false;
    }

    /**
     * Sets the video rendering settings. The parent view of the settings is used as the anchor view.
     * <p>
     * @param videoRenderingSettings The {@link VideoRenderingSettings} used by the current player.
     */
    @Override
    public void setRenderingSettings(final VideoRenderingSettings videoRenderingSettings) {
        // Replaces any earlier anchor. The next show creates a text view for this anchor if the
        // current one is not its child.
        mAnchorView = videoRenderingSettings.getParentView();
    }

    /**
     * Shows the diagnostic information string. If already showing the string, this method will do nothing. This will
     * add a {@link TextView} to the anchor view if one does not already exist, but it will not add multiple
     * instances.
     * @param info The string that should be shown.
     */
    public void showDiagnosticInfoString(final String info) {
        // While the string is showing, a new info value is not applied. Hide first to change the
        // text.
        if (mDiagnosticInfoStringEnabled) {
            return;
        }
        // Without an anchor or with null info nothing is shown and the enabled flag stays false.
        if (mAnchorView == null || info == null) {
            return;
        }
        // indexOfChild gives -1 when the view is not a child, including when mDiagnosticText is
        // null. So the view is created on first use, and the anchor never gets a second copy.
        if (mAnchorView.indexOfChild(mDiagnosticText) == -1) {
            mDiagnosticText = new TextView(mAnchorView.getContext());
            mAnchorView.addView(mDiagnosticText);
        }
        mDiagnosticText.setText(info);
        mDiagnosticText.invalidate();
        mDiagnosticText.setVisibility(View.VISIBLE);
        mDiagnosticInfoStringEnabled = true;
    }
}
