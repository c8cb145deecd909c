/*
 * Hosts the React Native screen and lays a native fragment container over it, in which the home
 * screen, account switch and Omega fragments are switched by tag. onCreate must run first: it
 * fills the lateinit fields and the inherited managers from the Dagger app component, and the
 * other callbacks rely on them. onPostCreate and onResume choose between the Omega screen, when
 * its weblab treatment is not T2 and shouldShowOmegaScreen is set, and the home screen for a user
 * with no directed id. The start-up store flags are shared by the React instance listener,
 * onResume and resetStartUpStoreAppInitializedState. The listener is attached in onResume and
 * detached in onPause.
 */
package com.amazon.imdb.tv.mobile.app.rn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.accountSwitch.AccountSwitchFragment
import com.amazon.imdb.tv.mobile.app.appcontext.GetApplicationContextDataFetcher
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManager
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.homescreen.HomeScreenFragment
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationPresenter
import com.amazon.imdb.tv.mobile.app.omega.OmegaScreenFragment
import com.amazon.imdb.tv.mobile.app.weblab.MobileWeblabs
import com.amazon.imdb.tv.mobile.app.weblab.WeblabTreatmentFetcher
import com.amazon.imdb.tv.weblab.WeblabTreatment
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.ReactContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each fragment transaction adds a tagged fragment on first use and afterwards only shows or hides
 * the instance found by its tag ("Homescreen", "AccountSwitch", "Omega").
 */
class PlatformReactNativeActivity : ReactNativeActivity() {
    /**
     * These lateinit fields are assigned in onCreate; reading them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var accountSwitchFragment: AccountSwitchFragment
    lateinit var homeScreenFragment: HomeScreenFragment
    lateinit var omegaScreenFragment: OmegaScreenFragment
    lateinit var pushNotificationPresenter: PushNotificationPresenter
    /**
     * The id is given to the FrameLayout built at runtime, and every fragment transaction here
     * targets it.
     */
    val FRAGMENT_CONTAINER_ID = R.id.fragment_container
    lateinit var weblabTreatmentFetcher: WeblabTreatmentFetcher
    lateinit var guestAuthManager: GuestAuthManager

    /**
     * Runs each time a React context is initialized. Clearing the emitted flag first lets
     * emitStartUpEventIfAuthenticated act, because it returns early while
     * nativeComponentsInitializedEventEmittedStatus is true.
     */
    val reactInstanceEventListener = ReactInstanceManager.ReactInstanceEventListener {
        if (it is ReactContext) {
            // A signed-out user gets the home screen each time a React context initializes.
            if(identityManager.getDirectedId() == null){
                displayHomescreenOrAuthActivity()
            }
            startUpStore.resetNativeComponentsInitializedEventEmittedStatus()
            emitStartUpEventIfAuthenticated()
        }
    }

    // Limits the font scale to 1.0 and the density to the device's stable density.
    override fun attachBaseContext(baseContext: Context?) {
        // The copy starts from the base configuration, so only the two values checked below can
        // change.
        val config = Configuration(baseContext?.resources?.configuration)

        // The !! throws if baseContext or its configuration is null. A fontScale of 1.3 becomes
        // 1.0, while 0.85 is kept.
        if (baseContext?.resources?.configuration?.fontScale!! > 1.0f) {
            config.fontScale = 1.0f
        }
        // DENSITY_DEVICE_STABLE needs API 24, hence the version check; a densityDpi raised above
        // the stable value, for example by display zoom, is set back to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && baseContext?.resources?.configuration?.densityDpi!! > DisplayMetrics.DENSITY_DEVICE_STABLE) {
            config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        }

