/*
 * Opens the player screen as an externally created component inside the React Native host
 * activity. The app's player manager is replaced, through the Dagger component, by a proxy that
 * records the calls it receives. The tests check the order and arguments of those calls once the
 * player SDK reports success, that finishing the activity reaches the manager's destroy, and what
 * the fragment shows for a pause that comes before any play. Each test idles the main looper
 * before asserting, so that work posted to the main thread has already run.
 */
package com.amazon.imdb.tv.mobile.app.player.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.amazon.imdb.tv.TitleId
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.PlatformApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.appcontext.PlaybackTokenStore
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.player.playback.PlaybackToken
import com.amazon.imdb.tv.mobile.app.rn.PlatformReactNativeActivity
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.player.PlayerManager
import com.amazon.video.sdk.player.VideoType
import java.lang.reflect.Proxy
import javax.inject.Provider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = PlatformApplication::class)
class PlaybackFragmentTest {
    /**
     * Once the player SDK reports it is ready, the pushed screen has the player manager start the
     * props' title with the playback token, and shows its name while it loads. The SDK cannot play
     * here, so the manager only records what it is asked.
     */
    @Test
    fun readySdkStartsThePropsTitle() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        // Records the method name and arguments. It returns 0 for a long return type, false for a
        // boolean one and null otherwise, because a Java proxy whose handler returns null for a
        // primitive return type throws.
        val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerManager::class.java)) { _, method, args ->
            calls.add(method.name to (args?.toList() ?: emptyList()))
            when (method.returnType) { java.lang.Long.TYPE -> 0L; java.lang.Boolean.TYPE -> false; else -> null }
        } as PlayerManager
        (app.appComponent as DaggerAppComponent).providesPlayerManagerProvider = Provider { manager }
        // The playback token the app-context fetch keeps once signed in.
        PlaybackTokenStore.savePlaybackToken(PlaybackToken("token", System.currentTimeMillis() + 600_000))
        val activity = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        // These are props as JS passes them. The MOVIE content type is expected to reach the
        // manager as VideoType.VOD, and position 5000 as the long 5000L.
        val props = JSONObject("""{"activityName":"Player","startPlaybackProps":{"contentId":"tt0000001","name":"A title","playableContentType":"MOVIE","position":5000}}""")
        // The component is looked up by its registered name. Its view is added to the activity's
        // content so that lookups by id on the screen find the player views.
        val screen = app.externalComponents["MyExternalComponent"]!!.create(activity, app.reactNativeHost.reactInstanceManager, props).asView()
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(screen)
        // Reports SDK initialization success directly; start is expected to follow only after this
        // signal.
        app.playerSdkInitializationWrapper.onSuccess()
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly these three calls in this order; any extra call on the manager fails the check.
        assertEquals(listOf("initializePlayer", "subscribePlayerListener", "start"), calls.map { it.first })
        val start = calls.last().second
        // The start arguments are: index 0 the container view, index 1 the TitleId, then position,
        // video type and token at indices 2 to 4, which subList(2, 5) takes.
        assertEquals(listOf("tt0000001", 5000L, VideoType.VOD, "token"), listOf((start[1] as TitleId).id) + start.subList(2, 5))
        assertEquals(screen.findViewById<View>(R.id.player_container), start[0])
        assertEquals("A title", screen.findViewById<TextView>(R.id.title_info_name)!!.text.toString())
        // The spinner stays visible because the recording manager never calls back the listener it
        // was given.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.loading_spinner)!!.visibility)
    }

    /** Finishing the activity while the player screen is up destroys the player. */
    @Test
    fun finishingTheActivityDestroysThePlayer() {
        val calls = mutableListOf<String>()
        // Walks the activity through pause, stop and destroy. The recorded destroy must come from
        // the screen's own teardown, since the test never calls it.
        openPlayerScreen(calls).pause().stop().destroy()
        assertTrue("destroy" in calls)
    }

    /** The player reporting a pause before it ever played shows the play button. */
    @Test
    fun pauseBeforeAnyPlayShowsThePlayButton() {
        val activity = openPlayerScreen(mutableListOf()).get()
        // Locates the PlaybackFragment that owns the player container view.
        val fragment = FragmentManager.findFragment<PlaybackFragment>(activity.requireViewById<View>(R.id.player_container))
        // Calls the pause callback directly, with no play reported before it.
        fragment.onPlaybackPaused()
        // The play/pause button's content description is compared with the translated PLAY string,
        // so the button offers play.
        assertEquals(fragment.translationManager.getString(IMDbTVStrings.PLAY), fragment.playPauseImageView.contentDescription)
    }

    /** Opens the player screen over a player manager that records the names of the calls it gets. */
    private fun openPlayerScreen(calls: MutableList<String>): ActivityController<PlatformReactNativeActivity> {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // Same return rules as in the first test, but only method names are kept.
        val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlayerManager::class.java)) { _, method, _ ->
            calls.add(method.name)
            when (method.returnType) { java.lang.Long.TYPE -> 0L; java.lang.Boolean.TYPE -> false; else -> null }
        } as PlayerManager
        (app.appComponent as DaggerAppComponent).providesPlayerManagerProvider = Provider { manager }
        val controller = Robolectric.buildActivity(PlatformReactNativeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        val props = JSONObject("""{"activityName":"Player","startPlaybackProps":{"contentId":"tt0000001","name":"A title","playableContentType":"MOVIE"}}""")
        val screen = app.externalComponents["MyExternalComponent"]!!.create(controller.get(), app.reactNativeHost.reactInstanceManager, props).asView()
        controller.get().findViewById<ViewGroup>(android.R.id.content)!!.addView(screen)
        // Lets the screen's posted main-thread work run before the controller is handed back.
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }
}
