/*
 * Defines the ten states a download can be in, each with the name it is persisted under. It also
 * groups them into idle, work-needed, complete and deletion sets. The static block builds the
 * work-needed set from the idle set plus QUEUEING, DOWNLOADING and ERROR, makes DOWNLOADED the
 * only complete state, and puts the three delete states into the deletion set. At class
 * initialization it then passes the union of the three groups to
 * Preconditions2.checkFullSetWithBlacklist with an empty blacklist. fromPersistenceName turns a
 * stored name back into its constant.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/** Possible states for a download to be in. */
public enum UserDownloadState
{
    QUEUEING("Queueing"),
    QUEUED("Queued"),
    DOWNLOADING("Downloading"),
    DOWNLOADED("Downloaded"),
    ERROR("Error"),
    WAITING("Waiting"),
    PAUSED("Paused"),
    DELETE_REQUESTED("DeleteRequested"),
    DELETING("Deleting"),
    DELETED("Deleted");

    /** These are the states that do not have any immediate work needing to be done, but could at some point be resumed. */
    public static final ImmutableSet<UserDownloadState> IDLE_WORK_IN_PROGRESS_STATES = ImmutableSet.of(PAUSED, QUEUED, WAITING);
    /**
     * Includes every idle state, so PAUSED, QUEUED and WAITING count as needing work, as well as
     * being resumable.
     */
    public static final ImmutableSet<UserDownloadState> WORK_NEEDED_STATES;
    public static final ImmutableSet<UserDownloadState> COMPLETE_STATES;
    public static final ImmutableSet<UserDownloadState> DELETION_STATES;

    /**
     * Runs after IDLE_WORK_IN_PROGRESS_STATES is set, because that initializer comes earlier in
     * the source and static initializers run in order.
     */
    static
    {
        final ImmutableSet.Builder<UserDownloadState> builder = new ImmutableSet.Builder<UserDownloadState>();
        builder.addAll(IDLE_WORK_IN_PROGRESS_STATES);
        builder.add(QUEUEING, DOWNLOADING, ERROR);
        WORK_NEEDED_STATES = builder.build();

        final ImmutableSet.Builder<UserDownloadState> completeStatesBuilder = new ImmutableSet.Builder<>();
        completeStatesBuilder.add(DOWNLOADED);
        COMPLETE_STATES = completeStatesBuilder.build();

        final ImmutableSet.Builder<UserDownloadState> deletionStatesBuilder = new ImmutableSet.Builder<>();
        deletionStatesBuilder.add(DELETE_REQUESTED, DELETING, DELETED);
        DELETION_STATES = deletionStatesBuilder.build();

        final ImmutableSet.Builder<UserDownloadState> allStatesBuilder = new ImmutableSet.Builder<>();
        allStatesBuilder.addAll(WORK_NEEDED_STATES);
        allStatesBuilder.addAll(COMPLETE_STATES);
        allStatesBuilder.addAll(DELETION_STATES);
        // The union holds 6 + 1 + 3 = 10 states, which covers all ten constants declared above.
        Preconditions2.checkFullSetWithBlacklist(UserDownloadState.class, allStatesBuilder.build(), ImmutableSet.<UserDownloadState>of());
    }

    public final String mPersistenceName;

    private UserDownloadState(final String persistenceName)
    {
        Preconditions.checkNotNull(persistenceName, "persistenceName");
        mPersistenceName = persistenceName;
    }

    /**
     * @return the state stored under the given persistence name
     * @throws IllegalArgumentException if no state has that name
     */
    public static UserDownloadState fromPersistenceName(final String persistenceName) {
        Preconditions.checkNotNull(persistenceName, "persistenceName");
        for (final UserDownloadState state : values()) {
            // The match is on persistence names, not constant names: "DeleteRequested" gives
            // DELETE_REQUESTED, while "DELETE_REQUESTED" throws IllegalArgumentException.
            if (state.mPersistenceName.equals(persistenceName)) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown download state: " + persistenceName);
    }
}
