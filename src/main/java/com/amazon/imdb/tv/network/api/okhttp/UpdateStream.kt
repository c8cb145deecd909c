package com.amazon.imdb.tv.network.api.okhttp

import com.amazon.imdb.tv.PlaybackContent
import com.amazon.imdb.tv.identity.IdentityManager
import com.amazon.imdb.tv.identity.exceptions.AccessTokenUnavailableException
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Class representing the UpdateStream call, ready for execution.
 *
 * @param okHttpClient OkHttp client to be used during the request.
 * @param identityManager IdentityManager to be used to pull info for the request.
 * @param endpoint UpdateStream endpoint.
 */
internal class UpdateStream(
    private var okHttpClient: OkHttpClient,
    private var identityManager: IdentityManager,
    var endpoint: String
) : OkHttpAPIBase() {

    /**
     * @throws AccessTokenUnavailableException
     * @throws IOException
     */
    @Throws(AccessTokenUnavailableException::class, IOException::class)
    fun execute(
        httpUrlBuilder: HttpUrl.Builder?,
        event: UpdateStreamEventType,
        playbackContent: PlaybackContent
    ): Response {
        // Query parameters are added only when a builder is given.
        httpUrlBuilder?.let {
            it.addQueryParameter("event", event.toString())
            it.addQueryParameter("titleId", playbackContent.contentId.id)
            // A null deviceType or dsn still adds the parameter name, just without a value.
            it.addQueryParameter("deviceTypeId", identityManager.deviceType?.id)
            it.addQueryParameter("deviceId", identityManager.dsn?.id)
        }
        // Reading accessToken may throw AccessTokenUnavailableException; it is logged here and
        // rethrown to the caller.
        val request = try {
            Request.Builder()
                .header("Authorization", "Bearer ${identityManager.accessToken}")
                .url(httpUrlBuilder?.build().toString())
                .build()
        } catch (e: AccessTokenUnavailableException) {
            logger.error("Access Token is not available", e)
            throw e
        }

        // Blocks the calling thread until the response arrives; the caller owns the Response and
        // must close it.
        return okHttpClient.newCall(request).execute()
    }

    companion object
}
