/*
 * Coordinates a playback-diagnostics SDK: it builds one shared internal context at construction,
 * wires a fixed set of collaborators to it in initialize, and then drives them from playback
 * lifecycle callbacks. A session begins in handlePlaybackStarted. That method stores the session
 * and title ids, runs every registered component except bootstrap, and enables monitoring and
 * event generation. Later, either handlePlaybackEnded or handlePlayerClosed clears the ids and
 * flushes aggregated metrics, depending on a config flag. Notifications built here all go through
 * receiveNotification to the listener controller, while events reported by callers go to the event
 * bus, and initialize must run before the playback callbacks do anything useful.
 */
package com.amazon.avod.sonarclientsdk.controller

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter
import com.amazon.avod.sonarclientsdk.SonarAction
import com.amazon.avod.sonarclientsdk.SonarClientSDK
import com.amazon.avod.sonarclientsdk.SonarEvent
import com.amazon.avod.sonarclientsdk.SonarNotification
import com.amazon.avod.sonarclientsdk.SonarNotification.SonarNotificationType
import com.amazon.avod.sonarclientsdk.aggregator.EventAggregator
import com.amazon.avod.sonarclientsdk.bootstrap.BootstrapController
import com.amazon.avod.sonarclientsdk.bootstrap.DefaultBootstrapResponseBuilder
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.database.SqlLiteSonarReportsDAO
import com.amazon.avod.sonarclientsdk.eventgenerator.GlobalThroughputGenerator
import com.amazon.avod.sonarclientsdk.eventgenerator.SonarEventGeneratorController
import com.amazon.avod.sonarclientsdk.feedback.SonarFeedbackReporter
import com.amazon.avod.sonarclientsdk.internal.SonarComponent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.loadtest.SonarLoadTestController
import com.amazon.avod.sonarclientsdk.monitor.MonitorController
import com.amazon.avod.sonarclientsdk.monitor.NetworkOutageEventMonitor
import com.amazon.avod.sonarclientsdk.monitor.PlaybackEndedEventMonitor
import com.amazon.avod.sonarclientsdk.monitor.PlaybackResumedEventMonitor
import com.amazon.avod.sonarclientsdk.monitor.PlaybackStartedEventMonitor
import com.amazon.avod.sonarclientsdk.monitor.PlayerClosedEventMonitor
import com.amazon.avod.sonarclientsdk.notification.SessionContext
import com.amazon.avod.sonarclientsdk.notification.SonarNotificationListenerController
import com.amazon.avod.sonarclientsdk.notification.SonarUxNotification
import com.amazon.avod.sonarclientsdk.platform.NetworkPropertyAccessor
import com.amazon.avod.sonarclientsdk.platform.PlatformContext
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.avod.sonarclientsdk.platform.metrics.SonarMetricReporter
import com.amazon.avod.sonarclientsdk.report.SonarReporter
import com.amazon.avod.sonarclientsdk.troubleshooting.TroubleshootingResolver
import com.amazon.pvsonaractionservice.CustomerTroubleshooting
import com.amazon.video.sdk.CustomerTroubleshootingFeedback
import com.amazon.video.sdk.sonar.SonarPreferences
import com.amazon.video.sdk.sonar.SonarUxEventListener

/**
 * Implements SonarClientSDK mostly by delegation to injected collaborators. The download adapter
 * and metric reporter are not kept as fields; they are only passed into the context, so later code
 * reaches the metric reporter through sonarContext.
 */
