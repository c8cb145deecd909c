package com.amazon.avod.sonarclientsdk.monitor.active.ping

import android.annotation.SuppressLint
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.pvsonaractionservice.PingAction
import com.amazon.pvsonaractionservice.PingResponse
import com.amazon.pvsonaractionservice.PingResult
import com.amazon.pvsonaractionservice.PingTimeout
import com.google.common.base.Stopwatch
import java.util.concurrent.TimeUnit

/**
 * Pings the network gateway and reports whether it was reachable and how long
 * the check took.
 *
 * The gateway address is retrieved from
 * [com.amazon.avod.sonarclientsdk.monitor.NetworkPropertyAccessor.getGateway]
 *
 * The time to live (or hop count) of the action limits the number of network
 * hops a probe packet may take.
 */
@SuppressLint("VisibleForTests")
class GatewayPing {
    /**
     * This is reassigned on every act call. The builders read the gateway through it, so they must
     * only run after act has set it.
     */
    private lateinit var sonarContext: SonarInternalContext

    private fun buildPingResponse(reachable: Boolean, elapsedMs: Long): PingResponse {
        return with(PingResponse.Builder()) {
            // The gateway is read again here rather than passed in, so it is the accessor's
            // current value at build time.
            hostIp = this@GatewayPing.sonarContext.networkPropertyAccessor.getGateway().toString()
            this.elapsedMs = elapsedMs
            isReachable = reachable
            build()
        }
    }

    private fun buildPingResult(reachable: Boolean, elapsedMs: Long): PingResult {
        return PingResult.Builder().apply {
            response = buildPingResponse(reachable, elapsedMs)
            timeout = buildPingTimeout(elapsedMs)
        }.build()
    }

    private fun buildPingTimeout(elapsedMs: Long): PingTimeout {
        return PingTimeout.Builder().apply {
            this.elapsedMs = elapsedMs
            hostIp = this@GatewayPing.sonarContext.networkPropertyAccessor.getGateway().toString()
        }.build()
    }

    fun act(pingAction: PingAction, sonarContext: SonarInternalContext): PingResult {
        this.sonarContext = sonarContext
        val networkGateway = this.sonarContext.networkPropertyAccessor.getGateway()
        val stopwatch = Stopwatch.createStarted()
        // A null interface lets any interface be used, ttl caps the hop count, and timeoutMs
        // bounds the wait. The call blocks until it returns.
        val reachable = networkGateway.isReachable(
                null,
                pingAction.ttl,
                pingAction.timeoutMs)
        // Elapsed is read before stop and spans the whole isReachable call, whether or not the
        // gateway answered.
        val elapsedMs = stopwatch.elapsed(TimeUnit.MILLISECONDS)
        stopwatch.stop()
        return buildPingResult(reachable, elapsedMs)
    }
}
