package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.ThreadingModel;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * The Dispatcher is the internal mechanism for dispatching {@link Command}s
 * to the {@link Commander}s with the matching {@link Affinity}.
 *
 * <p>
 * Commands with the Overlord affinity are run by the single-threaded {@link Overlord}.
 * </p>
 */
public final class Dispatcher {
    /**
     * Keyed by the exact affinity class, so a subclass of an affinity class finds no Commander.
     */
    public final Map<Class<? extends Object>, Commander<?, ?>> mCommanders;
    public final Logger mLogger;

    public Dispatcher(final BoltConfig config, final Logger logger) {
        Preconditions.checkNotNull(config, "config");
        mLogger = Preconditions.checkNotNull(logger, "logger");
        // The shared states receive this dispatcher before the map is filled, so none of them may
        // dispatch during construction.
        mCommanders = new HashMap<>();
        // Building the Overlord fetches and checks its executor, so a misconfigured threading
        // model fails here with IllegalStateException.
        mCommanders.put(
                Affinity.OverlordAffinity.class,
                new Overlord(new OverlordSharedState(this, config)));
        mCommanders.put(
                Affinity.NetworkAffinity.class,
                new ExecutorCommander<>(new NetworkSharedState(this, config), ThreadingModel.ExecutorType.NETWORK));
        mCommanders.put(
                Affinity.CPUAffinity.class,
                new ExecutorCommander<>(new CPUSharedState(this, config), ThreadingModel.ExecutorType.CPU));
        mCommanders.put(
                Affinity.DiskAffinity.class,
                new ExecutorCommander<>(new DiskSharedState(this, config), ThreadingModel.ExecutorType.DISK));
    }

    /**
     * The main entry point for the system is through the Dispatcher.
     * This functions as a switchboard for directing work and cross environment executions.
     *
     * @param command A work step for the Dispatcher to perform.
     */
    public <T extends Object, S extends Commander.SharedState<T>> void dispatch(final Command<T, S> command) {
        Preconditions.checkNotNull(command, "command");
        final Class<T> affinityClass = command.mAffinityClass;
        // An affinity with no registered Commander is treated as a programming error, not as a
        // dropped command.
        if (!mCommanders.containsKey(affinityClass)) {
            throw new IllegalStateException("unknown affinity class: " + affinityClass);
        }

        // The constructor pairs each key with a Commander of the same affinity, which is what
        // makes this cast hold.
        @SuppressWarnings("unchecked")
        final Commander<T, S> commander = (Commander<T, S>) mCommanders.get(affinityClass);

        mLogger.log(Logger.Type.VERBOSE,
                "Dispatching %s from thread %s", command, Thread.currentThread().getName());
        // Executor-backed Commanders return right away, and the command runs later on their pool.
        commander.handleCommand(command);
    }
}
