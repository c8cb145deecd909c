package com.amazon.weblab.mobile.service.ratelimiter;

import android.os.SystemClock;
import android.util.Log;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.service.IServiceProxy;
import com.amazon.weblab.mobile.service.InternalServerErrorException;
import com.amazon.weblab.mobile.service.MobileWeblabGetTreatmentAssignmentResponse;
import com.amazon.weblab.mobile.service.ServiceCallStatus;
import com.amazon.weblab.mobile.service.ThrottledServiceCallException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implementation of IServiceProxy which implements rate limiting policy for
 * getTreatmentAssignment and recordTrigger requests.
 */
public final class RequestsRateLimiter implements IServiceProxy {

    /**
     * Implement this callable type to wrap your requests if you want to use
     * RecordLimiter. Implement enact() to perform the actions
     * you want to perform.
     *
     * @param <T>
     *
     */
    public interface Operation<T> {
        T enact() throws MobileWeblabException;
    }

    /**
     * A Record limiter class that can be used generally for enforcing
     * ratelimit on a set of records.
     *
     * @param <T> the record type
     */
    public static class RecordLimiter<T>
    {
        /**
         * Order matters: the first applicable policy wins. The allow-all default is added last and
         * always applies, so it is the fallback.
         */
        public final List<RequestRatePolicy> mRequestRatePolicies = new ArrayList<RequestRatePolicy>();
        public RequestHistory mGetTreatmentAssignmentHistoryEntries;
        public RequestRatePolicy mCurrentPolicy;


        /**
         * Create a RecordLimiter.
         * @param policies - list of policies to be implemented.
         * @param name - name of the record
         */
        public RecordLimiter(List<RequestRatePolicy> policies, String name) {
            mRequestRatePolicies.addAll(policies);
            AllowAllRequestRatePolicy defaultPolicy = new AllowAllRequestRatePolicy(); // No throttling applied.
            mRequestRatePolicies.add(defaultPolicy);
            // Starting with allow-all means the first request never reads the empty history.
            mCurrentPolicy = defaultPolicy;

            // The history is sized to the largest need. With backoff and throttle needing 1 and
            // the default needing 0, the size is 1.
            int maxSize = 0;
            for (RequestRatePolicy policy : mRequestRatePolicies) {
                int size = policy.historySizeRequired();
                maxSize = Math.max(maxSize, size);
            }

            mGetTreatmentAssignmentHistoryEntries = new RequestHistory(maxSize);
        }

        /**
         *  This function encapsulates the logic that is needed for adding the logging and current policy
         *  and then invoking the operation. Note - since the operation is implemented by the caller,
         *  it is useful to use this wrapper to interpret and translate the status (especially for
         *  exception checking)
         * @param operation caller-defined operation
         * @param session information about the session
         * @param customer information about the customer
         * @param weblabs list of weblab names required.
         * @return T - type of the result received
         * @throws MobileWeblabException
         */
        public T checkAndSendRequest(Operation<T> operation, SessionInfo session, CustomerInfo customer,
                Collection<String> weblabs) throws MobileWeblabException {
            // Throttle request if appropriate.

            synchronized (this) {
                // Only the check and the policy swap hold the lock. The call runs outside it, so
                // concurrent requests can all pass the check before any result is recorded.
                if (mCurrentPolicy != null && !mCurrentPolicy.allowRequest(session, customer, weblabs, mGetTreatmentAssignmentHistoryEntries)) {
                    Log.d("MWAC", mCurrentPolicy.getClass().getSimpleName() + " rejected the request");
                    throw new MobileWeblabException(mCurrentPolicy.getClass().getSimpleName() + " rejected the request");

                } else if (mCurrentPolicy != null && mCurrentPolicy.getClass() != AllowAllRequestRatePolicy.class) {
                    Log.d("MWAC", mCurrentPolicy.getClass().getSimpleName() + " allowed the request");
                }
            }
            // ERROR stays as the recorded status for any other exception, including runtime
            // exceptions.
            ServiceCallStatus status = ServiceCallStatus.ERROR;
            try {
                T response = operation.enact();
                status = ServiceCallStatus.SUCCESSFUL;
                return response;
            } catch (ThrottledServiceCallException e) {
                status = ServiceCallStatus.THROTTLED;
                throw e;
            } catch (InternalServerErrorException e) {
                status = ServiceCallStatus.INTERNAL_SERVER_ERROR;
                throw e;
            } finally {
                // Every call that got past the check is recorded, whether it succeeded or failed.
                // Rejected requests throw before the try block and leave no entry.
                updateRateLimitPolicy(session, customer, weblabs, status);
            }
        }

