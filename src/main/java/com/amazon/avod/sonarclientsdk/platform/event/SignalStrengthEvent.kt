package com.amazon.avod.sonarclientsdk.platform.event

import com.amazon.avod.connectivity.NetworkConnectionManager
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventCompanionObject
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.pvsonaractionservice.ConnectionType
import com.amazon.pvsonaractionservice.metricType

/**
 * Device platform signal strength events.
 *
 * This class captures Connection type and signal strength.
 *
 */
class SignalStrengthEvent(
    connectionManager: NetworkConnectionManager
) : SonarEvent(SonarEventType.Network) {
    val connectionType: ConnectionType
    val wifiSignalStrength: Int
    val cellularSignalStrength: Int

    /**
     * The manager is read once here, so later connection changes are not reflected in this event.
     */
    init {
        // The connection info is keyed off a single string (e.g., "MOBILE-LTE").
        // In order to populate the SonarEvent, the "MOBILE" or "WIFI" part is mapped to the appropriate enum.
        val connectionType = connectionManager.connectionType?.split("-")?.get(0)
        this.connectionType = when (connectionType) {
            "MOBILE" -> ConnectionType.CELLULAR
            "WIFI" -> ConnectionType.WIFI
            else -> ConnectionType.NONE
        }
        // Both strengths are read whatever the connection type is.
        this.wifiSignalStrength = connectionManager.signalStrength
        this.cellularSignalStrength = connectionManager.signalStrengthRssi
    }

    override fun deconstruct(): Map<metricType, Any> {
        val results = HashMap<metricType, Any>()

        DEVICE_METRICS.forEach {
            // The value is typed Any because the map mixes Int strengths with a ConnectionType.
            val value: Any = when (it) {
                metricType.WIFI_SIGNAL_STRENGTH -> wifiSignalStrength
                metricType.CONNECTION_TYPE -> connectionType
                metricType.CELLULAR_SIGNAL_STRENGTH -> cellularSignalStrength
                else -> 0
            }
            results[it] = value
        }

        return results
    }

    companion object : SonarEventCompanionObject {
        private val DEVICE_METRICS = setOf(
            metricType.WIFI_SIGNAL_STRENGTH,
            metricType.CELLULAR_SIGNAL_STRENGTH,
            metricType.CONNECTION_TYPE
        )

        @JvmStatic
        override fun getDeviceMetrics(): Collection<metricType> = DEVICE_METRICS
    }
}
