/*
 * Manages push notification enrollment. It decides when to show the in-app (RN) prompt, reacts to
 * the OS permission prompt, new tokens, the in-app toggle and sign-out, and keeps two back ends in
 * sync through pfeClient. All state lives in PushNotificationDataStore under the companion keys.
 * Event handlers mostly just set KIANG_UPDATE_NEEDED_KEY or GSS_UPDATE_NEEDED_KEY.
 * updateKiangIfNeeded and setNotificationSubscriptionsIfNeeeded then make the remote calls and
 * clear their flag only on success, so a failed call is tried again on the next trigger. Several
 * entry points return early unless the push weblab treatment is T1.
 */
package com.amazon.imdb.tv.mobile.app.notification

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.amazon.CoralAndroidClient.Exception.CoralException
import com.amazon.CoralAndroidClient.Exception.NativeException
import com.amazon.KiangService.DependencyError
import com.amazon.KiangService.PushInformation
import com.amazon.imdb.tv.Marketplace
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.MarketplaceUnavailableException
import com.amazon.imdb.tv.mobile.app.metrics.MetricsLogger
import com.amazon.imdb.tv.mobile.app.metrics.nexus.NexusMetricData
import com.amazon.imdb.tv.logging.piiAwareLogger
import com.amazon.imdb.tv.mobile.app.weblab.MobileWeblabs
import com.amazon.imdb.tv.mobile.app.weblab.WeblabTreatmentFetcher
import com.amazon.imdb.tv.weblab.WeblabTreatment
import com.amazon.mobilepushfrontend.GetSubscriptionsRequest
import com.amazon.mobilepushfrontend.PushNotificationSubscription
import com.amazon.mobilepushfrontend.SetSubscriptionsRequest
import com.amazon.mobilepushfrontend.appstate.external.api.MobilePushFrontendExternalAppStateServiceClientImp
import com.amazon.mobilepushfrontend.external.api.MobilePushFrontendExternalServiceClientImp
import com.amazon.mobilepushfrontendappstateexternal.UpdateApplicationInstallRequest
import com.google.gson.Gson
import cylavio.Action
import java.lang.ref.WeakReference
import java.util.Locale
import org.slf4j.Logger

/**
 * Holds no in-memory state besides the cached weblab treatment; everything that must survive
 * restarts is persisted through pushNotificationDataStore.
 */
