/*
 * Sends each log message both to Android's Log and to a shared list of LogCategory listeners,
 * tagging it with a category looked up per tag. Tags are registered through the configurer, which
 * also hands out the single Logger2 instance. All registrations and listeners live in the
 * companion object and are shared by every caller.
 */
package app.listeners

import android.util.Log
import app.logging.LogCategory
import app.logging.LogCategory.LogCategoryType
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

class Logger2 {

    class LoggerConfigurer {
        fun getInstance(): Logger2 {
            if (Logger2.instance == null) {
                synchronized(Logger2::class.java) {
                    if (Logger2.instance == null) {
                        Logger2.instance = Logger2()
                    }
                }
            }
            return Logger2.instance!!
        }

        /**
         * Registering the same tag again overwrites its category; the returned logger is the one
         * shared instance, whatever the tag.
         */
        fun createLogger(tag: String, logType: LogCategoryType): Logger2 {
            Logger2.tagLogTypes[tag] = logType
            return getInstance()
        }
    }

    companion object {
        @Volatile
        private var instance: Logger2? = null

        val configurer = LoggerConfigurer()

        // Shared by all loggers: registered listeners and per-tag log types
        private val logListeners = Collections.synchronizedList(ArrayList<LogCategory>())
        private val tagLogTypes = Collections.synchronizedMap(HashMap<String,LogCategoryType>())
    }

    /**
     * Tags that were never registered fall back to AllLog; e.g. debug("X", m) with no entry for
     * "X" reports AllLog at DEBUG level.
     */
    fun debug(tag:String, msg:String):Int{
        var logCategory = LogCategoryType.AllLog
        if (tagLogTypes.containsKey(tag)){
            logCategory = tagLogTypes[tag]!!
        }
        // A synchronizedList locks only single calls, so iteration holds the list's own lock to
        // keep concurrent changes from breaking forEach.
        synchronized(logListeners){
            logListeners.forEach{
                it.log(Log.DEBUG, logCategory, tag, msg)
            }
        }
        // Returns whatever Log.d returns, after every listener has been called.
        return Log.d(tag,msg)
    }

    fun error(tag:String, msg:String):Int{
        var logCategory = LogCategoryType.AllLog
        if (tagLogTypes.containsKey(tag)){
            logCategory = tagLogTypes[tag]!!
        }
        synchronized(logListeners){
                logListeners.forEach{
                it.log(Log.ERROR, logCategory, tag, msg)
            }
        }
        return Log.e(tag,msg)
    }

    fun verbose(tag:String, msg:String):Int{
        var logCategory = LogCategoryType.AllLog
        if (tagLogTypes.containsKey(tag)){
            logCategory = tagLogTypes[tag]!!
        }
        synchronized(logListeners){
                logListeners.forEach{
                it.log(Log.VERBOSE, logCategory, tag, msg)
            }
        }
        return Log.v(tag,msg)
    }

    fun warn(tag:String, msg:String):Int{
        var logCategory = LogCategoryType.AllLog
        if (tagLogTypes.containsKey(tag)){
            logCategory = tagLogTypes[tag]!!
        }
        synchronized(logListeners){
                logListeners.forEach{
                it.log(Log.WARN, logCategory, tag, msg)
            }
        }
        return Log.w(tag,msg)
    }

    /**
     * Uses the caller's category directly, without the per-tag lookup, and always at INFO level.
     */
    fun log(logCategory: LogCategoryType, tag:String, msg:String):Int{
        synchronized(logListeners){
            logListeners.forEach{
                it.log(Log.INFO, logCategory, tag, msg)
            }
        }
        return Log.i(tag,msg)
    }

    fun info(tag:String, msg:String):Int{
        var logCategory = LogCategoryType.AllLog
        if (tagLogTypes.containsKey(tag)){
            logCategory = tagLogTypes[tag]!!
        }
        // info reuses log, so its listeners also receive Log.INFO.
        return log(logCategory, tag, msg)
    }

}