class SonarController(
    private val sonarConfig: SonarConfigInterface,
    private val sonarEventBus: SonarEventBus,
    private val sonarLoadTestController: SonarLoadTestController,
    private val bootstrapController: BootstrapController,
    private val sonarMonitorController: MonitorController,
    private val sonarReporter: SonarReporter,
    private val sonarNotificationListenerController: SonarNotificationListenerController,
    private val troubleshootingResolver: TroubleshootingResolver,
    private val networkPropertyAccessor: NetworkPropertyAccessor,
    private val sonarFeedbackReporter: SonarFeedbackReporter,
    blockingDownloadAdapter: BlockingDownloadAdapter,
    metricReporter: SonarMetricReporter,
    private val sonarEventGeneratorController: SonarEventGeneratorController,
    private val sqlLiteSonarReportsDAO: SqlLiteSonarReportsDAO
) : SonarClientSDK {
    /**
     * This single context object is shared with the components. Its session, title, player and
     * device fields are changed in place by this controller, so components see current values
     * through it.
     */
    val sonarContext: SonarInternalContext

    init {
        // The context starts with a default bootstrap response. This block must stay above
        // startupComponents because Kotlin runs initializers in declaration order, so sonarContext
        // is already assigned when the monitors below receive this controller mid-construction.
        sonarContext = SonarInternalContext(DefaultBootstrapResponseBuilder().build(), null, networkPropertyAccessor, blockingDownloadAdapter, metricReporter, "", "", "", "", "")
    }

    // This list contains components that should run at startup of the sdk
    private val startupComponents: ArrayList<SonarComponent> = ArrayList(
        listOf(
            PlaybackStartedEventMonitor(sonarConfig, sonarEventBus, this),
            PlaybackEndedEventMonitor(sonarEventBus, this),
            PlayerClosedEventMonitor(sonarEventBus, this),
            NetworkOutageEventMonitor(sonarEventBus, this),
            PlaybackResumedEventMonitor(sonarEventBus, this),
            GlobalThroughputGenerator()
        )
    )

    /**
     * Filled once by initialize, and its emptiness is the guard against repeated setup. Its
     * insertion order is the order in which processComponents and removeInstance visit components.
     */
    private val components = ArrayList<SonarComponent>()

    init {
        // The CREATE counter is reported once per constructed controller, after the context
        // exists.
        sonarContext.metricReporter.reportCounter(MetricComponents.SONAR_CONTROLLER, ComponentMethod.CREATE)
    }

    /**
     * Clears only the per-session ids, leaving the player and device fields from initialize
     * intact, then flushes the process-wide aggregator singleton.
     */
    private fun resetContextAndMetrics() {
        sonarContext.sessionId = null
        sonarContext.titleId = null
        // Cleans metric data for every playback session
        EventAggregator.INSTANCE.flush()
    }

    /**
     * Looks up troubleshooting content by the network-outage error code and wraps it in a
     * notification titled "Network Outage". handleNetworkOutage casts the result to the Any-typed
     * form that receiveNotification accepts.
     */
    fun getNetworkOutageNotification(): SonarNotification<CustomerTroubleshooting> {
        val networkOutageTroubleshooting = troubleshootingResolver.getTroubleshootingByErrorCode(TroubleshootingResolver.Error.NETWORK_OUTAGE.errorCode)
        return SonarUxNotification("Network Outage", networkOutageTroubleshooting)
    }
    fun getPlaybackResumedNotification(): SonarNotification<Any> {
        // Carries a null payload. The unchecked cast widens the type parameter so the result can
        // go straight to receiveNotification.
        return SonarUxNotification(SonarNotificationType.PlaybackResumed, "Playback Resumed", null) as SonarNotification<Any>
    }

    // Return the time span to report a Sonar event to the SDK's customer.
    override fun getReportEventCadence(): TimeSpan {
        return sonarConfig.eventReportCadence
    }

    /**
     * Wraps only the online flag in a SessionContext payload; propagateSessionContextNotification
     * is the caller here.
     */
    fun getSessionContextNotification(isOnline: Boolean): SonarNotification<SessionContext> {
        val sessionContext = SessionContext(isOnline)
        return SonarUxNotification(SonarNotificationType.SessionContext, "Session Context", sessionContext)
    }

    fun handleNetworkOutage() {
        receiveNotification(getNetworkOutageNotification() as SonarNotification<Any>)
    }

    /**
     * Stops monitoring and event generation first. Context reset is split with handlePlayerClosed
     * by isSonarPlayerClosedEventEnabled, so exactly one of the two clears it: with the flag false
     * the reset happens here, with it true it waits for player close.
     */
    fun handlePlaybackEnded() {
        sonarMonitorController.disable()
        sonarEventGeneratorController.disable()
        // Don't cleanup context and metrics when sonar player closed event is enabled.
        if (!sonarConfig.isSonarPlayerClosedEventEnabled) {
            resetContextAndMetrics()
        }
    }

    fun handlePlaybackResumed() {
        receiveNotification(getPlaybackResumedNotification())
    }

    /**
     * The ids are stored before processComponents so components processing this session see them.
     * Monitoring and generation are then enabled, mirroring handlePlaybackEnded. If this runs
     * before initialize, components is empty and nothing is processed.
     */
    fun handlePlaybackStarted(sessionId: String, titleId: String) {
        sonarContext.sessionId = sessionId
        sonarContext.titleId = titleId
        processComponents()
        sonarMonitorController.enable()
        sonarEventGeneratorController.enable()
        if (sonarConfig.isSonarLocalStorageEnabled) {
            // Saved reports are replayed only when local storage is enabled, and this happens
            // after components have processed the new session.
            sonarReporter.processSavedReports()
        }
    }

    fun handlePlayerClosed() {
        // Cleanup context and metrics upon player close, only when `SonarPlayerClosedEvent` is enabled
        if (sonarConfig.isSonarPlayerClosedEventEnabled) {
            resetContextAndMetrics()
        }
    }

    fun handleReportSubmitted() {
        // This flush does not touch the session ids. With the flag off, aggregated data stays
        // until the session reset in the ended or closed handler.
        if (sonarConfig.isCleanMetricDataAfterReportSubmittedEnabled) {
            // Cleans up metric data once a report has been submitted
            EventAggregator.INSTANCE.flush()
        }
    }

    override fun initialize(context: PlatformContext) {
        // Prevent multiple initialization of the controller and the components
        if (components.isEmpty()) {
            // Platform fields are copied into the shared context before any collaborator
            // initializes, since bootstrap, monitor and reporter receive that same context.
            sonarContext.player = context.player
            sonarContext.deviceTypeId = context.deviceTypeId
            sonarContext.deviceId = context.deviceId
            sonarContext.appVersionName = context.appVersionName
            // Sets up the accessor instance that the context already holds from construction,
            // ahead of the collaborators that take the context.
            networkPropertyAccessor.initialize(context.context)
            bootstrapController.initialize(sonarConfig, sonarContext)
            sonarLoadTestController.initialize(sonarConfig, context.videoCacheManager)
            sonarEventGeneratorController.initialize(context.context)
            sonarMonitorController.initialize(sonarEventBus, sonarContext)
            sqlLiteSonarReportsDAO.initialize(context.context)
            sonarReporter.initialize(sonarConfig, sonarContext, this)
            sonarFeedbackReporter.initialize(sonarConfig)
            // Components that needs to run only when PlaybackStarted event is triggered.
            components.add(bootstrapController)
            components.add(sonarLoadTestController)
            components.add(sonarMonitorController)
            components.add(sonarReporter)
            components.add(sonarEventGeneratorController)
            components.add(sonarFeedbackReporter)
            components.add(sonarNotificationListenerController)
            components.add(troubleshootingResolver)

            // Bootstrap is processed here exactly once per controller; processComponents skips it,
            // so it does not rerun for each playback session.
            bootstrapController.process(sonarContext)
        }
        // The INITIALIZE counter is reported even on repeated calls that skip all setup.
        sonarContext.metricReporter.reportCounter(MetricComponents.SONAR_CONTROLLER, ComponentMethod.INITIALIZE)
    }

    fun processComponents() {
        // Runs on every playback start, so each non-bootstrap component is processed again per
        // session with the updated ids.
        for (component in components) {
            // Bootstrap already ran during initialization, so it is skipped here.
            if (component == bootstrapController) {
                continue
            }
            component.process(sonarContext)
        }
    }

    fun propagateSessionContextNotification(isOnline: Boolean) {
        // The unchecked cast lets the typed session-context notification enter the shared
        // Any-typed path.
        receiveNotification(getSessionContextNotification(isOnline) as SonarNotification<Any>)
    }

    override suspend fun receiveAction(): SonarAction {
        // Counts each request for a mitigation action.
        sonarContext.metricReporter.reportCounter(MetricComponents.SONAR_CONTROLLER, ComponentMethod.MITIGATE_ACTION)
        TODO("Not yet implemented")
    }

    @Suppress("unused", "UNCHECKED_CAST")
    fun receiveNotification(notification: SonarNotification<Any>) {
        // Each notification is counted, then handed to the listener controller, which holds the
        // listeners added through registerOnUxNotificationListener.
        sonarContext.metricReporter.reportCounter(MetricComponents.SONAR_CONTROLLER, ComponentMethod.MITIGATE_NOTIFICATION)
        sonarNotificationListenerController.propagateNotification(notification)
    }

    override fun registerOnUxNotificationListener(listener: SonarUxEventListener) {
        // Register a listener to listen for Sonar UX Events.
        sonarNotificationListenerController.addListener(listener)
    }

    override fun removeInstance() {
        // Iterate over every component involved in processing and detach them from here
        for (component in components) {
            component.removeInstance()
        }
        sonarContext.metricReporter.reportCounter(MetricComponents.SONAR_CONTROLLER, ComponentMethod.REMOVE)
    }

    // Posts the event to the Sonar event bus.
    override fun reportEvent(event: SonarEvent) {
        // Delivery happens through the bus, which the monitors built with this same bus can
        // observe.
        sonarEventBus.postEvent(event)
    }

    override fun submitFeedback(customerFeedback: CustomerTroubleshootingFeedback) {
        // Only the feedback field of the customer object is passed to the feedback reporter.
        sonarFeedbackReporter.submitFeedback(customerFeedback.feedback)
        TODO("Not yet implemented")
    }

    override fun unregisterUxNotificationListener(listener: SonarUxEventListener) {
        // The corresponding interface for registerOnUxNotificationListener()
        sonarNotificationListenerController.removeListener(listener)
    }

    override fun getInstance(): SonarClientSDK {
        // Returns this controller itself; no separate instance is created here.
        return this
    }

    override fun updatePreferences(preferences: SonarPreferences) {
        // Each preference is written only when it differs from the current config, as a string
        // under its config key. For example, config true with preference false writes "false" to
        // sonar_isSonarSdkEnabled, while equal values write nothing.
        if (sonarConfig.isSonarSdkEnabled != preferences.isSonarSdkEnabled) {
            sonarConfig.updateKeys("sonar_isSonarSdkEnabled", preferences.isSonarSdkEnabled.toString())
        }
        if (sonarConfig.isSonarActiveProbingEnabled != preferences.isSonarActiveProbingEnabled) {
            sonarConfig.updateKeys("sonar_isSonarActiveProbingEnabled", preferences.isSonarActiveProbingEnabled.toString())
        }
        if (sonarConfig.isSonarNotificationsEnabled != preferences.isSonarNotificationsEnabled) {
            sonarConfig.updateKeys("sonar_isSonarNotificationsEnabled", preferences.isSonarNotificationsEnabled.toString())
        }
        if (sonarConfig.sonarNotificationLevel != preferences.sonarNotificationLevel) {
            sonarConfig.updateKeys("sonar_notificationLevel", preferences.sonarNotificationLevel.toString())
        }
        // The UPDATE_PREFERENCES counter is reported even when no key changed.
        sonarContext.metricReporter.reportCounter(MetricComponents.SONAR_CONTROLLER, ComponentMethod.UPDATE_PREFERENCES)
    }
}
