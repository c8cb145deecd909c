/*
 * Wraps exactly one non-null consent value that implementations must supply.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.content.urlvending.EPrivacyConsentData

/**
 * The user's privacy consent sent with playback requests.
 */
interface DataPrivacy {
    val gdprPrivacyConsent: EPrivacyConsentData
}
