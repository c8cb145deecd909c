/*
 * Implements DrmFramework with fixed answers so that playback can run without DRM. Each query
 * returns a constant or a new empty value, and the lifecycle and removal calls do nothing. No
 * state is kept, so the calls may come in any order and in any number.
 */
package com.amazon.avod.playback.sye

import com.amazon.avod.media.playback.support.DrmFramework
import com.amazon.avod.playback.drm.DrmScheme
import com.amazon.avod.playback.drm.DrmSecurityLevel

/**
 * A no-op DrmFramework: it reports no DRM scheme, never asks for DRM rights and returns empty results.
 */
class SyeNoOpDrmFramework : DrmFramework {
    /**
     * Stays false even after enableDrmClientCalls, because that method sets no flag.
     */
    override fun areDrmClientCallsEnabled(): Boolean {
        return false
    }

    override fun disableDrmClientCalls() {

    }

    override fun enableDrmClientCalls() {

    }

    /**
     * Returns a non-null, zero-length array rather than null, whatever header, scheme or offline
     * flag is passed.
     */
    override fun generateLicenseChallenge(headerAsBase64: String, drmScheme: DrmScheme, isOffline: Boolean): ByteArray? {
        return ByteArray(0)
    }

    override fun initialize() {

    }

    override fun getCurrentDrmScheme(): DrmScheme {
        return DrmScheme.NONE
    }

    override fun getDrmSecurityLevel(): DrmSecurityLevel {
        return DrmSecurityLevel.NOT_PROVISIONED
    }

    override fun supportsChallengeReplay(): Boolean {
        return false
    }

    override fun shutdownSession(): Boolean {
        return false
    }

    /**
     * Builds a new empty map on each call, so a caller that changes it affects nothing here.
     */
    override fun getRights(uri: String, keyIdUri: String, drmScheme: DrmScheme, currentlyUsingOfflineRights: Boolean): MutableMap<String, Any> {
        return mutableMapOf()
    }

    override fun getSupportedDrmSchemes(): MutableList<DrmScheme> {
        return mutableListOf()
    }

    override fun processLicenseResponse(response: String, drmScheme: DrmScheme, isDownloadResponse: Boolean): String? {
        return null
    }

    override fun removeAllRights(offlineKeyIdSet: MutableSet<String>) {

    }

    override fun removeRights(keyIdUri: String, keyId: String, drmScheme: DrmScheme) {

    }

}
