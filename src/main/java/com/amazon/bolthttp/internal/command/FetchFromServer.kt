/*
 * Runs one HTTP request through OkHttp under two retry layers: a request-level retry and backoff
 * check that runs once per execute, and a network-level loop that repeats single attempts. execute
 * holds the shared wifi lock and calls initializeStrategyAndContext to set up the lateinit
 * strategy and context fields. It then calls executeAttempt until one returns a response or the
 * network retry policy refuses, and dispatches exactly one result or failure through mDispatcher.
 * executeAttempt waits for connectivity, builds and runs the call, copies the reply into an
 * HttpResponse, and records timing and byte counts in one statistics builder. executeCall,
 * waitForNetwork and the report methods read those lateinit fields, so they only work after
 * initializeStrategyAndContext has run.
 */
package com.amazon.bolthttp.internal.command

import android.net.NetworkInfo
import android.os.SystemClock
import com.amazon.avod.media.downloadservice.DownloadStatistics
import com.amazon.bolthttp.AivUnknownHostException
import com.amazon.bolthttp.BoltException
import com.amazon.bolthttp.CancelledException
import com.amazon.bolthttp.ConnectivityTimeoutException
import com.amazon.bolthttp.EventListener
import com.amazon.bolthttp.HttpInterceptor
import com.amazon.bolthttp.HttpResponse
import com.amazon.bolthttp.NetworkStrategy
import com.amazon.bolthttp.Request
import com.amazon.bolthttp.RequestStrategy
import com.amazon.bolthttp.internal.Affinity.NetworkAffinity
import com.amazon.bolthttp.internal.Command
import com.amazon.bolthttp.internal.HttpLogger
import com.amazon.bolthttp.internal.Logger
import com.amazon.bolthttp.internal.NetworkSharedState
import com.amazon.bolthttp.internal.net.WifiLockHolder
import com.amazon.bolthttp.internal.util.StrategyHelper
import com.amazon.bolthttp.internal.util.TimeUtils
import com.amazon.bolthttp.policy.NetworkContext
import com.amazon.bolthttp.policy.RequestContext
import com.google.common.base.Preconditions
import java.io.IOException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.http.HttpMethod
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The request must be non-null. The strategy helper may be null, in which case
 * initializeStrategyAndContext creates one on the first execute.
 */
