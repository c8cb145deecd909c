package com.amazon.firecard.utility.job;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.collection.SimpleArrayMap;
import androidx.core.app.JobIntentService;

import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.RuntimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a space within which all jobs scheduled 
 * for an app must have unique IDs.
 *
 * @param <JobIdType> the type of JobId that jobs must be scheduled with in this space
 * @param <Action> the type of action for which a jobId is being obtained
 * @param <Reason> the type of reason for why the job is being submitted
 * @param <Target> the type of target that the job action will be performed on
 */
public class JobSpace<JobIdType extends JobId<Action, Reason, Target>, Action, Reason, Target> {

    /**
     * Factory used to create the JobIds registered in a JobSpace.
     *
     * @param <JobIdType> the type of JobId that jobs must be scheduled with in this space
     * @param <Action> the type of action for which a jobId is being obtained
     * @param <Reason> the type of reason for why the job is being submitted
     * @param <Target> the type of target that the job action will be performed on
     */
    public interface JobIdFactory<
            JobIdType extends JobId<Action, Reason, Target>, Action, Reason, Target> {
        /**
         * id is the already encoded value from encodeId, not the short given to registerJob.
         */
        JobIdType create(int id, Action action, Reason reason, Set<Target> targets);
    }
    // layout of encoded job ids: space id in the upper 16 bits, job id in the lower 16 bits
    private static final short SPACE_ID_WIDTH = 16;
    private static final short ART_ID_WIDTH = 16;
    /**
     * Masks a short down to its 16 unsigned bits, so that sign extension cannot spill into the
     * other half of an encoded id.
     */
    private static final int SPACE_ID_SIGN_MASK = 0xFFFF;
    private static final int ART_ID_MASK = 0xFFFF;

    private static final String TAG = FireLog.getTag(JobSpace.class);

    // tracking for registered spaces
    private static final SparseBooleanArray REGISTERED_SPACES = new SparseBooleanArray();

    // registered JobIds
    private final SparseArray<JobIdHolder> registeredJobs = new SparseArray<>();
    // reverse lookup for registered JobIds
    private final SimpleArrayMap<JobIdHolder, Integer> registeredJobIds = new SimpleArrayMap<>();

    // the id of this space, used in the upper bits of encoded job ids
    private final int spaceId;
    private JobIdFactory<JobIdType, Action, Reason, Target> jobIdFactory;

    public JobSpace(short spaceId, JobIdFactory<JobIdType, Action, Reason, Target> jobIdFactory) {
        // Negative space ids map into 32768..65535. For example, (short) -1 becomes 65535.
        this.spaceId = spaceId & SPACE_ID_SIGN_MASK;
        // Space ids are reserved for the whole process and never released. A second space with the
        // same id throws, even after the first one is gone.
        synchronized (REGISTERED_SPACES) {
            if (REGISTERED_SPACES.get(this.spaceId, false)) {
                throw new IllegalArgumentException("Space ID is already in use: " + this.spaceId);
            }
            REGISTERED_SPACES.put(this.spaceId, true);
        }

        this.jobIdFactory = jobIdFactory;
    }

