/*
 * Checks the client attributes and session info once at construction, copies them into public
 * fields, and later writes them to a request URL as query parameters, adding package name and app
 * label details looked up from the application context. Subclasses supply the HTTP headers and
 * JSON body by overriding the last two methods; the base versions only throw. Construction must
 * come before appendParamToUrl, which reads every field set here.
 */
package com.amazon.weblab.mobile.service;

import android.content.Context;
import android.net.Uri;

import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;

import java.util.Map;

/**
 * Prepares weblab service request. Subclasses provide implementation for various services. 
 */
public class ServiceRequest {

    // Session information
    public String mSessionId; 
    public String mMarketplaceId;
   
    // Customer Information
    public String mDirectedId;

    // App Information
    public String mXClientId;
    public String mAppVersion;
    public String mOS;
    public String mOSVersion;
    public Map<String, String> mClientAttributes;
    
 // domain details
    public MobileWeblabDomain mDomainParameterValue;
    
    /**
     * Constructor.
     * @param attributes attributes
     * @param info the session information
     * @param cus the customer information
     */
    public ServiceRequest(IMobileWeblabClientAttributes attributes, SessionInfo info, CustomerInfo cus) {
        // Check for invalid parameters
        if (info == null) {
            throw new IllegalArgumentException("info can't be null.");
        }

        if (attributes == null) {
            throw new IllegalArgumentException("attributes can't be null.");
        }
        // The cast means attributes must really be a MobileWeblabClientAttributes instance; any
        // other implementation fails here with ClassCastException.
        MobileWeblabClientAttributes mobileAttributes = (MobileWeblabClientAttributes) attributes;
        String clientAppName = mobileAttributes.mAppName;
        if (clientAppName == null || clientAppName.isEmpty()) {
            throw new IllegalArgumentException("App name can't be null or empty.");
        }
        String clientAppVersion = mobileAttributes.mAppVersion;
        if (clientAppVersion == null || clientAppVersion.isEmpty()) {
            throw new IllegalArgumentException("App version can't be null or empty.");
        }
        // Only null is checked, because the value sent is read from the enum-like object's value
        // field further down.
        if (mobileAttributes.mOsName == null) {
            throw new IllegalArgumentException("OS can't be null.");
        }
        String osVersion = mobileAttributes.mOsVersion;
        if (osVersion == null || osVersion.isEmpty()) {
            throw new IllegalArgumentException("OS version can't be null or empty.");
        }
        if (mobileAttributes.getClientAttributes() == null) {
            throw new IllegalArgumentException("client attributes can't be null");
        }
        
        mSessionId       = info.mSessionId;
        mMarketplaceId   = info.mMarketplaceId;
        mDirectedId      = cus.mDirectedId;
        mXClientId       = mobileAttributes.mAppName;
        mAppVersion      = mobileAttributes.mAppVersion;
        // The query parameter gets the value field of the OS name object, not the object itself.
        mOS              = mobileAttributes.mOsName.value;
        mOSVersion       = mobileAttributes.mOsVersion;
        mClientAttributes =  mobileAttributes.getClientAttributes();
        mDomainParameterValue = mobileAttributes.mWeblabDomain;
    }
    
    /**
     * Append common request params to the url.
     * 
     * @param uriBuilder the build of the request url.
     */
    public void appendParamToUrl(Uri.Builder uriBuilder) {
        uriBuilder.appendQueryParameter("session-id", mSessionId);
        uriBuilder.appendQueryParameter("marketplace-id", mMarketplaceId);
        // The directed-id parameter is left out entirely when there is no customer id, rather than
        // being sent empty.
        if (mDirectedId != null && !mDirectedId.isEmpty()) {
            uriBuilder.appendQueryParameter("directed-id", mDirectedId);
        }
        uriBuilder.appendQueryParameter("app-version", mAppVersion);       
        
        uriBuilder.appendQueryParameter("os", mOS);     
        uriBuilder.appendQueryParameter("os-version", mOSVersion);  
        // The package name is capped at 50 characters plus "..."; for example, a 60-character name
        // is sent as 53 characters.
        String packageName;
        try {
            packageName = ApplicationContextHolder.getApplicationContext().getPackageName();
            if (packageName.length() > 50) {
                packageName = packageName.substring(0, 50) + "...";
            }
        } catch (Exception e) {
            packageName = "ANDROID_FAILED_PACKAGE_NAME";
        }
        uriBuilder.appendQueryParameter("app-id", packageName);
        uriBuilder.appendQueryParameter("library-id", "1");
        String appName = null;
        try {
            Context context = ApplicationContextHolder.getApplicationContext();
            String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            // An empty label is treated like a missing one, so no host-app parameter is sent;
            // labels are cut to 50 characters plus "..." just like the package name.
            if (!label.equals("")) {
                if (label.length() > 50) {
                    appName = label.substring(0, 50) + "...";
                } else {
                    appName = label;
                }
            }
        } catch (Exception e) {
            // The host app label is optional.
        }
        if (appName != null) { 
            uriBuilder.appendQueryParameter("host-app", appName); 
        }

        // Client attributes are appended after the fixed parameters; Uri.Builder appends rather
        // than replaces, so a key that repeats a fixed name shows up twice in the query.
        for (Map.Entry<String, String> param : mClientAttributes.entrySet()) {
              uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
            }

        
        // A stage parameter is sent only for a non-null, non-PROD domain, so production requests
        // carry no stage.
        if (null != mDomainParameterValue && mDomainParameterValue != MobileWeblabDomain.PROD) {
            uriBuilder.appendQueryParameter("stage", mDomainParameterValue.domainValue);
        }
        
    }
    
    /**
     * Return the Http headers to be appended. Subclasses override this.
     *  
     * @return the Http headers to be appended.
     */
    public Map<String, String> getHttpHeaders() {
        // Calling this on a plain ServiceRequest always throws, so every request sent needs a
        // subclass that overrides it.
        throw new NullPointerException();
    }
    
    /**
     * Constructs the JSON payload. Subclasses override this.
     * @return the JSON payload.
     * @throws MobileWeblabException
     */
    public String constructPayload()  throws MobileWeblabException{
        // As with the headers, only subclasses produce a body; the base class always throws.
        throw new NullPointerException();
    }
}
