/*
 * Installs a recording handler as the process default before the app starts, then makes a thread
 * throw and waits for that exact exception to come out of the queue the recorder fills. The app's
 * handler must be the default by then, wrapping the crash reporter's handler, and the reporter
 * must have left exactly one error file in the cache directory.
 */
package com.amazon.imdb.tv.mobile.app

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformApplication::class)
class CrashReportingTest {
    companion object {
        /** What the platform's handler, installed before the app starts, receives. */
        private val reachedPlatform = LinkedBlockingQueue<Throwable>()

        @BeforeClass
        @JvmStatic
        fun platformHandler() {
            Thread.setDefaultUncaughtExceptionHandler { _, e -> reachedPlatform.add(e) }
        }
    }

    /** An uncaught exception passes through the app's handler and the crash reporter, which stores it for delivery, on to the platform's handler. */
    @Test
    fun uncaughtExceptionReachesTheCrashReporterChain() {
        val appHandler = Thread.getDefaultUncaughtExceptionHandler() as MainApplication.ApplicationUncaughtExceptionHandler
        assertEquals("com.bugsnag.android.ExceptionHandler", appHandler.standardUncaughtExceptionHandler!!.javaClass.name)
        val crash = IllegalStateException("crash")
        // The thread's exception goes to the default handler; join waits for the thread to end
        // before polling.
        Thread { throw crash }.apply { start(); join() }
        assertSame(crash, reachedPlatform.poll(10, TimeUnit.SECONDS))
        // single fails unless exactly one error file was stored under the cache directory.
        val stored = File(RuntimeEnvironment.getApplication().cacheDir, "bugsnag-errors").listFiles()!!.single()
        assertTrue(stored.readText().contains("IllegalStateException"))
    }
}
