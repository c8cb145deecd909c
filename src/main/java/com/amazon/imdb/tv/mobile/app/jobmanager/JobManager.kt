/*
 * Schedules single-run background work through WorkManager, and every request requires that device
 * storage is not low. A caller can build a tag with getRequestTag, then pass it to
 * scheduleOneTimeJob with a delay, a worker class and optional input data. That method enqueues
 * the request, logs it and counts it in a metric named after the tag.
 */
package com.amazon.imdb.tv.mobile.app.jobmanager

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger

import java.util.concurrent.TimeUnit

class JobManager(
  context: Context,
  val identityManager: IdentityManager,
  val metricsLogger: MetricsLogger
) {

  val workManager = WorkManager.getInstance(context)
  val workManagerConstraints = Constraints.Builder().setRequiresStorageNotLow(true).build()
  val logger by piiAwareLogger()

  fun getRequestTag(suffix: String, updateTime: Long): String {
    // For suffix "sync" and updateTime 5, this returns "imdb-tv-work-request_sync_5".
    return "$SUFFIX_TAG_REQUEST_WORK${suffix}_$updateTime"
  }

  fun scheduleOneTimeJob(
    tag: String,
    delayInMillis: Long,
    worker: Class<out ListenableWorker>,
    data: Data = Data.Builder().build()
  ) {
    val request = OneTimeWorkRequest.Builder(worker)
      .setConstraints(workManagerConstraints)
      .addTag(tag)
      .setInitialDelay(delayInMillis, TimeUnit.MILLISECONDS)
      .setInputData(data)
      .build()

    // Plain enqueue does not replace earlier work with the same tag, so repeated calls add
    // separate requests.
    workManager.enqueue(request)
    logger.debug("Scheduling one time job for $tag")
    metricsLogger.recordOECounterMetric("OneTimeJob-$tag")
  }

  companion object {
    private const val SUFFIX_TAG_REQUEST_WORK = "imdb-tv-work-request_"
  }
}
