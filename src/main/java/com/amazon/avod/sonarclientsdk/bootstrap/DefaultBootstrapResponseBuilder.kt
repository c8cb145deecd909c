/*
 * Assembles one fixed BootstrapResponse from hard-coded parts: one action group whose single
 * action combines an HTTP check and a ping check, one trigger condition, twelve device metrics,
 * one trigger, nine troubleshooting entries and a time-to-live. build() calls one private helper
 * per field. Each helper makes its own builders and returns a finished list or object, so the
 * helpers share no state and their call order does not matter. The pieces refer to each other only
 * through id strings: the trigger names the condition and the action group as text, so those
 * strings have to be kept matching by hand.
 */
package com.amazon.avod.sonarclientsdk.bootstrap

import com.amazon.avod.media.TimeSpan
import com.amazon.pvsonaractionservice.Action
import com.amazon.pvsonaractionservice.ActionGroup
import com.amazon.pvsonaractionservice.BootstrapResponse
import com.amazon.pvsonaractionservice.CustomerTroubleshooting
import com.amazon.pvsonaractionservice.DeviceMetric
import com.amazon.pvsonaractionservice.HttpAction
import com.amazon.pvsonaractionservice.PingAction
import com.amazon.pvsonaractionservice.Trigger
import com.amazon.pvsonaractionservice.TriggerCondition
import com.amazon.pvsonaractionservice.actionType
import com.amazon.pvsonaractionservice.executionType
import com.amazon.pvsonaractionservice.httpMethods
import com.amazon.pvsonaractionservice.metricType
import com.amazon.pvsonaractionservice.pingHosts
import com.amazon.pvsonaractionservice.triggerConditionType
import com.google.common.collect.ImmutableList

// Creates a static default BootstrapResponse for Sonar to consume
class DefaultBootstrapResponseBuilder {

    /**
     * Each call creates a new BootstrapResponse.Builder and new child objects. The class has no
     * fields, so repeated calls return equal but separate responses.
     */
    fun build(): BootstrapResponse {
        val builder = BootstrapResponse.Builder()
        // This fixed identifier is shared by every response this builder returns.
        builder.instructionSetId = "5fece5d2-4045-11ec-9356-0242ac130003"
        builder.actionGroups = buildActionGroups()
        builder.triggerConditions = buildTriggerConditions()
        builder.desiredDeviceMetrics = buildDesiredDeviceMetrics()
        builder.triggers = buildTriggers()
        builder.troubleshooting = buildTroubleshooting()
        // fromHours(4) is 4 × 3600 = 14400 seconds. totalSeconds is passed through toLong to fit
        // the Long field.
        builder.ttlSeconds = TimeSpan.fromHours(4).totalSeconds.toLong()
        return builder.build()
    }

    private fun buildActionGroups(): ImmutableList<ActionGroup> {
        val internetConnectivityActionGroup = ActionGroup.Builder()
        // The trigger in buildTriggers lists this exact string in actionGroupIds. Renaming it here
        // without changing that string leaves the trigger's reference unmatched in this response.
        internetConnectivityActionGroup.id = "internetConnectivityTest"
        // PARALLEL is set on the group, but the group holds one Action, and that Action carries
        // both the HTTP check and the ping check.
        internetConnectivityActionGroup.executionType = executionType.PARALLEL
        internetConnectivityActionGroup.actions = buildActions()

        // Only one group is returned. A new group's id must also appear in some trigger's
        // actionGroupIds for that trigger to refer to it.
        return ImmutableList.of(internetConnectivityActionGroup.build())
    }

    private fun buildActions(): ImmutableList<Action> {
        val action = Action.Builder()
        // The HTTP and ping checks are attached to the same Action rather than to two Actions, so
        // the returned list has exactly one element.
        action.http = buildGatewayHttpAction()
        action.ping = buildPingAction()

        return ImmutableList.of(action.build())
    }

    private fun buildGatewayHttpAction(): HttpAction {
        val gatewayHttpAction = HttpAction.Builder()
        gatewayHttpAction.id = "checkAWSConnectivity"
        gatewayHttpAction.actionType = actionType.HTTP
        gatewayHttpAction.url = "https://assets.example/cacheable/file_asset.dat"
        gatewayHttpAction.method = httpMethods.GET
        // 10000 ms is 10 seconds, which is 5 seconds shorter than the ping timeout below.
        gatewayHttpAction.timeoutMs = 10000
        // The response body is requested and capped at 1000 KB by responseBodyLimitKB.
        gatewayHttpAction.includeResponseBody = true
        gatewayHttpAction.responseBodyLimitKB = 1000L
        gatewayHttpAction.payload = ""

        return gatewayHttpAction.build()
    }

    private fun buildPingAction(): PingAction {
        val connectivityPingAction = PingAction.Builder()
        connectivityPingAction.id = "checkGatewayConnectivity"
        connectivityPingAction.actionType = actionType.PING
        // The target comes from the GATEWAY enum value rather than a literal host string.
        connectivityPingAction.host = pingHosts.GATEWAY
        // 15000 ms is 15 seconds.
        connectivityPingAction.timeoutMs = 15000
        connectivityPingAction.ttl = 2

        return connectivityPingAction.build()
    }

