package com.amazon.avod.sonarclientsdk.bootstrap

import android.net.Uri
import com.amazon.avod.http.HttpRequestBuilder
import com.amazon.avod.http.PlaybackAuthHttpInterceptor
import com.amazon.avod.http.PlaybackHttpRequestBuilder
import com.amazon.avod.http.RequestPriority
import com.amazon.avod.http.ServiceClient
import com.amazon.avod.sonarclientsdk.aggregator.EventAggregator
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.internal.SonarComponent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.platform.BootstrapResponseParser
import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.bolthttp.Request
import com.amazon.bolthttp.Response
import com.amazon.pvsonaractionservice.BootstrapRequest
import com.amazon.pvsonaractionservice.BootstrapResponse
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.base.Optional
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * This class makes a bootstrap call on SONAR to receive valid configuration information
 */
open class BootstrapController
/**
 * Default constructor, assigns various SONAR SDK related dependencies which are injected as a param
 */
(
        private val httpServiceClient: ServiceClient,
        private val playbackHttpRequestBuilder: PlaybackHttpRequestBuilder<BootstrapResponse>,
        private val httpRequestBuilder: HttpRequestBuilder<BootstrapResponse>,
        private val bootstrapResponseParser: BootstrapResponseParser,
        private val bootstrapSynchronizer: BootstrapSynchronizer
) : SonarComponent {

    // Both are set only by initialize; process returns early and reportMetric does nothing until
    // then.
    private lateinit var config: SonarConfigInterface
    private lateinit var sonarContext: SonarInternalContext

    /**
     * Performs synchronous bootstrap call
     * @return response from the bootstrap call.
     */
    private fun bootstrap(): Response<BootstrapResponse>? {

        val httpRequest = createBootstrapRequest()
        return httpServiceClient.executeSync(httpRequest)
    }

    /**
     * Creates a bootstrap request.
     * @return HTTP request object to be used in the bootstrap call
     */
    private fun createBootstrapRequest(): Request<BootstrapResponse> {
        // Read on every call, so the endpoint follows the config at request time.
        return if (config.isSonarPvneEnabled) {
            createPvneEndpointRequest()
        } else createServiceEndpointRequest()
    }

    /**
     * Creates headers for a bootstrap http request.
     * @return map of headers which need to be a part of the request.
     */
    private fun createHttpRequestHeaders(): Map<String, Optional<String>> {
        val headers = HashMap<String, Optional<String>>()
        headers[SERVICE_TARGET_HEADER_KEY] = Optional.of(SERVICE_TARGET_VALUE)
        headers[CONTENT_ENCODING_HEADER_KEY] = Optional.of(CONTENT_ENCODING_VALUE)
        headers[CONTENT_TYPE_HEADER_KEY] = Optional.of(CONTENT_TYPE_VALUE)
        return headers
    }

    /**
     * Creates a bootstrap request using the PVNE url path.
     * @return http request object which can be used in a bootstrap call
     */
    private fun createPvneEndpointRequest(): Request<BootstrapResponse> {
        // Reconfigures the same injected builder on every bootstrap; settings not written here
        // carry over between calls.
        playbackHttpRequestBuilder.mHttpRequestBuilder.setResponseParser(bootstrapResponseParser)
        playbackHttpRequestBuilder.setUrlPath(config.bootstrapUrlPath)

        // Set HTTP method to POST
        playbackHttpRequestBuilder.mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.POST)

        playbackHttpRequestBuilder.setHeaders(createHttpRequestHeaders())
        playbackHttpRequestBuilder.setRequestPriority(RequestPriority.CRITICAL)

        val playbackAuthParams = emptyMap<String, String>()
        // A new interceptor with no extra auth parameters replaces any earlier one each call.
        playbackHttpRequestBuilder.mAuthInterceptor = PlaybackAuthHttpInterceptor(playbackHttpRequestBuilder.mPlaybackAuthProvider, playbackAuthParams)

        // Set request body for POST request.
        val requestBody = createRequestBody()
        // Null when the content type fails to parse, leaving the POST without a body.
        playbackHttpRequestBuilder.mHttpRequestBuilder.mRequestBody = requestBody

        return playbackHttpRequestBuilder.build()
    }

    /**
     * Creates request body for bootstrap request.
     * @return request body to be used in the bootstrap request.
     */
    private fun createRequestBody(): Request.Body? {

        val requestBuilder = BootstrapRequest.Builder().apply {
                playerType = sonarContext.player
                sdkVersion = "1.2"
                deviceTypeId = sonarContext.deviceTypeId }

        var requestBody: Request.Body? = null
        // okhttp returns null for an unparseable media type instead of throwing.
        val mediaType = CONTENT_TYPE_VALUE.toMediaTypeOrNull()

        if (mediaType != null) {
            val objectMapper = ObjectMapper()
            requestBody = Request.Body.create(mediaType, objectMapper.writeValueAsString(requestBuilder.build()))
        }
        return requestBody
    }

    /**
     * Creates a bootstrap request using the service endpoint.
     * @return http request to be used for bootstrap using the service endpoint
     */
    private fun createServiceEndpointRequest(): Request<BootstrapResponse> {
        httpRequestBuilder.setResponseParser(bootstrapResponseParser)
        // Uri.parse does not validate, so a malformed endpoint surfaces only when the request
        // runs.
        httpRequestBuilder.setUri(Uri.parse(config.sonarServiceEndpoint))
        httpRequestBuilder.setHttpMethod(Request.HttpMethod.POST)
        httpRequestBuilder.mRequestBody = createRequestBody()
        httpRequestBuilder.setHeaders(createHttpRequestHeaders())
        return httpRequestBuilder.build()
    }

    private fun reportMetric(method: ComponentMethod) {
        // Metrics can only be reported once a context has been supplied
        if (this::sonarContext.isInitialized) {
            sonarContext.metricReporter.reportCounter(MetricComponents.BOOTSTRAP, method)
        }
    }

    // Context must be assigned before reportMetric, or the INITIALIZE counter is silently skipped.
    fun initialize(config: SonarConfigInterface, sonarContext: SonarInternalContext) {
        this.config = config
        this.sonarContext = sonarContext
        reportMetric(ComponentMethod.INITIALIZE)
        bootstrapResponseParser.initialize(config)

        // If we are bootstrapping on a cadence, let the bootstrap synchronizer configure itself and perform initialization
        if (config.isSonarBootstrappingOnCadenceEnabled) {
            // Configures bootstrap synchronizer to make periodic bootstrap calls
            bootstrapSynchronizer.initialize(config, sonarContext)
        }
    }

    // The response goes to the context passed here; metrics go to the one given to initialize.
    override fun process(sonarContext: SonarInternalContext) {
        if (!this::config.isInitialized) {
            return
        }

        // Returning here also skips event aggregation and the PROCESS counter.
        if (!config.isSonarBootstrappingEnabled) {
            return
        }

        // If we are bootstrapping on a cadence, delegate bootstrap call to synchronizer, otherwise perform single bootstrap call
        if (config.isSonarBootstrappingOnCadenceEnabled) {
            bootstrapSynchronizer.process(sonarContext)
        } else {
            // Blocks the calling thread for the full network round trip.
            val response = bootstrap()
            // A missing response or value leaves any earlier bootstrap response in place.
            if (response != null) {
                response.mValue?.let { sonarContext.bootstrapResponse = it }
            }
        }

        // Runs after the bootstrap attempt whether or not it produced a response.
        EventAggregator.INSTANCE.process(sonarContext)
        reportMetric(ComponentMethod.PROCESS)
    }

    override fun removeInstance() {
        reportMetric(ComponentMethod.REMOVE)
        TODO("Not yet implemented")
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        TODO("Not yet implemented")
    }

    companion object {

        /**
         * The target header names the service operation this POST invokes.
         */
        private const val SERVICE_TARGET_HEADER_KEY = "X-Amz-Target"
        private const val SERVICE_TARGET_VALUE = "PVSonarActionService.Bootstrap"
        private const val CONTENT_ENCODING_HEADER_KEY = "Content-Encoding"
        private const val CONTENT_ENCODING_VALUE = "amz-1.0"
        private const val CONTENT_TYPE_HEADER_KEY = "Content-Type"
        private const val CONTENT_TYPE_VALUE = "application/json; charset=UTF-8"
    }
}
