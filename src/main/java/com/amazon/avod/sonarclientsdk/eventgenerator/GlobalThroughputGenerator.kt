/*
 * Produces throughput events from one BandwidthStats object that lives in a static factory and is
 * shared by every generator instance. Constructing a generator starts the shared stats if the
 * platform supports them and they are not already running. removeInstance stops them before
 * disabling the generator, so a later construction can start them again. Each poll reads the
 * current stats into a GlobalThroughputEvent.
 */
package com.amazon.avod.sonarclientsdk.eventgenerator

import com.amazon.avod.sonarclientsdk.event.SonarEvent
import com.amazon.avod.sonarclientsdk.platform.event.GlobalThroughputEvent
import com.amazon.avod.throughput.BandwidthStats
import com.amazon.avod.util.DLog

/**
 * Generates GlobalThroughputEvents from a shared BandwidthStats instance
 */
class GlobalThroughputGenerator : AbstractEventGenerator() {

    /**
     * Companion object
     */
    companion object : SonarEventGenerator.SonarEventGeneratorCompanionObject {
        @JvmStatic
        override fun getProcessedEventClasses(): Collection<Class<out SonarEvent>> {
            return setOf(
                GlobalThroughputEvent::class.java
            )
        }
    }

    /**
     * This runs on every construction. The isRunning flag keeps a second instance from starting
     * the shared stats a second time.
     */
    init {
        GlobalThroughputGenerator.Factory.initialize()
    }

    private val pollingTimeoutInMilliseconds: Long = 1000
    override fun getPollingTimeoutInMilliseconds(): Long {
        return pollingTimeoutInMilliseconds
    }

    override fun removeInstance() {
        // This stops the shared stats for all instances, not just this one, because the running
        // state lives in the factory.
        GlobalThroughputGenerator.Factory.stop()
        super.removeInstance()
    }

    override fun generateEvent(): GlobalThroughputEvent {
        return Factory.createGlobalThroughputEvent()
    }

    /**
     * Fully static factory for the BandwidthStats utility. The shared instance is started on
     * initialize and keeps running until stop is called.
     */
    @Suppress("EmptyClassBlock")
    abstract class Factory {
        companion object {
            private var isRunning: Boolean = false

            private val bwStats: BandwidthStats = BandwidthStats.newInstance(-1)

            fun createGlobalThroughputEvent(): GlobalThroughputEvent {
                return GlobalThroughputEvent.Factory.createEvent(bwStats)
            }

            fun initialize() {
                if (BandwidthStats.isSupported() && !isRunning) {
                    try {
                        bwStats.start()
                        isRunning = true
                    } catch (e: IllegalStateException) {
                        DLog.exceptionf(e)
                    }
                }
            }

            fun stop() {
                if (BandwidthStats.isSupported() && isRunning) {
                    bwStats.stop()
                    isRunning = false
                }
            }
        }
    }
}