    private Class<? extends JobIntentService> serviceClassFromComponent(Context context,
                                                                        ComponentName component) {
        // Only components from the context's own package are resolved. Class.forName loads through
        // this class's loader.
        if (!Objects.equals(context.getPackageName(), component.getPackageName())) {
            if (FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, String.format("Package from component (%s) and context (%s) don\'t match",
                        component.getPackageName(), context.getPackageName()));
            }
            return null;
        }
        Class<? extends JobIntentService> serviceClass;
        try {
            serviceClass = (Class<? extends JobIntentService>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException | ClassCastException e) {
            if (FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, String.format("Component %s not recognized as a JobIntentService class",
                        component.getClassName()));
            }
            return null;
        }
        return serviceClass;
    }

    public int encodeId(short artId) {
        // Example: space 2 and art id 5 give 0x00020005 = 131077. Art id -1 fills the low half
        // with 0xFFFF. Space ids from 0x8000 up give negative results.
        return (artId & ART_ID_MASK) | (spaceId << ART_ID_WIDTH);
    }

    /**
     * For the given job service component, enqueue the work for processing on that service.
     * The appropriate
     * component will be created, if needed, and its onHandleWork() method called with the
     * given work.
     *
     * <p>This works just like
     * {@link JobIntentService#enqueueWork(Context, Class, int, Intent)} except the job Id is established
     * automatically.
     *
     * @see #registerJob(short, Class)
     * @see #enqueueJobIntentServiceWork(Context, Intent)
     */
    public void enqueueJobIntentServiceWork(Context context, ComponentName component,
                                             Intent intent) {
        context = context.getApplicationContext();
        Class<? extends JobIntentService> serviceClass = serviceClassFromComponent(context, component);
        if (serviceClass == null) {
            // When the component is not recognized, nothing is enqueued.
            RuntimeUtils.warnOrDie(TAG, "Trying to enqueue work for unrecognized component "
                    + component);
            return;
        }
        enqueueJobIntentServiceWork(context, serviceClass, intent);
    }

    /**
     * Get a JobId from the factory using a Action, a Reason and Targets.
     * @throws IllegalArgumentException if the provided action is not registered in this space
     */
    @SafeVarargs
    public final JobIdType getJobId(Action action, Reason reason, Target... targets) {
        // A null array means no targets. Duplicates collapse and order is ignored, which matches
        // the Set comparison used at registration.
        return getJobId(action, reason, targets == null ?
                Collections.<Target>emptySet() : new HashSet<>(Arrays.asList(targets)));
    }

    /**
     * Get a JobId from the factory using a Action, a Reason and Targets.
     * @throws IllegalArgumentException if the provided action is not registered in this space
     */
    @NonNull
    public JobIdType getJobId(Action action, Reason reason, Set<Target> targets) {
        JobIdHolder jobIdHolder = new JobIdHolder(action, reason, targets);
        // Matches on action, reason and the target set. The holder's jobId is not part of
        // equality, so the probe needs no id.
        Integer jobId = registeredJobIds.get(jobIdHolder);
        if (jobId == null) {
            throw new IllegalArgumentException(String.format("Job with id %s is not " +
                    "registered", jobIdHolder));
        }
        return ((JobIdType) registeredJobs.get(jobId).jobId);
    }

    /**
     * This method returns a external, encoded JobId to avoid collisions with other spaces.
     * @throws IllegalArgumentException if the provided jobId is not registered in this space
     */
    @NonNull
    public JobIdType getJobId(int jobId) {
        // Expects the encoded id from encodeId, not the short used at registration.
        JobIdHolder jobIdHolder = registeredJobs.get(jobId);
        if (jobIdHolder == null) {
            throw new IllegalArgumentException(String.format("Job with id %s is not " +
                    "registered", jobId));
        }
        return ((JobIdType) jobIdHolder.jobId);
    }

    /**
     * Get JobIds for a given action
     */
    @NonNull
    public List<JobIdType> getJobIds(Action action) {
        List<JobIdType> foundJobIds = new ArrayList<>(registeredJobs.size());
        for (int i = 0; i < registeredJobs.size(); i++) {
            JobIdType jobId = ((JobIdType) registeredJobs.valueAt(i).jobId);
            // Service registrations have no jobId and are skipped here.
            if (jobId != null && jobId.getAction().equals(action)) {
                foundJobIds.add(jobId);
            }
        }
        return foundJobIds;
    }

    /**
     * Get JobIntentServiceIds for a given action
     */
    @NonNull
    public List<JobIntentServiceId> getJobIds(JobIntentServiceAction action) {
        List<JobIntentServiceId> foundJobIds = new ArrayList<>(registeredJobs.size());
        for (int i = 0; i < registeredJobs.size(); i++) {
            // Only holders registered with a service class carry a jobIntentServiceId, so only
            // those are returned.
            JobIntentServiceId jobId = registeredJobs.valueAt(i).jobIntentServiceId;
            if (jobId != null && jobId.getAction().equals(action)) {
                foundJobIds.add(jobId);
            }
        }
        return foundJobIds;
    }

    /**
     * Verify if a JobId is registered in this space
     */
    public boolean isJobSupported(int jobId) {
        // Takes the encoded id.
        return registeredJobs.indexOfKey(jobId) >= 0;
    }

    /**
     * Register a unique ID and its description. Registration is a prerequisite to successful
     * instantiation.
     * @throws IllegalArgumentException if the provided ID is already in use within this space.
     */
    @NonNull
    public final JobIdType registerJob(short id, Action action, Reason reason) {
        return registerJob(id, action, reason, Collections.<Target>emptySet());
    }

    /**
     * Register a unique ID and its description. Registration is a prerequisite to successful
     * instantiation.
     * @throws IllegalArgumentException if the provided ID is already in use within this space.
     */
    @NonNull
    public final JobIdType registerJob(short id, Action action, Reason reason, Target target) {
        // A null target gives a set holding null. That does not match a lookup with no targets.
        return registerJob(id, action, reason, Collections.singleton(target));
    }

    /**
     * Register a unique ID and its description. Registration is a prerequisite to successful
     * instantiation.
     * @throws IllegalArgumentException if the provided ID is already in use within this space.
     */
    @NonNull
    public final JobIdType registerJob(short id, Action action, Reason reason, Set<Target> targets) {

        // The factory gets the encoded id. The holder copies action, reason and targets from the
        // JobId it returns.
        JobIdHolder jobIdHolder = new JobIdHolder(
                jobIdFactory.create(encodeId(id), action, reason, targets));
        registerJob(id, jobIdHolder);
        return ((JobIdType) jobIdHolder.jobId);
    }

    private void registerJob(short id, JobIdHolder jobIdHolder) {
        int encodedId = encodeId(id);
        // Both checks run before either map is written. A rejected registration therefore leaves
        // both maps unchanged, and they stay in step.
        if (registeredJobs.indexOfKey(encodedId) >= 0) {
            throw new IllegalArgumentException(String.format("Trying to re-register id %s for %s",
                    id, jobIdHolder));
        }
        // The same action, reason and targets, or the same service class, cannot be registered
        // under a second id.
        if (registeredJobIds.get(jobIdHolder) != null) {
            throw new IllegalArgumentException(String.format("Trying to register new id %s for %s",
                    id, jobIdHolder));
        }
        registeredJobs.put(encodedId, jobIdHolder);
        registeredJobIds.put(jobIdHolder, encodedId);
    }

    /**
     * Return the JobId registered for the given service class.
     * @throws IllegalArgumentException if the class is not registered in this space
     */
    public JobIntentServiceId getJobId(Class<? extends JobIntentService> serviceClass) {
        // The 0 is only used to build the probe holder. The encoded id comes from
        // registeredJobIds.
        JobIdHolder jobIdHolder = new JobIdHolder(0, serviceClass);
        Integer jobId = registeredJobIds.get(jobIdHolder);
        if (jobId == null) {
            throw new IllegalArgumentException(String.format("Job for service %s is not registered",
                    jobIdHolder));
        }
        return registeredJobs.get(jobId).jobIntentServiceId;

    }

    /**
     * Return the JobId registered for the service class of the given component.
     * @throws IllegalArgumentException if the component is not a registered JobIntentService
     */
    public JobIntentServiceId getJobId(Context context, ComponentName component) {
        Class<? extends JobIntentService> serviceClass = serviceClassFromComponent(
                context.getApplicationContext(), component);
        if (serviceClass == null) {
            throw new IllegalArgumentException(String.format("%s not recognized as a " +
                    "JobIntentService class", component));
        }
        return getJobId(serviceClass);
    }

    /**
     * Register a unique ID and its description. Registration is a prerequisite to successful
     * instantiation.
     * @throws IllegalArgumentException if the provided ID is already in use within this space.
     */
    @CheckResult
    public final JobIntentServiceId registerJob(short id,
                                                Class<? extends JobIntentService> serviceClass) {

        // The JobIntentServiceId carries the encoded id, which is later handed to
        // JobIntentService.
        JobIdHolder jobIdHolder = new JobIdHolder(encodeId(id), serviceClass);
        registerJob(id, jobIdHolder);
        return jobIdHolder.jobIntentServiceId;
    }

    /**
     * Enqueues work for a registered JobIntentService class using its encoded JobId.
     */
    public void enqueueJobIntentServiceWork(Context context, Class<? extends JobIntentService> serviceClass,
                                             Intent intent) {

        // Find JobIdHolder to get encodedId.
        JobIdHolder jobIdHolder = new JobIdHolder(0, serviceClass);
        Integer jobId = registeredJobIds.get(jobIdHolder);
        // This runs before the null-intent check. An unregistered class with a null intent
        // therefore goes to warnOrDie instead of throwing.
        if (jobId == null) {
            RuntimeUtils.warnOrDie(TAG, "Trying to enqueue work for an unregistered class: "
                    + serviceClass);
            return;
        }

        context = context.getApplicationContext();
        final int encodedId = jobId;
        if (intent == null) {
            throw new IllegalArgumentException("work must not be null");
        }
        // JobIntentService rejects a component that was already enqueued under a different job id.
        JobIntentService.enqueueWork(context, serviceClass, encodedId, intent);
    }

    /**
     * Wrapper for {@link #enqueueJobIntentServiceWork(Context, ComponentName, Intent)}.
     *
     * Dispatches work onto the background thread using the JobIntentService registered for this
     * intent's specified component.
     *
     * @param context context used to enqueue the work
     * @param intent The intent representing the requested work
     *
     * @see JobIntentService#enqueueWork(Context, Class, int, Intent)
     */
    public void enqueueJobIntentServiceWork(Context context, Intent intent) {
        // Needs an explicit intent. Its component must name a registered JobIntentService in this
        // app's package.
        enqueueJobIntentServiceWork(context, intent.getComponent(), intent);
    }

    /**
     * Holds Action, Reason and Target which can be used
     * for entry in register list.
     */
    public final class JobIdHolder {
        /**
         * Typed as Object so that service holders can leave these fields null.
         */
        private final Object action;
        private final Object reason;
        private final Set<Target> targets;

        private final JobId jobId;
        private final JobIntentServiceId jobIntentServiceId;

        /**
         * Copies action, reason and targets, so this holder equals a lookup holder built from the
         * same three values.
         */
        public JobIdHolder(JobIdType jobId) {
            this.jobId = jobId;
            this.jobIntentServiceId = null;

            this.action = jobId.getAction();
            this.reason = jobId.getReason();
            this.targets = jobId.getTargets();
        }

        public JobIdHolder(Action action, Reason reason, Set<Target> targets) {
            this.jobId = null;
            this.jobIntentServiceId = null;

            this.action = action;
            this.reason = reason;
            this.targets = targets;
        }

        public JobIdHolder(int id, Class<? extends JobIntentService> serviceClass) {
            this.jobId = null;
            this.jobIntentServiceId = new JobIntentServiceId(id, serviceClass);

            this.action = null;
            this.reason = null;
            this.targets = null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || JobIdHolder.class != o.getClass()) return false;
            JobIdHolder that = (JobIdHolder) o;
            // jobId is excluded. Service holders compare through JobIntentServiceId.equals, which
            // includes JobId's own equality.
            return Objects.equals(action, that.action) && Objects.equals(reason, that.reason) && Objects.equals(targets, that.targets) && Objects.equals(jobIntentServiceId, that.jobIntentServiceId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(action, reason, targets, jobIntentServiceId);
        }

        @Override
        public String toString() {
            // Service holders have null targets, so they must not reach the join below.
            if (jobIntentServiceId != null) {
                return String.format("%s(%s)", JobIntentServiceId.class.getSimpleName(),
                        jobIntentServiceId.target);
            }
            return String.format("%s(%s,%s,[%s])", JobIdHolder.class.getSimpleName(),
                    action, reason, TextUtils.join(", ", targets));
        }
    }

    /**
     * Action which can be used for entry in register list
     */
    public enum JobIntentServiceAction {
        HANDLE_JOB_INTENT_SERVICE_WORK
    }

    /**
     * Reason which can be used for entry in register list
     */
    public enum JobIntentServiceReason {
        JOB_INTENT_SERVICE_WORK_SCHEDULED
    }

    /**
     * Extension of {@link JobId} that will work with {@link JobIntentService}.
     * Target is set and immutable to avoid mistakes.
     */
    public static class JobIntentServiceId
            extends JobId<JobIntentServiceAction, JobIntentServiceReason, Class<? extends JobIntentService>> {
        // The target is immutable to avoid mutations that will break the logic of a JobId.
        private final Class<? extends JobIntentService> target;

        public JobIntentServiceId(int id, Class<? extends JobIntentService> target) {
            // The service class is the single target, so getTargets is consistent with target.
            super(id, JobIntentServiceAction.HANDLE_JOB_INTENT_SERVICE_WORK,
                    JobIntentServiceReason.JOB_INTENT_SERVICE_WORK_SCHEDULED,
                    Collections.singleton(target));
            this.target = target;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // JobId's fields take part in equality as well as the target class.
            if (!super.equals(o)) return false;
            JobIntentServiceId that = (JobIntentServiceId) o;
            return Objects.equals(target, that.target);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), target);
        }
    }
}
