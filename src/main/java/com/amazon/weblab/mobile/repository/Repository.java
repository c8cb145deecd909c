package com.amazon.weblab.mobile.repository;

import android.util.Log;

import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the {IRepository} interface.
 */
public class Repository implements IRepository {

    /**
     * An object that has the sole purpose of serving as a locker.
     */
    public Object mRestoreObject = new Object();

    /**
     * The policy applicator that will be used before a treatment assignment is revealed.
     */
    public ICachePolicy mPolicy;

    public IStorage mStorage;

    /**
     * In-memory cache from weblab name to assignment. restore and pushAll fill it, and save writes
     * it.
     */
    public HashMap<String, TreatmentAssignment> mTreatments;

    public String mApplicationVersion;

    public SessionInfo mSessionInfo;

    public CustomerInfo mLastSeenCustomerInfo;

    public IRepository mFailsafeRepository;

    /**
     * Constructor for the repository.
     *
     * @param policy   the policy applicator that will be used before a treatment assignment is revealed
     * @param storage  the storage used to read and write the backup
     * @param interceptor
     */
    public Repository(final ICachePolicy policy, final IStorage storage, final String interceptor) {
        if (policy == null) {
            throw new IllegalArgumentException("policy can't be null");
        }

        mPolicy = policy;
        mStorage = storage;
        mTreatments = new HashMap<String, TreatmentAssignment>();
        mLastSeenCustomerInfo = new CustomerInfo(null);
    }

    /**
     * Also empties the global internal weblab map, but not mUpdatedOnlyOnStartupWeblabs, so
     * once-only values survive a clear.
     */
    public void clear() {
        synchronized (mRestoreObject) {
            mApplicationVersion = null;
            mSessionInfo        = null;
            mTreatments.clear();
            PlatformWeblabsGlobalState.mInternalWeblabs.clear();
        }
    }

    /**
     * Removes entries in place and returns the same map. It drops default-version assignments and
     * those whose keep-in-cache date lies more than 30 days (2,592,000,000 ms) from now, in either
     * direction.
     */
    public final Map<String, TreatmentAssignment> filterAssignments(final Map<String, TreatmentAssignment> treatmentAssignmentMap)
    {
        final Iterator<Map.Entry<String, TreatmentAssignment>> treatmentsIterator = treatmentAssignmentMap.entrySet().iterator();

        while (treatmentsIterator.hasNext()) {
            final TreatmentAssignment assignment = treatmentsIterator.next().getValue();

            final boolean isDefaultVersion = assignment.getVersion().equals("com.amazon.weblab.mobile.version.Default");
            final boolean isExpiredDate    =
                    Math.abs(assignment.getKeepInCacheDateInMillis() - System.currentTimeMillis()) > TimeUnit.MILLISECONDS.convert(30L, TimeUnit.DAYS);

            if (isDefaultVersion || isExpiredDate) {
                treatmentsIterator.remove();
            }
        }

        return treatmentAssignmentMap;
    }

    /**
     * Throws IllegalStateException for an unknown weblab. The cache policy is applied to the
     * cached instance itself.
     */
    public final TreatmentAssignment getTreatmentAssignment(final String weblabName) {
        final TreatmentAssignment result = mTreatments.get(weblabName);

        if (result == null) {
            throw new IllegalStateException("Weblab " + weblabName + " does not exist");
        }

        // Apply the cache policy and return.
        mPolicy.applyPolicy(result);
        return result;
    }

    @Override
    public void pushAll(final Map<String, TreatmentAssignment> treatments, final CustomerInfo customerInfo) {
        if (treatments == null) {
            throw new IllegalArgumentException("map can't be null");
        }

        // Runs before filtering, so platform weblabs see every received assignment, including ones
        // dropped below.
        updatePlatformSpecificWeblabs(treatments);

        // A null customerInfo leaves all flags untouched. On a change, the stored customer info is
        // updated in place rather than replaced.
        if (customerInfo != null && !mLastSeenCustomerInfo.equals(customerInfo)) {
            mLastSeenCustomerInfo.setDirectedId(customerInfo.mDirectedId);

            // This means that someone else is using the application, so
            // we should clear the allocationChanged flags of all existing treatments
            final Iterator<TreatmentAssignment> treatmentsIter = mTreatments.values().iterator();

            while (treatmentsIter.hasNext()) {
                final TreatmentAssignment treatment = treatmentsIter.next();
                treatment.mAllocationChanged = false;
            }
        }

        // Mark the treatments that are being sent here as "changed" if they (1) are in the memory
        // cache and (2) are different from the ones in the memory cache (i.e. treatment or version
        // are different). Also, filter the treatments for which the newly received assignment should
        // be ignored.
        for (final Iterator<Map.Entry<String, TreatmentAssignment>> iter = treatments.entrySet().iterator(); iter.hasNext(); ) {
            final Map.Entry<String, TreatmentAssignment> entry = iter.next();
            final TreatmentAssignment newTreatment = entry.getValue();
            final TreatmentAssignment currentTreatment = mTreatments.get(entry.getKey());

            // A weblab not yet cached is never marked as changed.
            newTreatment.mAllocationChanged = currentTreatment != null && newTreatment != null &&
                    (!currentTreatment.getTreatment().equals(newTreatment.getTreatment()) || !currentTreatment.getVersion().equals(newTreatment.getVersion()));

            // Removes the given treatment from the new set of treatments if the assignment in the
            // memory cache is marked as changed and its date modified timestamp is within ten
            // minutes of the received one.
            if (currentTreatment != null && currentTreatment.mAllocationChanged &&
                    Math.abs(currentTreatment.getDateModified() - newTreatment.getDateModified()) < TEN_MINUTES_IN_MILLIS) {
                // Example: cached modified at 1,000,000 ms and new at 1,500,000 ms differ by
                // 500,000 < 600,000, so the new one is dropped and the cached one stays.
                iter.remove();
            }
        }

        // At this point, filtering is over: update the memory cache.
        final Set<Map.Entry<String, TreatmentAssignment>> entrySet = treatments.entrySet();

        final Iterator<Map.Entry<String, TreatmentAssignment>> entriesIter = entrySet.iterator();

        // The keepInCacheDate of an already cached treatment is kept on the newly received one.
        while (entriesIter.hasNext()) {
            final Map.Entry<String, TreatmentAssignment> entry = entriesIter.next();
            final String weblab = entry.getKey();
            final TreatmentAssignment treatment = entry.getValue();

            if (mTreatments.containsKey(weblab)) {
                treatment.mKeepInCacheDateInMillis = mTreatments.get(weblab).getKeepInCacheDateInMillis();
            }

            // put() is used to overwrite (or add) the mapping from each weblab to its assignment.
            mTreatments.put(weblab, treatment);
        }
    }