class FetchFromServer<T>(request: Request<T>?, strategyHelper: StrategyHelper<T>?): Command<NetworkAffinity, NetworkSharedState>(NetworkAffinity::class.java) {
    @JvmField
    val mRequest: Request<T>
    /**
     * One builder is shared by every attempt of this command, and each dispatch includes a
     * snapshot built from it at that moment.
     */
    @JvmField
    val mDownloadStatisticsBuilder: DownloadStatistics.DownloadStatisticsBuilder
    /**
     * A helper passed in keeps its RequestContext, so the request-level attempt count carries over
     * between executions that share the helper.
     */
    @JvmField
    var mStrategyHelper: StrategyHelper<T>?
    lateinit var mRequestContext: RequestContext
    /**
     * Replaced with a fresh NetworkContext on every initializeStrategyAndContext call, so network
     * attempt counts start over per execute.
     */
    lateinit var mNetworkContext: NetworkContext
    lateinit var mRequestStrategy: RequestStrategy
    lateinit var mNetworkStrategy: NetworkStrategy
    /**
     * Assigned from super.mLogger at the start of execute. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mLogger: Logger

    init {
        // A null request fails here with a NullPointerException whose message is "request".
        mRequest = Preconditions.checkNotNull(request, "request")
        mStrategyHelper = strategyHelper

        mDownloadStatisticsBuilder = DownloadStatistics.DownloadStatisticsBuilder()
    }

    override fun execute() {
        // Network-level aborts and interruptions are tagged NETWORK. Request-level aborts and
        // cancellations are tagged RESPONSE_HANDLER.
        val networkTimeoutAbort: BoltException.Component = BoltException.Component.NETWORK
        val requestTimeoutAbort: BoltException.Component = BoltException.Component.RESPONSE_HANDLER
        val logLevelWarnType: Logger.Type = Logger.Type.WARN

        // Init local variables.
        mLogger = super.mLogger

        // The wifi lock is held for the whole request.
        val wifiLockHolder: WifiLockHolder =
            mSharedState.mWifiLockHolder

        // The finally block releases the wifi lock on every exit, including exceptions that
        // neither catch handles and that are therefore not dispatched.
        try {
            // Allocate necessary locks.
            wifiLockHolder.acquireLock()

            // Handle strategies.
            initializeStrategyAndContext()

            // Determine if we can proceed with running the request.
            if (mRequestContext.attemptCount > 0 &&
                !mRequestStrategy.mRetryPolicy.shouldRetry(mRequestContext)
            ) {
                // Unlike the network path, this exception is not null-checked before it is logged
                // and passed to the failure callback.
                val exception: Exception? = mRequestStrategy.mRetryPolicy.getReturnedException(
                    mRequestContext
                )
                mLogger.log(
                    logLevelWarnType,
                    "FetchFromServer: (%sms, #%s) Aborting request due to %s for %s",
                    mNetworkContext.totalElapsedTime,
                    mNetworkContext.attemptCount,
                    exception,
                    mRequest
                )
                val response = InvokeCallback.onFailure(mRequest, requestTimeoutAbort, exception,
                    mDownloadStatisticsBuilder.build())

                // Dispatch response back to the caller.
                mDispatcher.dispatch(response)
                // Returning here still runs the finally block, so the lock is released.
                return
            }

            // Sleep for request backoff period.
            val backoffMillis: Long = mRequestStrategy.mBackoffPolicy.getBackoffMillis(mRequestContext)
            // The backoff is computed before the increment, so the policy sees the number of
            // attempts already made.
            TimeUtils.sleep(backoffMillis)

            // Increment attempt count.
            mRequestContext.mAttemptCount++

            // Fire off event to indicate that we are about to try a network request.
            reportStartFetchEvent()

            // Stays null until an attempt succeeds. The loop exits only by breaking on a response,
            // returning on a policy refusal, or a thrown exception.
            var response: HttpResponse<T>? = null
            // Each pass asks the network retry policy, sleeps its backoff, increments the count
            // and runs one attempt. A failed attempt leaves its exception in mLastException for
            // the next policy check.
            while (true) {
                // Determine if we can proceed with running the request.
                if (!mNetworkStrategy.mRetryPolicy.shouldRetry(mNetworkContext)) {
                    val exception: Exception? = mNetworkStrategy.mRetryPolicy.getReturnedException(
                        mNetworkContext
                    )
                    // A network retry policy that refuses must supply an exception, otherwise a
                    // NullPointerException leaves execute without a dispatch.
                    Preconditions.checkNotNull(exception, "RetryPolicy.getReturnedException() == null")
                    mLogger.log(
                        logLevelWarnType,
                        "FetchFromServer: (%sms, #%s) Aborting network retry due to %s for %s",
                        mNetworkContext.totalElapsedTime,
                        mNetworkContext.attemptCount,
                        exception,
                        mRequest
                    )
                    // The current statistics snapshot goes with the failure, including the
                    // duration of the last attempt.
                    val networkTimeoutResp =
                        InvokeCallback.onFailure(mRequest, networkTimeoutAbort, exception, mDownloadStatisticsBuilder.build())

                    // Dispatch response back to the caller.
                    mDispatcher.dispatch(networkTimeoutResp)
                    return
                }

                // Sleep for network backoff period.
                val backoffMillis: Long = mNetworkStrategy.mBackoffPolicy.getBackoffMillis(
                    mNetworkContext)
                TimeUtils.sleep(backoffMillis)

                // Increment attempt count.
                mNetworkContext.mAttemptCount++
                response = executeAttempt()

                // Only executeAttempt's success path returns non-null, so anything that reaches
                // ProcessResponse comes from a completed call.
                if (response != null) {
                    break
                }
            }

            // Process response.
            val httpResp = ProcessResponse(mRequest, mStrategyHelper, response,
                mDownloadStatisticsBuilder.build())

            // Dispatch response back to the caller.
            mDispatcher.dispatch(httpResp)
        } catch (e: CancelledException) {
            // Cancellation is logged at INFO rather than WARN, and the failure carries the
            // CancelledException itself.
            mLogger.log(
                Logger.Type.INFO,
                "FetchFromServer: (%sms, #%s) Aborting network request because it was cancelled: %s",
                mNetworkContext.totalElapsedTime,
                mNetworkContext.attemptCount,
                mRequest
            )
            val cancelledResp =
                InvokeCallback.onFailure(mRequest, requestTimeoutAbort, e, mDownloadStatisticsBuilder.build())

            // Dispatch response back to the caller.
            mDispatcher.dispatch(cancelledResp)
        } catch (e: InterruptedException) {
            // An interrupt during a backoff sleep or while waiting for the network ends the whole
            // request and is reported as a NETWORK failure.
            mLogger.log(
                logLevelWarnType,
                "FetchFromServer: (%sms, #%s) Aborting network attempt due to %s for %s",
                mNetworkContext.totalElapsedTime,
                mNetworkContext.attemptCount,
                e,
                mRequest
            )
            val interruptedResp =
                InvokeCallback.onFailure(mRequest, networkTimeoutAbort, e, mDownloadStatisticsBuilder.build())

            // Dispatch response back to the caller.
            mDispatcher.dispatch(interruptedResp)
        } finally {
            wifiLockHolder.releaseLock()
        }
    }

    // Runs a single network attempt.
    // Returns the HttpResponse<T> if successful, or null after an IOException.
    @Throws(CancelledException::class, InterruptedException::class)
    fun executeAttempt(): HttpResponse<T>? {
        // For receiving response.
        var response: Response? = null

        // For processing response.
        var httpResp: HttpResponse<T>? = null

        // For metrics.
        var totalAttemptDuration: Long = 0
        // nanoTime is used for the statistics durations.
        val attemptStartTime: Long = System.nanoTime()
        // elapsedRealtime gives the base for listener event times and is also passed to
        // NetworkEventListener, so both use the same clock.
        val attemptStartTimeOkHttp: Long = SystemClock.elapsedRealtime()

        try {
            // Wait until network is available.
            waitForNetwork()

            // Execute network attempt.
            response = executeCall(attemptStartTimeOkHttp)

            // Process OkHttp response.
            httpResp = processResponse(response)

            // Log successful request and response details.
            mLogger.log(
                Logger.Type.INFO,
                "FetchFromServer: (%sms, #%s) Completed %s",
                mNetworkContext.totalElapsedTime,
                mNetworkContext.attemptCount,
                mRequest
            )

            // Report metrics.
            totalAttemptDuration = System.nanoTime() - attemptStartTime
            // This duration is taken after processResponse has read the whole body, so it covers
            // the body download as well as the headers.
            mDownloadStatisticsBuilder.onHeadersReceived(
                totalAttemptDuration,
                response.headers.toMultimap(),
                mRequest.mUrl.toString()
            )
            // Three separate reports follow: body size (0 when there is no body), header byte
            // count, and status message length.
            mDownloadStatisticsBuilder.onBytesProcessed(httpResp.mBody?.size?.toLong() ?: 0L)
            mDownloadStatisticsBuilder.onBytesProcessed(response.headers.byteCount())
            mDownloadStatisticsBuilder.onBytesProcessed(response.message.length.toLong())

            // Report network event to user.
            val successStatus = EventListener.NetworkEvent.State.SUCCESS
            reportNetworkEvent(successStatus, mNetworkContext.attemptCount,
                SystemClock.elapsedRealtime() - attemptStartTimeOkHttp, null)

            return httpResp
        } catch (e: IOException) {
            // Convert to custom UnknownHostException.
            val throwable: IOException
            // Only UnknownHostException is wrapped, with the request URL attached. Other
            // IOExceptions pass through unchanged.
            throwable = if (e is UnknownHostException) {
                AivUnknownHostException(e, mRequest.mUrl)
            } else {
                e
            }

            // Record the exception for the retry policy and log it.
            Preconditions.checkNotNull(throwable, "exception")
            // Stored so the network retry policy can decide on the next pass and return it as the
            // abort reason.
            mNetworkContext.mLastException = throwable
            mLogger.log(
                Logger.Type.WARN,
                "FetchFromServer: (%sms, #%s) Caught exception %s for %s",
                mNetworkContext.totalElapsedTime,
                mNetworkContext.attemptCount,
                throwable,
                mRequest.mSimpleLogString
            )

            // Report network event to user.
            val failureStatus = EventListener.NetworkEvent.State.FAILURE
            reportNetworkEvent(failureStatus, mNetworkContext.attemptCount,
                SystemClock.elapsedRealtime() - attemptStartTimeOkHttp, throwable)
            // Null tells the loop in execute to go around again. Exceptions other than IOException
            // are not caught here and leave the loop.
            return null
        } finally {
            // Zero means the success path never measured the duration, so a failed attempt is
            // timed here instead.
            if (totalAttemptDuration == 0L) {
                totalAttemptDuration = System.nanoTime() - attemptStartTime
            }
            // Overwritten by every attempt, so the final statistics hold only the last attempt's
            // time.
            mDownloadStatisticsBuilder.mProcessedTimeInNanoseconds = totalAttemptDuration

            // Release/close network attempts since we consumed the body or received an exception.
            if (response != null) {
                // The body has already been read into bytes or the attempt failed, so closing here
                // frees the connection.
                response.close()
            }

            // Flush any cached content.
            val httpLogger: HttpLogger? = mRequest.mHttpLogger
            if (httpLogger != null) {
                // Flushed after every attempt, whether it succeeded or failed.
                httpLogger.flush(mRequest)
            }
        }
    }

    // Builds and executes the OkHttp call for the request.
    @Throws(IOException::class)
    fun executeCall(attemptStartTimeOkHttp: Long): Response {
        // Build request.
        val httpUrl = mRequest.mUrl
        // Declared var because the interceptor can replace the headers.
        var httpHeaders = mRequest.mHeaders
        Preconditions.checkNotNull(httpUrl, "url")
        Preconditions.checkNotNull(httpHeaders, "headers")

        // Add the x-retry-count header and any auth headers.
        val httpInterceptor: HttpInterceptor? = mRequest.mHttpInterceptor
        // The interceptor receives the network context, so it can vary headers per attempt, for
        // example by attempt count.
        if (httpInterceptor != null) {
            val params = HttpInterceptor.Params(httpUrl, httpHeaders)
            httpInterceptor.beforeExecute(params, mNetworkContext)
            httpHeaders = params.mHeaders
            Preconditions.checkNotNull(httpHeaders, "headers")
        }

        // Build the HTTP client based upon Command's OkHttpClient.
        val httpClientBuilder = mSharedState.mOkHttpClient.newBuilder()

        // Override the Command's timeouts based on the network strategy.
        val connectTimeout: Long = mNetworkStrategy.mTimeoutPolicy.getConnectTimeoutMillis(mNetworkContext)
        // -1 keeps the shared client's timeout. A value above Int.MAX_VALUE, such as 3000000000,
        // throws IllegalStateException, which executeAttempt does not catch.
        if (connectTimeout != -1L) {
            if (connectTimeout > Int.MAX_VALUE) {
                throw IllegalStateException("Connect timeout too large: $connectTimeout")
            }
            httpClientBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
        }
        val readTimeout: Long = mNetworkStrategy.mTimeoutPolicy.getReadTimeoutMillis(mNetworkContext)
        // Follows the same rule as the connect timeout: -1 leaves it unchanged and values above
        // Int.MAX_VALUE are rejected.
        if (readTimeout != -1L) {
            if (readTimeout > Int.MAX_VALUE) {
                throw IllegalStateException("Read timeout too large: $readTimeout")
            }
            httpClientBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS)
        }

        // Add logging interceptor.
        if (mRequest.mHttpLogger != null) {
            val loggingInterceptor = HttpLoggingInterceptor(mRequest.mHttpLogger)
            // BODY level logs the request and response lines, headers and bodies through the
            // request's HttpLogger.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
            httpClientBuilder.addInterceptor(loggingInterceptor)
        }

        // Add NetworkEventListener.
        httpClientBuilder.eventListenerFactory(
            NetworkEventListener.Factory(
                mRequest, attemptStartTimeOkHttp
            )
        )
        val httpClient = httpClientBuilder.build()

        val httpBuilder: okhttp3.Request.Builder = okhttp3.Request.Builder()

        // Add URL.
        httpBuilder.url(httpUrl)

        // Add either the request body, or an empty request.
        val expectBody: Boolean = HttpMethod.requiresRequestBody(mRequest.mMethod.name)
        // OkHttp rejects a null body for methods that require one, such as POST, so a zero-length
        // body is sent instead.
        val infeasibleEmpty: Boolean =
            expectBody && mRequest.mBody == null // Need a placeholder because of invalid method combination.
        // OkHttp also rejects a body for methods that do not permit one, such as GET, so the body
        // is dropped with a warning.
        val infeasibleNonEmpty: Boolean =
            mRequest.mBody != null && !HttpMethod.permitsRequestBody(mRequest.mMethod.name) // Drop it because it can't be included for this request method.
        if (infeasibleEmpty) {
            httpBuilder.method(
                mRequest.mMethod.name, RequestBody.create(null, ByteArray(0))
            )
        } else if (infeasibleNonEmpty) {
            mLogger.log(
                Logger.Type.WARN,
                "FetchFromServer: (%sms, #%s) Request contains body which is being dropped due to incompatible method (%s) for %s",
                mNetworkContext.totalElapsedTime,
                mNetworkContext.attemptCount,
                mRequest.mMethod.name,
                mRequest
            )
            httpBuilder.method(mRequest.mMethod.name, null)
        } else {
            // Every other combination is valid, and the body, or its absence, is passed as is.
            if (mRequest.mBody == null) {
                httpBuilder.method(mRequest.mMethod.name, null)
            } else {
                httpBuilder.method(mRequest.mMethod.name, mRequest.mBody.toRequestBody())
            }
        }

        // Add headers.
        for (i in 0 until httpHeaders.size) {
            httpBuilder.header(httpHeaders.name(i), httpHeaders.value(i))
        }
        // The call blocks, and any IOException goes up to executeAttempt's catch.
        val response: Response = httpClient.newCall(httpBuilder.build()).execute()

        return response
    }

    override fun getTraceName(): String {
        // For a URL with path /a/b this gives "FetchFromServer:/a/b".
        return String.format("%s:%s", javaClass.simpleName, mRequest.mUrl.path)
    }

    /**
     * When no helper exists, the request retry and backoff policies get before() only on creation.
     * The three network policies get before() with a new NetworkContext on every call.
     */
    fun initializeStrategyAndContext() {
        // Handle strategies.
        if (mStrategyHelper == null) {
            val helper = StrategyHelper(
                mRequest,
                mSharedState.mConfig
            )
            mStrategyHelper = helper
            val requestContext = RequestContext(helper.mRequest)
            helper.mRequestContext = requestContext
            helper.mRequestStrategy.mRetryPolicy.before(requestContext)
            helper.mRequestStrategy.mBackoffPolicy.before(helper.mRequestContext)
        }
        // Non-null here because the branch above fills it when it was missing.
        val strategyHelper = mStrategyHelper!!
        mRequestContext = strategyHelper.mRequestContext
        mRequestStrategy = strategyHelper.mRequestStrategy
        val networkContext =
            NetworkContext(mRequestContext)
        strategyHelper.mNetworkStrategy.mRetryPolicy.before(networkContext)
        strategyHelper.mNetworkStrategy.mBackoffPolicy.before(networkContext)
        strategyHelper.mNetworkStrategy.mTimeoutPolicy.before(networkContext)
        mNetworkContext = networkContext
        mNetworkStrategy = strategyHelper.mNetworkStrategy
    }

