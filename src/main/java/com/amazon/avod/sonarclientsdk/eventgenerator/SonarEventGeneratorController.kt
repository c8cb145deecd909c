/*
 * Turns the device metrics requested in a bootstrap response into event generators and polls each
 * one on a single-thread scheduled executor, posting the events to the event bus. initialize must
 * run first to store the context and create the executor. process then instantiates the matching
 * generators, and enable builds and schedules one job per generator at its own period. disable
 * shuts the executor down and drops the jobs but keeps the generator instances, so a later enable
 * rebuilds both.
 */
package com.amazon.avod.sonarclientsdk.eventgenerator

import android.content.Context
import com.amazon.avod.perf.Profiler
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.internal.SonarInterruptibleComponent
import com.amazon.avod.sonarclientsdk.platform.SonarEventBus
import com.amazon.avod.threading.ScheduledExecutorBuilder
import com.amazon.avod.util.DLog
import com.amazon.pvsonaractionservice.DeviceMetric
import com.amazon.pvsonaractionservice.metricType
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@SuppressWarnings("NumberOfDistinctMethods")
/**
 * Purpose:
 *  Maintains a scheduled executor that polls instances of the SonarEventGenerators
 *  in order to build SonarEvents which are then posted to the SonarEventBus.
 *  The generators are set up from the bootstrap response passed to process; afterwards
 *  the methods for managing the lifecycle of the generators per the SonarInterruptibleComponent
 *  interface can be used
 */
