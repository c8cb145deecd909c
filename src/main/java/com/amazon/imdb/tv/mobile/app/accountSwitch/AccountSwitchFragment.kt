/*
 * Turns an anonymous (guest) account into a signed-in account through the guest auth manager, then
 * closes itself as a modal. onCreate pulls every collaborator from the app's Dagger component and
 * builds a LoginPresenterImpl with this fragment as its view. It then assembles auth portal
 * options and starts the conversion with a GuestAuthCallback. That callback records metrics and
 * routes to onLoginSuccess, onLoginCanceled or onLoginFailure. Every one of those paths ends in
 * finishAccountSwitchFragment, which removes the fragment and sends DismissModalEvent to React
 * Native.
 */
package com.amazon.imdb.tv.mobile.app.accountSwitch

import com.amazon.imdb.tv.logging.piiAwareLogger

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.amazon.identity.auth.device.api.MAPAccountManager
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.IdentityMode
import com.amazon.imdb.tv.identity.callback.SignInCallback
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthCallback
import com.amazon.imdb.tv.mobile.app.authentication.guest.GuestAuthManager
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.databinding.AccountSwitchFragmentBinding
import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusMetricData
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.amazon.imdb.tv.mobile.app.rn.presenter.LoginPresenter
import com.amazon.imdb.tv.mobile.app.rn.presenter.LoginPresenterImpl
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.mobile.app.rn.view.LoginView
import com.amazon.imdb.tv.mobile.app.translation.IMDbTVStrings
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.mobile.app.util.MarketplaceUtil
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.weblab.WeblabManager
import com.facebook.react.bridge.Arguments
import com.google.gson.Gson

import cylavio.Action

import java.util.Locale

import org.slf4j.Logger

/**
 * AccountSwitch component that converts an anonymous account to a real account upon signing in.
 */
class AccountSwitchFragment : Fragment(), LoginView {

    /**
     * Set only in onCreateView, so code that runs earlier must not read it or it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: AccountSwitchFragmentBinding
    /**
     * This field and the other public lateinit fields can be read from outside the fragment, but
     * they hold values only after onCreate has run.
     */
    lateinit var metricsLogger: MetricsLogger
    lateinit var identityManager: IdentityManager
    private lateinit var loginPresenter: LoginPresenter
    private lateinit var startUpStore: StartUpStore
    private lateinit var networkManager: NetworkManager
    private lateinit var weblabManager: WeblabManager
    private lateinit var artNativeMetricsManager: ARTNativeMetricsManager
    lateinit var translationManager: TranslationManager
    private lateinit var pushNotificationManager: PushNotificationManager
    private lateinit var guestAuthManager: GuestAuthManager
    private lateinit var deeplinkManager: DeeplinkManager

    private val logger: Logger by piiAwareLogger()
    /**
     * One Gson instance serializes every NexusMetricData into the JSON string passed to
     * recordEngagmentMetric.
     */
    private val gson = Gson()

