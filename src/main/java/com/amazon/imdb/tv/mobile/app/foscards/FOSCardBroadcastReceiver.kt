/*
 * Turns system and app broadcasts into work on library cards and continue-watching cards. Each
 * onReceive builds its dependencies from the application's Dagger component, then branches on the
 * intent action. Account removal and library removal schedule their work and return at once.
 * Continue-watching removal launches its removal and then carries on into the shared path. That
 * shared path is a background coroutine: it checks the directed id, PFM and COR against the
 * Marketplace and Country enums and the supported lists, then schedules JobManager workers or
 * syncs continue-watching cards. Periodic library sync is enqueued only when no work is already
 * tagged with the same tag and interval.
 */
package com.amazon.imdb.tv.mobile.app.foscards

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import com.amazon.imdb.tv.Country
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.CountryOfResidenceUnavailableException
import com.amazon.imdb.tv.identity.exceptions.PreferredMarketplaceUnavailableException
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.foscards.continuewatching.ContinueWatchingCardManager
import com.amazon.imdb.tv.mobile.app.foscards.library.worker.LibraryCardDeleteWorker
import com.amazon.imdb.tv.mobile.app.foscards.library.worker.LibraryCardEmptyParentWorker
import com.amazon.imdb.tv.mobile.app.foscards.library.worker.LibraryCardUpdateWorker
import com.amazon.imdb.tv.mobile.app.foscards.library.worker.RemoveFromLibraryHomeWorker
import com.amazon.imdb.tv.mobile.app.jobmanager.JobManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.slf4j.Logger

class FOSCardBroadcastReceiver : BroadcastReceiver() {

    val logger: Logger by piiAwareLogger()
    /**
     * Reassigned on every onReceive from fresh providers, so these lateinit fields are only
     * initialised once a broadcast has arrived.
     */
    lateinit var jobManager: JobManager
    lateinit var identityManager: IdentityManager
    lateinit var metricsLogger: MetricsLogger
    /**
     * Coroutines launched here are not tied to the receiver, so they keep running after onReceive
     * has returned.
     */
    private val coroutineScope = GlobalScope
    private val coroutineDispatcher = Dispatchers.IO
    lateinit var continueWatchingCardManager: ContinueWatchingCardManager

