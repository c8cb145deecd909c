/*
 * Shows a full-screen interstitial whose texts come from the translation manager and whose main
 * button opens an external app chosen by which packages are installed on the device. A weblab
 * treatment decides whether a second button and a header are hidden, or whether that button
 * removes this fragment and sends the host activity to its home screen. While resumed, the
 * fragment locks the host activity to portrait, and it releases the lock on pause. All
 * dependencies are pulled from the application's Dagger component in onCreate, so they are ready
 * before onCreateView wires the buttons.
 */
package com.amazon.imdb.tv.mobile.app.omega

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManager
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.databinding.OmegaScreenBinding
import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager
import com.amazon.imdb.tv.mobile.app.rn.ReactNativeActivity
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.weblab.MobileWeblabs
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.weblab.WeblabManager
import com.amazon.imdb.tv.weblab.WeblabTreatment

/** Interstitial screen pointing users to Prime Video, with an optional way back to Freevee. */
class OmegaScreenFragment : Fragment() {

    /**
     * Each of these is assigned only in onCreate, so reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var identityManager: IdentityManager
    lateinit var networkManager: NetworkManager
    lateinit var startUpStore: StartUpStore
    lateinit var metricsLogger: MetricsLogger
    lateinit var weblabManager: WeblabManager
    lateinit var artNativeMetricsManager: ARTNativeMetricsManager
    lateinit var translationManager: TranslationManager
    lateinit var pushNotificationManager: PushNotificationManager
    lateinit var guestAuthManager: GuestAuthManager
    lateinit var deeplinkManager: DeeplinkManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both casts fail with ClassCastException if the application or its component is of
        // another type.
        val daggerAppComponent =
            (requireActivity().applicationContext as MainApplication).appComponent as DaggerAppComponent
        identityManager = daggerAppComponent.providesIdentityManagerProvider.get()
        networkManager = daggerAppComponent.providesNetworkManagerProvider.get()
        startUpStore = daggerAppComponent.startUpStoreProvider.get()
        metricsLogger = daggerAppComponent.metricsLoggerProvider.get()
        weblabManager = daggerAppComponent.providesWeblabManagerProvider.get()
        artNativeMetricsManager = daggerAppComponent.providesARTNativeMetricsManagerProvider.get()
        translationManager = daggerAppComponent.providesTranslationManagerProvider.get()
        pushNotificationManager = daggerAppComponent.pushNotificationManagerProvider.get()
        guestAuthManager = daggerAppComponent.providesGuestAuthManagerProvider.get()
        deeplinkManager = daggerAppComponent.providesDeeplinkManagerProvider.get()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = OmegaScreenBinding.inflate(inflater, container, false)

        // Picks the target in order: the thirdpartyclient app if installed, otherwise its Play
        // Store listing if the store is installed.
        binding.goToPrimeVideo.setOnClickListener {
            metricsLogger.recordOECounterMetric("Omega:GoToPrime")
            val intent = Intent(Intent.ACTION_VIEW)
            // getPackageInfo throws NameNotFoundException for an absent package, so the flag
            // becomes true only when that call returns.
            var isThirdPartyApp = false
            val pm = context!!.packageManager
            try {
                pm.getPackageInfo("com.amazon.avod.thirdpartyclient", 0)
                isThirdPartyApp = true
            } catch (e: PackageManager.NameNotFoundException) {
                // Prime Video app not installed
            }

            // With the client installed, the home URL is pinned to that package. Without it but
            // with the store present, the listing URL is pinned to the store. With neither, the
            // intent keeps ACTION_VIEW with no data and no package.
            if (isThirdPartyApp) {
                intent.data = Uri.parse("https://watch.amazon.com/home")
                intent.setPackage("com.amazon.avod.thirdpartyclient")
            } else {
                var isPlayStoreApp = false
                val pmp = context!!.packageManager
                try {
                    pmp.getPackageInfo("com.android.vending", 0)
                    isPlayStoreApp = true
                } catch (e: PackageManager.NameNotFoundException) {
                    // Play Store not installed
                }
                if (isPlayStoreApp) {
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.avod.thirdpartyclient")
                    intent.setPackage("com.android.vending")
                }
            }
            // NEW_TASK starts the target in its own task rather than on this activity's back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Resolving first means startActivity runs only when at least one activity matches, so
            // an unresolvable intent is skipped instead of throwing ActivityNotFoundException.
            val activities = requireActivity()
                .packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val isIntentSafe = activities.isNotEmpty()

            if (isIntentSafe) {
                startActivity(intent)
            }
        }

        // T1 hides the back button and the countdown header, and no listener is set. Every other
        // treatment keeps them and wires the button.
        if (weblabManager.getWeblabTreatment(MobileWeblabs.Omega) == WeblabTreatment.T1) {
            binding.backToFreevee.visibility = View.GONE
            binding.omegaNewHomeHeader.visibility = View.GONE
        } else {
            binding.backToFreevee.setOnClickListener {
                metricsLogger.recordOECounterMetric("Omega:ContinueWithFreevee")
                // Removes this fragment, then restores full-sensor orientation, because onResume
                // had locked portrait. The cast throws if the host is not a ReactNativeActivity.
                val transaction = parentFragmentManager.beginTransaction()
                transaction.remove(this)
                transaction.commit()
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                (activity as ReactNativeActivity).redirectToHomeScreen()
            }
        }

        // Texts are set on every view creation, so a recreated view is filled again from the
        // translation manager.
        binding.omegaNewHomeTitle.text = translationManager.getString(IMDbTVStrings.FREEVEE_MOBILE_OMEGA_TITLE)
        binding.omegaNewHomeHeader.text = translationManager.getString(IMDbTVStrings.FREEVEE_MOBILE_OMEGA_COUNTDOWN)
        binding.omegaNewHomeBody.text = translationManager.getString(IMDbTVStrings.FREEVEE_MOBILE_OMEGA_DETAILS)
        binding.goToPrimeVideo.text = translationManager.getString(IMDbTVStrings.FREEVEE_MOBILE_OMEGA_PRIME_BUTTON)
        binding.backToFreevee.text = translationManager.getString(IMDbTVStrings.FREEVEE_MOBILE_OMEGA_FREEVEE_BUTTON)

        return binding.root
    }

    /**
     * Releases the portrait lock whenever the fragment leaves the foreground, so other screens can
     * rotate.
     */
    override fun onPause() {
        super.onPause()
        (activity as ReactNativeActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }

    /**
     * Re-applies the portrait lock on each resume and counts one page view per resume, not one per
     * creation.
     */
    override fun onResume() {
        super.onResume()
        (activity as ReactNativeActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        metricsLogger.recordOECounterMetric("OmegaInterstitialPage")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /**
         * Consume all touch events on this screen so they don't reach the views behind it.
         */
        view.setOnTouchListener { _, _ -> true }
    }

    /**
     * Also locks portrait when the fragment is marked visible, which covers hosts that signal
     * visibility through this hint rather than through resume.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            (activity as ReactNativeActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
