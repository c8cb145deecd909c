/*
 * Reads the device's current network kind and its Wi-Fi gateway from Android system services that
 * initialize fetches once. Until initialize runs, both getters fall back: getNetworkType gives
 * NO_CONNECTION and getGateway gives the loopback address. The gateway comes from DHCP as a packed
 * integer and is unpacked into four address bytes, lowest byte first.
 */
package com.amazon.avod.sonarclientsdk.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

import com.amazon.avod.sonarclientsdk.monitor.SonarNetworkType
import com.amazon.avod.util.DLog

import java.net.InetAddress
import java.net.UnknownHostException

/**
 * For Getting properties of the device's network connection.
 */
class NetworkPropertyAccessor {

    private var connectivityManager: ConnectivityManager? = null
    private var wifiManager: WifiManager? = null
    private var telephonyManager: TelephonyManager? = null

    /**
     * Get the GW address of the (wifi) network the device is connected to.
     */
    fun getGateway(): InetAddress {
        // The nullable property is copied into a local so the null check smart-casts it.
        val wManager: WifiManager? = wifiManager
        if(wManager != null) {
            val dhcpInfo = wManager.dhcpInfo
            val inetAddress = toInetAddress(dhcpInfo.gateway)
            if (inetAddress != null) {
                return inetAddress
            }
            // Reached only when the byte conversion throws, so the caller still gets a usable
            // address.
            return InetAddress.getLoopbackAddress()
        }
        return InetAddress.getLoopbackAddress()
    }

    /**
     * Get the currently active network connection.
     */
    fun getNetworkType(): SonarNetworkType {
        var networkType = SonarNetworkType.NO_CONNECTION
        val connManager: ConnectivityManager? = connectivityManager
        if (connManager != null) {
            DLog.logf("Sonar ConnectivityManager $connManager")
            // With no active network, this returns NO_CONNECTION at once, before the type mapping.
            val activeNetwork: NetworkInfo = connManager.activeNetworkInfo ?: return SonarNetworkType.NO_CONNECTION
            val networkTypeId: Int = activeNetwork.type
            // Any type not listed, for example Bluetooth or VPN, also maps to NO_CONNECTION.
            networkType = when(networkTypeId) {
                // Network types can be read from https://developer.android.com/reference/android/net/ConnectivityManager
                ConnectivityManager.TYPE_WIFI -> SonarNetworkType.WIFI

                // WiMAX is counted as mobile together with all the cellular variants.
                ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_MMS,
                ConnectivityManager.TYPE_MOBILE_SUPL, ConnectivityManager.TYPE_MOBILE_DUN,
                ConnectivityManager.TYPE_MOBILE_HIPRI, ConnectivityManager.TYPE_WIMAX -> SonarNetworkType.MOBILE
                // Note: TYPE_MOBILE is equal to 0

                ConnectivityManager.TYPE_ETHERNET -> SonarNetworkType.ETHERNET
                else -> SonarNetworkType.NO_CONNECTION
            }
        }
        return networkType
    }

    /**
     * Initialize Network Property Access mechanism.
     */
    fun initialize(context: Context) {
        // Each cast is non-null, so a null service would throw here.
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        wifiManager = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    /**
     * Lowest byte first: the integer 0x0100A8C0 becomes the bytes C0, A8, 00, 01, which is the
     * address 192.168.0.1.
     */
    private fun toIPByteArray(ip: Int): ByteArray {
        return byteArrayOf(ip.toByte(),
                ip.ushr(8).toByte(),
                ip.ushr(16).toByte(),
                ip.ushr(24).toByte())
    }

    /**
     * An UnknownHostException from getByAddress is swallowed, and null is returned instead.
     */
    private fun toInetAddress(ip: Int): InetAddress? {
        var inetAddress: InetAddress? = null
        try {
            inetAddress = InetAddress.getByAddress(toIPByteArray(ip))
        } catch (e: UnknownHostException) {
            // ignored; null is returned
        }
        return inetAddress
    }
}
