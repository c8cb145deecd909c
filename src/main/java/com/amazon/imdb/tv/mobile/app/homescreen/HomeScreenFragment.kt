/*
 * Shows the sign-in screen for a signed-out user and offers web sign-in and, in the US marketplace
 * only, guest sign-in. onCreate pulls its managers from the application's Dagger component and
 * builds a LoginPresenterImpl that reports back through this fragment's LoginView methods.
 * onCreateView sets the binding and the click handlers, so it must run after onCreate. Web sign-in
 * and guest sign-in both end in onLoginSuccess, which removes the fragment. Failures from either
 * path end in showSomethingWentWrong.
 */
package com.amazon.imdb.tv.mobile.app.homescreen

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.callback.SignInCallback
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthCallback
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManager
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.databinding.HomeScreenFragmentBinding
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusMetricData
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.amazon.imdb.tv.mobile.app.rn.presenter.LoginPresenter
import com.amazon.imdb.tv.mobile.app.rn.presenter.LoginPresenterImpl
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpMetrics
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.mobile.app.rn.view.LoginView
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.util.Debounce.Companion.onThrottledClick
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.weblab.WeblabManager
import com.facebook.react.bridge.Arguments
import com.google.gson.Gson
import cylavio.Action
import java.util.Locale

class HomeScreenFragment : Fragment(), LoginView {
    private lateinit var binding: HomeScreenFragmentBinding
    private val logger by piiAwareLogger()
    private lateinit var loginPresenter: LoginPresenter
    private lateinit var identityManager: IdentityManager
    private lateinit var networkManager: NetworkManager
    private lateinit var startUpStore: StartUpStore
    private val gson = Gson()
    /**
     * Unlike the other dependencies this one is not private, and it is only set once onCreate has
     * run.
     */
    lateinit var metricsLogger: MetricsLogger
    private lateinit var weblabManager: WeblabManager
    private lateinit var artNativeMetricsManager: ARTNativeMetricsManager
    private lateinit var translationManager: TranslationManager
    private lateinit var pushNotificationManager: PushNotificationManager
    private lateinit var guestAuthManager: GuestAuthManager

    /**
     * Builds an Action from the type and name and wraps it with the fixed page type "Login" and
     * the given sub-page. It serializes the result with Gson and sends it as an engagement metric.
     * For example, a sign-in click sends type sign_in_clicked, name Interstitial:GuestSignin and
     * sub-page InterstitialSignInPage.
     */
    private fun recordNexusMetric(actionType: String, name: String, page: String) {
        val action =
            Action
                .newBuilder()
                .setType(actionType)
                .setName(name)
                .build()

        val nexusMetricData =
            NexusMetricData(
                pageType = "Login",
                pageSubType = page,
                Action = action,
            )

        metricsLogger.recordEngagmentMetric(gson.toJson(nexusMetricData))
    }

    override fun navigateToLoginPage(
        regOptions: Bundle,
        signInCallback: SignInCallback,
    ) {
        // requireActivity throws if the fragment is not attached when the presenter asks for the
        // web login.
        val reactFragmentActivity = requireActivity()
        identityManager.loginWithWebUI(reactFragmentActivity, regOptions, signInCallback)
    }

    override fun onLoginFailure(
        title: String,
        message: String,
        buttonText: String,
    ) {
        // The title, message and button text are ignored, so every failure shows the same generic
        // footer message.
        showSomethingWentWrong()
    }

    /**
     * Shows the sign-in error in the footer. A sign-in that fails after the fragment is detached
     * shows nothing.
     */
    private fun showSomethingWentWrong() {
        // getString and resources need an attached fragment, so the guard stops a late callback
        // from throwing.
        if (isAdded) {
            binding.footerText.text = getString(R.string.something_went_wrong)
            binding.footerText.setTextColor(resources.getColor(R.color.red, null))
        }
    }

