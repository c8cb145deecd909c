/*
 * Turns assignment lookups and trigger records into HTTP requests that a ServiceClient sends. The
 * base path is chosen per marketplace by BasePathProvider. Assignment responses become
 * TreatmentAssignment maps whose expiry comes from the response's cache-control interval or the
 * configured default. Triggers are filtered through a RequestFilterCache keyed by session,
 * customer and treatment, and only successful sends are stamped into it. A non-duplicate trigger
 * can also flush the pending triggers held in PlatformWeblabsGlobalState, at most once every ten
 * minutes. A rejected trigger is reported back to the listener along with the assignment the
 * service returned.
 */
package com.amazon.weblab.mobile.service;

import android.util.Log;

import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.Interval;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.MobileWeblabServiceEndpoint;
import com.amazon.weblab.mobile.utils.TestUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Constructs the HTTP requests for retrieving assignments and capturing triggers and
 * sends them to the server through an HTTP endpoint.
 *
 */
public class ServiceProxy implements IServiceProxy {

    // Attributes related to the request
    public BasePathProvider mBasePathProvider;
    /**
     * Combined with the session's marketplace id to pick the base path for every request.
     */
    public MobileWeblabServiceEndpoint mEndpointType;
    /**
     * Used in place of the response's cache-control interval whenever the service sends none.
     */
    public Interval mDefaultTtl;
    public IMobileWeblabClientAttributes mAttributes;

    // Listener related to the request
    public ITriggerRequestListener mListener;

    /**
     * Shared by assignment and trigger calls; its retry count comes from the runtime
     * configuration.
     */
    public ServiceClient mClient;

    // Cache to prevent sending duplicate triggers too often
    public RequestFilterCache mRequestFilterCache;

    /**
     * Simple constructor for ServiceProxy.
     *
     * @param attr
     *            attributes necessary  to generate treatments
     * @param runtimeConf
     *            runtime configuration necessary for construct requests
     * @param listener
     *            <tt>ITriggerRequestListener</tt> pass to <tt>ServiceProxy</tt> if triggers need to be recorded and record successful
     */
    public ServiceProxy(final IMobileWeblabClientAttributes attr,
                         final IMobileWeblabRuntimeConfiguration runtimeConf,
                         final ITriggerRequestListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener can't be null.");
        }
        mListener = listener;

        if (attr == null) {
            throw new IllegalArgumentException("attr can't be null.");
        }
        // The cast means any other IMobileWeblabClientAttributes implementation fails here with
        // ClassCastException; the weblab map it checks supplies the local fallback treatments used
        // in constructTreatmentMap.
        if (((MobileWeblabClientAttributes) attr).getWeblabs() == null) {
            throw new IllegalArgumentException("weblab map in attr can't be null.");
        }
        mAttributes = attr;

        if (runtimeConf == null) {
            throw new IllegalArgumentException("runtimeConf can't be null.");
        }

        if (runtimeConf.getTtl() == null) {
            throw new IllegalArgumentException("ttl in runtimeConf can't be null.");
        }
        mDefaultTtl = runtimeConf.getTtl();

        if (runtimeConf.getEndpoint() == null) {
            throw new IllegalArgumentException("endpoint in runtimeConf can't be null.");
        }
        mEndpointType = runtimeConf.getEndpoint();

        // The filter cache and the client are both built from the same identifier taken from the
        // attributes.
        mRequestFilterCache = new RequestFilterCache(((MobileWeblabClientAttributes) mAttributes).mIdentifier);

