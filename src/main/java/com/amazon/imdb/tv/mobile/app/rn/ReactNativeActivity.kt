/*
 * Hosts the React Native navigation screen and turns incoming links into deeplink info for
 * deeplinkManager. onCreate sets the orientation, finishes a duplicate launcher instance, pulls
 * every manager from the Dagger app component and emits deeplink info from the launching intent.
 * Branch sessions start on each onStart and restart on each onNewIntent, and branchListener
 * converts Branch referral params into a DeeplinkInfo. The managers are only assigned in onCreate
 * after the duplicate check.
 */
package com.amazon.imdb.tv.mobile.app.rn

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.metrics.impl.ARTNativeMetricsManager
import com.amazon.imdb.tv.mobile.app.MainApplication
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.imdb.tv.mobile.app.dagger.DaggerAppComponent
import com.amazon.imdb.tv.mobile.app.deeplink.DeeplinkManager
import com.amazon.imdb.tv.mobile.app.images.ImageCacheManager
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.navigation.NavigationController
import com.amazon.imdb.tv.mobile.app.notification.PushNotificationManager
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpMetrics
import com.amazon.imdb.tv.mobile.app.rn.startup.StartUpStore
import com.amazon.imdb.tv.mobile.app.translation.TranslationManager
import com.amazon.imdb.tv.network.NetworkManager
import com.amazon.imdb.tv.weblab.WeblabManager
import com.facebook.react.bridge.Arguments
import com.reactnativenavigation.NavigationActivity
import io.branch.referral.Branch

/**
 * Open, with three empty navigation hooks at the end for subclasses to override.
 */
open class ReactNativeActivity : NavigationActivity() {

  /**
   * Each lateinit manager below is filled from the Dagger component in onCreate; reading one
   * before that throws UninitializedPropertyAccessException.
   */
  lateinit var imageCacheManager: ImageCacheManager

  lateinit var identityManager: IdentityManager

  lateinit var networkManager: NetworkManager

  lateinit var deeplinkManager: DeeplinkManager

  lateinit var startUpStore: StartUpStore

  lateinit var metricsLogger: MetricsLogger

  lateinit var weblabManager: WeblabManager

  lateinit var artNativeMetricsManager: ARTNativeMetricsManager

  lateinit var translationManager: TranslationManager

  lateinit var pushNotificationManager: PushNotificationManager

  val logger by piiAwareLogger()

  /**
   * Starts true and is set back to true on every new intent; nothing in this class sets it false.
   */
  var shouldShowOmegaScreen = true

  /**
   * On success it acts only when "+clicked_branch_link" is the string "true", otherwise it returns
   * without emitting; on error it only logs the message.
   */
  private val branchListener = Branch.BranchReferralInitListener { referringParams, error ->
    if (error == null) {
      logger.info("Branch SDK params: {}", referringParams)
      val isBranchParam = referringParams?.optString("+clicked_branch_link") == "true"
      if (!isBranchParam) return@BranchReferralInitListener
      // optString gives "" for a missing key, so takeIf maps missing or empty values to null; for
      // example, params with no "ref_tag" give deeplinkRefTag = null.
      val contentId = referringParams?.optString("contentId")?.takeIf { it.isNotEmpty() }
      val contentType = referringParams?.optString("type")?.takeIf { it.isNotEmpty() }
      val destinationUrl = referringParams?.optString("destination")?.takeIf { it.isNotEmpty() }
      val refTag = referringParams?.optString("ref_tag")?.takeIf { it.isNotEmpty() }
      // optDouble yields NaN for a missing or non-numeric value, which becomes null here.
      val resumeTime = referringParams?.optDouble("deeplinkResumeTime")?.takeIf { r -> !r.isNaN() }
      // toBoolean is true only for "true", ignoring case, so a missing key ("") or "yes" gives
      // false.
      val landsOnHomepage = referringParams?.optString("homepage")?.toBoolean() ?: false

      val deeplinkInfo = DeeplinkManager.DeeplinkInfo(
        deeplinkContentId = contentId,
        deeplinkContentType = contentType,
        deeplinkDestination = destinationUrl,
        deeplinkRefTag = refTag,
        deeplinkResumeTime = resumeTime,
        deeplinkHomepage = landsOnHomepage
      )
      deeplinkManager.emitDeeplinkInfo(deeplinkInfo)
    } else logger.error("Branch SDK error: {}", error.message)
  }