    @Throws(CancelledException::class, IOException::class)
    fun processResponse(response: Response?): HttpResponse<T> {
        // Reads the whole body into memory, and a null body fails on the !! with a
        // NullPointerException.
        Preconditions.checkNotNull(response, "response")
        val httpResponse = HttpResponse.Builder<T>()

        // Build the HttpResponse object.
        httpResponse.mRequest = mRequest
        httpResponse.mResponseCode = response!!.code
        httpResponse.mResponseMessage = response.message
        // toMultimap groups repeated headers by name, and each value is added separately so none
        // are lost.
        for ((key, values) in response.headers.toMultimap()) {
            // Skip null header names.
            if (key == null) {
                continue
            }
            for (value in values) {
                httpResponse.mHeadersBuilder.add(key, value)
            }
        }
        httpResponse.mBody = response.body!!.bytes()
        if (httpResponse.mRequest == null) {
            throw IllegalStateException("setRequest() never called")
        }
        return HttpResponse(httpResponse)
    }

    fun reportNetworkEvent(
        state: EventListener.NetworkEvent.State,
        attemptNum: Int,
        elapsedTime: Long,
        exception: Exception?
    ) {
        // Returns early so no event object is built when nobody is listening.
        if (mRequest.mEventListenerList.isEmpty()) {
            return  // Nothing to do.
        }
        val networkEvent = EventListener.NetworkEvent(
            state, attemptNum, elapsedTime, exception
        )
        for (listener in mRequest.mEventListenerList) {
            listener.onNetworkEvent(networkEvent, mRequest)
        }
    }

