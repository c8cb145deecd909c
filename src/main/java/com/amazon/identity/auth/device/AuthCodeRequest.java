/*
 * Builds a POST request to /auth/authCode that sends a refresh token and a code challenge to get
 * an authorization code. The constructor or the create factory stores the values, and the
 * BaseRequest machinery then reads the verb, path, base URL, endpoint and body from the overrides.
 * The device ID never goes into the body; it only chooses the endpoint and base URL through
 * EndpointUtils.
 */
package com.amazon.identity.auth.device;

import android.content.Context;

import com.amazon.identity.auth.device.api.AuthenticationMethod;
import com.amazon.identity.auth.device.framework.ApiCallContext;
import com.amazon.identity.auth.device.framework.ContextHelper;
import com.amazon.identity.auth.device.utils.EndpointUtils;
import com.amazon.identity.auth.device.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthCodeRequest extends BaseRequest
{
    private final String deviceId;
    private final String refreshToken;

    private final String codeChallenge;

    public AuthCodeRequest(final Context context, final String deviceId, final String refreshToken,
    final String codeChallenge)
    {
        // The raw Context is wrapped by ContextHelper before it reaches BaseRequest, and the
        // endpoint lookups below read it back as this.context.
        super(ContextHelper.from(context));
        this.deviceId = deviceId;
        this.refreshToken = refreshToken;
        this.codeChallenge = codeChallenge;
    }

    /**
     * Same as the constructor, with no checks, so null arguments are stored as given.
     */
    public static AuthCodeRequest create(final Context context, final String deviceId, final String refreshToken,
    final String codeChallenge)
    {
        return new AuthCodeRequest(context, deviceId, refreshToken, codeChallenge);
    }

    @Override
    public JSONObject buildBody(final ApiCallContext callContext) throws JSONException
    {
        final JSONObject body = new JSONObject();
        // JSONObject.put drops the key when the value is null, so a null refresh token or
        // challenge leaves that field out of the body.
        body.put("refreshToken", this.refreshToken);
        body.put("codeChallenge", this.codeChallenge);
        return body;
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod()
    {
        return null;
    }

    @Override
    public String getEndpoint()
    {
        return EndpointUtils.getEndpoint(this.context, this.deviceId);
    }

    @Override
    public String getBaseUrl()
    {
        return EndpointUtils.getBaseUrl(this.context, this.deviceId);
    }

    @Override
    public String getHttpVerb()
    {
        return "POST";
    }

    @Override
    public String getPath()
    {
        return "/auth/authCode";
    }

    // Reads the "error_index" field of the response, or null when absent.
    @Override
    public String parseError(final JSONObject response)
    {
        return JsonUtils.optString(response, "error_index", null);
    }
}
