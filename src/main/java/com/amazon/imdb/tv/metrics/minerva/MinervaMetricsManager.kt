package com.amazon.imdb.tv.metrics.minerva

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.minerva.client.common.api.MinervaVersion
import com.amazon.minerva.client.common.api.MinervaVersionChecker

/**
 * Chooses the Minerva client variant once, at construction, from the installed Minerva version.
 */
class MinervaMetricsManager(
    context: Context,
    internal val identityManager: IdentityManager
) {
    internal val logger by piiAwareLogger()
    internal val minervaClientWrapper: MinervaClientWrapper
    /**
     * The provider reads identityManager and logger back through this manager.
     */
    private val oAuthProvider = MinervaMetricsManagerOAuthProvider(this)

    init {
        // Use the V2 client when the installed Minerva supports record callbacks
        minervaClientWrapper = when {
            // The wrapper is a val, so this choice holds for the manager's lifetime.
            MinervaVersionChecker.getInstance(context)
                .isVersionSupported(MinervaVersion.RECORD_CALLBACK) -> MinervaClientV2()
            else -> MinervaClient()
        }
    }

    /**
     * Builds the Minerva client for this device type; until then every record and flush throws
     * MinervaClientUnavailableException.
     */
    fun initialize(context: Context) {
        minervaClientWrapper.initialize(context, identityManager.deviceType, oAuthProvider,
            MinervaMetricsManagerChildProfileVerifier(), MinervaMetricsManagerUserControlVerifier())
    }
}
