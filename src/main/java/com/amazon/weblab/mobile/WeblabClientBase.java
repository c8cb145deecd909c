package com.amazon.weblab.mobile;

import android.content.Context;
import android.util.Log;

import com.amazon.weblab.mobile.cache.AutoPolicy;
import com.amazon.weblab.mobile.cache.DisabledPolicy;
import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.cache.ICacheRefresher;
import com.amazon.weblab.mobile.cache.OnFirstPolicy;
import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.repository.FileStorage;
import com.amazon.weblab.mobile.repository.FlatBufferStorage;
import com.amazon.weblab.mobile.repository.IRepository;
import com.amazon.weblab.mobile.repository.LazyStorage;
import com.amazon.weblab.mobile.repository.Repository;
import com.amazon.weblab.mobile.repository.RepositoryFactory;
import com.amazon.weblab.mobile.repository.RepositoryType;
import com.amazon.weblab.mobile.service.IServiceProxy;
import com.amazon.weblab.mobile.service.ITriggerRequestListener;
import com.amazon.weblab.mobile.service.ServiceProxy;
import com.amazon.weblab.mobile.service.ratelimiter.RequestsRateLimiter;
import com.amazon.weblab.mobile.settings.ICacheConfiguration;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;
import com.amazon.weblab.mobile.settings.Interval;
import com.amazon.weblab.mobile.settings.MobileWeblabCachePolicyType;
import com.amazon.weblab.mobile.settings.MobileWeblabClientAttributes;
import com.amazon.weblab.mobile.utils.TestUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Mobile Weblab
 */
public class WeblabClientBase implements IMobileWeblabClient {
    private static final String LOG_TAG = "MWAC";
    public final IMobileWeblabClientAttributes mClientAttributes;

    public IRepository mRepository;
    public IServiceProxy mProxy;
    public SessionInfo mSessionInfo;
    public CustomerInfo mCustomerInfo;
    public final IMobileWeblabRuntimeConfiguration mConfiguration;

    /**
     * The field is volatile so threads outside the updateAsync monitor see the latest Future.
     */
    public volatile Future<Boolean> mUpdateTask;

    public ExecutorService mExecutor;
    public ReentrantReadWriteLock mReadWriteLock;

    // synchronized hash map to keep while session locked treatments
    public ConcurrentHashMap<String, TreatmentAssignment> mLockedTreatments;

    /** Stores the treatments the service returned with a rejected trigger. */
    public class ServiceListener implements ITriggerRequestListener {
        @Override
        public void notifyTriggerResponse(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
                                          final Map<String, TreatmentAssignment> treatments) {
            try {
                pushAll(sessionInfo, customerInfo, treatments);
            } catch (final MobileWeblabException e) {
                Log.w(LOG_TAG, "Cannot store treatments of a rejected trigger", e);
            }
        }
    }

    /** Refreshes the cache in the background when the cache policy asks. */
    public class CacheListener implements ICacheRefresher {
        @Override
        public void refresh() {
            updateAsync();
        }
    }

