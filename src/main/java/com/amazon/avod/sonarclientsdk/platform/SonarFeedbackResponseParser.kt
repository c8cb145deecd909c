/*
 * Parses customer feedback responses with the Jackson stream parser passed to the base class.
 * Unlike the other Sonar parsers, its save file name is a fixed value that ignores both the
 * request and the config.
 */
package com.amazon.avod.sonarclientsdk.platform

import com.amazon.avod.json.ServiceResponseParser
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.util.json.JacksonJsonStreamParser
import com.amazon.bolthttp.Request
import com.amazon.pvsonaractionservice.CustomerFeedbackResponse

/**
 * A response parser for responses to a customer feedback call.
 */
class SonarFeedbackResponseParser(val customerFeedbackResponseParser: JacksonJsonStreamParser<CustomerFeedbackResponse>) :
    ServiceResponseParser<CustomerFeedbackResponse>(customerFeedbackResponseParser) {

    /**
     * This is set only through initialize, and getSaveFilename works whether or not initialize has
     * been called.
     */
    private lateinit var config: SonarConfigInterface

    @Override
    override fun getSaveFilename(request: Request<CustomerFeedbackResponse>): String {
        return ""
    }

    fun initialize(config: SonarConfigInterface) {
        this.config = config
    }
}