    override fun onReceive(context: Context, intent: Intent) {
        // Assumes the application is a MainApplication whose component is a DaggerAppComponent;
        // any other type throws ClassCastException here.
        val appComponent =
            ((context.applicationContext) as MainApplication).appComponent as DaggerAppComponent
        // A new JobManager is built per broadcast from the same identity manager and metrics
        // logger providers used for the fields below.
        jobManager = JobManager(
            appComponent.contextProvider.get(),
            appComponent.providesIdentityManagerProvider.get(),
            appComponent.metricsLoggerProvider.get()
        )
        identityManager = appComponent.providesIdentityManagerProvider.get()
        metricsLogger = appComponent.metricsLoggerProvider.get()
        continueWatchingCardManager = appComponent.providesContinueWatchingCardManagerProvider.get()
        logger.info("LibraryCardBroadcastReceiver intent received: $intent")

        // Only these three actions are handled before the identity checks; every other action goes
        // straight to the coroutine further down.
        when (intent.action) {
            "com.amazon.dcp.sso.action.account.removed" -> {
                logger.info("Scheduling a one time job to delete FOS Cards")
                metricsLogger.recordOECounterMetric("AccountRemovedBroadcast")

                // A zero delay asks for the deletion worker to run as soon as its constraints
                // allow.
                jobManager.scheduleOneTimeJob(
                    "delete-library-cards",
                    0L,
                    LibraryCardDeleteWorker::class.java
                )

                // delete continue watching cards as well
                coroutineScope.launch(coroutineDispatcher) {
                    // Runs off the main thread on the IO dispatcher, in parallel with the
                    // scheduled library deletion.
                    continueWatchingCardManager.removeAll()
                }
                return
            }

            "com.amazon.imdb.tv.mobile.app.continuewatching.REMOVE_ITEM_FROM_CONTINUE_WATCHING" -> {
                metricsLogger.recordOECounterMetric("RemoveContinueWatchingCardFromHomeBroadcast")

                // Null when the intent has no extras or no ContentId string, in which case only
                // the metric above is recorded.
                val contentId = intent.extras?.let {
                    it.getString("ContentId")
                }

                // This branch has no return, so after launching the removal, control continues
                // into the marketplace checks below.
                contentId?.let {
                    logger.info("Removing title from continue watching with contentId: $it")
                    coroutineScope.launch(coroutineDispatcher) {
                        continueWatchingCardManager.remove(it)
                    }
                }
            }

            "com.amazon.imdb.tv.mobile.app.library.REMOVE_ITEM_FROM_LIBRARY" -> {
                metricsLogger.recordOECounterMetric("RemoveFromHomeBroadcast")

                val contentId = intent.extras?.let {
                    it.getString("ContentId")
                }

                contentId?.let {
                    // The content id reaches RemoveFromLibraryHomeWorker as input Data under the
                    // same ContentId key.
                    val data = Data.Builder().putString("ContentId", it).build()
                    logger.info("Scheduling a one time job to remove title from home")
                    jobManager.scheduleOneTimeJob(
                        "remove-from-library",
                        0L,
                        RemoveFromLibraryHomeWorker::class.java,
                        data
                    )
                }
                return
            }
        }

        // Identity lookups and card work below run on the IO dispatcher, not on the broadcast
        // thread.
        coroutineScope.launch(coroutineDispatcher) {
            try {
                val customerId = identityManager.directedId
                // A null directed id ends the work here, before PFM or COR are read.
                if (customerId == null) {
                    metricsLogger.recordOECounterMetric("ReceivedBroadcastNoCustomerId")
                    return@launch
                }

                // Reading cor or pfm can throw the two exceptions caught at the bottom, which end
                // the coroutine with a logged error and a metric.
                val cor = identityManager.cor
                val pfm = identityManager.pfm

                logger.info("PFM from MAP is $pfm and COR from MAP is $cor")

                val marketplace: Marketplace? = Marketplace.values().firstOrNull {
                    it.obfuscatedMarketplaceId == pfm
                }

                val country: Country? = Country.values().firstOrNull {
                    it.corValue == cor
                }

                // Either lookup failing clears cards instead of just ignoring the intent.
                if (marketplace == null || country == null) {
                    logger.info("No matching Marketplace found for $pfm or no matching country found for $cor. Ignoring intent...")
                    metricsLogger.recordOECounterMetric("NoMatchingMarketplaceOrCountryFound")

                    // If the marketplace or cor is invalid, reset the cards:
                    // 1st, push an empty parent library card in case we got here after a refresh card intent
                    // 2nd, remove all existing continue watching cards
                    if (intent.action == "com.amazon.firecard.action.REFRESH_CARDS") {
                        // Only a refresh-cards intent gets an empty parent library card; every
                        // action that reaches this branch still removes all continue-watching
                        // cards below.
                        logger.info("Scheduling a one time job to push an empty parent card for Library Cards")
                        jobManager.scheduleOneTimeJob(
                            "push-empty-parent-library-card",
                            0L,
                            LibraryCardEmptyParentWorker::class.java
                        )
                    }

                    continueWatchingCardManager.removeAll()

                    return@launch
                }

                logger.info("PFM Marketplace: $marketplace and COR Country: $country")

                // A known marketplace and country are still rejected unless both appear in
                // MarketplaceUtil's supported sets.
                if (!MarketplaceUtil.SUPPORTED_MARKETPLACE.contains(marketplace) || !MarketplaceUtil.SUPPORTED_COUNTRIES.contains(
                        country
                    )
                ) {
                    metricsLogger.recordOECounterMetric("BroadcastFromUnsupportedMarketplace")
                    return@launch
                }

                // Actions not listed here, including continue-watching removal, do nothing further
                // once the checks pass.
                when (intent.action) {
                    // Package replacement and card refresh go through the periodic scheduler;
                    // account added, locale change and sync schedule a one-time update instead.
                    Intent.ACTION_MY_PACKAGE_REPLACED -> {
                        metricsLogger.recordOECounterMetric("MyPackageReplacedBroadcast")
                        updateLibraryCardsPeriodicJob()
                    }

                    "com.amazon.firecard.action.REFRESH_CARDS" -> {
                        metricsLogger.recordOECounterMetric("RefreshCardsBroadcast")
                        updateLibraryCardsPeriodicJob()
                        continueWatchingCardManager.sync()
                    }

                    "com.amazon.dcp.sso.action.account.added" -> {
                        metricsLogger.recordOECounterMetric("AccountAddedBroadcast")
                        updateLibraryCardsOneTimeJob()
                    }

                    Intent.ACTION_LOCALE_CHANGED -> {
                        metricsLogger.recordOECounterMetric("LocaleChangedBroadcast")
                        updateLibraryCardsOneTimeJob()
                    }

                    "com.amazon.intent.SYNC" -> {
                        metricsLogger.recordOECounterMetric("SyncBroadcast")
                        updateLibraryCardsOneTimeJob()
                        continueWatchingCardManager.sync()
                    }
                }
            } catch (preferredMarketplaceUnavailableException: PreferredMarketplaceUnavailableException) {
                // Only these two identity exceptions are caught; any other exception thrown inside
                // the coroutine is not handled here.
                logger.error(
                    "exception thrown when getting PFM from MAP, ignoring the intent...",
                    preferredMarketplaceUnavailableException
                )
                metricsLogger.recordOECounterMetric("PfmUnavailableInBroadcastReceiver")
            } catch (countryOfResidenceUnavailableException: CountryOfResidenceUnavailableException) {
                logger.error(
                    "exception thrown when getting COR from MAP, ignoring the intent",
                    countryOfResidenceUnavailableException
                )
                metricsLogger.recordOECounterMetric("CorUnavailableInBroadcastReceiver")
            }
        }
    }