    /**
     * Creates MobileWeblab instance
     *
     * @param clientAttributes attributes of the client instance
     * @param configuration configuration object to control client behavior
     * @param sessionId session id
     * @param marketplaceId string id of the marketplace
     * @param directedId directed id of the customer
     * @param context the android.content.Context of the hosting application
     */
    public WeblabClientBase(final IMobileWeblabClientAttributes clientAttributes,
                            final IMobileWeblabRuntimeConfiguration configuration,
                            final String sessionId,
                            final String marketplaceId,
                            final String directedId,
                            final Context context) {

        final long beginTime = System.currentTimeMillis();
        // sanity check
        if (configuration == null) {
            throw new IllegalArgumentException("config can't be null");
        }
        // All argument checks run before any state or shared registry is touched, so a rejected
        // call leaves nothing behind.
        if (sessionId == null || sessionId.isEmpty()) {
            throw new IllegalArgumentException("sessionId can't be null nor empty");
        }
        if (marketplaceId == null || marketplaceId.isEmpty()) {
            throw new IllegalArgumentException("marketplaceId can't be null nor empty");
        }
        mSessionInfo = new SessionInfo(sessionId, marketplaceId);
        // create customer info
        mCustomerInfo = new CustomerInfo(directedId);

        this.mClientAttributes = clientAttributes;
        mConfiguration = configuration;

        // keep Application Context in ApplicationContextHolder
        ApplicationContextHolder.sApplicationContext = context.getApplicationContext();
        // clientAttributes must be a MobileWeblabClientAttributes, otherwise this cast throws
        // ClassCastException.
        String marketPlaceIdentifier = ((MobileWeblabClientAttributes) this.mClientAttributes).mIdentifier;

        // create Cache Listener
        final CacheListener cacheListener = new CacheListener();

        // create thread pool to manage parallel requests safely
        mExecutor = new ExceptionLoggingThreadPoolExecutor(
                                           0, // no core threads are kept alive
                                           configuration.getMaxDegreeOfParallelism(),
                                           5000L,
                                           TimeUnit.MILLISECONDS,
                                           new LinkedBlockingQueue<Runnable>(),
                                           marketPlaceIdentifier);

        // The lock is fair, so a waiting writer such as setSessionId is not held off indefinitely
        // by a stream of getWeblab readers.
        mReadWriteLock = new ReentrantReadWriteLock(true);

        mLockedTreatments = new ConcurrentHashMap<String, TreatmentAssignment>();

        // create policy
        ICachePolicy policy = createPolicy(configuration.getCachePolicy(), configuration.getTtl());
        policy.setListener(cacheListener);

        String repositoryFolder = configuration.getDirectory();
        RepositoryType repositoryType = RepositoryType.FILE;
        if (configuration instanceof ICacheConfiguration) {
            repositoryType
                    = ((ICacheConfiguration) configuration).getRepositoryType();
        }
        // a folder can back only one repository
        if (RepositoryFactory.sFolder.contains(repositoryFolder)) {
            throw new RuntimeException(String.format("The %s it is in use by another repository",
                    repositoryFolder));
        }
        Repository repository;
        switch (repositoryType) {
            case FILE:
                RepositoryFactory.sFolder.add(repositoryFolder);
                repository = new Repository(policy,
                        new FileStorage(repositoryFolder, marketPlaceIdentifier),
                        marketPlaceIdentifier);
                break;
            case LAZY:
                RepositoryFactory.sFolder.add(repositoryFolder);
                repository = new Repository(policy,
                        new LazyStorage(repositoryFolder, marketPlaceIdentifier),
                        marketPlaceIdentifier);
                // LAZY falls back to a FileStorage repository on the same folder.
                // loadCacheFromRepository switches to it when the lazy restore fails.
                repository.mFailsafeRepository = new Repository(policy,
                        new FileStorage(repositoryFolder, marketPlaceIdentifier),
                        marketPlaceIdentifier);
                break;
            case FLATBUFFERS:
                RepositoryFactory.sFolder.add(repositoryFolder);
                repository = new Repository(policy,
                        new FlatBufferStorage(repositoryFolder, marketPlaceIdentifier),
                        marketPlaceIdentifier);
                // FLATBUFFERS falls back to a second FlatBufferStorage repository on the same
                // folder.
                repository.mFailsafeRepository = new Repository(policy,
                        new FlatBufferStorage(repositoryFolder, marketPlaceIdentifier),
                        marketPlaceIdentifier);
                break;
            default:
                throw new RuntimeException(String.format("The %s is not supported",
                        repositoryType.toString()));
        }
        mRepository = repository;

        ServiceListener listener = new ServiceListener();
        mProxy = new RequestsRateLimiter(new ServiceProxy(this.mClientAttributes,
                                         configuration,
                                         listener),
                                         marketPlaceIdentifier);

        RepositoryType type = RepositoryType.FILE;
        if (configuration instanceof ICacheConfiguration) {
            type = ((ICacheConfiguration) configuration).getRepositoryType();
        }

        final long endTime = System.currentTimeMillis();

        // A restore is only tried when the storage reports a backup. Otherwise the repository is
        // filled with defaults straight away.
        if (((FileStorage) ((Repository) mRepository).mStorage).hasBackup()) {
            try {
                loadCacheFromRepository(0);
                // Cached data from another session drops its old values. Cached data from the same
                // session keeps them and is cleared only when clean-up at init is enabled.
                if (hasSessionFlip(((Repository) mRepository).mSessionInfo)) {
                    refreshRepository(false, configuration.isUpdateAtInitEnabled(), type);
                } else {
                    refreshRepository(true, configuration.isCleanUpAtInitEnabled(), type);
                }
            } catch (MobileWeblabException e) {
                // A failed restore falls back to defaults, as if no backup existed.
                refreshRepository(false, configuration.isCleanUpAtInitEnabled(), type);
            }
        } else {
            refreshRepository(false, configuration.isCleanUpAtInitEnabled(), type);
        }

        // The update runs only after the repository is filled, so getWeblab can serve cached or
        // default treatments while it is pending.
        if (configuration.isUpdateAtInitEnabled()) {
            updateAsync();
        }
    }