    fun reportStartFetchEvent() {
        // An empty listener list simply skips the loop.
        for (listener in mRequest.mEventListenerList) {
            listener.onExecutionStart(mRequest)
        }
    }

    override fun toString(): String {
        return String.format("Command[class=%s, %s]", javaClass.simpleName, mRequest.mSimpleLogString)
    }

    /**
     * Polls the shared ConnectivityChecker until the active network is CONNECTED. Throws
     * ConnectivityTimeoutException once the timeout has passed, and returns at once when there is
     * no ConnectivityManager.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun waitForNetwork() {
        // Get handle to connectivity checker for checking transitional network states (e.g. connecting)
        val connectivityChecker = mSharedState.mConnectivityChecker
        val connectivityTimeoutMillis: Long = mNetworkStrategy.mTimeoutPolicy.getConnectivityTimeoutMillis(
            mNetworkContext)

        // Only check the network status when a ConnectivityManager is available.
        if (connectivityChecker.mConnectivityManager != null) {
            val startTime: Long = SystemClock.elapsedRealtime()
            var currentTime: Long = startTime
            // Starts at 0, so the first pass checks without sleeping.
            var remainingSleepMillis = 0L
            do {
                // Give up once the connectivity timeout has passed.
                if (startTime + connectivityTimeoutMillis < currentTime) {
                    throw ConnectivityTimeoutException(connectivityChecker.mCurrentState)
                }

                // Sleep until the next scheduled check.
                TimeUtils.sleep(remainingSleepMillis)
                currentTime = SystemClock.elapsedRealtime()
                // The checker's state and schedule are shared under mLock. Whichever caller finds
                // the check due refreshes the state, and the others only wait for the next
                // timestamp.
                synchronized(connectivityChecker.mLock) {
                    if (connectivityChecker.mNextCheckTimestamp <= currentTime) {
                        // Fetch the current network state.
                        val activeNetwork: NetworkInfo? =
                            connectivityChecker.mConnectivityManager.getActiveNetworkInfo()
                        // With no active network the state becomes null, which counts as a failed
                        // check.
                        val newState = if (activeNetwork != null) activeNetwork.getDetailedState() else null

                        // Log the transition for visibility.
                        if (newState != connectivityChecker.mCurrentState) {
                            connectivityChecker.mLogger.log(
                                Logger.Type.INFO,
                                "ConnectivityChecker: Network state changed: %s --> %s",
                                connectivityChecker.mCurrentState,
                                newState
                            )
                        }
                        connectivityChecker.mCurrentState = newState
                        if (connectivityChecker.mCurrentState == NetworkInfo.DetailedState.CONNECTED) {
                            connectivityChecker.mNumFailedChecks = 0
                        } else {
                            connectivityChecker.mNumFailedChecks++
                        }

                        // Increase the interval for checking state.
                        val checkInterval: Long = Math.min(100L + connectivityChecker.mNumFailedChecks * 100L, 500L)
                        connectivityChecker.mNextCheckTimestamp = currentTime + checkInterval
                    }
                    // Clamped at 0 so a timestamp already in the past never gives a negative
                    // sleep.
                    remainingSleepMillis = Math.max(
                        connectivityChecker.mNextCheckTimestamp - currentTime,
                        0L
                    )
                }
            } while (connectivityChecker.mCurrentState != NetworkInfo.DetailedState.CONNECTED)
        }
    }

}
