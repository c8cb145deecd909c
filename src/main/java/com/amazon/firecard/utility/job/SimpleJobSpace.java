package com.amazon.firecard.utility.job;

import java.util.Set;

/**
 * Variant of {@link JobSpace} that provides a basic
 * {@link com.amazon.firecard.utility.job.JobSpace.JobIdFactory}
 * so that the app doesn't need to implement a variant of {@link JobId}
 */
public class SimpleJobSpace<Action, Reason, Target> extends JobSpace<JobId<Action, Reason, Target>,
        Action, Reason, Target> {

    public SimpleJobSpace(short spaceId) {
        // The space id is reserved process-wide. A second JobSpace or SimpleJobSpace with the same
        // id throws.
        super(spaceId, SimpleJobSpace.<Action, Reason, Target>createFactory());
    }

    private static <Action, Reason, Target> JobIdFactory<JobId<Action, Reason, Target>, Action, Reason,
            Target> createFactory() {
        return new JobIdFactory<JobId<Action, Reason, Target>, Action, Reason, Target>() {
            @Override
            public JobId<Action, Reason, Target> create(int id, Action action, Reason reason,
                                                        Set<Target> targets) {
                // id arrives already encoded, with the space id in the upper 16 bits.
                return new JobId<>(id, action, reason, targets);
            }
        };
    }
}