        public final synchronized void updateRateLimitPolicy(SessionInfo session, CustomerInfo customer,
                Collection<String> weblabs, ServiceCallStatus status) {
            // Add the last result to the history

            RequestHistory historyEntries = mGetTreatmentAssignmentHistoryEntries;

            RequestEntry requestEntry = new RequestEntry(session, customer, weblabs, status, SystemClock
                    .elapsedRealtime());

            historyEntries.mEntries.addLast(requestEntry);


            // Keeps only the newest getMaxSize() entries.
            if (historyEntries.mEntries.size() > historyEntries.getMaxSize()) {
                historyEntries.mEntries.removeFirst();
            }

            // The policy is chosen again after every call, using the status just recorded.
            for (RequestRatePolicy policy : mRequestRatePolicies) {
                if (policy.isPolicyApplicable(mGetTreatmentAssignmentHistoryEntries)) {
                    mCurrentPolicy = policy;
                    Log.d("MWAC", mCurrentPolicy.getClass().getSimpleName() + " policy was applied");

                    break;
                }
            }
        }

    };

    public final RecordLimiter<MobileWeblabGetTreatmentAssignmentResponse> recordLimiterGA;
    public final RecordLimiter<MobileWeblabTriggerResult> recordLimiterRT;

    public final IServiceProxy mServiceProxy;



    /**
     * Create a requests rate limiter.
     * @param proxy the service proxy
     * @param attributes name passed to the record limiters
     */
    public RequestsRateLimiter(IServiceProxy proxy, String attributes) {
        // Backoff is checked before throttle; RecordLimiter appends the allow-all default after
        // both.
        List<RequestRatePolicy> policies = new ArrayList<RequestRatePolicy>(2);
        policies.add(new ExponentialBackoffRequestRatePolicy());
        policies.add(new ThrottledRequestRatePolicy());
        mServiceProxy = proxy;
        recordLimiterGA = new RecordLimiter<MobileWeblabGetTreatmentAssignmentResponse>(policies, attributes);
        // Both limiters get the same policy instances, so the backoff wait period is shared, while
        // each limiter keeps its own history.
        recordLimiterRT = new RecordLimiter<MobileWeblabTriggerResult>(policies, attributes);
    }



    public MobileWeblabGetTreatmentAssignmentResponse getTreatmentAssignments(final SessionInfo session,
            final CustomerInfo customer, final Collection<String> weblabs) throws MobileWeblabException {
        validateParams(session, customer, weblabs);
        return recordLimiterGA.checkAndSendRequest(new Operation<MobileWeblabGetTreatmentAssignmentResponse>() {
            public MobileWeblabGetTreatmentAssignmentResponse enact() throws MobileWeblabException {
                return mServiceProxy.getTreatmentAssignments(session, customer, weblabs);
            }
        }, session, customer, weblabs);
    }


    public final void validateParams(SessionInfo session, CustomerInfo customer, Collection<String> weblabs) {
        if (session == null) {
            throw new IllegalArgumentException("Session can't be null");
        }
        if (customer == null) {
            throw new IllegalArgumentException("Customer can't be null");
        }
        if (weblabs == null) {
            throw new IllegalArgumentException("Weblab list can't be null");
        }
    }

    public MobileWeblabTriggerResult recordTrigger(final TreatmentAssignment assignment, final SessionInfo session, final CustomerInfo customer)
    throws MobileWeblabException {

         // assignment is read before validation, so a null assignment throws NullPointerException
         // rather than IllegalArgumentException.
         final Set<String> assignmentWeblab = Collections.singleton(assignment.mWeblab);
         validateParams(session, customer, Collections.singleton(assignment.mWeblab));
         return recordLimiterRT.checkAndSendRequest(new Operation<MobileWeblabTriggerResult>() {
                public MobileWeblabTriggerResult enact() throws MobileWeblabException {
                    return mServiceProxy.recordTrigger(assignment, session, customer);
                }
            }, session, customer, assignmentWeblab);
    }


    public static class AllowAllRequestRatePolicy implements RequestRatePolicy {

        /**
         * Only RequestsRateLimiter can create this, through RecordLimiter.
         */
        private AllowAllRequestRatePolicy() {}

        public boolean allowRequest(SessionInfo session, CustomerInfo customer, Collection<String> weblabs, RequestHistory history) {
            return true;
        }

        public boolean isPolicyApplicable(RequestHistory history) {
            // Always applicable, so it matches whenever no earlier policy does.
            return true;
        }

        public int historySizeRequired() {
            return 0;
        }
    }
}
