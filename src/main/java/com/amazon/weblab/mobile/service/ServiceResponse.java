package com.amazon.weblab.mobile.service;

import android.util.Log;

import com.amazon.weblab.mobile.settings.Interval;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ServiceResponse class represents the response from Weblab.
 * It contains the cache control key, and the list of treatments received.
 */
public class ServiceResponse {
    /**
     * Keyed by weblab name. Invalid weblabs are included too, with a null treatment and a null
     * version.
     */
    public final Map<String, ServiceAssignment> mTreatments;
    public final Interval mCacheControl;
    
    /**
     * Empty responses have a null mCacheControl, so callers must handle null.
     */
    private ServiceResponse() {
        // private constructor used to create the object with empty treatment
        mTreatments = new HashMap<String, ServiceAssignment>();
        mCacheControl = null;
    }
    
    /**
     * Create an empty service response. It does not assign any treatment
     * and has no cache control.
     * @return An empty service response.
     */
    public static ServiceResponse createEmptyServiceResponse() {
        return new ServiceResponse(); 
    }
    
    /**
     * Constructor that uses the headers and payload to generate the
     * object.
     * @param headers Http headers from the response.
     * @param payload the JSON formatted response payload.
     * @param eTag the entity tag of the response (unused)
     * @throws IOException Throws exception if server does not return any Content-Type field 
     * in the response header, or the field value is not application/json
     */
    public ServiceResponse(Map<String, List<String>> headers, String payload, String eTag)
                                        throws IOException {

        if (payload == null) {
            throw new IOException("Service payload should only be null if using createEmptyResponse");
        }
        if (headers == null) {
            throw new IOException("Headers should not be null");
        }
        // Only the first Content-Type value is checked. The lookup uses the exact key
        // "Content-Type".
        if (! (headers.get("Content-Type") != null && 
                !headers.get("Content-Type").isEmpty()
                && headers.get("Content-Type").get(0) != null) ) {
            throw new IOException("Service doesn't return a content type.");
        }
        
        // startsWith accepts parameters, for example "application/json; charset=UTF-8".
        if (! (headers.get("Content-Type").get(0).startsWith("application/json")) ) {
            throw new IOException(
                    String.format("Service returns type %s, expecting %s",
                            headers.get("Content-Type").get(0),
                            "application/json"));
        }
                
        if (! (headers.get("Cache-Control") != null && 
                !headers.get("Cache-Control").isEmpty() && 
                headers.get("Cache-Control").get(0) != null)) {
            throw new IOException("Missing cache control key");
        }
        
        // "max-age=300" splits into ["max-age", "300"] and gives 300 seconds. "no-cache" yields
        // one part and is rejected. "max-age=300, private" passes this check but then fails to
        // parse as a number.
        String[] contents = headers.get("Cache-Control").get(0).split("=");
        
        if ( !(contents.length == 2 && "max-age".equals(contents[0].trim()))) {
            throw new IOException(
                    String.format("Service returns cache control %s, expecting %s.",
                            headers.get("Cache-Control").get(0),
                            "max-age=<cache_control_value>"));
        }
        
        long cacheValue;
        try {
            // Text that is not a number, or does not fit in a long, ends up as the same
            // IOException as a malformed header.
            cacheValue = Long.parseLong(contents[1].trim());
            mCacheControl = new Interval(cacheValue, TimeUnit.SECONDS);
            
        } catch (NumberFormatException  nfe) {
            throw new IOException(
                    String.format("Service returns cache control %s, expecting %s.",
                            headers.get("Cache-Control").get(0),
                            "max-age=<cache_control_value>"));
        }

        
        try {
            mTreatments = new HashMap<String, ServiceAssignment>();
            JSONObject top = new JSONObject(payload); // The top level hierarchy.
            // Both InvalidWeblabs and Assignments must be present, even if empty. A missing one
            // fails the whole response.
            JSONObject invalidWeblabs = top.getJSONObject("InvalidWeblabs");
            
            // Handle invalid weblabs
            Iterator<String> iterator = invalidWeblabs.keys();
            while (iterator.hasNext()) {
                String weblabName = iterator.next();
                String invalidMessage = invalidWeblabs.getString(weblabName);
                ServiceAssignment treatment = new ServiceAssignment(weblabName, null, null, false);
                // If a name is also under Assignments, it is handled later, so its assignment
                // overwrites this invalid entry.
                mTreatments.put(weblabName, treatment);
                Log.e("MWAC", "[ERROR] Invalid weblab detected: " + weblabName + " - " + invalidMessage);
            }
            
            // Handle assigned weblabs
            JSONObject assignments = top.getJSONObject("Assignments");
            iterator = assignments.keys();
            while (iterator.hasNext()) {
                String weblabName = iterator.next();
                
                JSONObject treatmentInfo = assignments.getJSONObject(weblabName);
                
                String version = null;
                // AllocationVersion and Treatment are optional and may be JSON null. Any other
                // value is stringified, so a numeric version 3 becomes "3".
                if (treatmentInfo.has("AllocationVersion") && !treatmentInfo.isNull("AllocationVersion")) {
                    version = treatmentInfo.get("AllocationVersion").toString();
                }

                String treatmentName = null;
                if (treatmentInfo.has("Treatment") && !treatmentInfo.isNull("Treatment")) {
                    treatmentName = treatmentInfo.get("Treatment").toString();
                }
 
                // MayTrigger is required. If it is missing or not a boolean, the whole response is
                // rejected.
                boolean mayTrigger = treatmentInfo.getBoolean("MayTrigger");
                ServiceAssignment assign = new ServiceAssignment(weblabName, treatmentName, version, mayTrigger);
                mTreatments.put(weblabName, assign);
            }
        } catch (JSONException e) {
            // JSON errors become IOException, so callers handle one exception type for both header
            // and body failures.
            throw new IOException("Error parsing JSON.", e);
        }
    }
}
