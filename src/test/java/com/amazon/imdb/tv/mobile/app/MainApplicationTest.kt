package com.amazon.imdb.tv.mobile.app

import android.content.Intent
import android.net.Uri
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformApplication::class)
class MainApplicationTest {
    /** The app starts with one component for all managers and the launcher screen shows the sign-in screen in its container. */
    @Test
    fun appStartsAndShowsTheSignInScreen() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val component = app.appComponent as DaggerAppComponent
        assertSame(app.identityManager, component.providesIdentityManagerProvider.get())
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Homescreen")?.view?.parent)
    }

    /** The app's crash handler hands a crash on to the crash reporter on the crashing thread, before that thread ends. */
    @Test
    fun crashIsHandedOnBeforeTheCrashingThreadEnds() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val reportedOn = LinkedBlockingQueue<Thread>()
        val handler = app.ApplicationUncaughtExceptionHandler { _, _ -> reportedOn.add(Thread.currentThread()) }
        val crashed = Thread { throw IllegalStateException("crash") }.apply { uncaughtExceptionHandler = handler; start(); join() }
        assertSame(crashed, reportedOn.poll(10, TimeUnit.SECONDS))
    }
}
