/*
 * Holds one mutable DeeplinkInfo, which getDeeplinkInfoFromIntent fills from an Intent's URI and
 * emitDeeplinkInfo replaces, validates and sends to React Native as a "DeeplinkEvent" map from
 * getDeeplinkInfoMap. Parsing picks a provider from the URI path, then reads that provider's query
 * parameters.
 */
package com.amazon.imdb.tv.mobile.app.deeplink

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Intent
import com.amazon.imdb.tv.mobile.app.IMDbTVMobileAppConstants
import com.amazon.imdb.tv.mobile.app.rn.nativemodules.EventEmitter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class DeeplinkManagerImpl() : DeeplinkManager {

    private val logger by piiAwareLogger(this)

    /**
     * Overwritten by each emitted non-null ref tag; resetDeeplinkData leaves it unchanged.
     */
    var nexusRefTag = "App Icon"

    var deeplinkInfo = DeeplinkManager.DeeplinkInfo()

    override fun emitDeeplinkInfo(deeplinkInfo: DeeplinkManager.DeeplinkInfo) {
        // Stored first so the flag and map below use the new info; the caller's object itself is
        // kept and changed.
        this.deeplinkInfo = deeplinkInfo
        // && binds tighter than ||: homepage true alone passes, otherwise content id, type and
        // destination must all be non-null; id and type with a null destination fail.
        if (deeplinkInfo?.deeplinkHomepage == true ||
            deeplinkInfo?.deeplinkContentId != null &&
            deeplinkInfo?.deeplinkContentType != null &&
            deeplinkInfo?.deeplinkDestination != null
        ) {
            this.deeplinkInfo.deeplinkIngested = true
            this.deeplinkInfo?.deeplinkRefTag?.let {
                nexusRefTag = it
            }
            // Built after the flag is set, so the event carries deeplinkIngested true.
            val deeplinkParams = getDeeplinkInfoMap()
            EventEmitter.sendEvent("DeeplinkEvent", deeplinkParams)
        } else {
            logger.error("DeeplinkInfo is invalid. Check for missing parameters")
        }
    }

    override fun getDeeplinkInfoFromIntent(intent: Intent): DeeplinkManager.DeeplinkInfo {
        // A null Uri becomes "null", which the pattern does not match.
        val deeplink = intent.data.toString()
        // Group 2 captures the path between the host (or custom scheme) and the query string
        val deeplinkPattern = Regex("(?:https?:\\/\\/(www\\.)?imdbtv\\.com\\/|imdbtv:\\/\\/)(.*?)\\?")
        val matchResult = deeplinkPattern.find(deeplink)
        // For a path a/b?gti=1 after the host, the lazy group gives a/b; no '?' or another host
        // leaves it empty.
        val deeplinkPrefix = matchResult?.groupValues?.get(2) ?: ""

        val providerMap = IMDbTVMobileAppConstants.DEEPLINK_PREFIX_TO_PROVIDER_MAP
        // Only an exact map key selects a provider; anything else reaches the else branch below.
        val provider = when {
            deeplinkPrefix.isNotEmpty() && deeplinkPrefix in providerMap.keys -> {
                providerMap[deeplinkPrefix]
            } else -> {
                "Invalid Intent"
            }
        }

        when (provider) {
            "ftv" -> {
                deeplinkInfo.deeplinkContentId = intent.data?.getQueryParameter("gti")
                deeplinkInfo.deeplinkContentType = "VOD"
                deeplinkInfo.deeplinkDestination = "Playback"
                deeplinkInfo.deeplinkRefTag = "deeplinkCarouselIngress"
                // toBoolean ignores case, so "TRUE" gives true; any other value gives null, not
                // false.
                deeplinkInfo.deeplinkHomepage = intent.data?.getQueryParameter("homepage")?.let{
                    if(it.toBoolean() == true) true else null
                }
                deeplinkInfo.deeplinkResumeTime = intent.data?.getQueryParameter("watchFromPercentageMarker")?.let {
                    // Only 0 maps to 0.0; other integers and non-integers give null.
                    if(it.toIntOrNull() == 0) 0.0 else null
                }
            }
            "mobile" -> {
                deeplinkInfo.deeplinkContentId = intent.data?.getQueryParameter("contentId")
                deeplinkInfo.deeplinkContentType = intent.data?.getQueryParameter("type")
                deeplinkInfo.deeplinkDestination = intent.data?.getQueryParameter("destination")
                deeplinkInfo.deeplinkRefTag = intent.data?.getQueryParameter("ref_tag")
                // A non-numeric value gives null.
                deeplinkInfo.deeplinkResumeTime = intent.data?.getQueryParameter("deeplinkResumeTime")?.toDoubleOrNull()
                deeplinkInfo.deeplinkHomepage = intent.data?.getQueryParameter("homepage")?.let {
                    if (it.toBoolean() == true) true else null
                }
            }
            else -> {
                /** Invalid provider in Intent */
                logger.error("Provider in Intent is invalid. Intent received: ${intent.data}")
            }
        }

        // On an unknown provider nothing is written, so earlier values remain until
        // resetDeeplinkData.
        return deeplinkInfo
    }

    override fun getDeeplinkInfoMap(): WritableMap {
        val deeplinkParams = Arguments.createMap()

        deeplinkParams.putString("deeplinkContentId", deeplinkInfo.deeplinkContentId)
        deeplinkParams.putString("deeplinkContentType", deeplinkInfo.deeplinkContentType)
        deeplinkParams.putString("deeplinkDestination", deeplinkInfo.deeplinkDestination)
        deeplinkParams.putString("deeplinkRefTag", deeplinkInfo.deeplinkRefTag)
        // Resume time is omitted, not written as null, when absent; a null homepage is sent as
        // false.
        deeplinkInfo?.deeplinkResumeTime?.let {
            deeplinkParams.putDouble("deeplinkResumeTime", it)
        }
        deeplinkParams.putBoolean("deeplinkHomepage", deeplinkInfo.deeplinkHomepage ?: false)
        deeplinkParams.putBoolean("deeplinkIngested", deeplinkInfo.deeplinkIngested)

        return deeplinkParams
    }

    override fun getNexusReftag(): String {
        return nexusRefTag
    }

    override fun resetDeeplinkData() {
        // A fresh instance has every field null and deeplinkIngested false.
        deeplinkInfo = DeeplinkManager.DeeplinkInfo()
    }
}