    // Removes this fragment from its parent fragment manager and dismisses the modal.
    fun finishAccountSwitchFragment() {
        // The isAdded check matters because parentFragmentManager throws IllegalStateException
        // when the fragment is not attached. commitAllowingStateLoss lets the removal commit even
        // after the activity has saved its state, for example when the sign-in result arrives
        // while the app is in the background.
        if (isAdded) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
        // The dismiss event is sent outside the isAdded check, so the React Native modal closes
        // even when the fragment is already detached.
        EventEmitter.sendEvent("DismissModalEvent", Arguments.createMap())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the application is not MainApplication or its
        // component is not the generated DaggerAppComponent.
        val appComponent = (requireActivity().applicationContext as MainApplication).appComponent as DaggerAppComponent

        // All fields must be assigned here, before the presenter is built and before conversion
        // starts, because the sign-in callbacks read metricsLogger, translationManager,
        // identityManager and deeplinkManager.
        identityManager = appComponent.providesIdentityManagerProvider.get()
        networkManager = appComponent.providesNetworkManagerProvider.get()
        startUpStore = appComponent.startUpStoreProvider.get()
        metricsLogger = appComponent.metricsLoggerProvider.get()
        weblabManager = appComponent.providesWeblabManagerProvider.get()
        artNativeMetricsManager = appComponent.providesARTNativeMetricsManagerProvider.get()
        translationManager = appComponent.providesTranslationManagerProvider.get()
        pushNotificationManager = appComponent.pushNotificationManagerProvider.get()
        guestAuthManager = appComponent.providesGuestAuthManagerProvider.get()
        deeplinkManager = appComponent.providesDeeplinkManagerProvider.get()

        // Create and initialize the presenter for the login view.
        loginPresenter = LoginPresenterImpl(
            loginView = this,
            identityManager = identityManager,
            networkManager = networkManager,
            startUpStore = startUpStore,
            metricsLogger = metricsLogger,
            weblabManager = weblabManager,
            coroutineScope = requireActivity().lifecycleScope,
            artNativeMetricsManager = artNativeMetricsManager,
            translationManager = translationManager,
            pushNotificationManager = pushNotificationManager
        )

        // Set up the auth portal UI options for the sign-in flow.
        val regOptions = Bundle().apply {
            // The splash screen is given a color resource id, so the auth portal shows a dark
            // background while it loads.
            putInt(
                "splashscreen_resource",
                android.R.color.background_dark
            )
            putSerializable(
                "progressbar_state",
                MAPAccountManager.AuthPortalActivityUIOptions.ProgressBarState.SPINNER_MEDIUM
            )
            putSerializable(
                "progressbar_position",
                MAPAccountManager.AuthPortalActivityUIOptions.ScreenPosition.CENTER_CENTER
            )
            // Only phones lock the auth portal to portrait. Tablets pass no orientation key.
            if (!resources.getBoolean(R.bool.isTablet)) {
                putInt("AuthPortalActivityUIOptions.requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            }
            // The domain comes from the marketplace matched to the device's default locale at the
            // moment of creation. A later locale change does not affect a flow that is already
            // running.
            putString("com.amazon.identity.ap.domain", MarketplaceUtil.getMarketplaceByCountry(Locale.getDefault()).domain)
            putBundle("marketplace_bundle", Bundle())
        }

        // These request parameters travel nested in regOptions under the request.parameters key
        // added below, not as top-level options.
        val additionalParamsBundle = Bundle().apply {
            // Locale.toString gives forms like "en_US", with an underscore rather than a BCP 47
            // hyphen.
            putString("language", Locale.getDefault().toString())
            putString("pageId", "amzn_imdb_tv_mobile")
            putString(
                "openid.assoc_handle",
                MarketplaceUtil.getAssociationHandleValue(MarketplaceUtil.getMarketplaceByCountry(Locale.getDefault())).associationHandleValue
            )
        }
        regOptions.putBundle("com.amazon.identity.ap.request.parameters", additionalParamsBundle)

        // The success lambda records the GuestSigninSuccess counter and a sign_in_success
        // engagement event before calling onLoginSuccess. The failure lambda logs the reason and
        // splits on isCancelled.
        val signInCallback = GuestAuthCallback(
            success = {
                metricsLogger.recordOECounterMetric("GuestSigninSuccess")
                val metricData = NexusMetricData(
                    "Login",
                    null,
                    Action = Action.newBuilder()
                        .setType("sign_in_success")
                        .setName("GuestTransition")
                        .build()
                )
                val metricMessage = gson.toJson(metricData)
                metricsLogger.recordEngagmentMetric(metricMessage)
                logger.info("Successfully converted anonymous to real account")
                onLoginSuccess()
            },
            failure = { reason, isCancelled ->
                metricsLogger.recordOECounterMetric("GuestSigninFailed")
                logger.error("Failed conversion of anonymous account to real account. Reason: $reason. Canceled: $isCancelled")
                if (isCancelled) {
                    // A cancellation is recorded as sign_in_cancelled, while other failures are
                    // recorded as sign_in_failed. Both use the same Interstitial:GuestSignin name,
                    // so dashboards can separate a user backing out from an error.
                    val metricData = NexusMetricData(
                        "Login",
                        null,
                        Action = Action.newBuilder()
                            .setType("sign_in_cancelled")
                            .setName("Interstitial:GuestSignin")
                            .build()
                    )
                    val metricMessage = gson.toJson(metricData)
                    metricsLogger.recordEngagmentMetric(metricMessage)
                    onLoginCanceled()
                } else {
                    val metricData = NexusMetricData(
                        "Login",
                        null,
                        Action = Action.newBuilder()
                            .setType("sign_in_failed")
                            .setName("Interstitial:GuestSignin")
                            .build()
                    )
                    val metricMessage = gson.toJson(metricData)
                    metricsLogger.recordEngagmentMetric(metricMessage)
                    // The three localized strings are looked up before the call. onLoginFailure in
                    // this class uses them only to match the LoginView signature and just closes
                    // the fragment.
                    onLoginFailure(
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_TITLE),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_MSG),
                        translationManager.getString(IMDbTVStrings.MAP_ERROR_BUTTON)
                    )
                }
            }
        )

        // This fragment is passed as the host, and regOptions and signInCallback are handed
        // through. The result comes back only through signInCallback.
        guestAuthManager.convertAnonymousAccountToRealAccount(requireContext(), this, regOptions, signInCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root view to the
        // container itself.
        binding = AccountSwitchFragmentBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    /**
     * This opens the web sign-in UI on the hosting activity, so it needs the fragment to be
     * attached; requireActivity throws otherwise.
     */
    override fun navigateToLoginPage(
        regOptions: Bundle,
        signInCallback: SignInCallback
    ) = identityManager.loginWithWebUI(requireActivity(), regOptions, signInCallback)

    // Notify the presenter, refresh guest settings and close the fragment.
    override fun onLoginSuccess() {
        // The presenter calls come first so that startup and app-context work is started before
        // the JS side is told to refetch and navigate.
        loginPresenter.emitStartUpEventIfAuthenticated()
        loginPresenter.callGetAppContextQuery()

        // Ask the React Native side to refetch guest settings.
        val refetchGuestSettingsEvent = Arguments.createMap()
        EventEmitter.sendEvent("RefetchGuestSettingsEvent", refetchGuestSettingsEvent)

        // Emit deeplink info marking this as an account switch, with a ref_tag.
        val deeplinkInfo = DeeplinkManager.DeeplinkInfo(
            deeplinkRefTag = "ref_tag",
            deeplinkHomepage = true
        )
        // Only the home page flag and a fixed ref tag are set, so JS lands on the home page.
        deeplinkManager.emitDeeplinkInfo(deeplinkInfo)
        // Closing the fragment comes last so that all events are emitted while the fragment is
        // still attached.
        finishAccountSwitchFragment()
    }

    // If no one is signed in when the login UI is canceled, switch back to ISOLATION.
    override fun onLoginCanceled() {
        // The && short-circuits, so the mode switch is attempted only when getDirectedId is null.
        // If the first switch returns false, it is retried exactly once and the result of the
        // retry is not checked.
        if (identityManager.getDirectedId() == null && !identityManager.switchIdentityMode(requireContext(), IdentityMode.ISOLATION)) {
            logger.error("Failed to switch back to ISOLATION. Retrying...")
            identityManager.switchIdentityMode(requireContext(), IdentityMode.ISOLATION)
        }
        // The fragment is closed whether or not the identity mode switch succeeded.
        finishAccountSwitchFragment()
    }

    // Cancel the modal
    override fun onLoginFailure(title: String, message: String, buttonText: String) = finishAccountSwitchFragment()
}
