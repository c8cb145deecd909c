/*
 * Builds battery snapshot events, either from explicit values or from the sticky Android battery
 * broadcast, and flattens them into a metric map for reporting. The Factory's context-based create
 * reads the latest ACTION_BATTERY_CHANGED intent, derives a percentage from its level and scale
 * extras and a charging flag from its status extra, then calls the private constructor.
 * deconstruct walks the companion's metric set, so the keys it emits match what getDeviceMetrics
 * advertises. Only the percentage is emitted; the charging flag is kept on the event but is not
 * part of the map.
 */
package com.amazon.avod.sonarclientsdk.platform.event

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventCompanionObject
import com.amazon.avod.sonarclientsdk.SonarEvent.SonarEventType
import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.pvsonaractionservice.metricType

/**
 * This class captures battery information: the battery level and whether the device is charging.
 *
 */
open class BatteryEvent : SonarEvent {
    /**
     * When built from an intent this holds level * 100 / scale, or 0 when scale is 0.
     */
    val batteryLevel: Float
    val chargingState: Boolean

    /**
     * Lets the caller fix the event's timestamp; the constructor further down passes only the type
     * to SonarEvent.
     */
    private constructor(
        time: Long,
        batteryLevel: Float,
        chargingState: Boolean
    ) : super(SonarEventType.Battery, time) {
        this.batteryLevel = batteryLevel
        this.chargingState = chargingState
    }

    /**
     * Each advertised metric gets an entry; a metric with no branch below would map to 0.
     */
    override fun deconstruct(): MutableMap<metricType, Any> {
        val results = HashMap<metricType, Any>()

        DEVICE_METRICS.forEach {
            val value = when (it) {
                metricType.BATTERY_PERCENT -> batteryLevel
                else -> 0
            }

            results[it] = value
        }

        return results
    }

    private constructor(
        batteryLevel: Float,
        chargingState: Boolean
    ) : super(SonarEventType.Battery) {
        this.batteryLevel = batteryLevel
        this.chargingState = chargingState
    }

    companion object : SonarEventCompanionObject {
        /**
         * Used as the IllegalStateException message when no battery intent can be read.
         */
        const val ERROR_MESSAGE_BATTERY_INTENT = "Intent.ACTION_BATTERY_CHANGED not registered by Android"

        private val DEVICE_METRICS = setOf(
            metricType.BATTERY_PERCENT
        )

        @JvmStatic
        override fun getDeviceMetrics(): Collection<metricType> = DEVICE_METRICS
    }

    /**
     * Never instantiated; the create overloads in its companion are the only way to build a
     * BatteryEvent from outside.
     */
    abstract class Factory {
        companion object {
            fun create(
                batteryPercent: Float,
                chargingState: Boolean
            ): BatteryEvent {
                return BatteryEvent(
                    batteryLevel = batteryPercent,
                    chargingState = chargingState
                )
            }

            fun create(
                time: Long,
                batteryPercent: Float,
                chargingState: Boolean
            ): BatteryEvent {
                return BatteryEvent(
                    time,
                    batteryPercent,
                    chargingState
                )
            }


            fun create(androidContext: Context): BatteryEvent {
                // registerReceiver returns null when no battery broadcast is available, and that
                // case throws instead of producing an event.
                val intent = getBatteryIntent(androidContext) ?: throw IllegalStateException(ERROR_MESSAGE_BATTERY_INTENT)
                val calculatedBatteryPercent = calculateBatteryPercentage(intent)
                val chargingState = isCharging(intent)


                return BatteryEvent(
                    batteryLevel = calculatedBatteryPercent,
                    chargingState = chargingState
                )
            }

            // The battery broadcast is sticky, so registering a null receiver returns the latest battery intent.
            fun getBatteryIntent(context: Context) = context.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED))


            private fun calculateBatteryPercentage(batteryIntent: Intent): Float {
                val level: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // The multiplication is done on Int before the Float division. For example, level
                // 37 and scale 50 give 3700 / 50.0 = 74.0. A scale of 0 returns 0 rather than the
                // Infinity or NaN that float division would give.
                return if (scale == 0) 0f else (level * 100 / scale.toFloat())
            }

            private fun isCharging(batteryIntent: Intent): Boolean {
                val status: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

                // Both CHARGING and FULL count as charging. Discharging, not charging, unknown, or
                // a missing extra (-1) give false.
                return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
            }
        }
    }
}
