package com.amazon.imdb.tv.logging

import android.net.Uri
import com.amazon.imdb.tv.Identifier
import java.io.File
import java.net.URI
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.Marker
import org.slf4j.MarkerFactory

/**
 * A [Logger] which add a PII marker to log messages that contain parameters which are
 * typically considered to possibly contain PII (Personally Identifiable Information).
 */
class PIIAwareLoggerDelegate : Logger {

    companion object {
        /**
         * Returns a [Marker] that a log message should have in order to be flagged as
         * potentially containing PII
         */
        @JvmField
        val PII_MARKER: Marker = MarkerFactory.getMarker("PII")
    }

    @JvmField
    val logger: Logger

    /**
     * Returns true when [o] is an object type that is considered to be PII-like
     */
    fun areAnyParamsPII(o: Any?): Boolean {
        // This is a type test with `is`, so subclasses count too. Null and every other type, such
        // as String, return false, so a plain string holding PII is not flagged.
        return o is Uri || o is File || o is URI || o is Identifier<*>
    }

    /**
     * Returns true when [o] and/or [p] is an object type that is considered to be PII-like
     */
    fun areAnyParamsPII(o: Any?, p: Any?): Boolean {
        // Gives the same result as the vararg form for two values, without building an array.
        return areAnyParamsPII(o) || areAnyParamsPII(p)
    }

    /**
     * Returns true when any of the arguments are an object type that is considered to be PII-like
     */
    fun areAnyParamsPII(vararg objects: Any?): Boolean {
        // Stops at the first PII-like element, and an empty array returns false.
        for (any in objects) {
            if (areAnyParamsPII(any)) return true
        }
        return false
    }

    /**
     * Names the logger after the simple name of the calling class, taken from the stack trace.
     */
    constructor() {
        // Frame 0 is this constructor, so frame 1 is the code that called it. The name is only
        // right when the class to be named calls this constructor directly, not through a helper.
        val className = Throwable().stackTrace[1].className
        // Construction fails with NullPointerException when the stack frame yields no class name.
        if (className.isNullOrEmpty()) {
            throw NullPointerException("Could not auto-infer class name")
        }
        val idx = className.lastIndexOf(".")
        // Only the part after the last dot is kept, so "com.example.Player" gives "Player". A
        // nested class keeps its "$", as in "Outer$Inner", and a name with no dot is used whole.
        val simpleClassName = if (idx != -1) className.substring(idx + 1) else className
        logger = LoggerFactory.getLogger(simpleClassName)
    }

    /**
     * Names the logger after [clazz], prefixed by its enclosing class for member and local classes.
     */
    constructor(clazz: Class<*>) {
        var className = clazz.simpleName
        // Member and local classes get their immediate enclosing class as a prefix, so Inner
        // inside Outer becomes "Outer.Inner". Deeper nesting keeps one level only, so C in B in A
        // becomes "B.C".
        if (clazz.isMemberClass || clazz.isLocalClass) {
            className = "${clazz.enclosingClass.simpleName}.$className"
        }
        logger = LoggerFactory.getLogger(className)
    }

    override fun getName(): String {
        return logger.name
    }

    override fun isTraceEnabled(): Boolean {
        return logger.isTraceEnabled()
    }

    override fun trace(msg: String) {
        // do nothing
    }

