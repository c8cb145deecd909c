/*
 * Estimates CPU usage from the Linux cpufreq files under /sys/devices/system/cpu, and keeps an
 * older /proc/stat reader that getCpuUsage does not select. getCpuUsage counts the cpuN
 * directories and builds one CoreFrequency per core. Each CoreFrequency finds its current, minimum
 * and maximum frequency files when it is constructed and reports a found or error counter to
 * SonarMetricReporter for each lookup. A core's usage is where its current frequency sits between
 * its minimum and maximum. The aggregate is the average over cores whose three files were all
 * found.
 */
package com.amazon.avod.sonarclientsdk.platform.util

import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.avod.sonarclientsdk.platform.metrics.SonarMetricReporter
import com.amazon.avod.util.DLog
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.max

open class CPUInfo {

    class CPUUsage(val aggregateCPUUsage: Int, val usagePerCore: Array<Int?>)

    /**
     * The lateinit paths are assigned only when all three files are found, and enabled records
     * that, so any code that reads the paths must check enabled first.
     */
    class CoreFrequency(
        var coreIndex: Int
    ) {

        private lateinit var currentFrequencyFilepath: String

        private lateinit var miniumFrequencyFilepath: String

        private lateinit var maximumFrequencyFilepath: String

        var current: Int = 0

        var minimum: Int = 0

        var maximum: Int = 0

        internal var enabled: Boolean = false

        init {
            initializeCoreFrequency()
        }

        private fun getCurrentCpuFrequency(): Int = readIntegerFile(currentFrequencyFilepath)

        private fun getMaximumCpuFrequency(): Int = readIntegerFile(maximumFrequencyFilepath)

        private fun getMinimumCpuFrequency(): Int = readIntegerFile(miniumFrequencyFilepath)

        /**
         * Refreshes current and maps it onto the minimum..maximum range with integer division. For
         * example, min 300000, max 1800000 and current 1200000 give 900000 * 100 / 1500000 = 60. A
         * zero range or a zero reading returns 0 instead of dividing.
         */
        fun getCurrentUsage(): Int {
            if (!enabled) {
                return 0
            }
            updateCurrentFrequency()
            val frequencyRange = maximum - minimum
            if (frequencyRange <= 0) {
                return 0
            }
            if (maximum <= 0) {
                return 0
            }
            if (current <= 0) {
                return 0
            }
            return (current - minimum) * 100 / frequencyRange
        }

        /**
         * Returns the first path, in list order, that names a readable regular file. Throws
         * IOException when none qualify, and the initialize*Path callers report that as an error
         * counter.
         */
        @Throws(IOException::class)
        fun getFirstReadableFile(fileList: Collection<String>): String {
            for (filePath in fileList) {
                try {
                    val file = File(filePath)
                    if (file.isFile && file.canRead()) {
                        return file.path
                    }
                } catch (ignore: IOException) {
                    continue
                }
            }
            throw IOException("At least one of the files provided must exist and be readable")
        }

        @Throws
        internal fun initializeCoreFrequency() {
            // The paths must be set before updateCurrentFrequency reads them, and that read is
            // skipped when any path is missing, because touching an unset lateinit field would
            // throw.
            initializeFrequencyFiles()
            if (enabled) updateCurrentFrequency()
        }

        @Throws(IOException::class)
        fun initializeCurrentCpuFrequencyPath(): String {
            try {
                val filesPathList = CORE_CURRENT_FREQ_FILEPATH_SUFFIXES.map {
                    CORE_FILEPATH_PREFIX + coreIndex + it
                }
                val filePath = getFirstReadableFile(filesPathList)
                SonarMetricReporter.instance.reportCounter(
                    MetricComponents.CPU_INFO, ComponentMethod.GET_CURRENT_FREQUENCY_FILE
                )
                return filePath
            } catch (exception: IOException) {
                SonarMetricReporter.instance.reportCounter(
                    MetricComponents.CPU_INFO, ComponentMethod.GET_CURRENT_FREQUENCY_FILE_ERROR
                )
                throw exception
            }
        }

        @Throws
        internal fun initializeFrequencyFiles() {
            // The lookups run in the order current, minimum, maximum. The first failure skips the
            // remaining lookups and their counters and leaves enabled false.
            try {
                currentFrequencyFilepath = initializeCurrentCpuFrequencyPath()
                miniumFrequencyFilepath = initializeMinimumCpuFrequencyPath()
                maximumFrequencyFilepath = initializeMaximumCpuFrequencyPath()
                enabled = true
            } catch (ignore: IOException) {
                enabled = false
            }
        }

        @Throws(IOException::class)
        fun initializeMaximumCpuFrequencyPath(): String {
            try {
                val filePathList = CORE_MAXIMUM_FREQ_FILEPATH_SUFFIX.map {
                        CORE_FILEPATH_PREFIX + coreIndex + it
                }
                val filePath = getFirstReadableFile(filePathList)
                SonarMetricReporter.instance.reportCounter(
                    MetricComponents.CPU_INFO, ComponentMethod.GET_MAXIMUM_FREQUENCY_FILE
                )
                return filePath
            } catch (exception: IOException) {
                SonarMetricReporter.instance.reportCounter(
                    MetricComponents.CPU_INFO, ComponentMethod.GET_MAXIMUM_FREQUENCY_FILE_ERROR
                )
                throw exception
            }
        }

        @Throws(IOException::class)
        fun initializeMinimumCpuFrequencyPath(): String {
            try {
                val filePathList = CORE_MINIMUM_FREQ_FILEPATH_SUFFIXES.map {
                    CORE_FILEPATH_PREFIX + coreIndex + it
                }
                val filePath = getFirstReadableFile(filePathList)
                SonarMetricReporter.instance.reportCounter(
                    MetricComponents.CPU_INFO, ComponentMethod.GET_MINIMUM_FREQUENCY_FILE
                )
                return filePath
            } catch (exception: IOException) {
                SonarMetricReporter.instance.reportCounter(
                    MetricComponents.CPU_INFO, ComponentMethod.GET_MINIMUM_FREQUENCY_FILE_ERROR
                )
                throw exception
            }
        }

        /**
         * Parses the first line as an Int. A missing file, an empty file or non-numeric text is
         * logged and returns 0, which the callers treat as unknown.
         */
        fun readIntegerFile(path: String): Int {
            try {
                RandomAccessFile(path, "r").use {
                    return it.readLine().toInt()
                }
            } catch (exception: Exception) {
                DLog.errorf("Error reading Integer file " + path)
                return 0
            }
        }

        /**
         * current is re-read on every call, but minimum and maximum are read only while they are
         * still 0. A successful read is therefore kept for the life of this object, and a failed
         * read is retried on the next call.
         */
        fun updateCurrentFrequency() {
            current = getCurrentCpuFrequency()
            if (minimum == 0) {
                minimum = getMinimumCpuFrequency()
            }
            if (maximum == 0) {
                maximum = getMaximumCpuFrequency()
            }
        }
    }

