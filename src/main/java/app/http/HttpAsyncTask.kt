/*
 * Performs one GET or POST request off the main thread with HttpURLConnection and reports the
 * outcome to a callback on the main thread. doInBackground parses the URL, opens a connection
 * carrying the shared headers and timeout, and hands it to the GET or POST handler, which fills
 * responseBody on a 200. A redirect status makes a handler return -1, after which the request is
 * reissued once to the Location header. The resulting integer reaches onPostExecute, which passes
 * real status codes through and turns the small internal codes into -1.
 */
package app.http

import android.os.AsyncTask
import android.util.Log
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset

/**
 * execute expects params in the order method, URL and, for POST, a body string; timeoutMillis is
 * used as both the connect and the read timeout.
 */
class HttpAsyncTask(headers: Map<String, String>,
                    val timeoutMillis: Int,
                    val callback: ResponseCallback) :
    AsyncTask<Any, Any, Any>() {
    private val TAG: String = "DefaultHttpAsyncTask"

    interface ResponseCallback {
        fun onResponse(responseBody: String, responseMessage: Int)
    }

    /**
     * The cast requires the caller's map to be a HashMap or a subclass of it, otherwise
     * construction throws ClassCastException.
     */
    private val headers: HashMap<String, String> = headers as HashMap<String, String>

    /**
     * Written by the response handlers on the background thread and read in onPostExecute; it
     * stays null unless the status was 200 and the body was read.
     */
    var responseBody: String? = null
    var responseMessage: String? = null

    // Returns the HTTP status code, or 1 on connection error, 2 on a malformed URL, 3 on an unsupported method
    override fun doInBackground(vararg params: Any?): Any? {
        // The method is upper-cased, so "get" and "Get" are both handled as GET.
        val method = (params[0] as String).uppercase()
        val urlString = params[1] as String?

        val url: URL
        try {
            url = URL(urlString)
        } catch (e: MalformedURLException) {
            val message: String? = e.message
            if (message != null) {
                Log.e(TAG, "MalformedURLException = $message")
            }
            return 2
        }

        var returnedInt: Int
        var connection: HttpURLConnection? = null
        try {
            connection = this.openConnection(url, method)

            when (method) {
                "GET" -> {
                    returnedInt = handleGetResponse(connection)
                    if (returnedInt == -1) {
                        // Only one redirect is followed; if the second response is also a
                        // redirect, -1 is returned. A missing Location header makes URL(null)
                        // throw, and the catch below turns that into 1.
                        val redirectUrl = URL(connection.getHeaderField("Location"))
                        connection.disconnect()
                        connection = this.openConnection(redirectUrl, method)
                        returnedInt = handleGetResponse(connection)
                    }
                }

                "POST" -> {
                    // The same body is sent again to the redirect target.
                    val body = params[2] as String?
                    returnedInt = handlePostResponse(connection, body)

                    if (returnedInt == -1) {
                        val redirectUrl = URL(connection.getHeaderField("Location"))
                        connection.disconnect()
                        connection = this.openConnection(redirectUrl, method)
                        returnedInt =
                            handlePostResponse(connection, body)
                    }
                }

                else -> {
                    returnedInt = 3
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error connecting to backend ")
            returnedInt = 1
        } finally {
            // Disconnects whichever connection is current, which is the redirect connection when
            // one was opened.
            if (connection != null) {
                connection.disconnect()
            }
        }
        return returnedInt
    }

    override fun onPostExecute(responseCode: Any?) {
        // Internal codes 1, 2 and 3 and the redirect marker -1 are all below 100, so the callback
        // sees -1; a 404 arrives as ("", 404) because the body is read only on 200.
        if ((responseCode as Int) < 100) {
            callback.onResponse(responseBody ?: "", -1)
        } else {
            callback.onResponse(responseBody ?: "", responseCode)
        }
    }

    // Returns -1 when the server answers with a redirect
    private fun handlePostResponse(connection: HttpURLConnection?, body: String?): Int {
        // The output stream is opened even for a blank body; nothing is written in that case, so
        // the request goes out with an empty body.
        connection!!.doOutput = true
        DataOutputStream(connection.outputStream).use { os ->
            if (body != null && !body.isBlank()) {
                val input = body.toByteArray(Charset.forName("utf-8"))
                os.write(input, 0, input.size)
                os.flush()
            }
        }
        // Reading responseCode waits for the server's reply after the body has been written.
        var responseCode = connection.responseCode
        if (isRedirectCode(responseCode))
        {
            return -1
        }

        // The status text is stored only on the POST path, and the callback does not receive it.
        responseMessage = connection.responseMessage

        if (responseCode == HttpURLConnection.HTTP_OK) {
            connection.inputStream.use { iss ->
                try {
                    responseBody = readStream(iss)
                } catch (io: IOException) {
                    // A read failure after a 200 replaces the status with 1, which onPostExecute
                    // reports as -1.
                    responseCode = 1
                }
            }
        }
        // if responseCode == HTTP_OK, responseBody will contain the returned data
        return responseCode
    }

    /**
     * 301, 302, 303, 307 and 308 count as redirects; other 3xx codes, such as 304, are returned as
     * ordinary statuses.
     */
    private fun isRedirectCode(responseCode: Int): Boolean
    {
        return (responseCode != HttpURLConnection.HTTP_OK &&
                (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_SEE_OTHER ||
                        responseCode == 307 || responseCode == 308))
    }


    /**
     * readLine strips line terminators and the lines are appended with no separator, so a body of
     * "a\nb" becomes "ab".
     */
    private fun readStream(isr: InputStream): String {
        val bufferedReader = BufferedReader(InputStreamReader(isr, "utf-8"))
        val response = StringBuilder()
        var responseLine: String?
        while (bufferedReader.readLine().also { responseLine = it } != null) {
            response.append(responseLine)
        }

        return response.toString()
    }

    // Returns -1 when the server answers with a redirect
    private fun handleGetResponse(connection: HttpURLConnection?): Int {
        var responseCode = connection!!.responseCode
        if (isRedirectCode(responseCode))
        {
            return -1
        }
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val iss = connection.inputStream
            try {
                responseBody = readStream(iss)
            } catch (io: IOException) {
                responseCode = 1
            } finally {
                // The stream is closed whether or not reading succeeded.
                iss.close()
            }
        }
        return responseCode
    }

    private fun openConnection(url: URL, method: String): HttpURLConnection {
        val urlConnection = url.openConnection() as HttpURLConnection
        // Automatic redirect following is turned on for this connection and, through the static
        // setter, for every HttpURLConnection in the process; redirects it does not follow still
        // surface as 3xx codes, which the callers handle.
        urlConnection.instanceFollowRedirects = true
        HttpURLConnection.setFollowRedirects(true)
        urlConnection.connectTimeout = timeoutMillis
        urlConnection.readTimeout = timeoutMillis

        urlConnection.doInput = true
        urlConnection.useCaches = false
        urlConnection.setRequestProperty("CharSet", "utf-8")
        urlConnection.requestMethod = method
        // Caller headers are set after CharSet, so a caller header with the same name replaces it.
        for ((key, value) in headers) {
            urlConnection.setRequestProperty(key, value)
        }

        return urlConnection
    }
}
