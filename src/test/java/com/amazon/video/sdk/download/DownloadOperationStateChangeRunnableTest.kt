/*
 * Checks that DownloadOperationStateChangeRunnable moves a Pending download operation to Paused
 * for both the StartAfterPlayback and PauseUserTriggered transitions. The download singletons are
 * set up once, with test storage and a rights manager that does nothing. For each transition, the
 * test builds a queued download record and wraps it in a new DownloadOperationImpl. It checks that
 * the operation begins Pending, runs the runnable on the test thread, and checks the resulting
 * state.
 */
package com.amazon.video.sdk.download

import com.amazon.avod.acos.StorageHelper
import com.amazon.avod.acos.TestStorage
import com.amazon.avod.connectivity.NetworkConnectionManager
import com.amazon.avod.content.DownloadStoreType
import com.amazon.avod.http.ServiceClient
import com.amazon.avod.media.AudioFormat
import com.amazon.avod.media.framework.MediaSystemSharedDependencies
import com.amazon.avod.media.MediaQuality
import com.amazon.avod.userdownload.PlaybackDownloads
import com.amazon.avod.userdownload.UserDownloadLocation
import com.amazon.avod.userdownload.UserDownloadState
import com.amazon.avod.userdownload.internal.PlaybackDownloadSharedComponents
import com.amazon.avod.userdownload.internal.PlaybackDownloadsComponentFactory
import com.amazon.avod.userdownload.rights.NoOpRightsManager
import com.amazon.video.sdk.download.DownloadOperationStateChangeRunnable.DownloadOperationStateTransition
import com.amazon.video.sdk.player.ContentConfigData
import com.google.common.base.Optional
import com.google.common.base.Suppliers
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.MoreExecutors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A pending operation is paused, not deleted or started, by the pause transitions. */
@RunWith(RobolectricTestRunner::class)
class DownloadOperationStateChangeRunnableTest {
    @Test
    fun pendingOperationIsPausedByStartAfterPlaybackAndByUserPause() {
        val context = RuntimeEnvironment.getApplication()
        // Puts the storage helper into test mode before that same instance is passed into the
        // shared components below.
        TestStorage.initialize(StorageHelper.Holder.sInstance, context)
        val downloads = PlaybackDownloads()
        // Installed as the global instance before initialize, so code that reaches
        // PlaybackDownloads through its holder finds this object.
        PlaybackDownloads.Holder.sInstance = downloads
        downloads.initialize(PlaybackDownloadsComponentFactory(
            PlaybackDownloadSharedComponents(MediaSystemSharedDependencies.SingletonHolder.sInstance,
                NetworkConnectionManager.SingletonHolder.sInstance, ServiceClient.SingletonHolder.sInstance,
                StorageHelper.Holder.sInstance),
            Suppliers.ofInstance(NoOpRightsManager()), context))

        // Each transition gets a fresh record and operation, so the first transition's pause
        // cannot leave the second starting from Paused.
        for (transition in listOf(DownloadOperationStateTransition.StartAfterPlayback,
                DownloadOperationStateTransition.PauseUserTriggered)) {
            val builder = PlaybackDownloads.newBuilder("B00QUEUED")
            builder.mSessionContext = "session"
            builder.mStoragePath = context.filesDir
            builder.mRelativeStoragePath = Optional.absent()
            builder.mDownloadLocation = UserDownloadLocation.INTERNAL_STORAGE
            // The queued state is what the new operation is expected to report as Pending, as the
            // assertion after construction checks.
            builder.mState = UserDownloadState.QUEUED
            builder.mDownloadQuality = MediaQuality.HIGH
            builder.mAudioTrackIds = ImmutableList.of()
            builder.mAudioFormat = AudioFormat.STEREO
            builder.mAudioTrackMetadataList = ImmutableList.of()
            builder.mDownloadStoreType = DownloadStoreType.SINGLE_FILE
            // The library has the title queued, so the operation starts out Pending.
            val operation = DownloadOperationImpl(ContentConfigData("token", "B00QUEUED", null),
                DownloadQuality.High, null, null, 0.0, builder.build(), context,
                MoreExecutors.newDirectExecutorService(), PlaybackDownloadCentralChangeListener(),
                downloads.downloadManager)
            // Guards the starting point: if construction gave another state, the pause check below
            // would not test a Pending operation.
            assertEquals(DownloadOperationState.Pending, operation.currentState)

            // run() is called directly, and the operation was built with a direct executor
            // service, so work it hands to that executor also runs on this thread before the
            // assertion.
            DownloadOperationStateChangeRunnable(operation, transition, null, null).run()

            // The transition name is the failure message, showing which of the two transitions
            // left the operation in another state.
            assertEquals(transition.name, DownloadOperationState.Paused, operation.currentState)
        }
    }
}
