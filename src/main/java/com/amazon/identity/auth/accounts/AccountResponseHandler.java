/*
 * Callback contract that hands over an account's service response together with its callback
 * result and API call context.
 */
package com.amazon.identity.auth.accounts;

import com.amazon.identity.auth.device.framework.ApiCallContext;
import com.amazon.identity.kcpsdk.common.ServiceResponse;

public abstract interface AccountResponseHandler
{
  public abstract void handleResponse(String account, ServiceResponse response, CallbackResult callbackResult, ApiCallContext callContext);
}