    override fun onLoginSuccess() {
        // The startup event, the RefetchGuestSettingsEvent and the app-context query run even when
        // the fragment is detached. Only the footer reset and the removal are gated on isAdded.
        loginPresenter.emitStartUpEventIfAuthenticated()

        val payload = Arguments.createMap()
        // The event carries an empty map, so listeners only learn that the guest settings should
        // be fetched again.
        EventEmitter.sendEvent("RefetchGuestSettingsEvent", payload)
        loginPresenter.callGetAppContextQuery()
        if (isAdded) {
            // Puts the footer back from the red error state, in case an earlier attempt failed.
            binding.footerText.setTextColor(resources.getColor(R.color.white, null))
            binding.footerText.text = getString(R.string.sign_in_to_unlimited)
            // commitAllowingStateLoss lets the removal go ahead even after the activity has saved
            // its state.
            parentFragmentManager
                .beginTransaction()
                .remove(this)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Cancelling leaves the screen unchanged, so the user can try again.
     */
    override fun onLoginCanceled() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the application's component is not a DaggerAppComponent.
        val appComponent =
            (requireActivity().applicationContext as MainApplication).appComponent as DaggerAppComponent
        identityManager = appComponent.providesIdentityManagerProvider.get()
        networkManager = appComponent.providesNetworkManagerProvider.get()
        startUpStore = appComponent.startUpStoreProvider.get()
        metricsLogger = appComponent.metricsLoggerProvider.get()
        weblabManager = appComponent.providesWeblabManagerProvider.get()
        artNativeMetricsManager = appComponent.providesARTNativeMetricsManagerProvider.get()
        translationManager = appComponent.providesTranslationManagerProvider.get()
        pushNotificationManager = appComponent.pushNotificationManagerProvider.get()
        guestAuthManager = appComponent.providesGuestAuthManagerProvider.get()

        // The presenter gets the activity's lifecycleScope, not the fragment's, so its coroutines
        // are tied to the activity's lifetime.
        loginPresenter =
            LoginPresenterImpl(
                this,
                identityManager,
                networkManager,
                startUpStore,
                metricsLogger,
                weblabManager,
                requireActivity().lifecycleScope,
                artNativeMetricsManager,
                translationManager,
                pushNotificationManager,
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The fragment manager attaches the root itself, so it is not attached to the container
        // here.
        binding = HomeScreenFragmentBinding.inflate(inflater, container, false)

        // Each click records the metric first and then starts the presenter's web authentication.
        // The tablet flag comes from resources.
        binding.signInButton.onThrottledClick(1000L) {
            recordNexusMetric("sign_in_clicked", "Interstitial:GuestSignin", "InterstitialSignInPage")
            loginPresenter.authenticateUser(
                StartUpMetrics.appStartTimeUserNotLoggedInColdStart,
                resources.getBoolean(R.bool.isTablet),
            )
        }

        // Guest sign-in is only offered in the US marketplace
        if (MarketplaceUtil.getMarketplaceByCountry(Locale.getDefault()) != Marketplace.US) {
            // The button is only hidden; its click handler below is still set.
            binding.skipButton.visibility = View.GONE
        }

        // The guest path uses a 5000 ms window on onThrottledClick, compared with 1000 ms for
        // sign-in. On success it records the same metrics as a login and reuses onLoginSuccess. On
        // failure the reason and the canceled flag are only logged, and the generic error is
        // shown.
        binding.skipButton.onThrottledClick(5000L) {
            val guestAuthCallback = GuestAuthCallback(
                success = {
                    metricsLogger.recordOECounterMetric("GuestSigninSuccess")
                    recordNexusMetric("sign_in_success", "Interstitial:GuestSignin", "InterstitialSignInPage")
                    logger.info("Successfully logged in as guest")
                    onLoginSuccess()
                },
                failure = { reason, canceled ->
                    metricsLogger.recordOECounterMetric("GuestSigninFailed_register_anon_account")
                    recordNexusMetric("sign_in_failed", "Interstitial:GuestSignin", "InterstitialSignInPage")
                    logger.error("Failed logged in as guest. Reason: $reason. Canceled: $canceled")
                    showSomethingWentWrong()
                }
            )
            // requireContext throws if the fragment is detached when the click runs.
            guestAuthManager.registerAnonymousAccount(requireContext(), guestAuthCallback)
        }

        return binding.root
    }
}
