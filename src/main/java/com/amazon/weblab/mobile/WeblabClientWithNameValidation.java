/*
 * Wraps a client built from the given attributes and checks each weblab name in those attributes
 * against WEBLAB_NAME_PATTERN and a 100-character limit. In a debuggable app the constructor
 * throws on the first invalid name. Otherwise invalid names are recorded in a concurrent map and
 * left out of the attributes handed to the inner WeblabClientBase. getWeblab answers recorded
 * names with a local object that reports the initial treatment and never reaches the inner client.
 * Every other call is passed straight to the inner client.
 */
package com.amazon.weblab.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

/**
 * This class wraps WeblabClientBase and adds additional validation on the weblab name.
 * A weblab is considered valid if:
 *      - the name length is not greater than 100 characters and
 *      - the name matches WEBLAB_NAME_PATTERN
 * When a weblab is considered as invalid:
 *     - for debug build type, this class will throw an exception
 *     - for production build, it will return the treatment given in the initial attributes and
 * not contact the metrics server if recordTrigger is invoked.
 *
 */
public final class WeblabClientWithNameValidation implements IMobileWeblabClient {

    /**
     * A name is one or more groups of uppercase letters or digits, each ending in an underscore,
     * followed by digits. For example "ABC_12" and "ABC_DEF_3" match, while "abc_1" (lowercase)
     * and "ABC12" (no underscore) do not.
     */
    public final static Pattern WEBLAB_NAME_PATTERN = Pattern.compile("^([A-Z0-9]+_)+[0-9]+$");

    /**
     * Read once from the context's FLAG_DEBUGGABLE bit. It decides whether an invalid name throws
     * or is only recorded.
     */
    public final boolean mIsDebuggable;
    public final IMobileWeblabClient mClient;
    public final MobileWeblabClientAttributes mInitialAttributes;

    /**
     * Keys are the invalid names seen by the constructor, which always stores "" as the value.
     * getWeblab reads "" as a request for the initial attributes' treatment and uses any other
     * value as the treatment itself.
     */
    public ConcurrentHashMap<String, String> mInvalidWeblabsAndTheirLock =
        new ConcurrentHashMap<String, String>();

    public WeblabClientWithNameValidation(MobileWeblabClientAttributes attributes,
                                          IMobileWeblabRuntimeConfiguration configuration,
                                          String serviceDomain,
                                          String serviceURI,
                                          String metricsServiceDomain,
                                          Context context) {

        mInitialAttributes = attributes;

        mIsDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        // validate the weblab name
        Map<String, String> attrWeblabs = new HashMap<String, String>();
        for (Map.Entry<String, String> aWeblab : attributes.getWeblabs().entrySet()) {
            String weblabName = aWeblab.getKey();

            boolean isValid = isValidWeblabName(weblabName);

            // This throw happens before mClient is assigned, so no inner client is built when a
            // debuggable app has a bad name.
            if (!isValid && mIsDebuggable) {
                throw new IllegalArgumentException(weblabName + " is not valid");
            }

            if (!isValid) {
                // Recorded here so that getWeblab can intercept the name later instead of asking
                // the inner client.
                mInvalidWeblabsAndTheirLock.putIfAbsent(weblabName, "");
            }

            if (isValid) {
                attrWeblabs.put(aWeblab.getKey(), aWeblab.getValue());
            }

        }


        // Copies the identity fields so the inner client sees the same app and OS details, with
        // only the valid weblabs added below.
        MobileWeblabClientAttributes clientAttributes = new MobileWeblabClientAttributes(mInitialAttributes.mIdentifier,
                                                                                         mInitialAttributes.mAppName,
                                                                                         mInitialAttributes.mAppVersion,
                                                                                         mInitialAttributes.mOsName,
                                                                                         mInitialAttributes.mOsVersion,
                                                                                         mInitialAttributes.mWeblabDomain);
        clientAttributes.mClientAttr.putAll(mInitialAttributes.getClientAttributes());

        for (Map.Entry<String, String> e : attrWeblabs.entrySet()) {
            clientAttributes.addWeblab(e.getKey(), e.getValue());
        }

        mClient = new WeblabClientBase(clientAttributes, configuration, serviceDomain, serviceURI, metricsServiceDomain, context);
    }

    private boolean isValidWeblabName(String weblabName) {
        // The length test runs first, so a name of 101 or more characters is rejected without
        // running the regex.
        return ((weblabName.length() <= 100) && WEBLAB_NAME_PATTERN.matcher(weblabName).matches());
    }

    @Override
    public IMobileWeblab getWeblab(final String weblabName) throws IllegalArgumentException, IllegalStateException {

        // Only names recorded by the constructor are intercepted. A name that never appeared in
        // the attributes goes to the inner client.
        if (mInvalidWeblabsAndTheirLock.containsKey(weblabName)) {
            IMobileWeblab invalidWeblab = new IMobileWeblab() {

                // One future per returned object, shared by getTreatmentAndRecordTrigger and
                // recordTrigger. It is built from an exception naming the invalid weblab.
                Future<MobileWeblabTriggerResult> resultFuture =
                    new MobileWeblabFailedImmediateFuture<MobileWeblabTriggerResult>
                        (new MobileWeblabException("Weblab " + weblabName + " does not have a valid name"));

                @Override
                public IMobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger()
                    throws RejectedExecutionException {


                    // With the stored value "", the treatment comes from the initial attributes.
                    // For example, initial {"bad": "C"} yields "C".
                    return new MobileWeblabTreatmentAndTriggerResult(
                        mInvalidWeblabsAndTheirLock.get(weblabName).equals("")
                            ? mInitialAttributes.getWeblabs().get(weblabName)
                            : mInvalidWeblabsAndTheirLock.get(weblabName),
                        resultFuture);
                }

                @Override
                public String getTreatmentAssignment() {
                    return mInvalidWeblabsAndTheirLock.get(weblabName).equals("")
                        ? mInitialAttributes.getWeblabs().get(weblabName)
                        : mInvalidWeblabsAndTheirLock.get(weblabName);
                }

                @Override
                public Future<MobileWeblabTriggerResult> recordTrigger()
                    throws RejectedExecutionException {
                    // Returns the same prepared future, so no trigger is sent for an invalid name.
                    return resultFuture;
                }
            };

            return invalidWeblab;
        }

        return mClient.getWeblab(weblabName);
    }

    @Override
    public void setDirectedId(String directedId) {
        // This and the remaining methods forward unchanged to the inner client, so invalid names
        // have no effect on them.
        mClient.setDirectedId(directedId);
    }

    @Override
    public void setSessionId(String sessionId) throws IllegalArgumentException {
        mClient.setSessionId(sessionId);
    }

    @Override
    public boolean update() throws MobileWeblabException {
        return mClient.update();
    }
}
