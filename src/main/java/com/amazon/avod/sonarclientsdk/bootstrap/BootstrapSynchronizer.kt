package com.amazon.avod.sonarclientsdk.bootstrap

import android.net.Uri
import com.amazon.avod.connectivity.NetworkConnectionManager
import com.amazon.avod.http.HttpRequestBuilder
import com.amazon.avod.http.PlaybackAuthHttpInterceptor
import com.amazon.avod.http.PlaybackHttpRequestBuilder
import com.amazon.avod.http.RequestPriority
import com.amazon.avod.http.ServiceClient
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface
import com.amazon.avod.sonarclientsdk.internal.SonarComponent
import com.amazon.avod.sonarclientsdk.internal.SonarInternalContext
import com.amazon.avod.sonarclientsdk.platform.BootstrapResponseParser
import com.amazon.avod.sonarclientsdk.platform.PrivateConnectionChangeListener
import com.amazon.avod.sonarclientsdk.platform.metrics.ComponentMethod
import com.amazon.avod.sonarclientsdk.platform.metrics.MetricComponents
import com.amazon.bolthttp.Request
import com.amazon.pvsonaractionservice.BootstrapRequest
import com.amazon.pvsonaractionservice.BootstrapResponse
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.base.Optional
import com.google.common.collect.Maps
import java.util.concurrent.ScheduledThreadPoolExecutor
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * This class is responsible for retrieving the Bootstrap response from the Sonar Service and ensuring that it is
 * refreshed when necessary.
 * On process, it creates a Request<BootstrapResponse> to send to the service in order to extract all of the
 * metadata contained in the BootstrapResponse.
 *
 * @property httpRequestBuilder A request builder that is used during the bootstrap if the
 * [SonarConfigInterface#isSonarPvneEnabled()] flag is not set.
 * @property playbackHttpRequestBuilder A request builder that is used during the bootstrap if the
 * [SonarConfigInterface#isSonarPvneEnabled()] flag is set.
 * @property httpServiceClient Used to execute the Bootstrap request
 * @property bootstrapResponseParser The parser for the Sonar Service's Bootstrap response
 */
class BootstrapSynchronizer constructor(
    private val httpServiceClient: ServiceClient,
    private val playbackHttpRequestBuilder: PlaybackHttpRequestBuilder<BootstrapResponse>,
    private val httpRequestBuilder: HttpRequestBuilder<BootstrapResponse>,
    private val bootstrapResponseParser: BootstrapResponseParser,
    private val networkConnectionManager: NetworkConnectionManager,
    private val scheduledExecutorService: ScheduledThreadPoolExecutor
) : SonarComponent {

    /**
     * These four are set outside the constructor. initialize() must run before process(), because
     * building the request reads config and sonarContext.
     */
    private lateinit var bootstrapRequest: Request<BootstrapResponse>
    private lateinit var bootstrapTask: BootstrapTask
    private lateinit var sonarContext: SonarInternalContext
    private lateinit var config: SonarConfigInterface

    /**
     * This method is responsible for constructing the Bootstrap request, targeting either the PVNE endpoint or the
     * Sonar service endpoint depending on the configuration.
     *
     * @return The Bootstrap request that is executed by the [BootstrapTask]
     */
    private fun createBootstrapRequest(): Request<BootstrapResponse> = when (config.isSonarPvneEnabled) {
            // A true flag sends the request through the playback builder to a relative URL path.
            // Any other value uses the full service URI from config.
            true -> createPvneEndpointRequest()
            else -> createServiceEndpointRequest()
        }

    /**
     * @return The header map used for the Bootstrap request
     */
    private fun createHttpRequestHeaders() : Map<String, Optional<String>> {
        // Every header value is wrapped in Optional.of, so all three are always present. HashMap
        // order is not preserved.
        val optionalHeaders: MutableMap<String, Optional<String>> = Maps.newHashMap()
        optionalHeaders.put(SERVICE_TARGET_HEADER_KEY, Optional.of(SERVICE_TARGET_VALUE))
        optionalHeaders.put(CONTENT_ENCODING_HEADER_KEY, Optional.of(CONTENT_ENCODING_VALUE))
        optionalHeaders.put(CONTENT_TYPE_HEADER_KEY, Optional.of(CONTENT_TYPE_VALUE))
        return optionalHeaders
    }

    /**
     * This method configures the request used in the case where PVNE is enabled.
     */
    private fun createPvneEndpointRequest(): Request<BootstrapResponse>  =
        playbackHttpRequestBuilder.apply {
            // The parser, HTTP method and body are set on the wrapped mHttpRequestBuilder. Path,
            // headers and priority are set on the playback builder itself.
            mHttpRequestBuilder.setResponseParser(bootstrapResponseParser)
            setUrlPath(config.bootstrapUrlPath)
            mHttpRequestBuilder.setHttpMethod(Request.HttpMethod.POST)
            setHeaders(createHttpRequestHeaders())
            setRequestPriority(RequestPriority.CRITICAL)
            // The interceptor reuses the builder's own mPlaybackAuthProvider and adds no extra
            // entries.
            mAuthInterceptor = PlaybackAuthHttpInterceptor(mPlaybackAuthProvider, emptyMap())
            mHttpRequestBuilder.mRequestBody = createRequestBody()
        }.build()

    /**
     * @return The request body used for both non-PVNE and PVNE requests.
     */
    private fun createRequestBody(): Request.Body? =
        BootstrapRequest.Builder()
            .apply {
                // Player type and SDK version are fixed. The device type comes from the context
                // given to initialize().
                playerType = "Android"
                sdkVersion = "1.2"
                deviceTypeId = sonarContext.deviceTypeId
            }
            .let { builder -> CONTENT_TYPE_VALUE.toMediaTypeOrNull()?.let {
                // The body is built only if the content type parses; otherwise the request goes
                // out with a null body.
                Request.Body.create(it, ObjectMapper().writeValueAsString(builder.build())) } }

    /**
     * This method configures the request used in the case where PVNE is disabled.
     */
    private fun createServiceEndpointRequest(): Request<BootstrapResponse> =
        httpRequestBuilder.apply {
            setResponseParser(bootstrapResponseParser)
            // Unlike the PVNE path, this takes a full URI from config rather than a relative path.
            setUri(Uri.parse(config.sonarServiceEndpoint))
            setHttpMethod(Request.HttpMethod.POST)
            mRequestBody = createRequestBody()
            setHeaders(createHttpRequestHeaders())
        }.build()

    private fun reportMetric(method: ComponentMethod) {
        // This guard lets the method be called before initialize() without throwing; the metric is
        // simply dropped.
        if (this::sonarContext.isInitialized) {
            sonarContext.metricReporter.reportCounter(MetricComponents.BOOTSTRAP_SYNCHRONIZE, method)
        }
    }

    fun initialize(config: SonarConfigInterface,
                   sonarContext: SonarInternalContext) {
        this.config = config
        // The context is assigned before reportMetric, so the INITIALIZE counter passes the guard.
        this.sonarContext = sonarContext
        reportMetric(ComponentMethod.INITIALIZE)
        bootstrapResponseParser.initialize(config)
    }

    /**
     * The task gets the context passed here, but the request body reads the context stored by
     * initialize().
     */
    override fun process(sonarContext: SonarInternalContext) {
        // Each call builds a new request and task and registers one more connection listener.
        bootstrapRequest = createBootstrapRequest()
        bootstrapTask = BootstrapTask(bootstrapRequest, scheduledExecutorService, httpServiceClient,
            networkConnectionManager, sonarContext)

        // The listener is initialized before it is registered, so it is ready before it can be
        // notified.
        PrivateConnectionChangeListener(scheduledExecutorService, bootstrapTask).apply {
            initialize()
            networkConnectionManager.registerListener(this)
        }

        // The first run is submitted with no delay. The task decides whether to fetch and
        // schedules its own next run.
        scheduledExecutorService.submit(bootstrapTask)

        reportMetric(ComponentMethod.PROCESS)
    }

    override fun removeInstance() {
        reportMetric(ComponentMethod.REMOVE)
        // Not yet implemented
        TODO("Not yet implemented")
    }

    override fun updatePreferences(sonarConfig: SonarConfigInterface) {
        // Not yet implemented
        TODO("Not yet implemented")
    }

    /**
     * This state is shared by every instance. A stored time of 0 makes the first TTL hugely
     * negative, so the first run always fetches.
     */
    companion object {
        private const val CONTENT_ENCODING_HEADER_KEY = "Content-Encoding"
        private const val CONTENT_ENCODING_VALUE = "amz-1.0"
        private const val CONTENT_TYPE_HEADER_KEY = "Content-Type"
        private const val CONTENT_TYPE_VALUE = "application/json; charset=UTF-8"
        private const val SERVICE_TARGET_HEADER_KEY = "X-Amz-Target"
        private const val SERVICE_TARGET_VALUE = "PVSonarActionService.Bootstrap"

        /**
         * Time in milliseconds at which the last Bootstrap response was stored
         */
        var bootstrapStoredTimeMillis: Long = 0L
    }
}