    private fun buildTriggerConditions(): ImmutableList<TriggerCondition> {
        val triggerCondition = TriggerCondition.Builder()
        // This condition is built from the triggerConditionType enum, and
        // BufferExhaustionConditionProcessor compares against the same enum value. buildTriggers
        // refers to it only as the plain string "unexpectedBufferExhaustion", which the compiler
        // does not check against this enum.
        triggerCondition.id = triggerConditionType.UNEXPECTED_BUFFER_EXHAUSTION

        return ImmutableList.of(triggerCondition.build())
    }

    private fun buildDesiredDeviceMetrics(): ImmutableList<DeviceMetric> {
        // ImmutableList.Builder keeps insertion order, so the returned list holds the metrics in
        // the order they are added below.
        val deviceMetrics = ImmutableList.builder<DeviceMetric>()

        // The variable is a var so it can be rebound to a fresh DeviceMetric.Builder before each
        // metric, so each metric starts from an empty builder.
        var deviceMetricListBuilder: DeviceMetric.Builder = DeviceMetric.Builder()
        deviceMetricListBuilder.id = metricType.BATTERY_PERCENT
        // A 1000 ms cadence with a history of 60 keeps 60 samples, which spans 60 seconds. Most
        // metrics below use this same pair.
        deviceMetricListBuilder.cadenceMs = 1000L
        deviceMetricListBuilder.historySize = 60L
        deviceMetrics.add(deviceMetricListBuilder.build())

        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id = metricType.WIFI_SIGNAL_STRENGTH
        deviceMetricListBuilder.cadenceMs = 1000L
        deviceMetricListBuilder.historySize = 60L
        deviceMetrics.add(deviceMetricListBuilder.build())

        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id = metricType.CELLULAR_SIGNAL_STRENGTH
        deviceMetricListBuilder.cadenceMs = 1000L
        deviceMetricListBuilder.historySize = 60L
        deviceMetrics.add(deviceMetricListBuilder.build())

        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id = metricType.CONNECTION_TYPE
        deviceMetricListBuilder.cadenceMs = 1000L
        deviceMetricListBuilder.historySize = 60L
        deviceMetrics.add(deviceMetricListBuilder.build())

        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id = metricType.NETWORK_THROUGHPUT
        // Throughput and latency sample every 2000 ms with the same history of 60, so their
        // history covers 60 × 2 s = 120 seconds instead of 60.
        deviceMetricListBuilder.cadenceMs = 2000L
        deviceMetricListBuilder.historySize = 60L
        deviceMetrics.add(deviceMetricListBuilder.build())

        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id = metricType.NETWORK_LATENCY
        deviceMetricListBuilder.cadenceMs = 2000L
        deviceMetricListBuilder.historySize = 60L
        deviceMetrics.add(deviceMetricListBuilder.build())

        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id = metricType.BUFFER_FULLNESS
        deviceMetricListBuilder.cadenceMs = 1000L
        deviceMetricListBuilder.historySize = 60L
        deviceMetrics.add(deviceMetricListBuilder.build())

        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id =
            metricType.MANIFEST_ACQUISITION_TIME
        deviceMetricListBuilder.cadenceMs = 1000L
        deviceMetricListBuilder.historySize = 60L
        deviceMetrics.add(deviceMetricListBuilder.build())

        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id =
            metricType.GLOBAL_THROUGHPUT // Captures 60 previous values for the last 60 seconds
        deviceMetricListBuilder.cadenceMs = 1000L
        deviceMetricListBuilder.historySize = 60L
        deviceMetrics.add(deviceMetricListBuilder.build())


        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id =
            metricType.CDN_NAME // Captures the previous 10 values
        deviceMetricListBuilder.cadenceMs = 1000L
        // The history size is 10 here and for the next two metrics. At a 1000 ms cadence, that
        // keeps only about the last 10 seconds.
        deviceMetricListBuilder.historySize = 10L
        deviceMetrics.add(deviceMetricListBuilder.build())

        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id =
            metricType.ORIGIN_NAME // Captures the previous 10 values
        deviceMetricListBuilder.cadenceMs = 1000L
        deviceMetricListBuilder.historySize = 10L
        deviceMetrics.add(deviceMetricListBuilder.build())

        deviceMetricListBuilder = DeviceMetric.Builder()
        deviceMetricListBuilder.id =
            metricType.DOWNLOAD_TIME // Captures the previous 10 values
        deviceMetricListBuilder.cadenceMs = 1000L
        deviceMetricListBuilder.historySize = 10L
        deviceMetrics.add(deviceMetricListBuilder.build())

        // The list returned here holds twelve metrics.
        return deviceMetrics.build()
    }

