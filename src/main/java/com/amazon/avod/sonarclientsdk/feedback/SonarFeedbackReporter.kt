/*
 * Builds a customer feedback POST request, sends it synchronously and reports a success or failure
 * counter. submitFeedback calls createFeedbackRequest, which picks the PVNE or the
 * service-endpoint request builder by a config flag. Both paths serialize the feedback to JSON
 * through createRequestBody and attach the same three headers from createHttpRequestHeaders.
 * initialize must run before any request because config is read each time. The injected builders
 * are mutated on every call, so their settings carry over between requests. Metrics are recorded
 * only while sonarContext is non-null.
 */
package com.amazon.avod.sonarclientsdk.feedback

import android.net.Uri
import com.amazon.avod.http.HttpRequestBuilder
import com.amazon.avod.http.PlaybackAuthHttpInterceptor
import com.amazon.avod.http.PlaybackHttpRequestBuilder
import com.amazon.avod.http.RequestPriority
import com.amazon.avod.http.ServiceClient
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.internal.SonarComponent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.platform.SonarFeedbackResponseParser
import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.bolthttp.Request
import com.amazon.bolthttp.Response
import com.amazon.pvsonaractionservice.CustomerFeedback
import com.amazon.pvsonaractionservice.CustomerFeedbackResponse
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import com.google.common.base.Optional
import java.io.StringWriter
import okhttp3.MediaType.Companion.toMediaTypeOrNull

