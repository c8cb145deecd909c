package com.amazon.avod.sonarclientsdk.troubleshooting

import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.internal.SonarComponent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.pvsonaractionservice.CustomerTroubleshooting
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList

/**
 * Responsible for holding the Customer Troubleshooting sent by the service
 */
class TroubleshootingResolver : SonarComponent {

    /**
     * Recognized error codes
     */
    enum class Error(val errorCode: String) {
        NETWORK_OUTAGE("3900"),
        WIFI_SIGNAL("3901"),
        CONNECTION_CHANGED("3902"),
        NETWORK_AUTHENTICATION("3903"),
        RESOURCES_CPU("3904"),
        RESOURCES_MEMORY("3905"),
        RESOURCES_BATTERY("3906"),
        NETWORK_LATENCY("3907"),
        FIREWALL_ADBLOCK("3908")
    }

    /**
     * Stays empty until process sees a response that carries troubleshooting.
     */
    var troubleshootingMap: Map<String, CustomerTroubleshooting> = emptyMap()

    override fun process(sonarContext: SonarInternalContext) {
        val troubleshootingOptional: Optional<ImmutableList<CustomerTroubleshooting>> = sonarContext.bootstrapResponse.troubleshooting
        // An absent list leaves the previous map in place rather than clearing it.
        if (troubleshootingOptional.isPresent) {
            // When two entries share an error code, the later one in the list wins. The map is
            // replaced wholesale, so codes from an earlier response are dropped.
            troubleshootingMap = troubleshootingOptional.get().associateBy ( {it.errorCode}, {it} )
        }
    }

    /**
     * Returns the troubleshooting information associated to the specified error
     *
     * @param errorCode code specifying the error reported by the client
     */
    fun getTroubleshootingByErrorCode(errorCode: String): CustomerTroubleshooting {
        // Unknown codes get a fresh entry that echoes the requested code with no options, so
        // callers never receive null.
        val emptyTroubleshooting = CustomerTroubleshooting.Builder().apply { this.errorCode = errorCode; this.options = ImmutableList.of() }.build()
        return troubleshootingMap[errorCode] ?: emptyTroubleshooting
    }
    
    /**
     * Do nothing.
     */
    override fun removeInstance() {
    }

    /**
     * Do nothing. Preferences are not updated for TroubleshootingResolver.
     */
    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
    }
}