    private fun buildTriggers(): ImmutableList<Trigger> {
        val trigger = Trigger.Builder()
        trigger.id = "playbackInterruptions"
        // The condition is named as plain text here, not through the triggerConditionType enum
        // used in buildTriggerConditions, so a typo would not be caught at compile time.
        trigger.on = ImmutableList.of("unexpectedBufferExhaustion")
        // This must equal the id set in buildActionGroups. It is the only link in this response
        // from the trigger to the connectivity checks.
        trigger.actionGroupIds = ImmutableList.of("internetConnectivityTest")

        return ImmutableList.of(trigger.build())
    }

    private fun buildTroubleshooting(): ImmutableList<CustomerTroubleshooting> {
        // Nine entries are added, with codes "3900" to "3908" in ascending order. Each entry has
        // its own list of customer-facing suggestions, and the builder keeps that order.
        val troubleshooting = ImmutableList.builder<CustomerTroubleshooting>()

        // The var is rebound to a new builder for each error code, so each entry's options stay
        // separate. The error codes are Strings, not numbers.
        var customerTroubleshootingBuilder = CustomerTroubleshooting.Builder()
        customerTroubleshootingBuilder.errorCode = "3900"

        customerTroubleshootingBuilder.options = ImmutableList.of(
            "If wired, make sure each end of the cable is securely connected. If wireless, verify the device is connected to a Wi-Fi or mobile data signal.",
            "Verify other apps on the device can access the Internet. If so, try restarting the Prime Video app.",
            "Go to the device's settings and check network connectivity settings. Does the device have an assigned IP address or show that it's connected?",
            "Restart your device.")
        // build() runs before the variable is rebound, so the finished entry is not affected by
        // the next builder.
        troubleshooting.add(customerTroubleshootingBuilder.build())

        customerTroubleshootingBuilder = CustomerTroubleshooting.Builder()
        customerTroubleshootingBuilder.errorCode = "3901"
        customerTroubleshootingBuilder.options = ImmutableList.of(
            "Reduce the distance between your Wi-Fi router, AP, or hot spot and your device.",
            "Remove obstructions near your device, especially metal objects or enclosures.",
            "Move your device so that it is pointed in a different direction.",
            "Restart your device.")
        troubleshooting.add(customerTroubleshootingBuilder.build())

        customerTroubleshootingBuilder = CustomerTroubleshooting.Builder()
        customerTroubleshootingBuilder.errorCode = "3902"
        customerTroubleshootingBuilder.options = ImmutableList.of(
            "Verify your device is using the desired connection method. These can include wired, Wi-Fi, or mobile data, depending on your device.",
            "Your device might switch connection types when the primary type is unavailable. For example, a wired connection might switch to Wi-Fi.")
        troubleshooting.add(customerTroubleshootingBuilder.build())

        customerTroubleshootingBuilder = CustomerTroubleshooting.Builder()
        customerTroubleshootingBuilder.errorCode = "3903"
        customerTroubleshootingBuilder.options = ImmutableList.of(
            "The specified Wi-Fi network requires a password.",
            "Choose a different Wi-Fi network or SSID.",
            "Switch to a different connection type, like wired or mobile data, if supported by your device."
        )
        troubleshooting.add(customerTroubleshootingBuilder.build())

        customerTroubleshootingBuilder = CustomerTroubleshooting.Builder()
        customerTroubleshootingBuilder.errorCode = "3904"
        customerTroubleshootingBuilder.options = ImmutableList.of(
            "Stop or close other apps. If possible, try to identify apps that utilize high resource amounts.",
            "Turn off the device's power saving settings.",
            "Restart your device.")
        troubleshooting.add(customerTroubleshootingBuilder.build())

        customerTroubleshootingBuilder = CustomerTroubleshooting.Builder()
        customerTroubleshootingBuilder.errorCode = "3905"
        customerTroubleshootingBuilder.options = ImmutableList.of(
            "Stop or close apps running in the background.",
            "Clear your device's cache. If this option is available, it will be in the device's settings.",
            "Restart the device.")
        troubleshooting.add(customerTroubleshootingBuilder.build())

        customerTroubleshootingBuilder = CustomerTroubleshooting.Builder()
        customerTroubleshootingBuilder.errorCode = "3906"
        customerTroubleshootingBuilder.options = ImmutableList.of(
            "Charge the device's battery.",
            "Connect to a power source.")
        troubleshooting.add(customerTroubleshootingBuilder.build())

        customerTroubleshootingBuilder = CustomerTroubleshooting.Builder()
        customerTroubleshootingBuilder.errorCode = "3907"
        customerTroubleshootingBuilder.options = ImmutableList.of(
            "Restart your Internet router.",
            "Contact your Internet provider for troubleshooting.",
            "Repair or replace your Internet router.")
        troubleshooting.add(customerTroubleshootingBuilder.build())

        customerTroubleshootingBuilder = CustomerTroubleshooting.Builder()
        customerTroubleshootingBuilder.errorCode = "3908"
        customerTroubleshootingBuilder.options = ImmutableList.of(
            "Check your device's firewall settings. Make sure a connection or an exception for Prime Video is allowed.",
            "Disable ad blocker and tracking apps."
        )
        troubleshooting.add(customerTroubleshootingBuilder.build())

        return troubleshooting.build()
    }
}
