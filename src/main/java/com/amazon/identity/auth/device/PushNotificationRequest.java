/*
 * Builds a bodiless GET request that registers a push token by placing it in the query string of
 * /auth/tiv/push_notification. The device ID chooses the endpoint and base URL through
 * EndpointUtils, and failures are read from the response's "error_index" field.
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

public class PushNotificationRequest
extends BaseRequest
{
  public final String deviceId;
  public final String pushToken;
  
  public PushNotificationRequest(Context context, String deviceId, String pushToken)
  {
    super(ContextHelper.from(context));
    this.deviceId = deviceId;
    this.pushToken = pushToken;
  }
  
  // GET request: no body is sent.
  @Override
  public JSONObject buildBody(ApiCallContext callContext)
    throws JSONException
  {
    return null;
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
    return "GET";
  }
  
  @Override
  public String getPath()
  {
    // The token is joined to the path as-is, so a token "abc" gives
    // "/auth/tiv/push_notification?token=abc".
    return "/auth/tiv/push_notification" + "?token=" + this.pushToken;
  }
  
  @Override
  public String parseError(JSONObject response)
  {
    // Gives null when the response has no "error_index" field, the same as in the auth code
    // request.
    return JsonUtils.optString(response, "error_index", null);
  }
}
