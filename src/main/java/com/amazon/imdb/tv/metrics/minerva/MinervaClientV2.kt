/*
 * Fits the AmazonMinervaV2 client to MinervaClientWrapper, and MinervaMetricsManager picks it when
 * the installed Minerva supports RECORD_CALLBACK. initialize must come first: it builds the client
 * with buildV2 from the same settings the first client uses and stores it. flush and recordEvent
 * throw MinervaClientUnavailableException while the client is missing. recordEvent hands the
 * caller's MetricRecordCallback to record along with the event.
 */
package com.amazon.imdb.tv.metrics.minerva

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import com.amazon.imdb.tv.identity.identity.DeviceType
import com.amazon.minerva.client.common.api.AmazonMinervaClientBuilder
import com.amazon.minerva.client.common.api.AmazonMinervaV2
import com.amazon.minerva.client.common.api.MetricEvent
import com.amazon.minerva.client.common.api.callback.MetricRecordCallback
import com.amazon.minerva.client.common.compliance.ChildProfileVerifier
import com.amazon.minerva.client.common.compliance.UserControlVerifier
import com.amazon.minerva.client.common.transport.OAuthProvider

internal class MinervaClientV2 : MinervaClientWrapper {
    /**
     * Null until initialize runs; each later initialize replaces it with a new client.
     */
    private var minervaClient: AmazonMinervaV2? = null
    private val logger by piiAwareLogger()

    override fun initialize(
        context: Context,
        deviceType: DeviceType,
        oAuthProvider: OAuthProvider,
        childProfileVerifier: ChildProfileVerifier,
        userControlVerifier: UserControlVerifier
    ) {
        logger.info("Initializing Minerva client")
        this.minervaClient = AmazonMinervaClientBuilder.standard(context)
            .withRegion("us-east-1")
            .withDeviceType(deviceType.id)
            .withOAuthProvider(oAuthProvider)
            .withChildProfileVerifier(childProfileVerifier)
            .withUserControlVerifier(userControlVerifier)
            .buildV2()
    }

    override fun flush() {
        // Throwing here keeps a flush before initialize from passing silently through the ?. call
        // below.
        if (minervaClient == null) {
            // Client wasn't initialized
            throw MinervaClientUnavailableException("Minerva client not initialized")
        }

        minervaClient?.flush()
    }

    @Throws(MinervaClientUnavailableException::class)
    override fun recordEvent(event: MetricEvent, callback: MetricRecordCallback) {
        if (minervaClient == null) {
            // Client wasn't initialized
            throw MinervaClientUnavailableException("Minerva client not initialized")
        }

        // Unlike the first client, this one also receives the callback, so the caller can learn
        // the outcome of each record.
        minervaClient?.record(event, callback)
    }
}
