package com.amazon.avod.sonarclientsdk.platform

import com.amazon.avod.json.ServiceResponseParser
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.util.json.JacksonJsonStreamParser
import com.amazon.bolthttp.Request
import com.amazon.pvsonaractionservice.AnalyzeResponse

/**
 * A response parser for [AnalyzeResponse] that saves the response under the file name from the Sonar config.
 */
open class AnalyzeResponseParser(val analyzeResponseParser: JacksonJsonStreamParser<AnalyzeResponse>) :
    ServiceResponseParser<AnalyzeResponse>(analyzeResponseParser) {

    /**
     * Set by initialize; calling getSaveFilename before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var config: SonarConfigInterface

    @Override
    override fun getSaveFilename(request: Request<AnalyzeResponse>): String {
        // The name comes only from config, so every request is saved under the same file name.
        return config.analyzeSaveFileName
    }

    fun initialize(config: SonarConfigInterface) {
        this.config = config
    }
}