class SonarEventGeneratorController(
    private val config : SonarConfigInterface,
    private val eventBus : SonarEventBus,
) : SonarInterruptibleComponent {

    companion object {
        /**
         * These are the only generators process can create; a requested metric that no class here
         * handles is skipped.
         */
        private val availableEventGenerators = setOf(
            BatteryEventGenerator::class.java,
            CPUUsageEventGenerator::class.java,
            SignalStrengthEventGenerator::class.java,
            GlobalThroughputGenerator::class.java
            )
    }

    var isEnabled = false
        private set
    /**
     * Keyed by each instance's runtime class, so there is at most one generator per class. A later
     * process call adds or replaces entries but never removes any.
     */
    private val eventGenerators : MutableMap<Class<out SonarEventGenerator>, SonarEventGenerator> = HashMap()
    /**
     * Holds one job per key in eventGenerators while enabled, and is emptied on disable.
     */
    private val runnableJobs : MutableMap<Class<out SonarEventGenerator>, Runnable> = HashMap()
    /**
     * enable, clearRunnableJobs and getExecutor throw UninitializedPropertyAccessException if
     * initialize has not run.
     */
    private lateinit var executor : ScheduledThreadPoolExecutor
    private var context : Context? = null

    /**
     * Builds the set of SonarEventGeneratorClasses for which an instance of each will be created.
     * based on the set of received DeviceMetrics of the BootstrapResponse
     * @param deviceMetrics: The DeviceMetrics received from the BootstrapResponse
     * @return A set of SonarEventGenerator classes
     */
    private fun buildGeneratorsSet(deviceMetrics: Collection<DeviceMetric>) : Set<Class<out SonarEventGenerator>> {
        // Inverts the generator-to-metrics relation: a generator handling metrics A and B is
        // listed under both A and B.
        val deviceMetricsToGeneratorsMap = HashMap<metricType, ArrayList<Class<out SonarEventGenerator>>>()

        availableEventGenerators.forEach {
            generatorClazz ->
            AbstractEventGenerator.getProcessedDeviceMetricsByClass(generatorClazz).forEach { deviceMetric ->
                if (deviceMetricsToGeneratorsMap[deviceMetric] == null) {
                    deviceMetricsToGeneratorsMap[deviceMetric] = ArrayList()
                }
                deviceMetricsToGeneratorsMap[deviceMetric]?.add(generatorClazz)
            }
        }

        val generatorClasses = mutableSetOf<Class<out SonarEventGenerator>>()
        deviceMetrics.forEach { deviceMetric ->
            val generators = deviceMetricsToGeneratorsMap[deviceMetric.id] ?: return@forEach
            generators.forEach {generator -> generatorClasses.add(generator) }
        }

        return generatorClasses
    }

    private fun disableEventGenerators() {
        if(!this.isEnabled) return
        clearRunnableJobs()
        this.eventGenerators.values.forEach{ it.disable() }
        this.isEnabled = false
    }
    
    private fun enableEventGenerators() {
        if(this.isEnabled) return
        // Generators are enabled before their jobs are scheduled with zero initial delay, so the
        // first poll passes the enabled check.
        this.eventGenerators.values.forEach { it.enable() }
        this.isEnabled = true
        initializeRunnableJobs()
        initializeExecutor()
        scheduleRunnableJobs()
    }

    private fun instantiateEventGenerator(generatorClass: Class<out SonarEventGenerator>): SonarEventGenerator? {
        // BatteryEventGenerator needs a Context, so it is built directly. context!! throws
        // NullPointerException if initialize was never called or removeInstance cleared the
        // context.
        if(generatorClass == BatteryEventGenerator::class.java) {
            return BatteryEventGenerator(context!!)
        }

        @Suppress("TooGenericExceptionCaught")
        try {
            // Other generators need a public no-argument constructor. A failure is logged and
            // yields null, which setUpEventGenerators skips.
            return generatorClass.getConstructor().newInstance()
        } catch (e : NoSuchMethodException) {
            DLog.errorf("No constructor with empty arguments for class "
                    +generatorClass.simpleName)
            return null
        } catch (e : IllegalArgumentException) {
            DLog.errorf("Error calling constructor for class " +
                    generatorClass.simpleName + " with given arguments")
            return null
        } catch (e: Exception) {
            DLog.errorf("Error calling constructor for class " +
                    generatorClass.simpleName)
            return null
        }

    }

    /**
     * Each job starts immediately and repeats at its generator's period. The !! requires
     * initializeRunnableJobs to have created a job for every generator.
     */
    private fun scheduleRunnableJobs() {
        this.eventGenerators.forEach { (key, value) ->
            executor.scheduleAtFixedRate(
              this.runnableJobs.get(key)!!,
              0,
              value.getTimeoutInMilliseconds(),
                TimeUnit.MILLISECONDS)
        }
    }

    private fun setUpEventGenerators (deviceMetrics: Collection<DeviceMetric>) {
        val eventGeneratorClasses : Set<Class<out SonarEventGenerator>> = buildGeneratorsSet(deviceMetrics)

        val generators = ArrayList<SonarEventGenerator>()
        eventGeneratorClasses.forEach {
            val eventGeneratorInstance = instantiateEventGenerator(it)
            if(eventGeneratorInstance != null) {
                generators.add(eventGeneratorInstance)
            }
        }

        // If the controller is already enabled, newly added classes get no job until the next
        // disable and enable.
        generators.forEach { this.eventGenerators[it.javaClass] = it }
    }

    fun clearRunnableJobs() {
        // shutdownNow cancels the scheduled jobs and leaves the executor unusable;
        // initializeExecutor replaces it on the next enable.
        this.executor.shutdownNow()
        this.runnableJobs.clear()
    }

    fun createExecutor(): ScheduledThreadPoolExecutor {
        val builder: ScheduledExecutorBuilder = ScheduledExecutorBuilder.newBuilderFor("SonarEventGeneratorController")
        builder.withFixedThreadPoolSize(1)
        builder.withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
        return builder.build()
    }
    override fun disable() {
        disableEventGenerators()
    }

    override fun enable() {
        enableEventGenerators()
    }

    fun getExecutor():ScheduledThreadPoolExecutor { return this.executor }

    fun getEventGenerators() : Map<Class<out SonarEventGenerator>, SonarEventGenerator>
     {return this.eventGenerators}

    fun getRunnableJobs(): Map<Class<out SonarEventGenerator>, Runnable> {return this.runnableJobs}


    fun initialize(context: Context) {
        // Must run before process and enable. The executor created here is the one the first
        // enable uses.
        this.context = context
        executor = createExecutor()
    }

    fun initializeExecutor() {
        // A shut down executor cannot accept new jobs, even before it has fully terminated
        if(executor.isShutdown) {
            executor = createExecutor()
        }
    }

    fun initializeRunnableJobs() {
        // Existing jobs are kept. After disable the map is empty, so enable rebuilds one job per
        // current generator.
        if (runnableJobs.isNotEmpty()) return
        this.eventGenerators.forEach {
            this.runnableJobs[it.key] = Runnable {
                try {
                    // poll throws IllegalStateException when its generator is disabled. Catching
                    // it keeps the fixed-rate job alive, because an exception escaping the job
                    // would cancel all later runs.
                    eventBus.postEvent(it.value.poll())
                } catch (ex: IllegalStateException) {
                    DLog.errorf("Sonar: error creating event for EventGenerator " + it.key.simpleName)
                }
            }
        }
    }

    /**
     * Set up and configure the event generators per the SONAR bootstrap response
     */
    override fun process(sonarContext: SonarInternalContext) {
        sonarContext.bootstrapResponse?.let {
            setUpEventGenerators(it.desiredDeviceMetrics)
        }

    }

    override fun removeInstance() {
        // This does not stop the executor or change isEnabled. Each generator disables itself, so
        // any scheduled polls then fail the enabled check and are logged.
        this.context = null
        this.eventGenerators.values.forEach { it.removeInstance() }
    }

    // While enabled, the generators are stopped before the preference update and restarted afterwards.
    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        if(this.isEnabled) {
            // Disabling here shuts the executor down, so the enable below schedules the jobs on a
            // new one.
            disableEventGenerators()
            this.eventGenerators.values.forEach { it.updatePreferences(sonarConfig) }
            enableEventGenerators()
        } else {
            this.eventGenerators.values.forEach { it.updatePreferences(sonarConfig) }
        }
    }
}
