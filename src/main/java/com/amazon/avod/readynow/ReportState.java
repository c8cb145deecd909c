/*
 * Enumerates download, detail-page, playback and save states, and gives each one a fixed string
 * that is reported as its metric parameter.
 */
package com.amazon.avod.readynow;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

public enum ReportState implements MetricParameter {
    ENQUEUE_SUCCESS("STATE_DOWNLOAD_ENQUEUE_SUCCESS"),
    ENQUEUE_FAILURE("STATE_DOWNLOAD_ENQUEUE_FAILURE"),
    DOWNLOAD_IN_PROGRESS("STATE_DOWNLOAD_IN_PROGRESS"),
    DOWNLOAD_PAUSED("STATE_DOWNLOAD_PAUSED"),
    DOWNLOAD_CANCELED("STATE_DOWNLOAD_CANCELED"),
    DOWNLOAD_FAILED("STATE_DOWNLOAD_FAILED"),
    DOWNLOAD_SUCCESS("STATE_DOWNLOAD_SUCCESS"),
    OPEN_DETAIL_PAGE("STATE_LOCKED_FOR_UI"),
    /**
     * This reports the same string as DOWNLOAD_SUCCESS, so the two states cannot be told apart in
     * reported metrics.
     */
    CLOSE_DETAIL_PAGE("STATE_DOWNLOAD_SUCCESS"),
    START_PLAYBACK("STATE_START_CONSUMPTION"),
    PAUSE_PLAYBACK("STATE_STOP_CONSUMPTION"),
    CLOSE_PLAYBACK("STATE_COMPLETE_CONSUMPTION"),
    START_SAVE("STATE_START_SAVE"),
    SAVE_SUCCESS("STATE_SAVE_SUCCESS"), 
    SAVE_FAILURE("STATE_SAVE_FAILURE"), ;

    @Nonnull
    public final String mName;

    private ReportState(@Nonnull final String name) {
        mName = name;
    }

    @Override
    public String toReportableString() {
        return mName;
    }
}
