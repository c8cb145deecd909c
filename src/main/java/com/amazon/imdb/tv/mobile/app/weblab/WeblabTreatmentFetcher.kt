package com.amazon.imdb.tv.mobile.app.weblab

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.weblab.WeblabManager
import com.amazon.imdb.tv.weblab.WeblabTreatment
import com.amazon.imdb.tv.weblab.exceptions.WeblabClientUnavailableException
import java.util.concurrent.RejectedExecutionException

/**
 * This class manages the logic for fetching specific Weblab values.
 * This is a wrapper on the weblab manager, which will allow us to add conditional checks when returning values.
 * The conditional checks will be used in case the weblab client fails and returns an unexpected value or fails
 * to be returned.
 *
 * @param weblabManager The `WeblabManager` for fetching weblab treatments and triggering weblabs
 * @param metricsLogger the metrics logger to use
 */
class WeblabTreatmentFetcher(
    val weblabManager: WeblabManager,
    val metricsLogger: MetricsLogger,
) {
    val logger by piiAwareLogger()

    /**
     * Returns the treatment and records a trigger. The four caught exceptions never escape and
     * each yields C, plus a counter named prefix_Exception_id, e.g.
     * "GetTreatmentAndTriggerFailed_IllegalStateException_PCON_612046". Any other exception
     * propagates.
     */
    fun getTreatmentAndTrigger(
        weblab: MobileWeblabs
    ): WeblabTreatment {
        val defaultValue = WeblabTreatment.C

        logger.info(
            "WeblabManagerWrapper#getTreatmentAndTrigger called for ${weblab.weblabId}"
        )
        val metricsPrefix = "GetTreatmentAndTriggerFailed"
        try {
            return handleTreatment(weblab, weblabManager.getWeblabAndRecordTrigger(weblab), metricsPrefix)
        } catch (e: WeblabClientUnavailableException) {
            logger.error(
                "getTreatmentAndTrigger: Weblab client hasn't been initialized. " +
                    "Returning $defaultValue",
                e
            )
            // The name comes from the class literal, so it matches the caught type even for a
            // subclass instance.
            metricsLogger.recordOECounterMetric(
                "${metricsPrefix}_${WeblabClientUnavailableException::class.simpleName}_${weblab.weblabId}"
            )
            return defaultValue
        } catch (e: IllegalArgumentException) {
            logger.error(
                "getTreatmentAndTrigger: Weblab id was empty on native side. Returning $defaultValue",
                e
            )
            metricsLogger.recordOECounterMetric("${metricsPrefix}_${e::class.simpleName}_${weblab.weblabId}")
            return defaultValue
        } catch (e: IllegalStateException) {
            logger.error(
                "getTreatmentAndTrigger: Weblab wasn't registered in the weblab client." +
                    " Returning $defaultValue",
                e
            )
            metricsLogger.recordOECounterMetric("${metricsPrefix}_${e::class.simpleName}_${weblab.weblabId}")
            return defaultValue
        } catch (e: RejectedExecutionException) {
            logger.error(
                "getTreatmentAndTrigger: Weblab triggering executor couldn't schedule a new task." +
                    " Returning $defaultValue",
                e
            )
            metricsLogger.recordOECounterMetric("${metricsPrefix}_${e::class.simpleName}_${weblab.weblabId}")
            return defaultValue
        }
    }

    /**
     * Handles the Weblab Treatment values.
     *
     * @param weblab The weblab for the given treatment value.
     * @param treatment The treatment value to return if conditions are met.
     *
     * @return The required treatment value. Will return C if there's an invalid treatment
     * for the given weblab.
     */
    fun handleTreatment(weblab: MobileWeblabs, treatment: WeblabTreatment, metricsPrefix: String):
        WeblabTreatment {

        val defaultTreatment = WeblabTreatment.C

        // The sub-prefix carries its own trailing underscore because it is joined straight to the
        // id, e.g. "GetTreatmentAndTriggerFailed_TreatmentDefault_test_weblab".
        fun failedHandle(metricsSubPrefix: String) {
            logger.error(
                "Received $treatment for ${weblab.weblabId}. Returning $defaultTreatment"
            )

            metricsLogger.recordOECounterMetric("${metricsPrefix}_$metricsSubPrefix${weblab.weblabId}")
        }

        // DEFAULT and UNKNOWN_CLIENT_ERROR are treated as failures and mapped to C. Every other
        // treatment is passed through unchanged.
        when (treatment) {
            WeblabTreatment.DEFAULT -> {
                failedHandle("TreatmentDefault_")
                return defaultTreatment
            }
            WeblabTreatment.UNKNOWN_CLIENT_ERROR -> {
                failedHandle("TreatmentUnknown_")
                return defaultTreatment
            }
            else -> {
                return treatment
            }
        }
    }
}
