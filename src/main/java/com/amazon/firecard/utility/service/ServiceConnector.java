package com.amazon.firecard.utility.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.amazon.firecard.utility.FireLog;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Establishes and maintains a blocking connection to a Service that installs behind an IBinder
 * @param <S> the interface used to communicate with the service
 */
public class ServiceConnector<S> implements ServiceConnection {
    private static final String TAG = FireLog.getTag(ServiceConnector.class);

    /**
     * Period (in seconds) to wait between connection error messages
     */
    private static final long CONNECTION_TIMEOUT = 5L;
    private static final TimeUnit CONNECTION_TIMEOUT_UNIT = TimeUnit.SECONDS;

    /**
     * Set by the first caller that binds. Cleared by disconnect or by a failed bind, so
     * bindService runs once for each connection lifetime.
     */
    private final AtomicBoolean bindRequested = new AtomicBoolean(false);
    private final Context context;
    private final Intent intent;
    private final int flags;
    private final boolean retryOnTimeout;
    private final ServiceBinder binder;
    private final ServiceFactory<S> factory;
    private final ReentrantLock lock;
    private final Condition connecting;

    /**
     * Volatile because disconnect clears it without taking the lock, while the callbacks and
     * waiters read it under the lock.
     */
    private volatile S service;

    /**
     * Constructor
     * @param context          the context to use for binding to the service
     * @param intent           the intent to use for binding to the service
     * @param flags            controls the binding to the service
     *                         (@see {@link android.content.Context#BIND_ADJUST_WITH_ACTIVITY},
     *                         {@link android.content.Context#BIND_ALLOW_OOM_MANAGEMENT},
     *                         {@link android.content.Context#BIND_AUTO_CREATE},
     *                         {@link android.content.Context#BIND_DEBUG_UNBIND},
     *                         {@link android.content.Context#BIND_IMPORTANT},
     *                         {@link android.content.Context#BIND_NOT_FOREGROUND},
     *                         {@link android.content.Context#BIND_WAIVE_PRIORITY})
     * @param retryOnTimeout   determines whether the connection can be reestablished after timing
     *                         out
     * @param binder           an object that binds to services
     * @param factory          an object used to transform IBinders into service objects
     */
    public ServiceConnector(Context context, Intent intent, int flags, boolean retryOnTimeout,
            ServiceBinder binder, ServiceFactory<S> factory) {
        this.context = context;
        this.intent = intent;
        this.flags = flags;
        this.retryOnTimeout = retryOnTimeout;
        this.binder = binder;
        this.factory = factory;
        lock = new ReentrantLock();
        // Waiters on this condition are woken by both the connect and the disconnect callbacks.
        connecting = lock.newCondition();
    }

    /**
     * Creates a service connector that obtains Messenger instances backed by the target service
     * @param context   the context to use for binding to the service
     * @param intent    the intent to use for binding to the service
     * @param flags     controls the binding to the service
     *                  (@see {@link android.content.Context#BIND_ADJUST_WITH_ACTIVITY},
     *                  {@link android.content.Context#BIND_ALLOW_OOM_MANAGEMENT},
     *                  {@link android.content.Context#BIND_AUTO_CREATE},
     *                  {@link android.content.Context#BIND_DEBUG_UNBIND},
     *                  {@link android.content.Context#BIND_IMPORTANT},
     *                  {@link android.content.Context#BIND_NOT_FOREGROUND},
     *                  {@link android.content.Context#BIND_WAIVE_PRIORITY})
     * @param retryOnTimeout   determines whether the connection can be reestablished after timing
     *                         out
     * @param binder           an object that binds to services
     * @return a new service connector that obtains Messenger instances
     */
    public static ServiceConnector<Messenger> newMessengerConnector(Context context, Intent intent,
            int flags, boolean retryOnTimeout, ServiceBinder binder) {
        // Wraps the raw IBinder in a Messenger, so the caller talks to the service through
        // messages only.
        return new ServiceConnector<>(context, intent, flags, retryOnTimeout, binder,
                new ServiceFactory<Messenger>() {

                    @Override
                    public Messenger getService(IBinder binder) {
                        return new Messenger(binder);
                    }
                });
    }

