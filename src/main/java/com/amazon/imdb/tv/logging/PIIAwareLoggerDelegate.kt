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

    override fun trace(s: String) {
        // do nothing
    }

    override fun trace(s: String, o: Any) {
        // The level check runs first, so a disabled level skips the type checks entirely.
        if (!isTraceEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(o)
    }

    override fun trace(s: String, o: Any, o2: Any) {
        if (!isTraceEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(o, o2)
    }

    override fun trace(s: String, vararg objects: Any?) {
        if (!isTraceEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(*objects)
    }

    override fun trace(s: String, throwable: Throwable) {
        // do nothing
    }

    override fun isTraceEnabled(marker: Marker): Boolean {
        return logger.isTraceEnabled(marker)
    }

    override fun trace(marker: Marker, s: String) {
        // do nothing
    }

    override fun trace(marker: Marker, s: String, o: Any) {
        // do nothing
    }

    override fun trace(marker: Marker, s: String, o: Any, o2: Any) {
        // do nothing
    }

    override fun trace(marker: Marker, s: String, vararg objects: Any?) {
        // do nothing
    }

    override fun trace(marker: Marker, s: String, throwable: Throwable) {
        // do nothing
    }

    override fun isDebugEnabled(): Boolean {
        return logger.isDebugEnabled()
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun debug(s: String) {
        // do nothing
    }

    override fun debug(s: String, o: Any) {
        if (!isDebugEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(o)
    }

    override fun debug(s: String, o: Any, o2: Any) {
        if (!isDebugEnabled) {
            return
        }
        // the PII check is made, but nothing is logged at this level
        areAnyParamsPII(o, o2)
    }

    override fun debug(s: String, vararg objects: Any?) {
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
    override fun debug(s: String, throwable: Throwable) {
        // do nothing
    }

    override fun isDebugEnabled(marker: Marker): Boolean {
        return logger.isDebugEnabled(marker)
    }

    override fun debug(marker: Marker, s: String) {
        // do nothing
    }

    override fun debug(marker: Marker, s: String, o: Any) {
        // do nothing
    }

    override fun debug(marker: Marker, s: String, o: Any, o2: Any) {
        // do nothing
    }

    override fun debug(marker: Marker, s: String, vararg objects: Any?) {
        // do nothing
    }

    override fun debug(marker: Marker, s: String, throwable: Throwable) {
        // do nothing
    }

    override fun isInfoEnabled(): Boolean {
        return logger.isInfoEnabled()
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun info(s: String) {
        // With no parameters there is nothing to type-check, so this form never carries
        // PII_MARKER.
        logger.info(s)
    }

    override fun info(s: String, o: Any) {
        if (!isInfoEnabled) {
            return
        }
        // The marker is chosen from the parameter types alone, and the message and arguments are
        // passed on unchanged.
        if (areAnyParamsPII(o)) {
            logger.info(PII_MARKER, s, o)
        } else {
            logger.info(s, o)
        }
    }

    override fun info(s: String, o: Any, o2: Any) {
        if (!isInfoEnabled) {
            return
        }
        if (areAnyParamsPII(o, o2)) {
            logger.info(PII_MARKER, s, o, o2)
        } else {
            logger.info(s, o, o2)
        }
    }

    override fun info(s: String, vararg objects: Any?) {
        if (!isInfoEnabled) {
            return
        }
        // A Throwable among the arguments is not PII-like, but one Uri next to it is enough to
        // mark the whole message.
        if (areAnyParamsPII(*objects)) {
            logger.info(PII_MARKER, s, *objects)
        } else {
            logger.info(s, *objects)
        }
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun info(s: String, throwable: Throwable) {
        // Throwable forms carry no marker, and the exception's contents are not checked.
        logger.info(s, throwable)
    }

    override fun isInfoEnabled(marker: Marker): Boolean {
        return logger.isInfoEnabled(marker)
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun info(marker: Marker, s: String) {
        logger.info(marker, s)
    }

    /**
     * A caller's marker is forwarded as given, and PII_MARKER is not added here even when an
     * argument is PII-like.
     */
    override fun info(marker: Marker, s: String, o: Any) {
        logger.info(marker, s, o)
    }

    override fun info(marker: Marker, s: String, o: Any, o2: Any) {
        logger.info(marker, s, o, o2)
    }

    override fun info(marker: Marker, s: String, vararg objects: Any?) {
        logger.info(marker, s, *objects)
    }

    override fun info(marker: Marker, s: String, throwable: Throwable) {
        logger.info(marker, s, throwable)
    }

    override fun isWarnEnabled(): Boolean {
        return logger.isWarnEnabled()
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun warn(s: String) {
        logger.warn(s)
    }

    /**
     * Uses the same marker rule as the info overloads.
     */
    override fun warn(s: String, o: Any) {
        if (!isWarnEnabled) {
            return
        }
        if (areAnyParamsPII(o)) {
            logger.warn(PII_MARKER, s, o)
        } else {
            logger.warn(s, o)
        }
    }

    override fun warn(s: String, vararg objects: Any?) {
        if (!isWarnEnabled) {
            return
        }
        if (areAnyParamsPII(*objects)) {
            logger.warn(PII_MARKER, s, *objects)
        } else {
            logger.warn(s, *objects)
        }
    }

    override fun warn(s: String, o: Any, o2: Any) {
        if (!isWarnEnabled) {
            return
        }
        if (areAnyParamsPII(o, o2)) {
            logger.warn(PII_MARKER, s, o, o2)
        } else {
            logger.warn(s, o, o2)
        }
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun warn(s: String, throwable: Throwable) {
        logger.warn(s, throwable)
    }

    override fun isWarnEnabled(marker: Marker): Boolean {
        return logger.isWarnEnabled(marker)
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun warn(marker: Marker, s: String) {
        logger.warn(marker, s)
    }

    /**
     * A caller-supplied marker passes straight through, as in the info overloads.
     */
    override fun warn(marker: Marker, s: String, o: Any) {
        logger.warn(marker, s, o)
    }

    override fun warn(marker: Marker, s: String, o: Any, o2: Any) {
        logger.warn(marker, s, o, o2)
    }

    override fun warn(marker: Marker, s: String, vararg objects: Any?) {
        logger.warn(marker, s, *objects)
    }

    override fun warn(marker: Marker, s: String, throwable: Throwable) {
        logger.warn(marker, s, throwable)
    }

    override fun isErrorEnabled(): Boolean {
        return logger.isErrorEnabled()
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun error(s: String?) {
        logger.error(s)
    }

    /**
     * Uses the same marker rule as the info overloads.
     */
    override fun error(s: String, o: Any) {
        if (!isErrorEnabled) {
            return
        }
        if (areAnyParamsPII(o)) {
            logger.error(PII_MARKER, s, o)
        } else {
            logger.error(s, o)
        }
    }

    override fun error(s: String, o: Any, o2: Any) {
        if (!isErrorEnabled) {
            return
        }
        if (areAnyParamsPII(o, o2)) {
            logger.error(PII_MARKER, s, o, o2)
        } else {
            logger.error(s, o, o2)
        }
    }

    override fun error(s: String, vararg objects: Any?) {
        if (!isErrorEnabled) {
            return
        }
        if (areAnyParamsPII(*objects)) {
            logger.error(PII_MARKER, s, *objects)
        } else {
            logger.error(s, *objects)
        }
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun error(s: String, throwable: Throwable) {
        logger.error(s, throwable)
    }

    override fun isErrorEnabled(marker: Marker): Boolean {
        return logger.isErrorEnabled(marker)
    }

    /**
     * Its strongly discouraged to use this logging method. If you are using it, strongly
     * consider how likely it is for the String to contain any PII-like data.
     */
    override fun error(marker: Marker, s: String) {
        logger.error(marker, s)
    }

    /**
     * A caller-supplied marker passes straight through, as in the info overloads.
     */
    override fun error(marker: Marker, s: String, o: Any) {
        logger.error(marker, s, o)
    }

    override fun error(marker: Marker, s: String, o: Any, o2: Any) {
        logger.error(marker, s, o, o2)
    }

    override fun error(marker: Marker, s: String, vararg objects: Any?) {
        logger.error(marker, s, *objects)
    }

    override fun error(marker: Marker, s: String, throwable: Throwable) {
        logger.error(marker, s, throwable)
    }
}
