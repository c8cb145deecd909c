/*
 * Sends analyze reports to the Sonar service as JSON POST requests, using either the playback
 * builder or the plain service builder depending on a config flag. When local storage is enabled,
 * process saves each report to SQLite before sending it and deletes it only after a response that
 * has no exception and a non-null value. processSavedReports resends stored reports and drops
 * those older than the TTL. initialize must run first: config is read unguarded when a request is
 * built, and sonarController is read unguarded in process. Metrics are counted only once the
 * context is set.
 */
package com.amazon.avod.sonarclientsdk.report

import android.net.Uri
import com.amazon.avod.http.HttpRequestBuilder
import com.amazon.avod.http.PlaybackAuthHttpInterceptor
import com.amazon.avod.http.PlaybackHttpRequestBuilder
import com.amazon.avod.http.RequestPriority
import com.amazon.avod.http.ServiceClient
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.controller.SonarController
import com.amazon.avod.sonarclientsdk.database.SqlLiteSonarReportsDAO
import com.amazon.avod.sonarclientsdk.internal.SonarComponent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.platform.AnalyzeResponseParser
import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.bolthttp.Request
import com.amazon.bolthttp.Response
import com.amazon.pvsonaractionservice.AnalyzeRequest
import com.amazon.pvsonaractionservice.AnalyzeResponse
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.base.Optional
import java.io.StringWriter
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Submits Sonar analyze reports to the Sonar service, keeping them in local storage
 * until they have been delivered when local storage is enabled.
 */
