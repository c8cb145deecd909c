package com.amazon.firecard.utility.service;

import android.os.RemoteException;

/**
 * One operation against a bound service of type S that produces R. RemoteException may escape so
 * the connector can report or retry it.
 */
public interface ServiceCall<R, S> {

    /**
     * Performs this call via the provided service
     * @param service the service used to execute this call
     * @return the result of the call
     * @throws RemoteException if there is an issue connecting to the remote process in which the
     *                         service resides
     */
    R execute(S service) throws RemoteException;

    /**
     * Check error, not value, to detect failure. The connector leaves value null on error, but a
     * successful call may also return null.
     */
    final class Result<R> {

        /**
         * The return value of this call or {@code null} if an error was encountered
         */
        public final R value;

        /**
         * The error triggered during the call, if one occurred, else {@code null}
         */
        public final Exception error;

        /**
         * Constructor
         * @param value  the return value of this call
         * @param error  the error that was triggered, or {@code null} if no error occurred
         */
        public Result(R value, Exception error) {
            this.value = value;
            this.error = error;
        }
    }
}
