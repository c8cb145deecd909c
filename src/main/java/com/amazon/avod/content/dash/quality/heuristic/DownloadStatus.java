/*
 * Outcomes of a fragment download, each with a fixed integer code; MaxDownloadStatus's code 8
 * equals the number of statuses before it.
 */
package com.amazon.avod.content.dash.quality.heuristic;

public enum DownloadStatus {
    Success(0),
    Timeout(1),
    Failed(2),
    NoMoreSpace(3),
    PartSuccess(4),
    EndOfStream(5),
    Existing(6),
    Cancelled(7),
    MaxDownloadStatus(8);
    
    public final int mStatusCode;

    private DownloadStatus(int statusCode) {
        this.mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return this.mStatusCode;
    }
}