class SonarFeedbackReporter(
        private val httServiceClient: ServiceClient,
        private val playbackHttpRequestBuilder: PlaybackHttpRequestBuilder<CustomerFeedbackResponse>,
        private val httpRequestBuilder: HttpRequestBuilder<CustomerFeedbackResponse>,
        private val feedbackResponseParser: SonarFeedbackResponseParser
) : SonarComponent {
    /**
     * Header names and values attached to every feedback request; the content type also sets the
     * media type of the JSON body.
     */
    companion object {
        private const val CONTENT_ENCODING_HEADER_KEY = "Content-Encoding"
        private const val CONTENT_ENCODING_VALUE = "amz-1.0"
        private const val CONTENT_TYPE_HEADER_KEY = "Content-Type"
        private const val CONTENT_TYPE_VALUE = "application/json; charset=UTF-8"
        private const val SERVICE_TARGET_HEADER_KEY = "X-Amz-Target"
        private const val SERVICE_TARGET_VALUE = "PVSonarActionService.Feedback"
    }

    /** Set in initialize; must be set before a request is created. */
    private lateinit var config: SonarConfigInterface
    /** Context used for metric reporting; metrics are skipped while it is not set. */
    private var sonarContext: SonarInternalContext? = null

    /**
     * Reading config here before initialize throws UninitializedPropertyAccessException, since
     * config is lateinit.
     */
    private fun createFeedbackRequest(feedback: CustomerFeedback): Request<CustomerFeedbackResponse> {
        return if (config.isSonarPvneEnabled) {
            createPvneEndpointRequest(feedback)
        } else {
            createServiceEndpointRequest(feedback)
        }
    }

    /**
     * A new map is built on each call, and each value is wrapped in a present Optional because
     * setHeaders takes Optional values.
     */
    private fun createHttpRequestHeaders(): Map<String, Optional<String>> {
        val requestHeaders: MutableMap<String, Optional<String>> = HashMap()

        requestHeaders[SERVICE_TARGET_HEADER_KEY] = Optional.of(SERVICE_TARGET_VALUE)
        requestHeaders[CONTENT_ENCODING_HEADER_KEY] = Optional.of(CONTENT_ENCODING_VALUE)
        requestHeaders[CONTENT_TYPE_HEADER_KEY] = Optional.of(CONTENT_TYPE_VALUE)

        return requestHeaders
    }

    /**
     * Parser, method and body go on the inner mHttpRequestBuilder, while URL path, headers,
     * priority and auth interceptor go on the playback wrapper. The path comes from
     * config.feedbackUrlPath, not a full endpoint URI.
     */
    private fun createPvneEndpointRequest(feedback: CustomerFeedback): Request<CustomerFeedbackResponse> {
        playbackHttpRequestBuilder.mHttpRequestBuilder.setResponseParser(feedbackResponseParser)
        playbackHttpRequestBuilder.setUrlPath(config.feedbackUrlPath)
        playbackHttpRequestBuilder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.POST)
        playbackHttpRequestBuilder.setHeaders(createHttpRequestHeaders())
        playbackHttpRequestBuilder.setRequestPriority(RequestPriority.CRITICAL)
        // Auth interceptor without additional auth headers.
        playbackHttpRequestBuilder.mAuthInterceptor = PlaybackAuthHttpInterceptor(
                playbackHttpRequestBuilder.mPlaybackAuthProvider,
                emptyMap()
        )
        // The body is set just before build; if createRequestBody returns null, the builder's body
        // becomes null.
        playbackHttpRequestBuilder.mHttpRequestBuilder.mRequestBody = createRequestBody(feedback)
        return playbackHttpRequestBuilder.build()
    }

    private fun createRequestBody(feedback: CustomerFeedback): Request.Body? {
        val stringWriter = StringWriter()
        val jsonGenerator: JsonGenerator = JsonFactory().createJsonGenerator(stringWriter)
        CustomerFeedback.Generator().generate(feedback, jsonGenerator)
        // Closing the generator flushes buffered output into the writer, so reading the writer
        // earlier could give incomplete JSON.
        jsonGenerator.close()
        val feedbackAsJsonString = stringWriter.toString()

        // toMediaTypeOrNull returns null for an unparsable type, which would leave the request with
        // no body.
        return CONTENT_TYPE_VALUE.toMediaTypeOrNull()?.let { Request.Body.create(it, feedbackAsJsonString) }
    }

    /**
     * The full URI comes from config.sonarServiceEndpoint via Uri.parse; unlike the PVNE path, no
     * priority or auth interceptor is set here.
     */
    private fun createServiceEndpointRequest(feedback: CustomerFeedback): Request<CustomerFeedbackResponse> {
        httpRequestBuilder.setResponseParser(feedbackResponseParser)
        httpRequestBuilder.setUri(Uri.parse(config.sonarServiceEndpoint))
        httpRequestBuilder.setHttpMethod(Request.HttpMethod.POST)
        httpRequestBuilder.mRequestBody = createRequestBody(feedback)
        httpRequestBuilder.setHeaders(createHttpRequestHeaders())
        return httpRequestBuilder.build()
    }

    private fun reportMetric(metric: MetricComponents, method: ComponentMethod) {
        // Copying the mutable property into a local lets the null check smart-cast it; with no
        // context, the metric is dropped without error.
        val sonarContext = sonarContext
        if (sonarContext != null) {
            // This is a convenience method to provide a consistent component class with metrics reporting.
            sonarContext.metricReporter.reportCounter(
                    metric,
                    method
            )
        }
    }

    /**
     * Calling this again replaces the config used by later requests.
     */
    fun initialize(config: SonarConfigInterface) {
        this.config = config
    }

    override fun process(sonarContext: SonarInternalContext) {
        // Not required for this class.
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        // Not required for this class.
    }

    override fun removeInstance() {
        // Not required for this class.
    }

    /**
     * Runs on the calling thread and returns the response unchanged, so callers receive failures
     * as well as successes.
     */
    fun submitFeedback(customerFeedback: CustomerFeedback): Response<CustomerFeedbackResponse> {
        val feedbackRequest = createFeedbackRequest(customerFeedback)
        val feedbackResponse = httServiceClient.executeSync(feedbackRequest)
        // Success needs both no exception and a non-null parsed value; a response with no
        // exception but a null value counts as a failure.
        if (!feedbackResponse.hasException() && feedbackResponse.mValue != null) {
            reportMetric(MetricComponents.FEEDBACK_REPORTER, ComponentMethod.FEEDBACK_SUCCESSFUL)
        } else {
            reportMetric(MetricComponents.FEEDBACK_REPORTER, ComponentMethod.FEEDBACK_FAILURE)
        }
        return feedbackResponse
    }
}