    /**
     * 10 * 60 * 1000 ms.
     */
    private static final long TEN_MINUTES_IN_MILLIS = 600000L;

    @Override
    public void restore() throws MobileWeblabException {
        try {
            final StorageEntity entity = mStorage.readBackup();

            final Map<String, TreatmentAssignment> assignments = entity.mTreatments;

            Log.d("MWAC", "Loaded " + assignments.size() + " assignments from the disk.");

            updatePlatformSpecificWeblabs(assignments);

            mApplicationVersion = entity.mApplicationVersion;
            mSessionInfo = entity.mSessionInfo;

            // putAll merges: in-memory entries absent from disk stay, and disk entries replace
            // those with the same name.
            mTreatments.putAll(entity.mTreatments);
        } catch (final IOException exception) {
            throw new MobileWeblabException("An error occurred while trying to read from", exception);
        } catch (final RuntimeException exception) {
            throw new MobileWeblabException("An error occurred while parsing the data from the storage", exception);
        }
    }

    @Override
    public void save() throws MobileWeblabException {
        // These checks throw IllegalStateException directly; only storage and parsing failures
        // become MobileWeblabException.
        if (mApplicationVersion == null || mApplicationVersion.isEmpty()) {
            throw new IllegalStateException("cannot save, the application version has not been set");
        }

        if (mSessionInfo == null) {
            throw new IllegalStateException("cannot save, the session info has not been set");
        }

        if (mTreatments.isEmpty()) {
            throw new IllegalStateException("cannot save, empty collection of weblabs");
        }

        // Prepare a copy of the treatment assignments from the memory cache.
        final Map<String, TreatmentAssignment> assignments = new HashMap<String, TreatmentAssignment>();

        // The map is copied, but the assignment objects are shared. The keep-in-cache dates set
        // below also change the cached instances, while filtering removes entries only from the
        // copy.
        assignments.putAll(mTreatments);

        final SessionInfo session = mSessionInfo;

        final StorageEntity entity =
                new StorageEntity(mApplicationVersion, new SessionInfo(session.mSessionId, session.mMarketplaceId), assignments);

        try {
            // Before writing, set the keepInCacheDateInMillis value of the treatments that
            // don't have one yet to the current time.
            final Collection<TreatmentAssignment> treatments = entity.mTreatments.values();

            for (final TreatmentAssignment treatment : treatments) {
                if (treatment.getKeepInCacheDateInMillis() == 0L) {
                    // Set keepInCache to current time.
                    treatment.mKeepInCacheDateInMillis = System.currentTimeMillis();
                }
            }

            // Drop default-version and expired assignments before writing.
            filterAssignments(entity.mTreatments);
            mStorage.writeBackup(entity);
        } catch (final IOException exception) {
            throw new MobileWeblabException("An error ocurred while trying to write to storage", exception);
        } catch (final RuntimeException exception) {
            throw new MobileWeblabException("An error ocurred while parsing the data before writing to storage", exception);
        }
    }

    public void updatePlatformSpecificWeblabs(final Map<String, TreatmentAssignment> treatments) {
        for (final PlatformWeblabs wl : PlatformWeblabs.values()) {
            final String weblabName = wl.mWeblabName;
            final TreatmentAssignment treatment = treatments.get(weblabName);

            if (treatment != null) {
                // Once-only weblabs keep the first assignment seen, through putIfAbsent;
                // mInternalWeblabs always takes the latest.
                if (wl.mUpdateOnlyOnce) {
                    PlatformWeblabsGlobalState.mUpdatedOnlyOnStartupWeblabs.putIfAbsent(wl, treatment);
                }

                PlatformWeblabsGlobalState.mInternalWeblabs.put(wl, treatment);
            }
        }
    }
}
