package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.download.plugin.PluginLoadStatus.Availability;
import com.amazon.avod.media.download.plugin.PluginLoadStatus.CancellationReason;
import com.amazon.avod.media.download.plugin.PluginLoadStatus.Source;
import com.amazon.avod.media.download.plugin.PluginLoadStatus.Status;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds state information about a PlaybackProviderStatus to ensure that callBacks are only invoked
 * if applicable, and transitions occur in a safe manner.
 */
public class PluginResponseHolder {
    /**
     * Lists every Status constant. A new constant must be added here, or transitions to it are
     * rejected with IllegalArgumentException.
     */
    public static final Set<Status> ACCEPTED_LOAD_STATUSES =
            ImmutableSet.of(Status.UNKNOWN, Status.LOADING, Status.LOADED, Status.ERRORED, Status.CANCELLED);
    /**
     * Same members as Status.COMPLETED_STATUSES, so the two must change together.
     */
    public static final Set<Status> ACCEPTED_EXIT_STATUSES =
            ImmutableSet.of(Status.LOADED, Status.ERRORED, Status.CANCELLED);

    public @Nonnull Status mLoadStatus;
    public @Nonnull Source mLoadSource;
    public @Nonnull Availability mAvailability;
    public @Nullable PluginErrorType mErrorType;
    public @Nullable CancellationReason mCancellationReason;

    public PluginResponseHolder() {
        // A new holder starts with all three enums UNKNOWN and both reasons null.
        reset();
    }

    /**
     * Reset state machine the following states:
     *
     * <li>LoadStatus: UNKNOWN
     * <li>LoadSource: UNKNOWN
     * <li>Availability: UNKNOWN
     * <li>ErrorType: NULL
     * <li>CancellationReason: NULL
     */
    public void reset() {
        // This is the only way back out of a terminal state.
        mLoadStatus = Status.UNKNOWN;
        mLoadSource = Source.UNKNOWN;
        mAvailability = Availability.UNKNOWN;
        mErrorType = null;
        mCancellationReason = null;
    }

    /**
     * Transitions this object into CANCELED state.
     */
    public void transitionToCancelled(@Nonnull final PluginLoadStatus.CancellationReason cancellationReason) {
        // The reason is stored before the transition is checked. If the check throws, the previous
        // reason has already been replaced.
        mCancellationReason = cancellationReason;
        transitionToStatusInner(Status.CANCELLED);
    }

    /**
     * Transitions this object into ERROR state
     */
    public void transitionToError(@Nonnull final PluginErrorType error) {
        mErrorType = error;
        transitionToStatusInner(Status.ERRORED);
    }

    /**
     * Attempts transition this object to the specified status.
     *
     * @param status The status to transition to
     * @throws IllegalArgumentException if the provider attempts to manually set this object to ERRORED
     *         or CANCELLED state
     */
    public void transitionToStatus(@Nonnull final Status status) {
        // ERRORED and CANCELLED must go through their own methods so the error type or
        // cancellation reason gets recorded.
        Preconditions.checkArgument(Status.ERRORED != status,
                "Cannot transition to Errored state with this method. Use transitionToError instead");

        Preconditions.checkArgument(Status.CANCELLED != status,
                "Cannot transition to Cancelled state with this method. Use transitionToCancelled instead");

        transitionToStatusInner(status);
    }

    public final void transitionToStatusInner(@Nonnull final Status status) {
        Preconditions.checkArgument(PluginResponseHolder.ACCEPTED_LOAD_STATUSES.contains(status),
                "Unexpected load status encountered %s", status);

        // Same-state moves such as LOADING to LOADING are rejected, and so is any move out of
        // UNKNOWN other than to LOADING. Calling transitionToError before LOADING therefore throws
        // IllegalStateException.
        switch (mLoadStatus) {
            case CANCELLED:
            case ERRORED:
            case LOADED:
                // completed states are terminal
                Preconditions.checkState(false, "Can't transition away from %s", mLoadStatus);
                break;
            case UNKNOWN:
                Preconditions.checkState(Status.LOADING == status,
                        "Unknown state must transition to loading state, can't transition to %s",
                        status);
                break;
            case LOADING:
                Preconditions.checkState(ACCEPTED_EXIT_STATUSES.contains(status),
                        "Loading must transition to an exit state, can't transition to %s",
                        status);
                break;
        }

        // Reached only after the checks pass, so a rejected transition leaves the status
        // unchanged.
        mLoadStatus = status;
    }
}
