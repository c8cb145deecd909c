/*
 * Network callback that logs network events and passes each capability change to a
 * CellularConnectivityListener as either an on-cellular or an off-cellular call. Only
 * onCapabilitiesChanged reaches the listener; the other overrides only log.
 */
package com.amazon.imdb.tv.mobile.app.util

import com.amazon.imdb.tv.logging.piiAwareLogger
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities

class ConnectivityChangeListener(private val cellularConnectivityListener: CellularConnectivityListener) : ConnectivityManager.NetworkCallback() {
    val logger by piiAwareLogger()

    override fun onAvailable(network: Network) {
        logger.debug("The default network is now: $network")
    }

    override fun onLost(network: Network) {
        logger.debug("The application no longer has a default network. The last default network was $network")
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        logger.debug("The default network changed capabilities: $networkCapabilities")
        // No state is kept, so every capability update calls the listener again, even when the
        // cellular state has not changed. A network that has cellular among several transports
        // counts as cellular.
        if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
        {
            logger.info("Network changed to Cellular")
            cellularConnectivityListener.onCellularConnection()
        }else{
            logger.info("Network no longer on Cellular")
            cellularConnectivityListener.offCellularConnection()
        }
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        logger.debug("The default network changed link properties: $linkProperties")
    }
}
