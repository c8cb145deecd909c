/*
 * Lets JavaScript read weblab treatments and record triggers by name. Each method maps the name to
 * a MobileWeblabs value and works through the injected WeblabTreatmentFetcher, using its weblab
 * manager, logger and metrics logger. getTreatment and recordTrigger catch a fixed set of
 * exceptions, log them and count a metric named from a prefix, the exception class and the weblab
 * id, and getTreatment then falls back to treatment C. getTreatmentAndTrigger leaves all of that
 * to the fetcher.
 */
package com.amazon.imdb.tv.mobile.app.rn.nativemodules

import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.weblab.MobileWeblabs
import com.amazon.imdb.tv.mobile.app.weblab.WeblabTreatmentFetcher
import com.amazon.imdb.tv.weblab.Weblab
import com.amazon.imdb.tv.weblab.WeblabTreatment
import com.amazon.imdb.tv.weblab.exceptions.WeblabClientUnavailableException
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.RejectedExecutionException

class WeblabModule(reactApplicationContext: ReactApplicationContext, private val weblabTreatmentFetcher: WeblabTreatmentFetcher) : ReactContextBaseJavaModule(reactApplicationContext) {
    private val logger by piiAwareLogger()

    override fun getName(): String {
        return "WeblabModule"
    }

    /**
     * Resolves the promise with the treatment string of the weblab, or "C" if the weblab client call fails.
     *
     * @param weblabName Name of weblab for which we call getTreatment
     * @param promise    Promise which will resolve javascript promise.
     */
    @ReactMethod
    fun getTreatment(weblabName: String, promise: Promise) {
        logger.debug("WeblabModule#getTreatment called for $weblabName")
        val mobileWeblab = MobileWeblabs.valueOf(weblabName)
        // C is the fallback that reaches JavaScript whenever one of the caught exceptions is
        // thrown below.
        var weblabTreatment = WeblabTreatment.C
        weblabTreatmentFetcher.logger.debug("WeblabManagerWrapper#getTreatment called for ${mobileWeblab.weblabId}")
        try {
            // The raw treatment from the manager is passed through handleTreatment, along with the
            // GetTreatmentFailed prefix, before being used.
            weblabTreatment = weblabTreatmentFetcher.handleTreatment(mobileWeblab,
                    weblabTreatmentFetcher.weblabManager.getWeblabTreatment(mobileWeblab), "GetTreatmentFailed")
        } catch (e: WeblabClientUnavailableException) {
            weblabTreatmentFetcher.logger.error("getTreatment: Weblab client hasn't been initialized while calling getTreatment. Returning $weblabTreatment", e)
            // For weblab id W the counter is
            // GetTreatmentFailed_WeblabClientUnavailableException_W; the two later handlers use
            // the caught class name the same way.
            weblabTreatmentFetcher.metricsLogger.recordOECounterMetric(
                    "GetTreatmentFailed_${WeblabClientUnavailableException::class.simpleName}_${mobileWeblab.weblabId}")
        } catch (e: IllegalArgumentException) {
            weblabTreatmentFetcher.logger.error("getTreatment: Weblab id was empty on native side. Returning $weblabTreatment", e)
            weblabTreatmentFetcher.metricsLogger.recordOECounterMetric(
                    "GetTreatmentFailed_${e::class.simpleName}_${mobileWeblab.weblabId}")
        } catch (e: IllegalStateException) {
            weblabTreatmentFetcher.logger.error("getTreatment: Weblab wasn't registered in the weblab client. Returning $weblabTreatment", e)
            weblabTreatmentFetcher.metricsLogger.recordOECounterMetric(
                    "GetTreatmentFailed_${e::class.simpleName}_${mobileWeblab.weblabId}")
        }

        // JavaScript receives the treatment's constant name, such as "C"; an exception outside the
        // caught types leaves the method before this line, so the promise is not settled.
        promise.resolve(weblabTreatment.name)
    }

    /**
     * Resolves the promise with the treatment string returned by getTreatmentAndTrigger.
     *
     * @param weblabName Name of weblab for which we call getTreatmentAndTrigger
     * @param promise    Promise which will resolve javascript promise.
     */
    @ReactMethod
    fun getTreatmentAndTrigger(weblabName: String, promise: Promise) {
        logger.debug("WeblabModule#getTreatmentAndTrigger called for $weblabName")
        val mobileWeblab = MobileWeblabs.valueOf(weblabName)
        // No exceptions are caught here; any fallback on failure happens inside the fetcher.
        val weblabTreatment = weblabTreatmentFetcher.getTreatmentAndTrigger(mobileWeblab)

        // Resolved with the treatment's name, the same form that getTreatment uses.
        promise.resolve(weblabTreatment.name)
    }

    /**
     * Records a trigger for the weblab without resolving a treatment.
     *
     * @param weblabName Name of weblab for which we call recordTrigger
     */
    @ReactMethod
    fun recordTrigger(weblabName: String) {
        // Nothing is returned to JavaScript, so failures show up only in the logs and the
        // RecordTriggerFailed counters.
        logger.debug("WeblabModule#recordTrigger called for $weblabName")
        val mobileWeblab: Weblab = MobileWeblabs.valueOf(weblabName)
        // Used only in the log messages below; no treatment is fetched.
        val weblabTreatment = WeblabTreatment.C
        weblabTreatmentFetcher.logger.debug("WeblabManagerWrapper#recordTrigger called for ${mobileWeblab.weblabId}")
        try {
            weblabTreatmentFetcher.weblabManager.recordTrigger(mobileWeblab)
        } catch (e: WeblabClientUnavailableException) {
            weblabTreatmentFetcher.logger.error("recordTrigger: Weblab client hasn't been initialized", e)
            weblabTreatmentFetcher.metricsLogger.recordOECounterMetric(
                    "RecordTriggerFailed_${WeblabClientUnavailableException::class.simpleName}_${mobileWeblab.weblabId}")
        } catch (e: IllegalArgumentException) {
            weblabTreatmentFetcher.logger.error("recordTrigger: Weblab id was empty on native side. Returning $weblabTreatment", e)
            weblabTreatmentFetcher.metricsLogger.recordOECounterMetric(
                    "RecordTriggerFailed_${e::class.simpleName}_${mobileWeblab.weblabId}")
        } catch (e: IllegalStateException) {
            weblabTreatmentFetcher.logger.error("recordTrigger: Weblab wasn't registered in the weblab client. Returning $weblabTreatment", e)
            weblabTreatmentFetcher.metricsLogger.recordOECounterMetric(
                    "RecordTriggerFailed_${e::class.simpleName}_${mobileWeblab.weblabId}")
        } catch (e: RejectedExecutionException) {
            // RejectedExecutionException is the java.util.concurrent signal that a task could not
            // be accepted for execution; it is caught only here, not in getTreatment.
            weblabTreatmentFetcher.logger.error("recordTrigger: Weblab triggering executor couldn't schedule a new task. Returning $weblabTreatment", e)
            weblabTreatmentFetcher.metricsLogger.recordOECounterMetric(
                    "RecordTriggerFailed_${e::class.simpleName}_${mobileWeblab.weblabId}")
        }
    }
}
