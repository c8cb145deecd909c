/*
 * Collapses the download layer's UserDownloadState into five public states, using the
 * WORK_NEEDED_STATES and COMPLETE_STATES groups, and logs the download manager's waiting causes
 * for a WAITING download.
 */
package com.amazon.video.sdk.download

import com.amazon.avod.userdownload.PlaybackDownloads
import com.amazon.avod.userdownload.UserDownloadState
import com.amazon.avod.util.DLog
import com.google.common.collect.ImmutableCollection
import java.util.Arrays

enum class DownloadedContentState {
    Downloading, Downloaded, Deleting, Deleted, Error;

    companion object {
        fun fromUserDownloadState(userDownloadState: UserDownloadState): DownloadedContentState {
            // Log why a waiting download is not progressing
            if (userDownloadState === UserDownloadState.WAITING) {
                // The causes are read from the process-wide PlaybackDownloads instance for logging
                // only and do not affect the result.
                val causes: ImmutableCollection<*> = PlaybackDownloads.getInstance().downloadManager.downloadWaitingCauses
                DLog.warnf("DownloadOperation WAITING due to cause: %s", Arrays.toString(causes.toTypedArray()))
            }

            // Branches are tested in order, so ERROR is matched before the group checks, and a
            // state that matches no branch throws UnsupportedOperationException.
            return when (userDownloadState) {
                UserDownloadState.ERROR -> Error
                in UserDownloadState.WORK_NEEDED_STATES -> Downloading
                in UserDownloadState.COMPLETE_STATES -> Downloaded
                UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETING -> Deleting
                UserDownloadState.DELETED -> Deleted
                else -> throw UnsupportedOperationException()
            }
        }
    }
}
