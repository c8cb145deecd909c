package com.amazon.firecard.utility.weblab;

import com.amazon.firecard.utility.Initialized;
import com.amazon.weblab.mobile.model.MobileWeblabException;

import java.util.Collection;
import java.util.concurrent.TimeoutException;

/**
 * Allows consumers to check the state of a Weblab
 */
public interface WeblabController extends Initialized<WeblabController> {

    /**
     * Key passed to getSystemService by WeblabUtils. The application context must return the
     * controller for exactly this name, or lookups yield nothing.
     */
    String SERVICE_NAME = "WeblabController";

    /**
     * {@link UpdateListener} is notified when a {@link WeblabController} update has occurred.
     */
    interface UpdateListener {
        /**
         * Called when isInitialized changes or when setWeblabs applies an update. The changed
         * controller is passed in, so a listener registered on several controllers can tell them
         * apart.
         */
        void onUpdated(WeblabController controller);
    }

    /**
     * Updates the current and effective treatment for the provided Weblabs
     * using either the last cached value (if one exists) or freshly fetching the effective treatment
     * for the specified Weblab
     * Calling {@link #update()} while a
     * {@link Weblab.Treatment} request is in progress may result in
     * {@link Weblab#getDefaultTreatment()} being returned along with a corresponding warning
     * @throws MobileWeblabException if fail during network request
     * @throws InterruptedException if the current thread was interrupted while waiting
     * @throws TimeoutException if the wait timed out
     */
    void update() throws MobileWeblabException, InterruptedException, TimeoutException;

    /**
     * Adds an update listener that is notified when the {@link WeblabController}'s
     * {@link #isInitialized()} status has changed or an update is applied with
     * {@link #setWeblabs(String, Collection)}.
     * @param listener listens for WeblabUpdates
     */
    void addUpdateListener(final UpdateListener listener);

    /**
     * Returns current treatment and records trigger.
     *
     * @param weblab that is going to be checked
     * @return current treatment
     */
    Weblab.Treatment getTreatmentAndRecordTrigger(Weblab weblab);

    /**
     * Fetches all currently mapped Weblabs
     * @return all currently mapped weblabs
     */
    Collection<Weblab> getWeblabs();

    /**
     * Returns true if all the Weblabs passed to this component have been properly registered
     * and have cached effective treatment assignments.
     */
    @Override
    boolean isInitialized();

    /**
     * Removes an update listener so it no longer receives updates.
     */
    void removeUpdateListener(final UpdateListener listener);

    /**
     * Specifies which Weblabs to listen for updates and which callback to notify.
     * @param listenerId the ID of the listener, used to avoid repeated listeners with the same list of weblabs
     * @param relevantWeblabs weblabs to inspect for updates
     */
    void setWeblabs(final String listenerId, final Collection<Weblab> relevantWeblabs);

}