    /**
     * Creates default treatment object
     *
     * @param weblabName weblab name
     * @param applicationVersion version of the application
     * @return instance of the default treatment
     */
    public final TreatmentAssignment createDefaultTreatment(final String weblabName,
                                                            final String applicationVersion) {
        // The default carries the fixed treatment name, zero for both numeric fields, false, and
        // the current time.
        final TreatmentAssignment assignment = new TreatmentAssignment(weblabName,
                                                 applicationVersion,
                                                 "com.amazon.weblab.mobile.version.Default",
                                                 0L,
                                                 0L,
                                                 false,
                                                 System.currentTimeMillis());
        assignment.mLocked = false;
        return assignment;
    }

    /**
     * Gets weblab object for a provided weblabName if previously was added into the client
     *
     * @param weblabName weblab name
     * @return weblab object
     * @throws IllegalArgumentException if weblabId is not acceptable
     * @throws IllegalStateException no proper data for the weblabName
     */
    @Override
    public IMobileWeblab getWeblab(final String weblabName)
            throws IllegalArgumentException, IllegalStateException {
        if (weblabName == null) {
            throw new IllegalArgumentException("weblabName can't be null");
        }
        if (weblabName.isEmpty()) {
            throw new IllegalArgumentException("weblabName can't be empty");
        }

        // check if the it is registered
        if (!((MobileWeblabClientAttributes) this.mClientAttributes)
                .getWeblabs()
                .containsKey(weblabName)) {
            throw new IllegalStateException("No registered weblab for " + weblabName);
        }

        // Locked treatments take precedence over the repository and are read without the lock,
        // since the map is concurrent.
        TreatmentAssignment treatmentAssignment = mLockedTreatments.get(weblabName);
        if (treatmentAssignment != null) {
            return new WeblabBase(treatmentAssignment,
                                  mSessionInfo,
                                  mCustomerInfo,
                                  mExecutor,
                                  mProxy,
                                  ((MobileWeblabClientAttributes) this.mClientAttributes)
                                                                                     .mIdentifier);
        }

        // check if repository has data for the weblab
        if (!((Repository) mRepository).mTreatments.containsKey(weblabName)) {
            //in case Client has a chance to be default retrieve it.
            final Map<String, TreatmentAssignment> treatments  =
                    new HashMap<String, TreatmentAssignment>();

            // A registered weblab with no stored data gets a default pushed under the write lock
            // before the read below.
            treatments.put(weblabName, this.createDefaultTreatment(weblabName,
                    ((MobileWeblabClientAttributes) this.mClientAttributes).getWeblabs()
                            .get(weblabName)));

            mReadWriteLock.writeLock().lock();
            try {
                ((Repository) mRepository).pushAll(treatments, mCustomerInfo);
            } finally {
                mReadWriteLock.writeLock().unlock();
            }
        }

        mReadWriteLock.readLock().lock();
        try {
            TreatmentAssignment assignment = ((Repository) mRepository).getTreatmentAssignment(weblabName);
            return new WeblabBase(assignment,
                    mSessionInfo,
                    mCustomerInfo,
                    mExecutor,
                    mProxy,
                    ((MobileWeblabClientAttributes) this.mClientAttributes).mIdentifier);
        } catch (IllegalArgumentException ex) {
            throw ex;
        } finally {
            mReadWriteLock.readLock().unlock();
        }
    }

