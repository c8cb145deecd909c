/*
 * Shows live player metrics as an on-screen text overlay. showDiagnosticInfoString lazily adds a
 * TextView to the anchor view and makes it visible. Each onMetricsAvailable callback posts a task
 * to the main looper that rewrites that text with the metrics string and the name of the domain
 * the vending machine currently returns. Posting through the main-thread handler keeps view
 * changes on the UI thread whichever thread delivers the metrics.
 */
package com.amazon.avod.playback.sye.diagnostics;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.playback.sye.SyeDomainVendingMachine;
import com.amazon.avod.playback.sye.statistics.MetricsListener;
import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.ISyeMetrics;

import java.util.Locale;

public class SyeDiagnosticsController extends BaseDiagnosticsController implements DiagnosticsController, MetricsListener {
    /**
     * Bound to the context's main looper, so posted updates touch the views on the UI thread.
     */
    public final Handler mUiHandler;
    /**
     * Read on every metrics update, so the overlay shows whichever domain is current when the task
     * runs, not the one at construction.
     */
    public SyeDomainVendingMachine mSyeDomainVendingMachine;

    public SyeDiagnosticsController(Context context, SyeDomainVendingMachine syeDomainVendingMachine) {
        mUiHandler = new Handler(context.getMainLooper());

        Preconditions.checkNotNull(syeDomainVendingMachine, "syeDomainVendingMachine");
        mSyeDomainVendingMachine = syeDomainVendingMachine;
    }

    @Override
    public void onMetricsAvailable(final ISyeMetrics metrics, final int currentPts, final int segmentStartPts,
                                   final VideoResolution currentVideoResolution, final Integer currentBitrate,
                                   final VideoResolution maxVideoResolution) {
        // Both the metrics string and the domain name are read when the posted task runs, not when
        // the callback fires.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the update while no text view exists yet, so metrics that arrive before
                // the overlay is created are not shown.
                if (mDiagnosticText != null) {
                    mDiagnosticText.setText(String.format(Locale.US, "%s | CDN:%s",
                            metrics.toString(), mSyeDomainVendingMachine.currentSyeDomain().syeDomain.getName()
                            )
                    );
                }
            }
        });
    }

    @Override
    public void showDiagnosticInfoString() {
        // Acts only when an anchor view is set and the overlay is not already enabled; repeated
        // calls do nothing while the flag stays true.
        if (!mDiagnosticInfoStringEnabled && mAnchorView != null) {
            // create the diagnostics text view if needed
            if (mAnchorView.indexOfChild(mDiagnosticText) == -1) {
                mDiagnosticText = new TextView(mAnchorView.getContext());
                mAnchorView.addView(mDiagnosticText);
                mDiagnosticText.setTextColor(Color.WHITE);
                mDiagnosticText.setBackgroundColor(Color.parseColor("#AA000000"));
            }

            if (mDiagnosticText != null) {
                mDiagnosticText.invalidate();
                mDiagnosticText.setVisibility(View.VISIBLE);
            }
            mDiagnosticInfoStringEnabled = true;
        }
    }
}
