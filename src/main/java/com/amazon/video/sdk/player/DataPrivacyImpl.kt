package com.amazon.video.sdk.player

import com.amazon.avod.content.urlvending.EPrivacyConsentData

/**
 * Data class for describing Customer Data Privacy consent parameters.
 * Implements the DataPrivacy interface.
 */
data class DataPrivacyImpl(
    override val gdprPrivacyConsent: EPrivacyConsentData
) : DataPrivacy
