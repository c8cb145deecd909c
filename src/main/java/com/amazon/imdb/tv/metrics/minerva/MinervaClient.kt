/*
 * Fits the first AmazonMinerva client to MinervaClientWrapper. initialize must run before flush or
 * recordEvent. It builds the client with a fixed region, the device type's id and the given OAuth,
 * child-profile and user-control providers, then stores it. Until then, both other methods throw
 * MinervaClientUnavailableException. Events go to the client through record(event) with only the
 * event.
 */
package com.amazon.imdb.tv.metrics.minerva

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.content.Context
import com.amazon.imdb.tv.identity.identity.DeviceType
import com.amazon.minerva.client.common.api.AmazonMinerva
import com.amazon.minerva.client.common.api.AmazonMinervaClientBuilder
import com.amazon.minerva.client.common.api.MetricEvent
import com.amazon.minerva.client.common.api.callback.MetricRecordCallback
import com.amazon.minerva.client.common.compliance.ChildProfileVerifier
import com.amazon.minerva.client.common.compliance.UserControlVerifier
import com.amazon.minerva.client.common.transport.OAuthProvider

internal class MinervaClient : MinervaClientWrapper {
    /**
     * Null until initialize runs; calling initialize again replaces the stored client with a newly
     * built one.
     */
    private var minervaClient: AmazonMinerva? = null
    private val logger by piiAwareLogger()

    override fun initialize(
        context: Context,
        deviceType: DeviceType,
        oAuthProvider: OAuthProvider,
        childProfileVerifier: ChildProfileVerifier,
        userControlVerifier: UserControlVerifier
    ) {
        logger.info("Initializing Minerva client")
        // The region is fixed here; only the device type and the three providers vary between
        // calls.
        this.minervaClient = AmazonMinervaClientBuilder.standard(context)
            .withRegion("us-east-1")
            .withDeviceType(deviceType.id)
            .withOAuthProvider(oAuthProvider)
            .withChildProfileVerifier(childProfileVerifier)
            .withUserControlVerifier(userControlVerifier)
            .build()
    }

    override fun flush() {
        // The explicit check turns a missing client into an exception instead of letting the ?.
        // call below do nothing.
        if (minervaClient == null) {
            // Client wasn't initialized
            throw MinervaClientUnavailableException("Minerva client not initialized")
        }

        minervaClient?.flush()
    }

    @Throws(MinervaClientUnavailableException::class)
    override fun recordEvent(event: MetricEvent, callback: MetricRecordCallback) {
        // The same guard as in flush: recording before initialize throws instead of dropping the
        // event.
        if (minervaClient == null) {
            // Client wasn't initialized
            throw MinervaClientUnavailableException("Minerva client not initialized")
        }

        minervaClient?.record(event)
    }
}