    /**
     * Shares the sync-library-cards name with the periodic job but schedules a single run with no
     * delay.
     */
    private fun updateLibraryCardsOneTimeJob() {
        logger.info("Scheduling a one time job to update Library Cards")
        jobManager.scheduleOneTimeJob(
            "sync-library-cards",
            0L,
            LibraryCardUpdateWorker::class.java
        )
    }

    private fun updateLibraryCardsPeriodicJob() {
        val tag = "sync-library-cards"
        // The lookup tag combines the job tag with the 24-hour interval, so work scheduled with
        // another interval does not count as a match.
        val statuses = jobManager.workManager.getWorkInfosByTag(
            jobManager.getRequestTag(tag, PERIODIC_SYNC_TIME)
        )

        val isPeriodicJobScheduledBefore = try {
            // get() blocks on the WorkManager future; this is reached only from the IO coroutine.
            if (statuses.get().isNotEmpty()) {
                jobManager.logger.info("Same period job was scheduled before")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // Any failure in the lookup counts as not scheduled, so a new periodic request is
            // enqueued rather than skipped.
            jobManager.logger.error("Failed to check if same interval job was scheduled ${e.message}", e)
            jobManager.metricsLogger.recordOECounterMetric(
                "SameIntervalScheduledException_${e.javaClass.simpleName}"
            )
            false
        }

        // A non-empty result list for the tag is enough to skip scheduling, whatever state the
        // earlier work is in.
        if (isPeriodicJobScheduledBefore) {
            logger.info("Same periodic worker for Library Cards was scheduled before, ignore the intent...")
            metricsLogger.recordOECounterMetric("UpdateWorkerAlreadyScheduled")
        } else {
            // Spread the first run over the initial delay window, derived from the device serial number
            val dsn = jobManager.identityManager.dsn
            var initialDelay = 0L
            if (PERIODIC_SYNC_INITIAL_DELAY != 0L && dsn != null && dsn.id.isNotEmpty()) {
                // hashCode can be negative, and the Long remainder keeps the dividend's sign, so
                // abs gives a value from 0 up to one day in milliseconds. For example, a hashCode
                // of -5,000 gives -5,000 % 86,400,000 = -5,000, which becomes a 5,000 ms delay.
                initialDelay = Math.abs(dsn.id.hashCode() % PERIODIC_SYNC_INITIAL_DELAY)
            }

            // The worker repeats every PERIODIC_SYNC_TIME milliseconds, under JobManager's shared
            // constraints, and carries the same tag the lookup above queries.
            val request = PeriodicWorkRequest.Builder(
                LibraryCardUpdateWorker::class.java,
                PERIODIC_SYNC_TIME,
                TimeUnit.MILLISECONDS
            )
                .setConstraints(jobManager.workManagerConstraints)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .addTag(jobManager.getRequestTag(tag, PERIODIC_SYNC_TIME))
                .build()

            // REPLACE swaps any existing work under the unique name
            // imdb-tv-periodic-job_sync-library-cards for this request.
            jobManager.workManager.enqueueUniquePeriodicWork(
                "imdb-tv-periodic-job_$tag",
                ExistingPeriodicWorkPolicy.REPLACE,
                request
            )
            jobManager.metricsLogger.recordOECounterMetric("PeriodicJob-$tag")

            logger.info("Scheduling new periodic worker to update Library Cards...")
            metricsLogger.recordOECounterMetric("NewPeriodicUpdateWorkerScheduled")
        }
    }

    companion object {
        /**
         * 24 hours is 86,400,000 ms. PERIODIC_SYNC_INITIAL_DELAY has the same value, so each
         * device's first run falls somewhere within the first interval.
         */
        val PERIODIC_SYNC_TIME = TimeUnit.HOURS.toMillis(24)
        val PERIODIC_SYNC_INITIAL_DELAY = TimeUnit.DAYS.toMillis(1)
    }
}
