// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Asks the service for the treatments of weblabs (GET, the names as "weblab" parameters). */
public class AssignmentsServiceRequest extends ServiceRequest {
    public final Collection<String> mWeblabs;

    public AssignmentsServiceRequest(IMobileWeblabClientAttributes attributes, SessionInfo info, CustomerInfo customer,
            Collection<String> weblabs) {
        super(attributes, info, customer);
        if (weblabs == null || weblabs.isEmpty()) {
            throw new IllegalArgumentException("weblabs can't be null nor empty.");
        }
        mWeblabs = weblabs;
    }

    @Override
    public void appendParamToUrl(Uri.Builder uriBuilder) {
        super.appendParamToUrl(uriBuilder);
        uriBuilder.appendEncodedPath("assignments");
        for (String weblab : mWeblabs) {
            uriBuilder.appendQueryParameter("weblab", weblab);
        }
    }

    @Override
    public Map<String, String> getHttpHeaders() {
        final Map<String, String> result = new HashMap<>();
        result.put("accept", "application/json");
        result.put("x-client-id", mXClientId);
        return result;
    }

    @Override
    public String constructPayload() {
        return null;
    }
}