    /**
     * Blocks until the service is connected, logging an error each time binding takes
     * {@link ServiceConnector#CONNECTION_TIMEOUT} seconds or longer
     *
     * @return the service's interface
     * @throws RuntimeException if the service is not found or if interrupted while waiting to
     *                          connect to service
     * @throws TimeoutException if binding takes longer than the timeout once and retrying on
     *                          timeout is off
     */
    private S blockingGetConnection() throws TimeoutException {
        // Only the thread that flips the flag calls bindService. Other threads skip straight to
        // waiting for the same connection.
        if (bindRequested.compareAndSet(false, true)
                && !binder.bindService(context, intent, this, flags)) {
                // Reset so a later call can try binding again instead of waiting forever on a bind
                // that never happened.
                bindRequested.set(false);
                throw new RuntimeException("Service specified by " + intent + " not found");
        }
        lock.lock();
        try {
            // Re-checked after every wakeup. signalAll also fires on disconnect, and await may
            // wake spuriously.
            while (service == null) {
                int numberOfTimeouts = 0;
                try {
                    // await returns false when 5 seconds pass without a signal. Each pass logs one
                    // error with a running count, for example "2 times" after about 10 seconds.
                    while (!connecting.await(CONNECTION_TIMEOUT, CONNECTION_TIMEOUT_UNIT)) {
                        numberOfTimeouts++;
                        if (FireLog.isLoggable(TAG, Log.ERROR)) {
                            FireLog.e(TAG, "Binding to Service specified by "
                                    + Objects.toString(intent)
                                    + " takes longer than "
                                    + Objects.toString(CONNECTION_TIMEOUT)
                                    + " " + numberOfTimeouts + " times");
                        }
                        if (numberOfTimeouts == 1 && !retryOnTimeout) {
                            throw new TimeoutException("Timed out connecting to service specified by "
                                    + intent);
                        }
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException("Interrupted with connecting to service specified by "
                            + intent);
                }
            }
            return service;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Closes the connection and stop listening for service
     */
    public void disconnect() {
        // The compare-and-set makes repeated or concurrent disconnects unbind only once.
        if (bindRequested.compareAndSet(true, false)) {
            try {
                context.unbindService(this);
            } catch (IllegalArgumentException e) {
                // service was already unbound, someone has already called tried to close the
                // connection, continue...
            }
            // Once cleared, bindRequested is false too, so the next execute binds again and waits
            // for a fresh service.
            service = null;
        }
    }

    /**
     * Executes the operation and provides the resulting data
     * @param call the operation to execute
     * @param <R>  the type of the result expected from the call
     * @return the result of the operation or an error if one is encountered
     */
    public <R> ServiceCall.Result<R> execute(ServiceCall<R, S> call) {
        S connection = null;
        try {
            // Blocks until connected. A failed bind or an interrupt surfaces as RuntimeException,
            // a timeout without retry as TimeoutException; both are returned in the Result below
            // rather than thrown.
            connection = blockingGetConnection();
            R returnValue = call.execute(connection);
            return new ServiceCall.Result<>(returnValue, null);
        } catch (DeadObjectException e) {
            /*
             We tried to communicate with the service after it crashed or exited. Go again
             (assuming Android has restarted the service by now), we should be able to
             reconnect. The dead service is dropped first so the retry waits for a new one.
             */
            lock.lock();
            try {
                if (service == connection) {
                    service = null;
                }
            } finally {
                lock.unlock();
            }
            return execute(call);
        } catch (Exception e) {
            if (FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, "Error trying to call into service specified by " + intent, e);
            }
            return new ServiceCall.Result<>(null, e);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Assigning and signalling under the lock means a waiter cannot miss the signal between
        // its null check and its await.
        lock.lock();
        try {
            service = factory.getService(binder);
            connecting.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        lock.lock();
        try {
            // bindRequested is left set here, so callers do not bind again. They wait for
            // onServiceConnected to supply a new service.
            service = null;
            /*
             Waking up every waiting thread, they should try to fetch the interface within
             CONNECTION_TIMEOUT seconds
             */
            connecting.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Provides services from binder objects
     * @param <S> the kind of service to provide
     */
    public interface ServiceFactory<S> {

        /**
         * @param binder the IBinder to use to create a new service object
         * @return the newly created service object
         */
        S getService(IBinder binder);
    }
}