  override fun addDefaultSplashLayout() {
    setContentView(R.layout.splash_screen)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // Only MODAL_REQUEST_CODE sends the dismiss event, and it goes after the superclass has
    // handled the result.
    if (requestCode == NavigationController.MODAL_REQUEST_CODE) {
      // Tell the JS side that the modal was dismissed.
      EventEmitter.sendEvent("DismissModalEvent", Arguments.createMap())
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Tablets may rotate freely by sensor, while phones stay in portrait, either upright or upside
    // down.
    if (resources.getBoolean(R.bool.isTablet)) {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    } else {
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }
    // A launcher start on top of an existing task finishes off this duplicate running instance.
    if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == intent.action) {
      // Returning here skips the injection below, so this instance never gets its managers
      // assigned.
      finish()
      return
    }

    // Assumes the application is MainApplication and its component is DaggerAppComponent; any
    // other type throws ClassCastException.
    val daggerAppComponent = (applicationContext as MainApplication).appComponent as DaggerAppComponent
    imageCacheManager = daggerAppComponent.providesImageCacheManagerProvider.get()
    identityManager = daggerAppComponent.providesIdentityManagerProvider.get()
    networkManager = daggerAppComponent.providesNetworkManagerProvider.get()
    deeplinkManager = daggerAppComponent.providesDeeplinkManagerProvider.get()
    startUpStore = daggerAppComponent.startUpStoreProvider.get()
    metricsLogger = daggerAppComponent.metricsLoggerProvider.get()
    weblabManager = daggerAppComponent.providesWeblabManagerProvider.get()
    artNativeMetricsManager = daggerAppComponent.providesARTNativeMetricsManagerProvider.get()
    translationManager = daggerAppComponent.providesTranslationManagerProvider.get()
    pushNotificationManager = daggerAppComponent.pushNotificationManagerProvider.get()

    // Recorded only after injection, since metricsLogger is assigned just above.
    metricsLogger.recordOECounterMetric("AppStart")
    // Initialises the lazy logger.
    logger
    // Emits whatever deeplink info the launching intent carries, on each creation that passes the
    // duplicate check.
    val deeplinkInfo = deeplinkManager.getDeeplinkInfoFromIntent(intent)
    deeplinkManager.emitDeeplinkInfo(deeplinkInfo)
  }

  override fun onDestroy() {
    logger.info("ReactNativeActivity.onDestroy")
    // reset flags
    StartUpMetrics.loginPageLaunched.set(false)
    // Both StartUpMetrics flags are cleared before super so they do not carry over to a later
    // activity in the same process.
    StartUpMetrics.isColdStart.set(false)
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {

    super.onNewIntent(intent)
    // Updates getIntent() so the next onStart passes this intent's data to Branch.
    setIntent(intent)
    logger
    // Reset shouldShowOmegaScreen whenever a new intent comes in.
    shouldShowOmegaScreen = true

    // A new intent can reach deeplinkManager twice: through branchListener once Branch
    // reinitialises, and directly through the two lines below.
    Branch.sessionBuilder(this).withCallback(branchListener).reInit()
    val deeplinkInfo = deeplinkManager.getDeeplinkInfoFromIntent(intent)
    deeplinkManager.emitDeeplinkInfo(deeplinkInfo)
  }

  /**
   * Starts a Branch session with the current intent's data on every start; results arrive through
   * branchListener.
   */
  override fun onStart() {
    super.onStart()
    logger
    // On start is called each time the user switches back into the app
    Branch.sessionBuilder(this).withCallback(branchListener).withData(intent?.data).init()
  }

  override fun onStop() {
    super.onStop()
    logger
  }

  /**
   * Empty by default; subclasses supply the navigation.
   */
  open fun displayHomescreenOrAuthActivity() {

  }

  open fun redirectToHomeScreen() {

  }
  open fun performAccountSwitch() {

  }
}