    /**
     * Checks if the session has filliped.
     *
     * @param sessionInfo Session info for the last repository population.
     * @return if a session flip occurred.
     */
    public final boolean hasSessionFlip(final SessionInfo sessionInfo) {
        // mSessionInfo is set in the constructor and is never null afterwards, so this can be
        // called on any session argument.
        return !(this.mSessionInfo.equals(sessionInfo));
    }

    /**
     * Load Cache From Repository.
     *
     * @param retryCount number of failsafe repositories already tried
     * @throws MobileWeblabException when failed
     */
    public final void loadCacheFromRepository(final int retryCount)
                    throws MobileWeblabException {
        // retryCount 0 is the primary repository and 1 is its failsafe. A failsafe that fails and
        // has its own failsafe would reach 2 and throw here.
        if (retryCount > 1) {
            throw new MobileWeblabException("Retried too many times in repository");
        }
        MobileWeblabException t = null;
        final long beginTime = System.currentTimeMillis();
        try {
            ((Repository) mRepository).restore();
            return;
        } catch (MobileWeblabException ex) {
            t = ex;
        }
        // check if failsafe repository is available
        IRepository failsafeRepository = ((Repository) mRepository).mFailsafeRepository;
        if (failsafeRepository != null) {
            // mRepository stays pointed at the failsafe from here on, even if its restore also
            // fails.
            mRepository = failsafeRepository;
            loadCacheFromRepository(retryCount + 1);
        } else {
            throw new MobileWeblabException(t);
        }
    }

