package com.amazon.weblab.mobile.service;

import android.net.Uri;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wrapper class of all parameters for Weblab recordTrigger service.
 */
public class TriggersServiceRequest extends ServiceRequest {
    // Trigger information
    public Collection<TreatmentAssignment> mTriggers; 
    
    /**
     * Construct TriggersServiceRequest.
     *
     *
     * @param attributes attributes
     * @param info the session information
     * @param cus the customer information
     * @param triggers The list of treatment assignments
     */
    public TriggersServiceRequest(IMobileWeblabClientAttributes attributes, SessionInfo info, CustomerInfo cus, Collection<TreatmentAssignment> triggers) {
        // The superclass checks run first, so a null info or attributes is reported before any
        // problem with triggers.
        super(attributes, info, cus);
        // Check for invalid parameters
        if (triggers != null) {
            // Null and empty are both rejected, so every request carries at least one trigger.
            if (triggers.isEmpty()) {
                throw new IllegalArgumentException("triggers can't be empty.");
            }
        } else {
            throw new IllegalArgumentException("triggers can't null.");
        }

        mTriggers = triggers;
    }
    
    
    /**
     * Append common request params and the triggers path to the url.
     * 
     * @param uriBuilder the build of the request url.
     */
    @Override
    public void appendParamToUrl(Uri.Builder uriBuilder) {
        super.appendParamToUrl(uriBuilder);
        // Uri.Builder keeps the path and the query apart, so adding the path after the query
        // parameters still gives ".../triggers/v2?...".
        uriBuilder.appendEncodedPath("triggers/v2");
    }
    

    /**
     * @return The JSON request headers with the client id.
     */
    @Override
    public Map<String, String> getHttpHeaders() {
        Map<String, String> result = new HashMap<String,String>();
        result.put("accept", "application/json");
        // mXClientId holds the app name from the client attributes.
        result.put("x-client-id", mXClientId);
        result.put("content-type", "application/json");
        
        return result;
    }
    

    /**
	 * Constructs the JSON payload.
	 * 
	 * @see com.amazon.weblab.mobile.service.ServiceRequest#constructPayload()
	 */
    @Override
    public String constructPayload() throws MobileWeblabException {
        JSONObject top = null;
        try {
        	
        	JSONArray array = new JSONArray();
        	// One object per trigger, in the collection's iteration order.
        	for(TreatmentAssignment trigger : mTriggers){
        		JSONObject tm = new JSONObject();
                tm.put("Weblab", trigger.mWeblab);
                // org.json's put drops the key when the value is null, so a trigger with a null
                // treatment or version sends no such field.
                tm.put("Treatment", trigger.getTreatment());
                tm.put("AllocationVersion", trigger.getVersion());
                array.put(tm);
        	}
        	
            // The top level hierarchy contains only one object.
            top = new JSONObject();
            top.put("Triggers", array);
            return top.toString();
        } catch (JSONException e) {
            throw new MobileWeblabException("Cannot generate JSON object.", e);
        }
    }
}
