// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.settings;

import com.amazon.weblab.mobile.service.MobileWeblabDomain;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Who the client is (sent with requests) and the weblabs it registers with their default treatments. */
public class MobileWeblabClientAttributes implements IMobileWeblabClientAttributes {
    public final String mIdentifier;
    public final String mAppName;
    public final String mAppVersion;
    public final MobileWeblabOS mOsName;
    public final String mOsVersion;
    public final MobileWeblabDomain mWeblabDomain;
    public final Map<String, String> mClientAttr = new HashMap<>();
    private final Map<String, String> mWeblabs = new ConcurrentHashMap<>();

    public MobileWeblabClientAttributes(String identifier, String appName, String appVersion, MobileWeblabOS osName,
            String osVersion, MobileWeblabDomain weblabDomain) {
        mIdentifier = identifier;
        mAppName = appName;
        mAppVersion = appVersion;
        mOsName = osName;
        mOsVersion = osVersion;
        mWeblabDomain = weblabDomain;
    }

    /** Registers a weblab with the treatment it has until the service assigns one. */
    public void addWeblab(String weblab, String defaultTreatment) {
        mWeblabs.put(weblab, defaultTreatment);
    }

    public Map<String, String> getWeblabs() {
        return mWeblabs;
    }

    public Map<String, String> getClientAttributes() {
        return mClientAttr;
    }
}
