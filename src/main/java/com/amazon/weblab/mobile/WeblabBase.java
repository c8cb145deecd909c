package com.amazon.weblab.mobile;

import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabTriggerResult;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.service.IServiceProxy;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Base class to contain MobileWeblab data and services used for treatment and trigger calls.
 */
public class WeblabBase implements IMobileWeblab
{
    /**
     * TreatmentAssignment of this weblab.
     */
    public TreatmentAssignment mTreatment;

    /**
     * The SessionInfo as of when this WeblabBase instance was created.
     */
    public SessionInfo mSessionInfo;

    /**
     * The CustomerInfo as of when this WeblabBase instance was created.
     */
    public CustomerInfo mCustomerInfo;

    /**
     * Executor used for recordTrigger calls.
     */
    public ExecutorService mExecutor;

    /**
     * Proxy used to communicate with the mobile weblab service. Used for recordTrigger calls.
     */
    public IServiceProxy mProxy;

    /**
     * Every argument except treatment is checked here. getTreatmentAssignment,
     * getTreatmentAndRecordTrigger and recordTrigger all dereference mTreatment, so it must be set
     * before any of them is called.
     */
    public WeblabBase(TreatmentAssignment treatment, SessionInfo session, CustomerInfo customer, ExecutorService executor,
                      IServiceProxy proxy, String clientIdentifier)
    {
        if (session == null)
        {
            throw new IllegalArgumentException("session can't be null");
        }
        if (customer == null)
        {
            throw new IllegalArgumentException("customer can't be null");
        }
        if (executor == null)
        {
            throw new IllegalArgumentException("executor can't be null");
        }
        // A shut-down executor would reject every trigger, so it is refused up front. If it is
        // shut down later, recordTrigger throws RejectedExecutionException.
        if (executor.isShutdown())
        {
            throw new IllegalArgumentException("executor can't be shut down");
        }
        if (proxy == null)
        {
            throw new IllegalArgumentException("proxy can't be null");
        }
        // An empty clientIdentifier is rejected the same way as null.
        if (clientIdentifier == null || clientIdentifier.isEmpty())
        {
            throw new IllegalArgumentException("clientIdentifier can't be null nor empty");
        }
        mTreatment = treatment;
        mSessionInfo = session;
        mCustomerInfo = customer;
        mExecutor = executor;
        mProxy = proxy;
    }

    /**
     * Returns the treatment together with a future of a recordTrigger call that is submitted to the
     * executor right away.
     */
    @Override
    public IMobileWeblabTreatmentAndTriggerResult getTreatmentAndRecordTrigger() throws RejectedExecutionException
    {
        // recordTrigger() runs first as an argument, so the trigger is queued before the result
        // exists. If submit is rejected, no result is returned. The treatment name is read now,
        // while the task reads mTreatment only when it runs.
        return new MobileWeblabTreatmentAndTriggerResult(mTreatment.getTreatment(), recordTrigger());
    }

    /**
     * Get the treatment assigned to this customer.
     *
     * @return a String containing treatment assignment.
     */
    @Override
    public String getTreatmentAssignment()
    {
        return mTreatment.getTreatment();
    }

    /**
     * Records a trigger call with a given treatment assignment by submitting it to mExecutor.
     */
    @Override
    public Future<MobileWeblabTriggerResult> recordTrigger() throws RejectedExecutionException
    {
        // The callable is evaluated at the time of execution, so that the values referenced in the
        // callable are current at the time of execution.
        return mExecutor.submit(new Callable<MobileWeblabTriggerResult>()
        {
            @Override
            public MobileWeblabTriggerResult call() throws Exception
            {
                // Checks run in a fixed order. A locked assignment wins and returns
                // OVERRIDDEN_LOCALLY, then one that cannot trigger returns OVERRIDDEN. Only
                // otherwise is the service called. Proxy exceptions reach callers as
                // ExecutionException from Future.get().
                return mTreatment.isLocked() ?
                        MobileWeblabTriggerResult.OVERRIDDEN_LOCALLY :
                            !mTreatment.canTrigger() ?
                                    MobileWeblabTriggerResult.OVERRIDDEN :
                                        mProxy.recordTrigger(mTreatment,
                                                mSessionInfo,
                                                // Copy of the customer info with its directedId
                                                new CustomerInfo(mCustomerInfo.mDirectedId));
            }
        });
    }
}
