/*
 * Parses the Bootstrap service response with the Jackson stream parser passed to the base class,
 * and names the saved file from the Sonar config.
 */
package com.amazon.avod.sonarclientsdk.platform

import com.amazon.avod.json.ServiceResponseParser
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.util.json.JacksonJsonStreamParser
import com.amazon.bolthttp.Request
import com.amazon.pvsonaractionservice.BootstrapResponse

/**
 * A response parser that saves the server's Bootstrap response into a device.
 */
open class BootstrapResponseParser(val bootstrapResponseParser: JacksonJsonStreamParser<BootstrapResponse>) :
    ServiceResponseParser<BootstrapResponse>(bootstrapResponseParser) {

    /**
     * Must be set through initialize before getSaveFilename runs, or reading this lateinit
     * property throws.
     */
    private lateinit var config: SonarConfigInterface

    @Override
    override fun getSaveFilename(request: Request<BootstrapResponse>): String {
        return config.bootstrapSaveFileName
    }

    fun initialize(config: SonarConfigInterface) {
        this.config = config
    }
}
