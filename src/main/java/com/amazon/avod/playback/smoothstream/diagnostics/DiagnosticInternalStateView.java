/*
 * Inflates the internal-state panel into a given parent and, as a diagnostics listener, shows the
 * collector's current period id in it, or "None" when there is none.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.imdb.tv.mobile.app.R;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class DiagnosticInternalStateView implements DiagnosticUpdateListener {
    @Nonnull
    public final View mInternalStateView;
    public final TextView mPeriodIdView;

    public DiagnosticInternalStateView(@Nonnull Context context, @Nonnull ViewGroup root) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(root, "root");
        // Passing root attaches the layout to the parent, so inflate returns the parent and the
        // panel is found inside it by id.
        this.mInternalStateView = LayoutInflater.from(context).inflate(R.layout.player_internal_state, root).findViewById(R.id.internal_state);
        this.mPeriodIdView = (TextView) this.mInternalStateView.findViewById(R.id.internal_periodId);
    }

    public void setVisibility(int visibility) {
        // only VISIBLE (0) and GONE (8) are accepted
        Preconditions.checkState(visibility == 0 || visibility == 8);
        this.mInternalStateView.setVisibility(visibility);
    }

    @Override
    public void diagnosticDataUpdated(@Nonnull DiagnosticDataCollector diagnosticDataCollector) {
        String periodIdText = "None";
        Preconditions.checkNotNull(diagnosticDataCollector, "collector");
        StringBuilder builder = new StringBuilder().append("periodId: ");
        // The period id is read from DefaultDiagnosticDataCollector, which the interface does not
        // expose; any other collector type throws ClassCastException.
        String periodId = ((DefaultDiagnosticDataCollector) diagnosticDataCollector).mPeriodId;
        if (periodId != null) {
            periodIdText = periodId;
        }
        // An id of p1 shows "periodId: p1", and a null id shows "periodId: None".
        this.mPeriodIdView.setText(builder.append(periodIdText).toString());
    }
}