    class CoreStat(var active: Long, var total: Long)

    /**
     * Last aggregate and per-core stats, kept between calls; only the /proc/stat path reads or
     * writes them.
     */
    private var previousAggregateCoreStat: CoreStat? = null

    private var previousPerCoreStats: ArrayList<CoreStat?>? = null

    /**
     * Divides the new active count by the larger of the new and previous totals. With active 400,
     * total 1000 and a previous total of 1200, the result is 400 * 100 / 1200 = 33. A total of 0
     * throws ArithmeticException, which the caller's catch absorbs.
     */
    private fun calculateUsageFromCoreStat(newCoreStat: CoreStat, previousCoreStat: CoreStat?): Int {
        val total = previousCoreStat?.let { max(newCoreStat.total, it.total) } ?: newCoreStat.total
        return (newCoreStat.active * RATIO_TO_PERCENTAGE / total).toInt()
    }

    /**
     * The getter ignores the stored list and builds new CoreFrequency objects on every read, which
     * rescans sysfs and reports the lookup counters again.
     */
    var coreFrequencies: List<CoreFrequency> = emptyList()
        get() = initCoreFrequencies()

    val coreCount: Int
        get() = getCoreCountFromDirectory()

    /**
     * shouldUseDeprecated returns false and is not open, so this always takes the frequency path.
     */
    fun getCpuUsage(): CPUUsage =
        if (shouldUseDeprecated) getCPUUsageDeprecated() else getCoresUsageInferenceFromFrequency()

    private fun getCPUUsageDeprecated(): CPUUsage {
        val coreCount = coreCount
        if (previousPerCoreStats == null) {
            previousPerCoreStats = ArrayList()
        }
        // Pads the history with nulls up to the current core count so parseProcStatFile can index
        // it by core; the list never shrinks.
        while (previousPerCoreStats!!.size < coreCount) {
            previousPerCoreStats!!.add(null as CoreStat?)
        }
        return parseProcStatFile(procStatPath, coreCount)
    }

    private fun getCoreCountFromDirectory(): Int {
        val directoryPath = coresDirectoryPath
        return try {
            val dir = File(directoryPath)
            // Counts entries whose whole name is cpu followed by digits, such as cpu0 or cpu12,
            // and skips names like cpufreq. If the directory cannot be listed, listFiles yields
            // null, the size access throws, and the count falls back to 1.
            val files = dir.listFiles(CpuFilter("cpu[0-9]+"))
            files.size
        } catch (exception: Exception) {
            DLog.errorf("Error reading directory " + directoryPath)
            1
        }
    }

    private fun getCoreFrequency(coreIndex: Int): CoreFrequency = CoreFrequency(coreIndex)