        // The override is applied before super.attachBaseContext, so the activity's resources are
        // built from the adjusted values.
        applyOverrideConfiguration(config)
        super.attachBaseContext(baseContext)
    }

    /**
     * Called from onCreate, after the content view exists and before onStart creates the views of
     * restored fragments. The container is added on top of whatever android.R.id.content already
     * holds, and onPostCreate brings it to the front again.
     */
    fun attachFragmentContainerToMainLayout() {
        val fragmentContainer = FrameLayout(this)
        fragmentContainer.id = FRAGMENT_CONTAINER_ID

        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        layoutParams.addRule(RelativeLayout.BELOW)
        fragmentContainer.layoutParams = layoutParams

        // The container is added as the last child of the content view, so it is drawn above the
        // React root view.
        findViewById<ViewGroup>(android.R.id.content)!!.addView(fragmentContainer)
    }

    override fun displayHomescreenOrAuthActivity(){
        runOnUiThread {
            // The home screen is added on the first call and shown on later ones, and any added
            // account switch or Omega fragment is hidden, leaving the home screen as the visible
            // one of the three.
            supportFragmentManager.commit {
                if (supportFragmentManager.findFragmentByTag("Homescreen") == null) {
                    setReorderingAllowed(true)
                    add(
                        FRAGMENT_CONTAINER_ID,
                        homeScreenFragment,
                        "Homescreen"
                    )
                } else {
                    show(supportFragmentManager.findFragmentByTag("Homescreen")!!)
                }
                if (supportFragmentManager.findFragmentByTag("AccountSwitch") != null) hide(
                    supportFragmentManager.findFragmentByTag("AccountSwitch")!!
                )
                if (supportFragmentManager.findFragmentByTag("Omega") != null) hide(
                    supportFragmentManager.findFragmentByTag("Omega")!!
                )
            }
        }
        // When the caller is on the UI thread, runOnUiThread has already run the block
        // synchronously, so this call runs the commit before the method returns.
        supportFragmentManager.executePendingTransactions()
    }

    fun emitStartUpEventIfAuthenticated() {
        // This method only ever sets user info available to true, and only while the emitted flag
        // is false and a directed id exists.
        if (!startUpStore.getNativeComponentsInitializedEventEmittedStatus()) {
            if (identityManager.getDirectedId() != null) {
                startUpStore.setUserInfoAvailableStatus(true)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // While the Omega fragment is added, every configuration change is passed on as portrait
        // and sensor-portrait is requested again, so rotation does not leave portrait.
        if (omegaScreenFragment.isAdded) {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            super.onConfigurationChanged(newConfig)
        } else {
            // Continue handing all other config changes as normal.
            super.onConfigurationChanged(newConfig)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.attachFragmentContainerToMainLayout()
        // The managers assigned here are not declared in this class; each later callback reads
        // them, so nothing may use them before this point.
        val appComponent =
            (applicationContext as MainApplication).appComponent as DaggerAppComponent
        this.imageCacheManager = appComponent.providesImageCacheManagerProvider.get()
        this.identityManager = appComponent.providesIdentityManagerProvider.get()
        this.networkManager = appComponent.providesNetworkManagerProvider.get()
        this.deeplinkManager = appComponent.providesDeeplinkManagerProvider.get()
        this.startUpStore = appComponent.startUpStoreProvider.get()
        this.metricsLogger = appComponent.metricsLoggerProvider.get()
        this.weblabManager = appComponent.providesWeblabManagerProvider.get()
        this.artNativeMetricsManager = appComponent.providesARTNativeMetricsManagerProvider.get()
        this.translationManager = appComponent.providesTranslationManagerProvider.get()
        this.pushNotificationManager = appComponent.pushNotificationManagerProvider.get()
        this.weblabTreatmentFetcher = appComponent.weblabManagerWrapper
        this.guestAuthManager = appComponent.providesGuestAuthManagerProvider.get()

        // When guestAuthManager reports that the identity mode was reset, the start-up flags
        // return to the signed-out state.
        if(this.guestAuthManager.resetIdentityModeOnStartup(applicationContext)) {
            resetStartUpStoreAppInitializedState()
        }

        // Stops the React Native start-up timer once the React context exists.
        (application as MainApplication).getReactNativeHost().reactInstanceManager
            .addReactInstanceEventListener(ReactContextInitializedListener(this))
        // New fragment objects are made on every onCreate; when fragments are restored from saved
        // state, the tag lookups return the restored instances, not these objects.
        this.pushNotificationPresenter = PushNotificationPresenter(lifecycleScope, pushNotificationManager)
        this.homeScreenFragment = HomeScreenFragment()
        this.accountSwitchFragment = AccountSwitchFragment()
        this.omegaScreenFragment = OmegaScreenFragment()

        val getApplicationContextDataFetcher = GetApplicationContextDataFetcher(this.networkManager, this.identityManager, this.weblabManager, this.metricsLogger, this.artNativeMetricsManager)
        // The app-context fetch runs on IO only for a signed-in user. The directed id is read
        // again after the fetch, so push notifications learn of the context only if the user is
        // still signed in.
        if(identityManager.getDirectedId() != null){
            lifecycleScope.launch(Dispatchers.IO) {
                getApplicationContextDataFetcher.launchGetApplicationContextAtStartUp()
                if (identityManager.getDirectedId() != null) {
                    lifecycleScope.launch(Dispatchers.IO) {
                        pushNotificationManager.onAppContextAvailable()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        logger.debug("PlatformReactNativeActivity.onPause()")
        val reactNativeHost = (application as MainApplication).getReactNativeHost()
        // Removed here and added back in onResume, so the listener only reacts between resume and
        // pause.
        reactNativeHost.reactInstanceManager.removeReactInstanceEventListener(reactInstanceEventListener)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        findViewById<FrameLayout>(FRAGMENT_CONTAINER_ID)!!.bringToFront()

        // If an Omega fragment already exists, this branch does not show it and only hides the
        // home screen. Of the two orientation assignments, the second (PORTRAIT) is the one that
        // stays in effect.
        if(weblabManager.getWeblabTreatment(MobileWeblabs.Omega) != WeblabTreatment.T2 && shouldShowOmegaScreen){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            runOnUiThread {
                supportFragmentManager.commit {
                    setReorderingAllowed(true)
                    if(supportFragmentManager.findFragmentByTag("Omega") == null){
                        add(FRAGMENT_CONTAINER_ID, omegaScreenFragment, "Omega")
                    }
                    else {
                        if(supportFragmentManager.findFragmentByTag("Homescreen") != null) hide(
                            supportFragmentManager.findFragmentByTag("Homescreen")!!
                        )
                    }
                }
            }
        } else if (identityManager.getDirectedId() == null) {
           // Without Omega, a signed-out user is sent to the home screen.
           displayHomescreenOrAuthActivity()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 3 goes to the push-notification presenter; any other code is handled by the
        // superclass call alone.
        when (requestCode) {
            3 -> {
                pushNotificationPresenter.onRequestPermissionsResult(grantResults)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val reactNativeHost = (application as MainApplication).getReactNativeHost()
        reactNativeHost.reactInstanceManager.addReactInstanceEventListener(reactInstanceEventListener)

        // Same flow as onPostCreate, but skipped while Omega is already visible, and an existing
        // "Omega" fragment is shown again. The signed-out path resets start-up state before
        // showing the home screen.
        if(weblabManager.getWeblabTreatment(MobileWeblabs.Omega) != WeblabTreatment.T2 && shouldShowOmegaScreen){
            // Skipped while Omega is already visible, so repeated resumes do not commit it again.
            if(!omegaScreenFragment.isVisible){
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                runOnUiThread {
                    supportFragmentManager.commit {
                        setReorderingAllowed(true)
                        if(supportFragmentManager.findFragmentByTag("Omega") == null){
                            add(FRAGMENT_CONTAINER_ID, omegaScreenFragment, "Omega")
                        }
                        else {
                            show(supportFragmentManager.findFragmentByTag("Omega")!!)
                            if(supportFragmentManager.findFragmentByTag("Homescreen") != null) hide(
                                supportFragmentManager.findFragmentByTag("Homescreen")!!
                            )
                        }
                    }
                }
            }
        }
        else if (identityManager.getDirectedId() == null) {
            // The flags are reset before the home screen is shown, so the emit call below starts
            // from a cleared state.
            resetStartUpStoreAppInitializedState()
            displayHomescreenOrAuthActivity()
        }

        // This runs on every resume, whichever branch above was taken.
        emitStartUpEventIfAuthenticated()
    }

    /**
     * The account switch fragment is added or shown and the home screen is hidden; the Omega
     * fragment is not touched.
     */
    override fun performAccountSwitch(){
        runOnUiThread {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                if (supportFragmentManager.findFragmentByTag("AccountSwitch") == null) {
                    add(
                        FRAGMENT_CONTAINER_ID,
                        accountSwitchFragment,
                        "AccountSwitch"
                    )

                } else {
                    show(supportFragmentManager.findFragmentByTag("AccountSwitch")!!)
                }
                if (supportFragmentManager.findFragmentByTag("Homescreen") != null) hide(
                    supportFragmentManager.findFragmentByTag("Homescreen")!!
                )
            }
        }
    }

    /**
     * Clearing shouldShowOmegaScreen makes later onPostCreate and onResume calls skip Omega, and
     * orientation is freed to full sensor. Fragments are swapped only for a signed-out user; a
     * signed-in user keeps the current fragments.
     */
    override fun redirectToHomeScreen() {
        shouldShowOmegaScreen = false
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        if(identityManager.getDirectedId() == null) {
            runOnUiThread {
                supportFragmentManager.commit {
                    setReorderingAllowed(true)
                    if (supportFragmentManager.findFragmentByTag("Homescreen") == null) {
                        add(
                            FRAGMENT_CONTAINER_ID,
                            homeScreenFragment,
                            "Homescreen"
                        )
                    } else {
                        show(supportFragmentManager.findFragmentByTag("Homescreen")!!)
                    }

                    if(supportFragmentManager.findFragmentByTag("Omega") != null) hide(
                        supportFragmentManager.findFragmentByTag("Omega")!!
                    )
                }
            }
        }
    }

    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
        // On Android 14 and above, with the app targeting 14 or above, the two-argument overload
        // is sent to RECEIVER_NOT_EXPORTED, because receivers registered from a context there must
        // state an export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        }
        return super.registerReceiver(receiver, filter)
    }

    /**
     * After this call, user info is marked unavailable, weblab sync is marked complete, and the
     * emitted flag is cleared, so the next emitStartUpEventIfAuthenticated can mark user info
     * available again.
     */
    fun resetStartUpStoreAppInitializedState() {
        startUpStore.setUserInfoAvailableStatus(false)
        startUpStore.setWeblabSyncCompleteStatus(true)
        startUpStore.resetNativeComponentsInitializedEventEmittedStatus()
    }

}