class SonarReporter(
    private val httpServiceClient: ServiceClient,
    private val playbackHttpRequestBuilder: PlaybackHttpRequestBuilder<AnalyzeResponse>,
    private val httpRequestBuilder: HttpRequestBuilder<AnalyzeResponse>,
    private val analyzeResponseParser: AnalyzeResponseParser,
    private val sqlLiteSonarReportsDAO: SqlLiteSonarReportsDAO
) : SonarComponent {

    /**
     * Header values added to every analyze request on both endpoints; the content type string also
     * supplies the body's media type.
     */
    companion object {
        private const val SERVICE_TARGET_HEADER_KEY = "X-Amz-Target"
        private const val SERVICE_TARGET_VALUE = "PVSonarActionService.Analyze"

        private const val CONTENT_ENCODING_HEADER_KEY = "Content-Encoding"
        private const val CONTENT_ENCODING_VALUE = "amz-1.0"

        private const val CONTENT_TYPE_HEADER_KEY = "Content-Type"
        private const val CONTENT_TYPE_VALUE = "application/json; charset=UTF-8"
    }

    /**
     * Set only by initialize; process calls it without an isInitialized check.
     */
    private lateinit var sonarController: SonarController;

    private lateinit var config: SonarConfigInterface;

    /**
     * reportMetric checks this with isInitialized, so metrics raised before initialize are dropped
     * silently.
     */
    private lateinit var sonarContext: SonarInternalContext;

    /**
     * The flag is read on every call, so a config change applies from the next submission.
     */
    private fun createAnalyzeHttpRequest(request: AnalyzeRequest): Request<AnalyzeResponse> {
        return if (config.isSonarPvneEnabled()) {
            createPvneEndpointRequest(request);
        } else {
            createServiceEndpointRequest(request);
        }
    }

    /**
     * Builds a new map on each call, with every value wrapped in Optional.of.
     */
    private fun createHttpRequestHeaders(): Map<String, Optional<String>> {
        val headers = HashMap<String, Optional<String>>()
        headers[SERVICE_TARGET_HEADER_KEY] = Optional.of(SERVICE_TARGET_VALUE)
        headers[CONTENT_ENCODING_HEADER_KEY] = Optional.of(CONTENT_ENCODING_VALUE)
        headers[CONTENT_TYPE_HEADER_KEY] = Optional.of(CONTENT_TYPE_VALUE)
        return headers
    }

    /**
     * Changes the injected builder in place on each call, replacing the parser, path, method,
     * headers, priority, auth interceptor and body left by the previous request.
     */
    private fun createPvneEndpointRequest(request: AnalyzeRequest): Request<AnalyzeResponse> {
        playbackHttpRequestBuilder.mHttpRequestBuilder.setResponseParser(analyzeResponseParser);
        playbackHttpRequestBuilder.setUrlPath(config.getAnalyzeUrlPath())
        playbackHttpRequestBuilder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.POST)
        playbackHttpRequestBuilder.setHeaders(createHttpRequestHeaders())
        playbackHttpRequestBuilder.setRequestPriority(RequestPriority.CRITICAL)
        // Builds the interceptor from the builder's own auth provider, with an empty map.
        playbackHttpRequestBuilder.mAuthInterceptor =
            PlaybackAuthHttpInterceptor(playbackHttpRequestBuilder.mPlaybackAuthProvider, emptyMap())
        playbackHttpRequestBuilder.mHttpRequestBuilder.mRequestBody = createRequestBody(request)
        return playbackHttpRequestBuilder.build();
    }

    /**
     * Writes the request as JSON using the generated Generator. Returns null only if the content
     * type does not parse as a media type, and the request body is then null.
     */
    private fun createRequestBody(request: AnalyzeRequest): Request.Body? {
        val requestStringWriter = StringWriter()
        val jsonGenerator = JsonFactory().createJsonGenerator(requestStringWriter)

        AnalyzeRequest.Generator().generate(request, jsonGenerator)

        // Closing flushes the generator's buffer into the writer, so reading the writer before
        // this could give truncated JSON.
        jsonGenerator.close()// Close JsonGenerator when I'm all done with it.
        // Get the written JSON as a String
        val bytes = requestStringWriter.toString()
        val mediaType = CONTENT_TYPE_VALUE.toMediaTypeOrNull()
        return mediaType?.let { Request.Body.create(it, bytes) };
    }

    /**
     * Uses the full endpoint URI from config; no priority or auth interceptor is set on this path.
     */
    private fun createServiceEndpointRequest(request: AnalyzeRequest): Request<AnalyzeResponse> {
        httpRequestBuilder.setResponseParser(analyzeResponseParser);
        httpRequestBuilder.setUri(Uri.parse(config.getSonarServiceEndpoint()))
        httpRequestBuilder.setHttpMethod(Request.HttpMethod.POST)
        httpRequestBuilder.mRequestBody = createRequestBody(request);
        httpRequestBuilder.setHeaders(createHttpRequestHeaders())
        return httpRequestBuilder.build()
    }

    /**
     * The removal metric is counted before the delete, whatever the delete's outcome.
     */
    private fun removeReportFromDatabase(reportId: String) {
        reportMetric(MetricComponents.OFFLINE_STORAGE, ComponentMethod.REMOVE);
        sqlLiteSonarReportsDAO.removeReports(listOf(reportId))
    }

    private fun reportMetric(metric: MetricComponents, method: ComponentMethod) {
        if (this::sonarContext.isInitialized) {
            sonarContext.metricReporter.reportCounter(metric, method);
        }
    }

    /**
     * Returns the DAO's insert result, which process does not use.
     */
    private fun saveReportToDatabase(request: AnalyzeRequest): Boolean {
        reportMetric(MetricComponents.OFFLINE_STORAGE, ComponentMethod.SAVE);
        return sqlLiteSonarReportsDAO.insertReport(request);
    }

    /**
     * Callers judge the outcome by hasException and mValue, not by a thrown error.
     */
    private fun submitReport(request: AnalyzeRequest): Response<AnalyzeResponse> {
        val analyzeHttpRequest = createAnalyzeHttpRequest(request)
        return httpServiceClient.executeSync(analyzeHttpRequest)
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        //Nothing to do.
    }

    override fun process(sonarContext: SonarInternalContext) {
    }

    /**
     * Fields are assigned before the first metric so reportMetric sees the context; saved reports
     * are then resent within this call, one request per stored report.
     */
    fun initialize(config: SonarConfigInterface, sonarContext: SonarInternalContext,
                   sonarController: SonarController) {
        this.config = config;
        this.sonarContext = sonarContext;
        this.sonarController = sonarController;

        reportMetric(MetricComponents.REPORTER, ComponentMethod.INITIALIZE)
        if (this::config.isInitialized && config.isSonarLocalStorageEnabled()) {
            processSavedReports();
        }
    }

    override fun removeInstance() {
        // Do Nothing
    }

    /**
     * With storage on and a successful send, the row is saved, then removed, and
     * PROCESS_SUCCESSFUL is counted. A failed send leaves the row for processSavedReports and
     * counts PROCESS_FAILURE. With storage off, neither is counted; PROCESS and the controller
     * callback happen in all cases.
     */
    fun process(analyzeRequest: AnalyzeRequest): Response<AnalyzeResponse> {
        if (this::config.isInitialized && config.isSonarLocalStorageEnabled()) {
            saveReportToDatabase(analyzeRequest);
        }

        val httpResponse = submitReport(analyzeRequest);

        if (this::config.isInitialized) {
            if (config.isSonarLocalStorageEnabled()) {
                if (!httpResponse.hasException() && httpResponse.mValue != null) {
                    // Guava Optional.get throws if reportId is absent; the value is cast to String
                    // for removal.
                    val reportId = analyzeRequest.reportId.get() as String
                    removeReportFromDatabase(reportId);
                    reportMetric(MetricComponents.REPORTER, ComponentMethod.PROCESS_SUCCESSFUL);
                } else {
                    reportMetric(MetricComponents.REPORTER, ComponentMethod.PROCESS_FAILURE);
                }
            }
        }
        reportMetric(MetricComponents.REPORTER, ComponentMethod.PROCESS)
        sonarController.handleReportSubmitted()
        return httpResponse
    }

    /**
     * Public, so it can be called again to retry what is still stored; a report that fails stays
     * until it succeeds or passes its TTL.
     */
    fun processSavedReports() {
        if (this::config.isInitialized && config.isSonarLocalStorageEnabled()) {
            val analyzeRequestParser = AnalyzeRequest.Parser(ObjectMapper());
            // Read once, so every report in this pass is compared against the same instant.
            val  currentTime =  System.currentTimeMillis();
            sqlLiteSonarReportsDAO?.let {
                reportMetric(MetricComponents.OFFLINE_STORAGE, ComponentMethod.LOAD);
                for (savedReport in it.readReports()) {
                    val timeStamp = savedReport.getTimeStamp();
                    // For example, with a TTL of 24 hours (86,400,000 ms), a report saved at
                    // 1,000,000 has expired by 90,000,000, since 87,400,000 < 90,000,000, so it is
                    // removed without being sent.
                    if (timeStamp
                            + (config.getLocalStorageTtlInHours().getTotalMilliseconds())
                        < currentTime) {
                        // Report is older than TTL, no point sending it up. Remove it from the Database
                        val reportId = savedReport.getReportId()
                        removeReportFromDatabase(reportId);
                        continue
                    }
                    // The stored text is parsed into a JSON tree and then into an AnalyzeRequest,
                    // the reverse of createRequestBody.
                    val analyzeReport = ObjectMapper().readTree(savedReport.getReport());
                    val sonarRequest = analyzeRequestParser.parse(analyzeReport)
                    val httpResponse = submitReport(sonarRequest);
                    // If successful remove from database, otherwise just ignore.
                    if (!httpResponse.hasException() && httpResponse.mValue != null) {
                        val reportId = savedReport.getReportId()
                        removeReportFromDatabase(reportId);
                        reportMetric(MetricComponents.REPORTER, ComponentMethod.PROCESS_SAVED_REPORTS_SUCCESSFUL)
                    } else {
                        reportMetric(MetricComponents.REPORTER, ComponentMethod.PROCESS_SAVED_REPORTS_FAILURE)
                    }
                }
            }
        }
    }
}