    private fun getCoresUsageInferenceFromFrequency(): CPUUsage {
        initCoreFrequencies()
        val coreFrequencies = coreFrequencies
        // Only enabled cores are kept, so array positions follow enabled cores rather than core
        // numbers: if cpu1 is disabled, cpu2's usage lands at index 1.
        val enabledCoreFrequencies = coreFrequencies.filter(CoreFrequency::enabled)
        val coreCount = enabledCoreFrequencies.size
        var totalUsage = 0
        val perCpuUsage = Array<Int?>(coreCount) { null }
        for (coreIndex in enabledCoreFrequencies.withIndex()) {
            val coreUsage = coreIndex.value.getCurrentUsage()
            totalUsage += coreUsage
            perCpuUsage[coreIndex.index] = coreUsage
        }
        // Integer average; for example, 60, 30 and 45 give 135 / 3 = 45. With no enabled cores,
        // the result is 0 with an empty array.
        val averageTotalUsage = if (coreCount > 0) totalUsage / coreCount else totalUsage
        return CPUUsage(averageTotalUsage, perCpuUsage)
    }

    fun initCoreFrequencies(): List<CoreFrequency> {
        val coreFrequencies = mutableListOf<CoreFrequency>()
        for (coreIndex in 0 until coreCount) {
            coreFrequencies += getCoreFrequency(coreIndex)
        }
        return coreFrequencies
    }

    /**
     * The first line counts as the aggregate only if it contains "cpu " with a space, which a cpuN
     * line lacks. The lines after it fill per-core slots in order, and each parsed stat replaces
     * the stored previous one. At end of file readLine returns null, which fails the non-null
     * String assignment. The catch then logs and returns whatever was filled, with unread slots
     * left at 0.
     */
    private fun parseProcStatFile(path: String, coreCount: Int): CPUUsage {
        val perCpuUsage: Array<Int?> = Array<Int?>(coreCount) { 0 }
        var totalUsage = 0
        try {
            RandomAccessFile(path, "r").use {
                totalUsage = 0
                var line: String = it.readLine()
                if (line.contains("cpu ")) {
                    val coreStat = readCoreStat(line)
                    totalUsage = if (coreStat != null) {
                        val usage = calculateUsageFromCoreStat(coreStat, previousAggregateCoreStat)
                        previousAggregateCoreStat = coreStat
                        usage
                    } else {
                        0
                    }
                    line = it.readLine()
                }
                for (index in 0 until coreCount) {
                    if (!line.contains("cpu")) {
                        break
                    }
                    val coreStat = readCoreStat(line)
                    if (coreStat != null) {
                        perCpuUsage[index] = calculateUsageFromCoreStat(
                            coreStat,
                            previousPerCoreStats!![index]
                        )
                        previousPerCoreStats!![index] = coreStat
                        line = it.readLine()
                    }
                }
            }
        } catch (exception: Exception) {
            DLog.errorf("Error reading CPU stats in " + path)
        }
        return CPUUsage(totalUsage, perCpuUsage)
    }

    /**
     * Strips the cpu or cpuN label and then sums the fields. For "cpu0 100 20 30 800 50", active
     * is 100 + 20 + 30 = 150 and total is 1000. Lines that do not start with cpu give null. Fewer
     * than three fields or a non-numeric field is logged and also gives null.
     */
    fun readCoreStat(line: String): CoreStat? {
        var coreStat: CoreStat? = null
        try {
            if (!line.startsWith("cpu")) {
                return null
            }
            val strippedLine = line.replace("cpu[0-9]* +".toRegex(), "")
            val statsLine = strippedLine.split(" +".toRegex()).toTypedArray()
            val activeLine = statsLine.sliceArray(0..2).toList()
            val active = activeLine.map { it.toLong() }.sum()
            val total = statsLine.map { it.toLong() }.sum()
            coreStat = CoreStat(active, total)
        } catch (exception: Exception) {
            DLog.errorf("Error parsing CPU stat \"" + line + "\"")
        }
        return coreStat
    }

    val coresDirectoryPath: String
        get() = CORE_DIRECTORY_PATH

    val procStatPath: String
        get() = PROC_STAT_FILEPATH

    val shouldUseDeprecated: Boolean
        get() = false

    companion object {

        private const val RATIO_TO_PERCENTAGE = 100L
        private const val CORE_DIRECTORY_PATH = "/sys/devices/system/cpu"
        private const val CORE_FILEPATH_PREFIX = "/sys/devices/system/cpu/cpu"
        private const val PROC_STAT_FILEPATH = "/proc/stat"
        /**
         * Each suffix array is tried in order, so the scaling_* file is preferred and the
         * cpuinfo_* file is the fallback.
         */
        private val CORE_CURRENT_FREQ_FILEPATH_SUFFIXES = arrayOf(
            "/cpufreq/scaling_cur_freq",
            "/cpufreq/cpuinfo_cur_freq"
        )
        private val CORE_MINIMUM_FREQ_FILEPATH_SUFFIXES = arrayOf(
            "/cpufreq/scaling_min_freq",
            "/cpufreq/cpuinfo_min_freq"
        )
        private val CORE_MAXIMUM_FREQ_FILEPATH_SUFFIX = arrayOf(
            "/cpufreq/scaling_max_freq",
            "/cpufreq/cpuinfo_max_freq"
        )
    }
}
