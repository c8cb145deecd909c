/*
 * A value object whose equality and hash cover all four fields, so two registrations that differ
 * only in targets are different ids.
 */
package com.amazon.firecard.utility.job;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Id of a job registered in a {@link JobSpace}: the encoded id with the action, reason and targets it
 * was registered for.
 *
 * @param <Action> what the job does
 * @param <Reason> why the job is scheduled
 * @param <Target> what the job acts on
 */
public class JobId<Action, Reason, Target> {
    private final int id;
    private final Action action;
    private final Reason reason;
    private final Set<Target> targets;

    public JobId(int id, Action action, Reason reason, Set<Target> targets) {
        this.id = id;
        this.action = action;
        this.reason = reason;
        // Null becomes an empty set; otherwise the caller's set is wrapped, not copied, so its
        // later changes show through and change equals and hashCode.
        this.targets = targets == null ? Collections.<Target>emptySet() : Collections.unmodifiableSet(targets);
    }

    public int getId() {
        return id;
    }

    public Action getAction() {
        return action;
    }

    public Reason getReason() {
        return reason;
    }

    public Set<Target> getTargets() {
        return targets;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass check, a subclass instance never equals a plain JobId with the
        // same fields.
        if (o == null || getClass() != o.getClass()) return false;
        JobId<?, ?, ?> that = (JobId<?, ?, ?>) o;
        return id == that.id && Objects.equals(action, that.action) && Objects.equals(reason, that.reason)
                && Objects.equals(targets, that.targets);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, action, reason, targets);
    }

    @Override
    public String toString() {
        // E.g. id 7, action sync, reason boot and targets {a} give JobId(7,sync,boot,[a]).
        return String.format("JobId(%s,%s,%s,%s)", id, action, reason, targets);
    }
}