    override fun trace(format: String, arg: Any) {
        // The level check runs first, so a disabled level skips the type checks entirely.
        if (!isTraceEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(arg)
    }

    override fun trace(format: String, arg1: Any, arg2: Any) {
        if (!isTraceEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(arg1, arg2)
    }

    override fun trace(format: String, vararg objects: Any?) {
        if (!isTraceEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(*objects)
    }

    override fun trace(msg: String, throwable: Throwable) {
        // do nothing
    }

    override fun isTraceEnabled(marker: Marker): Boolean {
        return logger.isTraceEnabled(marker)
    }

    override fun trace(marker: Marker, msg: String) {
        // do nothing
    }

    override fun trace(marker: Marker, format: String, arg: Any) {
        // do nothing
    }

    override fun trace(marker: Marker, format: String, arg1: Any, arg2: Any) {
        // do nothing
    }

    override fun trace(marker: Marker, format: String, vararg objects: Any?) {
        // do nothing
    }

    override fun trace(marker: Marker, msg: String, throwable: Throwable) {
        // do nothing
    }

    override fun isDebugEnabled(): Boolean {
        return logger.isDebugEnabled()
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun debug(msg: String) {
        // do nothing
    }

    override fun debug(format: String, arg: Any) {
        if (!isDebugEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(arg)
    }

    override fun debug(format: String, arg1: Any, arg2: Any) {
        if (!isDebugEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(arg1, arg2)
    }

    override fun debug(format: String, vararg objects: Any?) {
        if (!isDebugEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(*objects)
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun debug(msg: String, throwable: Throwable) {
        // do nothing
    }

    override fun isDebugEnabled(marker: Marker): Boolean {
        return logger.isDebugEnabled(marker)
    }

    override fun debug(marker: Marker, msg: String) {
        // do nothing
    }

    override fun debug(marker: Marker, format: String, arg: Any) {
        // do nothing
    }

    override fun debug(marker: Marker, format: String, arg1: Any, arg2: Any) {
        // do nothing
    }

    override fun debug(marker: Marker, format: String, vararg objects: Any?) {
        // do nothing
    }

    override fun debug(marker: Marker, msg: String, throwable: Throwable) {
        // do nothing
    }

    override fun isInfoEnabled(): Boolean {
        return logger.isInfoEnabled()
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun info(msg: String) {
        // With no parameters there is nothing to type-check, so this form never carries
        // PII_MARKER.
        logger.info(msg)
    }

    override fun info(format: String, arg: Any) {
        if (!isInfoEnabled) {
            return
        }
        // The marker is chosen from the parameter types alone, and the message and arguments are
        // passed on unchanged.
        if (areAnyParamsPII(arg)) {
            logger.info(PII_MARKER, format, arg)
        } else {
            logger.info(format, arg)
        }
    }

    override fun info(format: String, arg1: Any, arg2: Any) {
        if (!isInfoEnabled) {
            return
        }
        if (areAnyParamsPII(arg1, arg2)) {
            logger.info(PII_MARKER, format, arg1, arg2)
        } else {
            logger.info(format, arg1, arg2)
        }
    }

    override fun info(format: String, vararg objects: Any?) {
        if (!isInfoEnabled) {
            return
        }
        // A Throwable among the arguments is not PII-like, but one Uri next to it is enough to
        // mark the whole message.
        if (areAnyParamsPII(*objects)) {
            logger.info(PII_MARKER, format, *objects)
        } else {
            logger.info(format, *objects)
        }
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun info(msg: String, throwable: Throwable) {
        // Throwable forms carry no marker, and the exception's contents are not checked.
        logger.info(msg, throwable)
    }

    override fun isInfoEnabled(marker: Marker): Boolean {
        return logger.isInfoEnabled(marker)
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun info(marker: Marker, msg: String) {
        logger.info(marker, msg)
    }

    /**
     * A caller's marker is forwarded as given, and PII_MARKER is not added here even when an
     * argument is PII-like.
     */
    override fun info(marker: Marker, format: String, arg: Any) {
        logger.info(marker, format, arg)
    }

    override fun info(marker: Marker, format: String, arg1: Any, arg2: Any) {
        logger.info(marker, format, arg1, arg2)
    }

    override fun info(marker: Marker, format: String, vararg objects: Any?) {
        logger.info(marker, format, *objects)
    }

    override fun info(marker: Marker, msg: String, throwable: Throwable) {
        logger.info(marker, msg, throwable)
    }

    override fun isWarnEnabled(): Boolean {
        return logger.isWarnEnabled()
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun warn(msg: String) {
        logger.warn(msg)
    }

    /**
     * Uses the same marker rule as the info overloads.
     */
    override fun warn(format: String, arg: Any) {
        if (!isWarnEnabled) {
            return
        }
        if (areAnyParamsPII(arg)) {
            logger.warn(PII_MARKER, format, arg)
        } else {
            logger.warn(format, arg)
        }
    }

    override fun warn(format: String, vararg objects: Any?) {
        if (!isWarnEnabled) {
            return
        }
        if (areAnyParamsPII(*objects)) {
            logger.warn(PII_MARKER, format, *objects)
        } else {
            logger.warn(format, *objects)
        }
    }

    override fun warn(format: String, arg1: Any, arg2: Any) {
        if (!isWarnEnabled) {
            return
        }
        if (areAnyParamsPII(arg1, arg2)) {
            logger.warn(PII_MARKER, format, arg1, arg2)
        } else {
            logger.warn(format, arg1, arg2)
        }
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun warn(msg: String, throwable: Throwable) {
        logger.warn(msg, throwable)
    }

    override fun isWarnEnabled(marker: Marker): Boolean {
        return logger.isWarnEnabled(marker)
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun warn(marker: Marker, msg: String) {
        logger.warn(marker, msg)
    }

    /**
     * A caller-supplied marker passes straight through, as in the info overloads.
     */
    override fun warn(marker: Marker, format: String, arg: Any) {
        logger.warn(marker, format, arg)
    }

    override fun warn(marker: Marker, format: String, arg1: Any, arg2: Any) {
        logger.warn(marker, format, arg1, arg2)
    }

    override fun warn(marker: Marker, format: String, vararg objects: Any?) {
        logger.warn(marker, format, *objects)
    }

    override fun warn(marker: Marker, msg: String, throwable: Throwable) {
        logger.warn(marker, msg, throwable)
    }

    override fun isErrorEnabled(): Boolean {
        return logger.isErrorEnabled()
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun error(msg: String?) {
        logger.error(msg)
    }

    /**
     * Uses the same marker rule as the info overloads.
     */
    override fun error(format: String, arg: Any) {
        if (!isErrorEnabled) {
            return
        }
        if (areAnyParamsPII(arg)) {
            logger.error(PII_MARKER, format, arg)
        } else {
            logger.error(format, arg)
        }
    }

    override fun error(format: String, arg1: Any, arg2: Any) {
        if (!isErrorEnabled) {
            return
        }
        if (areAnyParamsPII(arg1, arg2)) {
            logger.error(PII_MARKER, format, arg1, arg2)
        } else {
            logger.error(format, arg1, arg2)
        }
    }

    override fun error(format: String, vararg objects: Any?) {
        if (!isErrorEnabled) {
            return
        }
        if (areAnyParamsPII(*objects)) {
            logger.error(PII_MARKER, format, *objects)
        } else {
            logger.error(format, *objects)
        }
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun error(msg: String, throwable: Throwable) {
        logger.error(msg, throwable)
    }

    override fun isErrorEnabled(marker: Marker): Boolean {
        return logger.isErrorEnabled(marker)
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun error(marker: Marker, msg: String) {
        logger.error(marker, msg)
    }

    /**
     * A caller-supplied marker passes straight through, as in the info overloads.
     */
    override fun error(marker: Marker, format: String, arg: Any) {
        logger.error(marker, format, arg)
    }

    override fun error(marker: Marker, format: String, arg1: Any, arg2: Any) {
        logger.error(marker, format, arg1, arg2)
    }

    override fun error(marker: Marker, format: String, vararg objects: Any?) {
        logger.error(marker, format, *objects)
    }

    override fun error(marker: Marker, msg: String, throwable: Throwable) {
        logger.error(marker, msg, throwable)
    }
}
