/*
 * Reads the response body only to detect a server-reported error, then discards the content and
 * returns null, so callers learn only whether the request succeeded.
 */
package com.amazon.avod.net;

import android.text.TextUtils;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.Parser;
import com.amazon.avod.util.CharsetUtils;
import com.amazon.bolthttp.Request;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parser that should be used when response can be ignored.
 */
public class IgnoreResponseParser implements Parser {
    @Override
    public Object parse(final Request request, final Headers headers, final byte[] body) throws Exception {
        final String responseString = new String(body, CharsetUtils.getCharset(headers));

        try {
            final JSONObject responseJson = new JSONObject(responseString);
            final JSONObject message = responseJson.optJSONObject("message");
            // Only a "message" object whose statusCode is exactly "ERROR" fails; a missing message
            // or any other status passes.
            if (message != null && TextUtils.equals("ERROR", message.optString("statusCode"))) {
                throw new AVODRemoteException(responseJson);
            }
        } catch (JSONException e) {
            // A body that is not a JSON object also counts as a failure.
            throw new AVODRemoteException("Unable to parse JSON response from server", e);
        }
        return null;
    }
}