    /**
     * Puts all entered data into repository
     *
     * @param sessionInfo session info of the response
     * @param customerInfo customer info of the response
     * @param treatments map of received treatments
     * @throws MobileWeblabException when operation is failed
     */
    public final void pushAll(final SessionInfo sessionInfo,
                              final CustomerInfo customerInfo,
                              final Map<String, TreatmentAssignment> treatments)
                                 throws MobileWeblabException {
        boolean shouldSave = false;
        // The session check and the push happen under the write lock. A response for an older
        // session is dropped without an error.
        mReadWriteLock.writeLock().lock();
        try {
            // only accept data that belongs to the current session
            shouldSave = mSessionInfo.equals(sessionInfo);
            if (shouldSave) {
                ((Repository) mRepository).pushAll(treatments, customerInfo);
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
        if (shouldSave) {
            // Saving under the read lock lets getWeblab keep reading during the disk write, while
            // pushes and session changes wait.
            mReadWriteLock.readLock().lock();
            try {
                // save repository with lock to treatments only
                // but it still can be not thread safe since not all repositories use
                // concurrent map
                ((Repository) mRepository).save();
            } finally {
                mReadWriteLock.readLock().unlock();
            }
        }
    }

    /**
     * Refresh repository
     *
     * @param leaveOldValues flag shows to keep old values
     * @param validateByOriginalTTL flag that forces the repository to be cleared
     * @param type type of repository to refresh thereafter
     */
    public void refreshRepository(final boolean leaveOldValues,
                final boolean validateByOriginalTTL, RepositoryType type) {

        // LAZY and FLATBUFFERS repositories get no default entries here. They are cleared when
        // needed and stamped with the session and app version, and getWeblab adds defaults on
        // demand.
        if (type.equals(RepositoryType.LAZY) || type.equals(RepositoryType.FLATBUFFERS)) {
            if (validateByOriginalTTL || !leaveOldValues) {
                ((Repository) mRepository).clear();
            }
            Repository repository = (Repository) mRepository;
            if (mSessionInfo == null) {
                throw new IllegalArgumentException("info can't be null");
            }
            repository.mSessionInfo = mSessionInfo;
            String applicationVersion = ((MobileWeblabClientAttributes) mClientAttributes).mAppVersion;
            if (applicationVersion == null || applicationVersion.isEmpty()) {
                throw new IllegalArgumentException("applicationVersion can't be null nor empty");
            }
            repository.mApplicationVersion = applicationVersion;
        } else {
            refreshRepository(leaveOldValues, validateByOriginalTTL);
        }
    }

    @Override
    public void setDirectedId(final String directedId) {
        this.mCustomerInfo.setDirectedId(directedId);
    }

    @Override
    public void setSessionId(String sessionId) throws IllegalArgumentException {
        // quick check
        SessionInfo sessionInfo = new SessionInfo(sessionId, mSessionInfo.mMarketplaceId);
        mReadWriteLock.writeLock().lock();
        try {
            // define there is a new session
            if (!mSessionInfo.equals(sessionInfo)) {
                this.mSessionInfo = sessionInfo;
                // A new session clears the repository and refills it with defaults for every
                // registered weblab.
                refreshRepository(false, false);
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    @Override
    public boolean update() throws MobileWeblabException {
        return updateImpl();
    }

    /**
     * Being synchronized, at most one update is queued at a time, and callers during an update get
     * the same Future back.
     */
    public synchronized Future<Boolean> updateAsync() {
        // there is a pending job
        if (mUpdateTask != null && !mUpdateTask.isDone()) {
            // log it under test only here to avoid calculation of parameters for release
            if (TestUtils.isUnderTest()) {
                Log.d(LOG_TAG, String.format(Locale.US,
                        "updateAsync:already in flight - parameters: directedId=%s, sessionId=%s, marketplaceId=%s ",
                        this.mCustomerInfo.mDirectedId,
                        this.mSessionInfo.mSessionId,
                        this.mSessionInfo.mMarketplaceId));
            }
            return mUpdateTask;
        }
        // log it under test only here to avoid calculation of parameters for release
        if (TestUtils.isUnderTest()) {
            Log.d(LOG_TAG, String.format(Locale.US,
                    "updateAsync:enqueued - parameters: directedId=%s, sessionId=%s, marketplaceId=%s ",
                    this.mCustomerInfo.mDirectedId,
                    this.mSessionInfo.mSessionId,
                    this.mSessionInfo.mMarketplaceId));
        }
        // send it in queue to start it in order
        mUpdateTask =  mExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return updateImpl();
            }});

        return mUpdateTask;
    }

    /**
     * Fetches treatment assignments for all registered weblabs and stores them,
     * repeating while new weblabs get registered during the request.
     *
     * @return true when finished
     * @throws MobileWeblabException
     */
    public final boolean updateImpl() throws MobileWeblabException {
            // log it under test only here to avoid calculation of parameters for release
            if (TestUtils.isUnderTest()) {
                Log.d(LOG_TAG, String.format(Locale.US,
                            "updateImpl:start - parameters: directedId=%s, sessionId=%s, marketplaceId=%s ",
                            this.mCustomerInfo.mDirectedId,
                            this.mSessionInfo.mSessionId,
                            this.mSessionInfo.mMarketplaceId));
            }
            // The session is taken once, so every round of this update uses the same one. If
            // setSessionId changes it meanwhile, pushAll discards the results.
            mReadWriteLock.readLock().lock();
            SessionInfo sessionInfo = null;
            try {
                // get copy on small portion due to initiation with client
                sessionInfo = this.mSessionInfo;
            } finally {
                mReadWriteLock.readLock().unlock();
            }

            boolean isContain = true;
            final Set<String> idsToUpdate = new HashSet<String>();
            // If weblabs are registered while a request is in flight, the count differs afterwards
            // and another round fetches the enlarged set.
            do {
                final int weblabsCount = ((MobileWeblabClientAttributes) this.mClientAttributes)
                                            .getWeblabs().size();
                // A new CustomerInfo is built each round, so a setDirectedId during the request
                // does not alter the info sent with it.
                final CustomerInfo customerInfo = new CustomerInfo(this.mCustomerInfo
                                                                        .mDirectedId);
                this.pushAll(sessionInfo, customerInfo,
                        mProxy.getTreatmentAssignments(sessionInfo, customerInfo,
                                ((MobileWeblabClientAttributes) this.mClientAttributes).getWeblabs().keySet())
                                .mTreatmentAssignments);
                isContain = weblabsCount
                        == ((MobileWeblabClientAttributes) this.mClientAttributes)
                                .getWeblabs().size();
            } while (isContain == false);
            // log it under test only here to avoid calculation of parameters for release
            if (TestUtils.isUnderTest()) {
                  Log.d(LOG_TAG,"updateImpl:end");
            }

            return true;
    }

    /**
     * Refresh repository before adding newly requested data.
     *
     * @param leaveOldValues if true leaves old
     * @param validateByOriginalTTL if true the repository is cleared
     */
    public final void refreshRepository(final boolean leaveOldValues,
                                        final boolean validateByOriginalTTL) {
        // The full map is built before any clear, because kept values are read from the repository
        // and the clear would drop them. Each registered weblab ends up with either its cached
        // assignment or a fresh default.
        final Map<String, TreatmentAssignment> treatments = new HashMap<String, TreatmentAssignment>();
        for (Map.Entry<String, String> entry : ((MobileWeblabClientAttributes) this.mClientAttributes)
                                                                               .getWeblabs()
                                                                               .entrySet()) {
            // check data in repository
            if (((Repository) mRepository).mTreatments.containsKey(entry.getKey()) && leaveOldValues) {
                // get old value
                TreatmentAssignment treatment = ((Repository) mRepository).getTreatmentAssignment(entry.getKey());
                // A kept assignment restarts its keep-in-cache time at now, so refreshing resets
                // its age in the cache.
                treatment.mKeepInCacheDateInMillis =
                        Calendar.getInstance().getTimeInMillis();
                treatments.put(entry.getKey(), treatment);
            } else {
                // create new default
                treatments.put(entry.getKey(),
                               createDefaultTreatment(entry.getKey(), entry.getValue()));
            }
        }
        // Both branches clear. With leaveOldValues and validateByOriginalTTL both true, the kept
        // assignments are still pushed back after the clear, carrying the reset keep-in-cache
        // time.
        if (validateByOriginalTTL) {
            ((Repository) mRepository).clear();
        } else if (!leaveOldValues) {
            // clear repository
            ((Repository) mRepository).clear();
        }
        // set session info and app version
        Repository repository = (Repository) mRepository;
        // The session and app version are checked only after the clear, so a failure here leaves
        // the repository emptied and without the new entries.
        if (mSessionInfo == null) {
            throw new IllegalArgumentException("info can't be null");
        }
        repository.mSessionInfo = mSessionInfo;
        String applicationVersion = ((MobileWeblabClientAttributes) this.mClientAttributes).mAppVersion;
        if (applicationVersion == null || applicationVersion.isEmpty()) {
            throw new IllegalArgumentException("applicationVersion can't be null nor empty");
        }
        repository.mApplicationVersion = applicationVersion;

        // push all
        ((Repository) mRepository).pushAll(treatments, mCustomerInfo);
    }

    /**
     * Creates policy based on configuration
     *
     * @param policy enum value
     * @param ttl parameters of the policy
     * @return Policy
     */
    private ICachePolicy createPolicy(final MobileWeblabCachePolicyType policy,
                                      final Interval ttl) {
        ICachePolicy retValue = null;
        // ttl is used only by ON_FIRST. A null policy throws NullPointerException at the switch.
        switch(policy) {
            case AUTO:
                retValue = new AutoPolicy();
                break;
            case DISABLED:
                retValue = new DisabledPolicy();
                break;
            case ON_FIRST:
                retValue = new OnFirstPolicy(ttl);
                break;
            default:
                throw new UnsupportedOperationException(policy + " is not supported");
        }
        return retValue;
    }
}