class PushNotificationManager(
    context: Context,
    val identityManager: IdentityManager,
    val metricsLogger: MetricsLogger,
    val weblabTreatmentFetcher: WeblabTreatmentFetcher
) {
    val pushNotificationDataStore: PushNotificationDataStore = PushNotificationDataStore(context)
    /**
     * Gets the same identityManager and metricsLogger, which the update methods below reach
     * through pfeClient when they resolve marketplaces and record metrics.
     */
    val pfeClient: PfeClient = PfeClient(
        identityManager,
        MobilePushFrontendExternalAppStateServiceClientImp(),
        MobilePushFrontendExternalServiceClientImp(),
        metricsLogger)
    /**
     * Held weakly, so methods that need a Context return early (false or nothing) once it has been
     * collected.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)
    /**
     * Filled on the first call to isInPushWeblabTreatment and reused for the lifetime of this
     * object.
     */
    private lateinit var weblabTreatment: WeblabTreatment
    private val logger: Logger by piiAwareLogger()
    private val gson: Gson = Gson()

    companion object {
        // The install id and token default to empty strings when read, and callers treat empty as
        // "not registered" or "no token yet".
        val APP_INSTALL_ID_KEY = stringPreferencesKey("appInstallId")
        val PUSH_PROVIDER_TOKEN_KEY = stringPreferencesKey("pushProviderToken")
        // The last sequence number accepted by the Kiang update; each update sends the stored
        // value plus one.
        val SEQUENCE_NUMBER_KEY = intPreferencesKey("sequenceNumber")
        // Dirty flags: true means the matching remote call still has to be made, and they are
        // cleared only after that call succeeds.
        val KIANG_UPDATE_NEEDED_KEY = booleanPreferencesKey("kiangUpdateNeeded")
        // The next three keys feed getShouldDisplayRNPrompt's cooldown and count limits.
        val LAST_RN_PROMPT_TIME_PREFKEY: Preferences.Key<Long> = longPreferencesKey("LAST_RN_PROMPT_TIME")
        val RN_PROMPT_DISPLAYED_COUNT_PREFKEY = intPreferencesKey("RN_PROMPT_DISPLAYED_COUNT")
        val OS_PROMPT_DECLINED_COUNT_PREFKEY = intPreferencesKey("OS_PROMPT_DECLINED_COUNT")
        val GSS_UPDATE_NEEDED_KEY = booleanPreferencesKey("gssUpdateNeeded")
        val GSS_SUBSCRIPTION_ACTIVE_KEY = booleanPreferencesKey("gssSubscriptionActive")
        // The app version and directed id recorded at the last successful Kiang update, compared
        // on later launches to detect changes.
        val CURRENT_REGISTERED_APP_VERSION_KEY = stringPreferencesKey("CURRENT_REGISTERED_APP_VERSION")
        val CURRENT_REGISTERED_DIRECTED_ID_KEY = stringPreferencesKey("CURRENT_REGISTERED_DIRECTED_ID")
        val LAST_KNOWN_PERMISSION_KEY = booleanPreferencesKey("LAST_KNOWN_PERMISSION")
        val IN_APP_TOGGLE_STATE_KEY = booleanPreferencesKey("IN_APP_TOGGLE_STATE")
    }

    /**
     * Checks run cheapest first and stop at the first failure. Omega is fetched only after every
     * other check passes, so its treatment is requested only for users who would otherwise see the
     * prompt.
     */
    suspend fun getShouldDisplayRNPrompt(): Boolean {
        if (!isInPushWeblabTreatment()) {
            return false
        }
        // The prompt is offered only on API 33 (TIRAMISU) and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false
        }
        // return if OS notifications are on
        val context = contextRef.get() ?: return false
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false
        }

        // return if currently in RN cooldown period
        val previousPromptTime = pushNotificationDataStore.get(LAST_RN_PROMPT_TIME_PREFKEY, 0L)
        // 14 * 86,400,000 = 1,209,600,000 ms, which still fits in an Int. It is widened to Long in
        // the subtraction below.
        val cooldownPeriod = 14 * 24 * 60 * 60 * 1000 // 14 days in ms
        if (System.currentTimeMillis() - previousPromptTime < cooldownPeriod) {
            return false
        }

        // return if we've already displayed RN prompt 2 or more times
        val numDisplayed = pushNotificationDataStore.get(RN_PROMPT_DISPLAYED_COUNT_PREFKEY, 0)
        if (numDisplayed >= 2) {
            return false
        }

        // return if OS prompt for this app install has been declined 2 or more times
        val declined = pushNotificationDataStore.get(OS_PROMPT_DECLINED_COUNT_PREFKEY, 0)
        if (declined >= 2) {
            return false
        }

        // return if omega weblab is off
        val omega: WeblabTreatment = weblabTreatmentFetcher.getTreatmentAndTrigger(MobileWeblabs.Omega)
        if (omega != WeblabTreatment.T2) {
            logger.info("Not displaying push notification prompt due to Omega")
            return false
        }

        return true
    }

    /**
     * The first call fetches and triggers the PushNotifications weblab and caches it. Later calls
     * return the cached result without fetching again.
     */
    fun isInPushWeblabTreatment() : Boolean {
        if (!this::weblabTreatment.isInitialized) {
            weblabTreatment = weblabTreatmentFetcher.getTreatmentAndTrigger(MobileWeblabs.PushNotifications)
        }
        return weblabTreatment == WeblabTreatment.T1
    }

    /**
     * Runs on each app start to reconcile stored state with the current permission, token and
     * account, then lets both update methods decide whether to call out. Every stored value is
     * read before the weblab check.
     */
    suspend fun onAppContextAvailable() {
        val context = contextRef.get() ?: return

        var appInstallId = pushNotificationDataStore.get(APP_INSTALL_ID_KEY, "")
        val pushProviderToken = pushNotificationDataStore.get(PUSH_PROVIDER_TOKEN_KEY, "")
        val oldSequenceNumber = pushNotificationDataStore.get(SEQUENCE_NUMBER_KEY, 0)
        val oldRegisteredPushDirectedId = pushNotificationDataStore.get(CURRENT_REGISTERED_DIRECTED_ID_KEY, "")
        val oldPushNotificationPermission = pushNotificationDataStore.get(LAST_KNOWN_PERMISSION_KEY, false)
        val newPushNotificationPermission = NotificationManagerCompat.from(context).areNotificationsEnabled()
        val inAppToggleState = pushNotificationDataStore.get(IN_APP_TOGGLE_STATE_KEY, true)

        //return if user is not in push weblab
        if(!isInPushWeblabTreatment()){
            return
        }

        //if we don't have an appInstallId, try to register
        if (appInstallId.isEmpty() && pushProviderToken.isNotEmpty()) {
            try {
                appInstallId = pfeClient.registerAppInstall(pushProviderToken)
                // A new install id means both back ends must hear about it, so both dirty flags
                // are set before the id itself is stored.
                pushNotificationDataStore.set(KIANG_UPDATE_NEEDED_KEY, true)
                pushNotificationDataStore.set(GSS_UPDATE_NEEDED_KEY, true)
                pushNotificationDataStore.set(APP_INSTALL_ID_KEY, appInstallId)
                pushNotificationDataStore.set(LAST_KNOWN_PERMISSION_KEY, true)
            }
            catch (e: DependencyError) {
                logger.error("Could not register for Push notifications")
                return
            }
        }

        // A permission flip in OS settings changes the subscription state, so only the GSS side is
        // marked dirty.
        if(oldPushNotificationPermission != newPushNotificationPermission) {
            pushNotificationDataStore.set(GSS_UPDATE_NEEDED_KEY, true)
            pushNotificationDataStore.set(LAST_KNOWN_PERMISSION_KEY, newPushNotificationPermission)
        }

        // A different signed-in account needs both updates. When there is no directed id, null
        // never equals the stored string, so both flags are set on every call.
        if (identityManager.getDirectedId()?.id != oldRegisteredPushDirectedId) {
            pushNotificationDataStore.set(KIANG_UPDATE_NEEDED_KEY, true )
            pushNotificationDataStore.set(GSS_UPDATE_NEEDED_KEY, true )
        }

        // Subscribed only when the OS allows notifications and the in-app toggle, which defaults
        // to true, is on.
        val isSubscribed = newPushNotificationPermission && inAppToggleState
        updateKiangIfNeeded(appInstallId, pushProviderToken, oldSequenceNumber)
        setNotificationSubscriptionsIfNeeeded(appInstallId, isSubscribed)
    }

    /**
     * On approval, always registers a new install id (even if one is stored), pushes both updates
     * and subscribes. The acceptance metrics are recorded only if registration did not throw
     * DependencyError. On decline, bumps the counter that getShouldDisplayRNPrompt caps at 2.
     */
    suspend fun onOSPromptResult(userApproved: Boolean){
        if (userApproved) {
            try {
                val oldSequenceNumber = pushNotificationDataStore.get(SEQUENCE_NUMBER_KEY, 0)
                val pushProviderToken = pushNotificationDataStore.get(PUSH_PROVIDER_TOKEN_KEY, "")
                val appInstallId = pfeClient.registerAppInstall(pushProviderToken)
                pushNotificationDataStore.set(KIANG_UPDATE_NEEDED_KEY, true)
                pushNotificationDataStore.set(GSS_UPDATE_NEEDED_KEY, true )
                pushNotificationDataStore.set(APP_INSTALL_ID_KEY, appInstallId)
                updateKiangIfNeeded(appInstallId, pushProviderToken,oldSequenceNumber)
                setNotificationSubscriptionsIfNeeeded(appInstallId, true)
            }
            catch (e: DependencyError) {
                logger.error("Could not register for Push notifications")
                return
            }
            metricsLogger.recordOECounterMetric("PushOSPermissionPromptAccepted")
            sendNexusMetric("click_to_accept", "PushPermissionPrompt")
        }
        else {
            var numOSPromptsDeclined = pushNotificationDataStore.get(OS_PROMPT_DECLINED_COUNT_PREFKEY, 0)
            numOSPromptsDeclined += 1
            pushNotificationDataStore.set(OS_PROMPT_DECLINED_COUNT_PREFKEY, numOSPromptsDeclined)
            metricsLogger.recordOECounterMetric("PushOSPermissionPromptDeclined")
            sendNexusMetric("click_to_decline", "PushPermissionPrompt")
        }
    }

    /**
     * Stores the push provider's new token; the push back end learns of it on the next update.
     */
    suspend fun onNewTokenReceived(token: String) {
        pushNotificationDataStore.set(PUSH_PROVIDER_TOKEN_KEY, token)
        pushNotificationDataStore.set(KIANG_UPDATE_NEEDED_KEY, true)
    }

    /**
     * Call whenever the in-app prompt is acted on. It restarts the 14-day cooldown and counts
     * toward the limit of 2 displays.
     */
    suspend fun onRNPromptAction() {
        pushNotificationDataStore.set(LAST_RN_PROMPT_TIME_PREFKEY, System.currentTimeMillis())

        var numRNPromptsDisplayed = pushNotificationDataStore.get(RN_PROMPT_DISPLAYED_COUNT_PREFKEY, 0)
        ++numRNPromptsDisplayed
        pushNotificationDataStore.set(RN_PROMPT_DISPLAYED_COUNT_PREFKEY, numRNPromptsDisplayed)
    }

    // calls kiang
    suspend fun onSignOut() {
        val appInstallId = pushNotificationDataStore.get(APP_INSTALL_ID_KEY, "")
        if(!isInPushWeblabTreatment()){
            return
        }
        if(appInstallId.isNotEmpty()){
            pushNotificationDataStore.set(KIANG_UPDATE_NEEDED_KEY, true)
            val oldSequenceNumber = pushNotificationDataStore.get(SEQUENCE_NUMBER_KEY, 0)
            val pushProviderToken = pushNotificationDataStore.get(PUSH_PROVIDER_TOKEN_KEY, "")
            updateKiangIfNeeded(appInstallId, pushProviderToken, oldSequenceNumber)
        }
    }


    /**
     * Wraps the event type and name in an Action, builds NexusMetricData under "PushNotification",
     * serializes it with Gson and sends the JSON as an engagement metric.
     */
    fun sendNexusMetric(eventType: String, eventName:String){
        val clickInfo = Action.newBuilder()
            .setType(eventType)
            .setName(eventName)
            .build()
        val estData = NexusMetricData(
            "PushNotification",
            null,
            "empty",
            null,
            clickInfo
        )
        val estJson = gson.toJson(estData)
        metricsLogger.recordEngagmentMetric(estJson)
    }
    /**
     * Returns true only when the flag was set, subscriptions were fetched, and the set call
     * succeeded. In every other case after the flag check, GSS_UPDATE_NEEDED_KEY stays true so a
     * later call retries.
     */
    suspend fun setNotificationSubscriptionsIfNeeeded(appInstallId: String, subscribed: Boolean) : Boolean {
        if (!pushNotificationDataStore.get(GSS_UPDATE_NEEDED_KEY, false)) {
            return false
        }

        // fetch the current subscriptions of this app install
        var subscriptions: List<PushNotificationSubscription> = ArrayList()
        // If the marketplace can't be resolved, the value is null, the fetch is skipped and
        // subscriptions stays empty.
        val getMarketplace: Marketplace? = try {
            pfeClient.identityManager.getCurrentMarketplace()
        } catch (e: MarketplaceUnavailableException) {
            pfeClient.logger.error("Marketplace unavailable in pfe get subscriptions")
            pfeClient.metricsLogger.recordOECounterMetric("PFEMarketplaceUnavailable")
            null
        }
        if (getMarketplace != null) {
            pfeClient.setPfeURLs(getMarketplace)
            val getRequest = GetSubscriptionsRequest()
            getRequest.setApplicationInstallId(appInstallId)
            getRequest.setLocale(Locale.getDefault().toString())
            getRequest.setMarketplaceId(getMarketplace.obfuscatedMarketplaceId)
            try {
                subscriptions = pfeClient.notificationService.getSubscriptions(getRequest).subscriptions
                pfeClient.metricsLogger.recordOECounterMetric("GSSGetSubscriptionsSuccess")
            } catch (e: CoralException) {
                pfeClient.logger.info("GSS server error during getSubscription: appInstallId: " + appInstallId +
                        " locale: " + getRequest.locale + " marketplaceId: " + getRequest.marketplaceId +
                        ". Exception is: " + e)
                pfeClient.metricsLogger.recordOECounterMetric("GSSGetSubscriptionsFailed")
            } catch (e: NativeException) {
                pfeClient.logger.info("GSS server failed during getSubscription with appInstall: " + appInstallId +
                        ". Exception is: " + e)
                pfeClient.metricsLogger.recordOECounterMetric("GSSGetSubscriptionsFailed")
            }
        }

        // An empty list covers both "no subscriptions" and any failure above, including the caught
        // Coral and native exceptions. Nothing is sent in either case.
        if(subscriptions.isEmpty()) {
            return false
        }

        //Modify subscription
        subscriptions.forEach { s -> logger.info("changing subscription status of "+ s + " to " + subscribed)
            // Every fetched subscription gets the same subscribed value. The list is mutated in
            // place and sent back as-is.
            s.subscribed = subscribed }

        // send the modified subscriptions back
        var setSucceeded = false
        // The marketplace is resolved again, and setPfeURLs is applied again, before the set call.
        val setMarketplace: Marketplace? = try {
            pfeClient.identityManager.getCurrentMarketplace()
        } catch (e: MarketplaceUnavailableException) {
            pfeClient.logger.error("Marketplace unavailable in pfe get subscriptions")
            pfeClient.metricsLogger.recordOECounterMetric("PFEMarketplaceUnavailable")
            null
        }
        if (setMarketplace != null) {
            pfeClient.setPfeURLs(setMarketplace)
            val setRequest = SetSubscriptionsRequest()
            setRequest.setApplicationInstallId(appInstallId)
            setRequest.setSubscriptions(subscriptions)
            setRequest.setMarketplaceId(setMarketplace.obfuscatedMarketplaceId)
            try {
                pfeClient.notificationService.setSubscriptions(setRequest)
                pfeClient.logger.info("Push Notification setSubscription succeeded: " + appInstallId)
                pfeClient.metricsLogger.recordOECounterMetric("GSSSetSubscriptionsSuccess")
                setSucceeded = true
            } catch (e: CoralException) {
                pfeClient.logger.info("GSS server error during setSubscription: " + appInstallId +
                        ". Exception is: " + e)
                pfeClient.metricsLogger.recordOECounterMetric("GSSSetSubscriptionsFailed")
            } catch (e: NativeException) {
                pfeClient.logger.info("GSS server failed during setSubscription with appInstall: " + appInstallId +
                        ". Exception is: " + e)
                pfeClient.metricsLogger.recordOECounterMetric("GSSSetSubscriptionsFailed")
            }
        }

        // The stored active state reflects only what the server accepted. For example, a failed
        // set leaves GSS_SUBSCRIPTION_ACTIVE_KEY at its old value.
        if(setSucceeded) {
            pushNotificationDataStore.set(GSS_UPDATE_NEEDED_KEY, false )
            pushNotificationDataStore.set(GSS_SUBSCRIPTION_ACTIVE_KEY, subscribed )
            return true
        }
        return false
    }

    // calls gss
    suspend fun setPushSubscription(subscribe: Boolean) : Boolean {
        // Forces a GSS sync even if nothing else is pending. The toggle is stored so later
        // onAppContextAvailable calls combine it with the OS permission.
        val appInstallId = pushNotificationDataStore.get(APP_INSTALL_ID_KEY, "")
        pushNotificationDataStore.set(GSS_UPDATE_NEEDED_KEY, true )
        pushNotificationDataStore.set(IN_APP_TOGGLE_STATE_KEY, subscribe )
        if (subscribe) {
            sendNexusMetric("click_to_accept", "PushSubscriptionToggle",)
        }else{
            sendNexusMetric("click_to_decline", "PushSubscriptionToggle",)
        }
        return setNotificationSubscriptionsIfNeeeded(appInstallId, subscribe)
    }

    //calls kiang
    suspend fun updateKiangIfNeeded(appInstallId: String, pushProviderToken: String, oldSeqNum: Int){
        val seqNum = oldSeqNum+1
        if (!(pushNotificationDataStore.get(KIANG_UPDATE_NEEDED_KEY, false)
                    || pushNotificationDataStore.get(CURRENT_REGISTERED_APP_VERSION_KEY, "") !=
                    "1.18.0")) {
            return
        }

        var updateSucceeded = false
        val currentMarketplace: Marketplace? = try {
            pfeClient.identityManager.getCurrentMarketplace()
        } catch (e: MarketplaceUnavailableException) {
            pfeClient.logger.error("Marketplace unavailable in pfe update")
            pfeClient.metricsLogger.recordOECounterMetric("PFEMarketplaceUnavailable")
            null
        }
        if (currentMarketplace != null) {
            pfeClient.setPfeURLs(currentMarketplace)
            val request = UpdateApplicationInstallRequest()
            // Sent even when appInstallId is empty, for example from onSignOut paths where one
            // exists or from onAppContextAvailable after skipped registration.
            request.applicationInstallId = appInstallId
            request.marketplaceId = currentMarketplace.obfuscatedMarketplaceId
            request.applicationInformation = pfeClient.buildAppInfo()
            val pushInformation = PushInformation()
            pushInformation.provider = "GCM"
            pushInformation.providerKey = "YOUR_PUSH_PROVIDER_KEY"
            // The push provider token is sent in the secret field.
            pushInformation.secret = pushProviderToken
            request.pushInformation = pushInformation
            request.sequenceNumber = seqNum
            request.localeId = Locale.getDefault().toString()
            // The OS notification state is always reported as "ACTIVE", whatever the current
            // permission.
            request.osNotificationState = "ACTIVE"
            try {
                pfeClient.appStateService.updateApplicationInstall(request)
                pfeClient.logger.info("Update app install succeeded: " + appInstallId + " seqNum:" + seqNum)
                pfeClient.metricsLogger.recordOECounterMetric("KiangUpdateSuccess")
                updateSucceeded = true
            } catch (e: CoralException) {
                pfeClient.logger.info("Kiang server error during updateAppInstall: " + appInstallId + " seqNum:" +
                        seqNum + " Exception: " + e)
                pfeClient.metricsLogger.recordOECounterMetric("KiangUpdateFailed")
            } catch (e: NativeException) {
                pfeClient.logger.info("UpdateAppInstall failed with appInstall: " + appInstallId + " seqNum:" +
                        seqNum + " Exception: " + e)
                pfeClient.metricsLogger.recordOECounterMetric("KiangUpdateFailed")
            }
        }

        // On failure, nothing is persisted. The flag stays set and the same sequence number is
        // retried on the next call.
        if(!updateSucceeded){
            return
        }
        // Persists the accepted sequence number and clears the flag. It also records the version
        // and account so onAppContextAvailable can detect later changes.
        pushNotificationDataStore.set(SEQUENCE_NUMBER_KEY, seqNum)
        pushNotificationDataStore.set(KIANG_UPDATE_NEEDED_KEY, false)
        pushNotificationDataStore.set(CURRENT_REGISTERED_APP_VERSION_KEY, "1.18.0")
        pushNotificationDataStore.set(CURRENT_REGISTERED_DIRECTED_ID_KEY, identityManager.getDirectedId()?.id ?: "")
    }
}