        mBasePathProvider = new BasePathProvider();
        // ServiceClient rejects a negative retry count or a null or empty identifier with
        // IllegalArgumentException, so those settings fail the whole construction.
        mClient = new ServiceClient(
                runtimeConf.getNetworkRetries(),
                ((MobileWeblabClientAttributes) attr).mIdentifier);

    }

    /**
     * Builds the treatment assignments of the given weblabs from the service assignments.
     */
    public final MobileWeblabGetTreatmentAssignmentResponse constructTreatmentMap(
            final Collection<String> weblabs, final Map<String, ServiceAssignment> assignments,
            Interval ttlInResponse) throws MobileWeblabException {

        // A response without a cache-control interval falls back to the configured default TTL.
        if (ttlInResponse == null) {
            ttlInResponse = mDefaultTtl;
        }

        // Both timestamps are computed once, so every assignment in one response shares the same
        // last-updated and expiry times; for example, a 15-minute TTL gives expiry = now + 900000
        // ms.
        final long lastUpdatedTime = System.currentTimeMillis();
        final long assignmentExpirationTime = lastUpdatedTime
                + ttlInResponse.convertTo(TimeUnit.MILLISECONDS);
        final Map<String, TreatmentAssignment> assignmentMap = new HashMap<String, TreatmentAssignment>(
                assignments.size());
        // Only weblabs that were requested and also present in the service map are returned; a
        // requested weblab the service omits is left out entirely rather than defaulted.
        for (final String weblab : weblabs) {
            if (assignments.containsKey(weblab)) {
                final ServiceAssignment current = assignments.get(weblab);
                String allocationVersion = current.mAllocationVersion;
                String treatment = current.mTreatment;

                // Version labelling: with no treatment the version becomes the Default marker.
                // With a treatment but no version it becomes the Locked marker. With both present,
                // the service's version is kept.
                if (treatment == null || allocationVersion == null) {
                    // default or locked assignment
                    allocationVersion = (treatment == null) ? "com.amazon.weblab.mobile.version.Default"
                            : "com.amazon.weblab.mobile.version.Locked";
                }

                // fall back to default/local assignment if service doesn't
                // assign a treatment to the weblab
                if (treatment == null) {
                    // Local fallback from the attributes' weblab map; if the weblab is missing
                    // there too, treatment stays null and the check below skips it.
                    treatment = ((MobileWeblabClientAttributes) mAttributes).getWeblabs().get(weblab);
                }

                if (treatment != null) {
                    // should have a valid treatment by now, locked, default, or
                    // assigned
                    final boolean mayTrigger = current.mMayTrigger;
                    assignmentMap.put(weblab, new TreatmentAssignment(weblab, treatment,
                            allocationVersion, lastUpdatedTime, assignmentExpirationTime,
                            mayTrigger, 0L));
                }
            }
        }

        return new MobileWeblabGetTreatmentAssignmentResponse(assignmentMap);
    }

    @Override
    public MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(
            final SessionInfo sessionInfo, final CustomerInfo customerInfo,
            final Collection<String> weblabList) throws MobileWeblabException {

        // An empty list short-circuits with no network call, and it does so before the sessionInfo
        // check, so a null session is accepted in that case.
        if (weblabList.isEmpty()) {
            return new MobileWeblabGetTreatmentAssignmentResponse(Collections.<String, TreatmentAssignment>emptyMap());
        }

        if (sessionInfo == null) {
            throw new IllegalArgumentException("sessionInfo can't be null.");
        }

        final String basePath = mBasePathProvider.getBasePath(
                sessionInfo.mMarketplaceId, mEndpointType);

        final ServiceRequest request = new AssignmentsServiceRequest(
                mAttributes, sessionInfo, customerInfo, weblabList);

        try {
            System.currentTimeMillis();

            // ServiceClient retries IOExceptions up to its configured count before one reaches the
            // catch below.
            final ServiceResponse response = mClient.invoke(basePath, request);

            System.currentTimeMillis();

            final Map<String, ServiceAssignment> assignments = response.mTreatments;
            // A null or empty treatments map is treated as a failed call, not as "no assignments".
            if (assignments != null && !assignments.isEmpty()) {
                Log.d("MWAC", "Successfully retrieved " + assignments.size()
                        + " assignments from the service.");

                return constructTreatmentMap(weblabList, assignments,
                        response.mCacheControl);
            } else {
                Log.e("MWAC", "Service doesn't return assignments.");
                throw new MobileWeblabException(
                        "Service doesn't return assignments.");
            }
        } catch (final IOException e) {
            Log.e("MWAC", "Exception retrieving assignments from service.", e);
            // Wrapped so callers only handle MobileWeblabException for transport failures.
            throw new MobileWeblabException(e);
        }
    }

    @Override
    public MobileWeblabTriggerResult recordTrigger(final TreatmentAssignment treatment,
                                                    final SessionInfo sessionInfo, final CustomerInfo customerInfo) throws MobileWeblabException {

        // Starts as SUCCESSFUL so that a trigger filtered out as a duplicate reports success
        // without any network call.
        MobileWeblabTriggerResult result = MobileWeblabTriggerResult.SUCCESSFUL;

        if (treatment == null) {
            throw new IllegalArgumentException("treatment can't be null.");
        }

        if (sessionInfo == null) {
            throw new IllegalArgumentException("sessionInfo can't be null.");
        }

        // Filter out triggers that were already sent recently
        final Long lastRequestTime = mRequestFilterCache.requestsMap.get(
                mRequestFilterCache.createKey(sessionInfo, customerInfo, treatment));
        // A duplicate is a trigger whose last successful send lies within triggerExpirationDate ms
        // in either direction, since abs is used; e.g. last sent at 1000, now 1500, window 1000
        // gives a difference of 500, so it counts as a duplicate.
        final boolean isDuplicate = lastRequestTime != null
                && Math.abs(lastRequestTime - Calendar.getInstance().getTimeInMillis())
                <= mRequestFilterCache.triggerExpirationDate;

        if (!isDuplicate) {

            // Send the trigger to the server if it should not be ignored
            result = recordTriggerImpl(treatment, sessionInfo, customerInfo);

            // If the trigger was accepted and is therefore really considered
            // as a trigger, put it in the cache to avoid duplicates
            if (result == MobileWeblabTriggerResult.SUCCESSFUL) {
                // Only SUCCESSFUL results are stamped, so a rejected trigger is sent again on the
                // next call.
                mRequestFilterCache.requestsMap.put(
                        mRequestFilterCache.createKey(sessionInfo, customerInfo, treatment),
                        Calendar.getInstance().getTimeInMillis());
            }

            // Send any pending trigger too.
            ConcurrentHashMap<PlatformWeblabs, TreatmentAssignment> pendingTriggers
                    = PlatformWeblabsGlobalState.mInternalWeblabs;

            // Uses the same clock check as above: abs lets a clock that moved backwards also
            // count, and 10 * 60 * 1000 is 600000 ms.
            long currentTime = System.currentTimeMillis();
            // Pending triggers are sent at most once every ten minutes
            if (Math.abs(currentTime - PlatformWeblabsGlobalState.lastTriggeredTime) >= 10 * 60 * 1000) {
                // The timestamp is updated before any pending trigger is sent, so a failed flush
                // is not retried until the next ten-minute window.
                PlatformWeblabsGlobalState.lastTriggeredTime = currentTime;

                List<TreatmentAssignment> triggerableTreatments = null;

                Collection<TreatmentAssignment> treatmentAssignments = PlatformWeblabsGlobalState.mInternalWeblabs.values();

                List<TreatmentAssignment> assignmentsToTrigger = new ArrayList<>();
                // Keeps only non-null entries that can trigger and are not locked; entries are
                // read from the shared map but not removed from it.
                for (TreatmentAssignment pendingTreatment: treatmentAssignments) {
                    if (pendingTreatment != null
                            && pendingTreatment.canTrigger()
                            && !pendingTreatment.isLocked()) {
                        assignmentsToTrigger.add(pendingTreatment);
                    }
                }

                if (!assignmentsToTrigger.isEmpty()) {
                    triggerableTreatments = assignmentsToTrigger;
                }

                if (triggerableTreatments != null) {
                    for (TreatmentAssignment pendingTreatment : triggerableTreatments) {
                        // A MobileWeblabException from any pending trigger propagates out of
                        // recordTrigger, so later pending triggers in the list are not sent and
                        // the primary result is not returned.
                        recordTriggerImpl(pendingTreatment, sessionInfo, customerInfo);//we ignore result here
                    }
                }
            }

        }
        return result;
    }

    /**
     * Sends the trigger to the server.
     * @param treatment the treatment to trigger
     * @param sessionInfo the information about the current session
     * @param customerInfo the currently logged on customer
     * @throws MobileWeblabException in case of an unexpected error while calling the server
     * @return SUCCESSFUL if the trigger was accepted, or REJECTED_FOR_ALLOCATION_MISMATCH
     *          if the service returned an assignment for the weblab
     */
    public final MobileWeblabTriggerResult recordTriggerImpl(final TreatmentAssignment treatment,
                                                           final SessionInfo sessionInfo, final CustomerInfo customerInfo) throws MobileWeblabException {

        // sessionInfo must be non-null here; recordTrigger checks it, but direct callers of this
        // method must ensure it themselves.
        final String basePath = mBasePathProvider.getBasePath(
                sessionInfo.mMarketplaceId, mEndpointType);

        // Each request carries exactly one treatment, so the pending flush issues one HTTP call
        // per assignment.
        final ServiceRequest request = new TriggersServiceRequest(mAttributes,
                sessionInfo, customerInfo, Collections.singleton(treatment));
        try {
            System.currentTimeMillis();

            final ServiceResponse response = mClient.invoke(basePath, request);

            System.currentTimeMillis();

            // Acceptance is inferred from the service returning no assignment for this weblab; if
            // an assignment comes back, it is read as an allocation mismatch.
            final boolean triggerAccepted = !response.mTreatments.containsKey(treatment.mWeblab);

            // In case of rejection, the internal cache should be updated with the actual treatment
            MobileWeblabTriggerResult result = triggerAccepted ? MobileWeblabTriggerResult.SUCCESSFUL
                    : MobileWeblabTriggerResult.REJECTED_FOR_ALLOCATION_MISMATCH;

            if (result == MobileWeblabTriggerResult.REJECTED_FOR_ALLOCATION_MISMATCH) {
                // Result logging happens only under test.
                if (TestUtils.isUnderTest()) {
                    Log.d("MWAC", "Trigger rejected for allocation mismatch for weblab "
                            + treatment.mWeblab
                            + " and treatment " + treatment.getTreatment());
                }
                // Builds a map for just this weblab from the service's assignment, with expiry
                // from the response TTL or the default, so the listener can replace the stale
                // cached treatment.
                mListener.notifyTriggerResponse(
                        sessionInfo,
                        customerInfo,
                        constructTreatmentMap(
                                Collections.singleton(treatment.mWeblab), response.mTreatments, response.mCacheControl
                        ).mTreatmentAssignments
                );
            } else {
                if (TestUtils.isUnderTest()) {
                    Log.d("MWAC",
                            "Trigger successfully recorded for weblab "
                                    + treatment.mWeblab + " and treatment "
                                    + treatment.getTreatment());
                }
            }
            return result;
        } catch (final IOException e) {
            if (TestUtils.isUnderTest()) {
                Log.d("MWAC",
                        "Exception while recording trigger for weblab "
                                + treatment.mWeblab + " and treatment "
                                + treatment.getTreatment());
            }
            throw new MobileWeblabException(e);
        } catch (UriTooLongException e) {
            if (TestUtils.isUnderTest()) {
                Log.d("MWAC",
                        "Exception while recording trigger for weblab "
                                + treatment.mWeblab + " and treatment "
                                + treatment.getTreatment());
            }
            throw new MobileWeblabException(e);
        }
    }

}
