/*
 * Builds the process-wide media stack and hands out its parts once they are ready. initialize()
 * waits for app-start dependencies and then resolves an ordered list of renderer schemes. It
 * assembles the dependency graph from its modules and copies what it provides into public fields,
 * the shared context and several static holders. After that it initializes schemes, components,
 * DRM, the playback support evaluator, HTTP clients and optional SDKs, and it queues native
 * library loading in the background. Most getters block on mInitializationLatch, which
 * initialize() completes only after all of that. Reporting of load metrics and an optional
 * renderer scheme transition run afterwards on their own executors.
 */
package com.amazon.avod.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;

import com.amazon.autobahntraceroute.AutobahnTracerouteModule_Dagger;
import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.guice.ContentModule_Dagger;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.DynamicManifestContentStore;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.MemoryBackedContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.download.PlaybackDownloadExecutorFactory;
import com.amazon.avod.media.download.DownloadModule_Dagger;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.DrmModule_Dagger;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.aloysius.AloysiusInitializer;
import com.amazon.avod.media.contentcache.ContentCachingModule_Dagger;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.internal.OkHttpClientFactory;
import com.amazon.avod.media.downloadservice.internal.QAHttpRequestThrottlingInterceptor;
import com.amazon.avod.media.events.AloysiusReportingExtensions;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.MediaSystemSharedPrefs;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.guice.MediaModule_Dagger;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger;
import com.amazon.avod.media.playback.support.AutoEvalCanaryPolicy;
import com.amazon.avod.media.playback.support.CachingPlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.PlaybackSupportInfo;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.media.service.AVODContentUrlFetcher;
import com.amazon.avod.media.service.PlayerResourcesExternalParamHolder;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.core.PlayerInitializationErrorCode;
import com.amazon.avod.playback.renderer.RendererSchemeResolver;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger;
import com.amazon.avod.playback.smoothstream.SmoothStreamModule_Dagger;
import com.amazon.avod.playerheuristics.PlayerHeuristicsModule_Dagger;
import com.amazon.avod.prs.ClientResourcesAndParams;
import com.amazon.avod.qahooks.PlaybackQAMetric;
import com.amazon.avod.qahooks.PlaybackQASettings;
import com.amazon.avod.qahooks.QALog;
import com.amazon.avod.qos.QoSModule_Dagger;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.smoothstream.DashModule_Dagger;
import com.amazon.avod.sonarclientsdk.SonarClientSDK;
import com.amazon.avod.sonarclientsdk.config.SonarConfigInterface;
import com.amazon.avod.sonarclientsdk.platform.PlatformContext;
import com.amazon.avod.sonarclientsdk.platform.SonarModule_Dagger;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.threading.internal.ProfiledThreadPoolExecutor;
import com.amazon.avod.upscaler.UpscalerConfig;
import com.amazon.avod.upscaler.UpscalerUtils;
import com.amazon.avod.util.AppStartConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry point to the Media System.
 */
public class MediaSystem extends ReentrantInitializer {
    /**
     * Gates the blocking getters. It is started inside initialize() after the dependency waits,
     * and it is completed only after every initialization step has returned without throwing.
     */
    public final InitializationLatch mInitializationLatch;
    /**
     * Memoized, so the first get() fetches CachingPlaybackSupportEvaluator.getInstance() and every
     * later get() returns that same object. initialize() and the published
     * PlayerResourcesExternalParamHolder therefore share one evaluator.
     */
    public final Supplier<CachingPlaybackSupportEvaluator> mPlaybackSupportEvaluator;

    //CHECKSTYLE:OFF
    public Context mContext;
    /**
     * Assigned in initialize() from the graph's DRM provider. get() is called on it only during
     * the DRM step, not when it is stored.
     */
    public Provider<BaseDrmSystem> mBaseDrmSystem;
    /**
     * Filled in initialize() with the app context, the device identity and the screen size. The
     * same object is then passed to each renderer scheme's initialize().
     */
    public MediaSystemSharedContext mSharedContext;
    /**
     * Provides the media components that initialize() iterates and initializes one by one, in the
     * set's iteration order.
     */
    public Provider<Set<MediaComponent>> mComponentProvider;
    /**
     * Holds the concrete graph built in initialize(). The getters cast it back to
     * DaggerMediaSystem_MediaSystemComponent to reach providers that this interface does not
     * expose, so they depend on initialize() having run first.
     */
    public MediaSystemComponent mMediaSystemComponent;
    /**
     * The five module-provided native libraries. Renderer scheme libraries are kept out of this
     * set and joined with it only when loading is queued.
     */
    public Set<LoadableNativeLibrary> mLibraries;
    /**
     * Must be assigned before initialize(). The first-start path waits on it, and it is
     * null-checked before it is copied into the shared context.
     */
    public DeviceIdentity mDeviceIdentity;
    public FileSystem mFileSystem;
    public EventReporterFactory mEventReporterFactory;
    public MediaProfiler mProfiler;
    public RendererSchemeController mRendererSchemeController;
    /**
     * Passed to the Sonar platform context and read only when the Sonar SDK is enabled.
     */
    public String mPlayerName;
    /**
     * Read only once, during the DRM step, where the supplied persistence object is handed to the
     * DRM system's initialize().
     */
    public Supplier<DrmPersistence> mDrmPersistence;
    /**
     * Must be assigned before initialize(). It is used to build the adaptive streaming module,
     * published to two static holders, and queried once on a background thread to prefetch the
     * identifier.
     */
    public AdvertisingIdCollector mAdvertisingIdCollector;
    public PlaybackMediaEventReporters.Factory mPlaybackMediaEventReportersFactory;
    public AloysiusInitializer mAloysiusInitializer;
    public SonarClientSDK mSonarClientSDK;
    public SonarConfigInterface mSonarConfig;
    public String mPlayerSdkVersion;
    /**
     * Passed both to the scheme resolver and to each scheme's initialize(), so overrides affect
     * both which schemes are chosen and how each one is set up.
     */
    public RendererSchemeOverrides mRendererSchemeOverrides;
    public PlaybackNativeLibrariesLoader mLibrariesLoader;
    // Set during initialization
    public ImmutableList<RendererScheme> mRendererSchemeOrderedList;
    /**
     * The resolver's description of how it reached the scheme list. It is reported as an event
     * field and stored in the load metric under "resPath".
     */
    public String mResolutionChain;
    //CHECKSTYLE:ON

    /**
     * Returns you a PlaybackDownloadExecutorFactory from MediaSystem, that in turn can be used to create Playback
     * Download Executor
     */
    public PlaybackDownloadExecutorFactory getPlaybackDownloadExecutorFactory() {
        // Blocks until initialize() completes, because the cast and the provider reads below need
        // the graph that initialize() builds.
        mInitializationLatch.waitOnInitializationUninterruptibly();

        final DaggerMediaSystem_MediaSystemComponent component = (DaggerMediaSystem_MediaSystemComponent) mMediaSystemComponent;
        final BaseDrmSystem drmSystem = component.provideBaseDrmSystemProvider.get();
        final ContentModule_Dagger contentModule = component.contentModule_Dagger;
        final MemoryBackedContentStore memoryStore = component.provideMemoryBackedComponentContentStoreProvider.get();
        final FileBackedContentStore fileStore = component.provideFileBackedComponentContentStoreProvider.get();
        final DynamicManifestContentStore manifestStore = component.provideManifestComponentContentStoreProvider.get();
        // The composite store layers the memory-backed, file-backed and dynamic manifest stores.
        // The content module then wraps it before the null check enforces the non-null contract of
        // a provides method.
        final ContentStore contentStore = contentModule.provideContentStore(
                new CompositeSmoothStreamingContentStore(memoryStore, fileStore, manifestStore));
        Objects.requireNonNull(contentStore, "Cannot return null from a non-@Nullable @Provides method");
        final ContentSessionFactory contentSessionFactory = component.provideContentSessionFactoryProvider.get();
        final QoSEventManagerFactory qosEventManagerFactory = component.qoSEventManagerFactoryProvider.get();
        final MediaModule_Dagger mediaModule = component.mediaModule_Dagger;
        final MediaProfiler profiler = component.provideMediaProfilerProvider.get();
        final PlaybackSupportEvaluator evaluator = component.providePlaybackSupportEvaluatorProvider.get();
        final AdvertisingIdCollector advertisingIdCollector = component.provideAdIdProvider.get();
        final QOSCommunicationService qosCommunicationService = component.provideQOSCommunicationServiceProvider.get();
        // The content URL fetcher is assembled by hand from four graph-provided dependencies and
        // passed through the media module in the same way as the content store.
        final ContentUrlFetcher contentUrlFetcher = mediaModule.provideContentUrlFetcher(
                new AVODContentUrlFetcher(profiler, evaluator, advertisingIdCollector, qosCommunicationService));
        Objects.requireNonNull(contentUrlFetcher, "Cannot return null from a non-@Nullable @Provides method");
        final RendererSchemeController rendererSchemeController = component.rendererSchemeControllerProvider.get();
        // Each call builds a new composite store, a new URL fetcher and a new factory. Whether the
        // provider-supplied pieces are shared across calls depends on how the graph scopes them.
        return new PlaybackDownloadExecutorFactory(drmSystem, contentStore, contentSessionFactory,
                qosEventManagerFactory, contentUrlFetcher, rendererSchemeController);
    }

    /**
     * Returns you a VideoCacheManager from MediaSystem
     */
    public VideoCacheManager getVideoCacheManager() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        // Waits for initialization, then reads the cache manager straight from the concrete graph,
        // since the MediaSystemComponent interface does not expose it.
        return ((DaggerMediaSystem_MediaSystemComponent) mMediaSystemComponent).provideCacheManagerProvider.get();
    }

    public SonarClientSDK getSonarClientSDK() {
        // The SDK object is assigned during initialize() whether or not Sonar is enabled. It has
        // had initialize() called on it only when the Sonar config reports it as enabled.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mSonarClientSDK;
    }

    public static class MediaSystemComponentFactory {
    }

    /** Static nested holder class to enforce lazy instantiation */
    public static class Holder {
        /**
         * Created when Holder is first touched, which is the first call to getInstance(). The
         * field is volatile, so a later reassignment becomes visible to all threads.
         */
        public static volatile MediaSystem sInstance = new MediaSystem();

        private Holder() {
        }
    }

    /**
     * The media system's object graph, built by initialize().
     */
    public interface MediaSystemComponent {
        /**
         * Each accessor here is called by initialize() on the concrete graph. The event reporter
         * factory and the media event reporters factory are copied into fields from them.
         */
        Context getContext();

        EventReporterFactory getEventReporterFactory();

        PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory();
    }

    /**
     * @return the process-wide media system
     */
    public static MediaSystem getInstance() {
        return Holder.sInstance;
    }

    /**
     * Blocks, ignoring interrupts, until initialize() has completed.
     */
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    public RendererSchemeController getRendererSchemeController() {
        // Blocks until initialize() completes. Before that point the controller has not received
        // its scheme list.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mRendererSchemeController;
    }

    public PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory() {
        // Blocks until initialize() completes, since the factory is assigned partway through
        // initialize().
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mPlaybackMediaEventReportersFactory;
    }

    /**
     * Does not wait: the identity is a dependency set before initialize(), and the media
     * components that initialize() starts already read it.
     */
    public DeviceIdentity getDeviceIdentity() {
        return mDeviceIdentity;
    }

    public static class LoadReporterFactory {
    }

    /**
     * Constructs a MediaSystem.
     */
    public MediaSystem() {
        // The latch name is the runtime simple class name plus ":Initialization", so a plain
        // MediaSystem gives "MediaSystem:Initialization". The shared watchdog singleton is passed
        // in with it.
        mInitializationLatch = new InitializationLatch(
                String.format(Locale.US, "%s:%s", this.getClass().getSimpleName(), "Initialization"),
                Watchdog.SingletonHolder.INSTANCE);
        // Memoizing the supplier defers the singleton lookup until the first get() and fixes the
        // result for every later call.
        mPlaybackSupportEvaluator = Suppliers.memoize(new Supplier<CachingPlaybackSupportEvaluator>() {
            @Override
            public CachingPlaybackSupportEvaluator get() {
                return CachingPlaybackSupportEvaluator.getInstance();
            }
        });
    }

    /* *************************************************************************
     * Initialization
     * *********************************************************************** */

    @Override
    public void initialize() throws InitializationException {
        // Fails fast when no context was assigned, before any waiting or latch work happens.
        Objects.requireNonNull(mContext);
        
        // Taken before the dependency waits, so the reported initialization time includes time
        // spent waiting for the device identity and for the config fetch.
        final long dependencyStartTimeMs = SystemClock.elapsedRealtime();

        // On the first start, wait for the device identity to be initialized
        final AppStartConfig appStartConfig = AppStartConfig.SingletonHolder.INSTANCE;
        // The identity wait happens only when both whichConfig values are true.
        if (appStartConfig.whichConfig(true).getValue()
                && appStartConfig.whichConfig(false).getValue()) {
            final TraceKey trace =
                    Profiler.beginTrace(Profiler.TraceLevel.INFO, "MediaSystem:FirstStartWaitForDependencies");
            mDeviceIdentity.waitOnInitialized();
            Profiler.endTrace(trace);
        }

        // When no server config fetch has succeeded yet, the thread blocks, ignoring interrupts,
        // until the fetch-complete signal arrives. This happens before the latch is started.
        if (!appStartConfig.mMadeSuccessfulServerConfigFetch.getValue()) {
            // wait till the first successful config fetch has happened
            Uninterruptibles.awaitUninterruptibly(appStartConfig.mAwaitSuccessfulConfig);
        }

        // The latch is started with a 180-second limit only after both dependency waits, so time
        // spent in those waits falls outside this window.
        mInitializationLatch.start(180L, TimeUnit.SECONDS);

        final MediaSystemSharedPrefs sharedPrefs = MediaSystemSharedPrefs.SingletonHolder.INSTANCE;
        Preconditions.checkNotNull(mContext, "context");
        final SharedPreferences sharedPreferences =
                mContext.getSharedPreferences("MediaSystemSharedPrefs", Context.MODE_PRIVATE);
        Preconditions.checkNotNull(sharedPreferences, "sharedPreferences");
        // The preferences are installed on the shared singleton before it is handed to the
        // renderer scheme controller further down, which receives this same singleton.
        sharedPrefs.mSharedPreferences = sharedPreferences;

        mInitializationLatch.updateProgress("ResolveRendererScheme");

        final RendererSchemeResolver rendererSchemeResolver = new RendererSchemeResolver();

        try {
            // Produces the ordered scheme list. The first entry is later used as the DRM reset
            // observer and as the source of the capability detector, so the rest of initialize()
            // assumes the list has at least one scheme.
            mRendererSchemeOrderedList = rendererSchemeResolver.resolveSchemes(mContext,
                    mDeviceIdentity,
                    mRendererSchemeOverrides);
        } catch (final MediaException ex) {
            // A config flag decides how a resolution failure surfaces. It becomes either a checked
            // InitializationException with NO_SUPPORTED_RENDERER_SCHEMES or an unchecked
            // IllegalStateException. Both keep the MediaException as the cause.
            if (RendererSchemeResolverConfig.getInstance().shouldThrowInitializationExceptionInsteadOfISE()) {
                throw new InitializationException(PlayerInitializationErrorCode.NO_SUPPORTED_RENDERER_SCHEMES,
                        "Failed to resolve renderer scheme", ex);
            } else {
                throw new IllegalStateException("Failed to resolve renderer scheme", ex);
            }
        }

        // Read after resolveSchemes so that it reflects this resolution. It is kept for the
        // background load report.
        mResolutionChain = rendererSchemeResolver.getResolutionChain();

        mInitializationLatch.updateProgress("CreateComponent");
        new MediaSystemComponentFactory();
        final AdvertisingIdCollector advertisingIdCollector = mAdvertisingIdCollector;
        final DaggerMediaSystem_MediaSystemComponent.Builder builder =
                new DaggerMediaSystem_MediaSystemComponent.Builder();
        // The adaptive streaming module needs the advertising identifier collector, so it is
        // always built explicitly. Each of the other modules is created with its no-argument
        // constructor when the builder has none.
        builder.adaptiveStreamingModule_Dagger = new AdaptiveStreamingModule_Dagger(advertisingIdCollector);
        if (builder.mediaModule_Dagger == null) {
            builder.mediaModule_Dagger = new MediaModule_Dagger();
        }
        if (builder.mediaEventModule_Dagger == null) {
            builder.mediaEventModule_Dagger = new MediaEventModule_Dagger();
        }
        if (builder.aloysiusReporterModule_Dagger == null) {
            builder.aloysiusReporterModule_Dagger = new AloysiusReporterModule_Dagger();
        }
        if (builder.qoSModule_Dagger == null) {
            builder.qoSModule_Dagger = new QoSModule_Dagger();
        }
        if (builder.adaptiveStreamingModule_Dagger == null) {
            throw new IllegalStateException(AdaptiveStreamingModule_Dagger.class.getCanonicalName() + " must be set");
        }
        if (builder.contentModule_Dagger == null) {
            builder.contentModule_Dagger = new ContentModule_Dagger();
        }
        if (builder.drmModule_Dagger == null) {
            builder.drmModule_Dagger = new DrmModule_Dagger();
        }
        if (builder.contentCachingModule_Dagger == null) {
            builder.contentCachingModule_Dagger = new ContentCachingModule_Dagger();
        }
        if (builder.adEnabledVideoModule_Dagger == null) {
            builder.adEnabledVideoModule_Dagger = new AdEnabledVideoModule_Dagger();
        }
        if (builder.dashModule_Dagger == null) {
            builder.dashModule_Dagger = new DashModule_Dagger();
        }
        if (builder.smoothStreamModule_Dagger == null) {
            builder.smoothStreamModule_Dagger = new SmoothStreamModule_Dagger();
        }
        if (builder.playerHeuristicsModule_Dagger == null) {
            builder.playerHeuristicsModule_Dagger = new PlayerHeuristicsModule_Dagger();
        }
        if (builder.autobahnTracerouteModule_Dagger == null) {
            builder.autobahnTracerouteModule_Dagger = new AutobahnTracerouteModule_Dagger();
        }
        if (builder.sonarModule_Dagger == null) {
            builder.sonarModule_Dagger = new SonarModule_Dagger();
        }
        if (builder.downloadModule_Dagger == null) {
            builder.downloadModule_Dagger = new DownloadModule_Dagger();
        }
        // Building the graph from the filled builder. Nothing is read from the providers until
        // after mMediaSystemComponent is assigned.
        final DaggerMediaSystem_MediaSystemComponent component = new DaggerMediaSystem_MediaSystemComponent(builder);
        mMediaSystemComponent = component;

        mInitializationLatch.updateProgress("InjectMembers");

        final MediaSystemSharedContext sharedContext = component.mediaSystemSharedContextProvider.get();
        mSharedContext = sharedContext;
        // Throws IllegalStateException when the shared context already carries an app context,
        // which is how a repeated initialize() is rejected.
        Preconditions.checkState(sharedContext.mAppContext == null, "Initialize should only be called once.");
        sharedContext.mAppContext = mContext;
        Preconditions.checkNotNull(mDeviceIdentity, "deviceIdentity");
        sharedContext.mDeviceIdentity = mDeviceIdentity;

        // Determine the screen dimensions from the default display, landscape oriented.
        final DeviceConfiguration deviceConfiguration = sharedContext.mDeviceConfig;
        // The larger side is stored as the width. A 1080x1920 portrait display therefore gives
        // width 1920 and height 1080.
        final Display display = ((DisplayManager) sharedContext.mAppContext.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY);
        final int width = display.getWidth();
        final int height = display.getHeight();
        if (width > height) {
            deviceConfiguration.mScreenWidth = width;
            deviceConfiguration.mScreenHeight = height;
        } else {
            deviceConfiguration.mScreenWidth = height;
            deviceConfiguration.mScreenHeight = width;
        }
        // getRealMetrics is looked up reflectively. When it is found and the call succeeds, its
        // pixel sizes replace the getWidth/getHeight values using the same larger-side-as-width
        // rule. Any failure is logged and leaves the earlier values in place.
        final DisplayMetrics realMetrics = new DisplayMetrics();
        Method getRealMetricsMethod;
        try {
            getRealMetricsMethod = display.getClass().getMethod("getRealMetrics", DisplayMetrics.class);
        } catch (SecurityException | NoSuchMethodException e) {
            DLog.exceptionf(e, "Could not get %s method using reflection", "getRealMetrics");
            getRealMetricsMethod = null;
        }
        if (getRealMetricsMethod != null) {
            try {
                getRealMetricsMethod.invoke(display, realMetrics);
                final int widthPixels = realMetrics.widthPixels;
                final int heightPixels = realMetrics.heightPixels;
                if (widthPixels > heightPixels) {
                    deviceConfiguration.mScreenWidth = widthPixels;
                    deviceConfiguration.mScreenHeight = heightPixels;
                } else {
                    deviceConfiguration.mScreenWidth = heightPixels;
                    deviceConfiguration.mScreenHeight = widthPixels;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                DLog.exceptionf(e, "Could not invoke %s method using reflection", "getRealMetrics");
            }
        }
        // The logged values are whichever sizes won above: the real metrics when the reflective
        // call succeeded, otherwise the display's reported size.
        DLog.logf("DeviceConfiguration Width=%d, Height=%d", deviceConfiguration.mScreenWidth,
                deviceConfiguration.mScreenHeight);

        // Stores the provider itself, not an instance. The DRM system is fetched from it only
        // later, during the DRM step.
        mBaseDrmSystem = component.provideBaseDrmSystemProvider;

        mEventReporterFactory = component.getEventReporterFactory();

        mLibrariesLoader = component.playbackNativeLibrariesLoaderProvider.get();

        // A new AndroidPlatform is passed through the media module, which returns the file system.
        // The null check enforces the module's non-null contract.
        final FileSystem fileSystem = component.mediaModule_Dagger.provideFileSystem(new AndroidPlatform());
        Objects.requireNonNull(fileSystem, "Cannot return null from a non-@Nullable @Provides method");
        mFileSystem = fileSystem;

        mProfiler = component.provideMediaProfilerProvider.get();

        final LoadableNativeLibrary memoryAllocatorLibrary =
                component.contentModule_Dagger.providesMemoryAllocatorNativeLibrary();
        Objects.requireNonNull(memoryAllocatorLibrary, "Cannot return null from a non-@Nullable @Provides method");
        final LoadableNativeLibrary dashLibrary = component.dashModule_Dagger.provideDashNativeLibrary();
        Objects.requireNonNull(dashLibrary, "Cannot return null from a non-@Nullable @Provides method");
        final LoadableNativeLibrary smoothStreamLibrary =
                component.smoothStreamModule_Dagger.provideSmoothStreamNativeLibrary();
        Objects.requireNonNull(smoothStreamLibrary, "Cannot return null from a non-@Nullable @Provides method");
        final LoadableNativeLibrary playerHeuristicsLibrary =
                component.playerHeuristicsModule_Dagger.providePlayerHeuristicsNativeLibrary();
        Objects.requireNonNull(playerHeuristicsLibrary, "Cannot return null from a non-@Nullable @Provides method");
        final LoadableNativeLibrary autobahnTracerouteLibrary =
                component.autobahnTracerouteModule_Dagger.provideAutobahnTracerouteNativeLibrary();
        Objects.requireNonNull(autobahnTracerouteLibrary, "Cannot return null from a non-@Nullable @Provides method");

        // ImmutableSet keeps these five libraries in insertion order and drops duplicates.
        final Set<LoadableNativeLibrary> nativeLibraries =
                ImmutableSet.of(
                        memoryAllocatorLibrary,
                        dashLibrary,
                        smoothStreamLibrary,
                        playerHeuristicsLibrary,
                        autobahnTracerouteLibrary
                );

        mLibraries = nativeLibraries;

        mRendererSchemeController = component.rendererSchemeControllerProvider.get();

        // Assigned here, while the matching getter blocks until complete() is called.
        mPlaybackMediaEventReportersFactory = component.getPlaybackMediaEventReportersFactory();

        // Aloysius is wired with the bootstrap loader, the event dispatcher and the event queue
        // from the graph. It is initialized only after every media component.
        mAloysiusInitializer = new AloysiusInitializer(component.provideAppBootstrapLoaderProvider.get(),
                component.provideMediaEventDispatcherProvider.get(),
                component.provideMediaEventQueueProvider.get());

        mSonarClientSDK = component.provideSonarSDKProvider.get();
        mSonarConfig = component.provideSonarSDKConfigProvider.get();
        // Stores the provider, so the component set is built only when it is read during the
        // component loop.
        mComponentProvider = component.setOfMediaComponentProvider;

        // Initialize the renderer scheme controller with the list of schemes that will be used
        // during this MediaSystem session.
        mRendererSchemeController.initialize(mRendererSchemeOrderedList,
                sharedPrefs,
                RendererSchemeResolverConfig.getInstance(),
                AutoEvalCanaryPolicy.getInstance(),
                mContext);

        // Every scheme is initialized, in resolved order, with the shared context, profiler, file
        // system, library loader and overrides. This completes before their native libraries are
        // collected.
        mInitializationLatch.updateProgress("InitializeRendererSchemes");
        for (final RendererScheme rendererScheme: mRendererSchemeOrderedList) {
            rendererScheme.initialize(
                    mSharedContext,
                    mProfiler,
                    mFileSystem,
                    mLibrariesLoader,
                    mRendererSchemeOverrides);
        }

        mInitializationLatch.updateProgress("LoadLibrariesAsync");

        // A HashSet merges the libraries of all schemes, so a library shared by several schemes
        // appears only once.
        final Set<LoadableNativeLibrary> rendererSchemeLibraries = new HashSet<>();
        for (final RendererScheme rendererScheme : mRendererSchemeOrderedList) {
            rendererSchemeLibraries.addAll(rendererScheme.getNativeLibraries());
        }

        // Load the media system and renderer scheme libraries on the loader's executor
        final PlaybackNativeLibrariesLoader librariesLoader = mLibrariesLoader;
        // Sets.union yields a view joining the module libraries with the scheme libraries. Loading
        // runs on the loader's executor, so initialize() does not wait for the libraries to finish
        // loading.
        final Set<LoadableNativeLibrary> allLibraries = Sets.union(mLibraries, rendererSchemeLibraries);
        final DeviceIdentity deviceIdentity = mDeviceIdentity;
        final boolean shouldDirectLoadNativeLibraries =
                RendererSchemeResolverConfig.getInstance().shouldDirectLoadNativeLibraries();
        librariesLoader.mExecutor.execute(() -> librariesLoader.loadNativeLibraries(
                allLibraries, deviceIdentity, shouldDirectLoadNativeLibraries));

        mInitializationLatch.updateProgress("InitializeComponents_GetComponents");
        // Each component is initialized on this thread in the set's iteration order. An exception
        // from any component ends initialize() before the latch is completed.
        final Set<MediaComponent> components = mComponentProvider.get();
        mInitializationLatch.updateProgress("InitializeComponents_MainLoop");
        for (final MediaComponent mediaComponent : components) {
            DLog.logf("Initializing media component %s", mediaComponent.getClass().getSimpleName());
            mediaComponent.initialize();
        }

        mAloysiusInitializer.initialize();

        mInitializationLatch.updateProgress("InitializeComponents_advertisingIdCollector");

        // The collector and its timeout are assigned to the static holder before the holder's
        // latch is counted down, so anything released by that count-down finds both already set.
        final long adIdTimeoutMillis = AdsConfig.getInstance().getGPAIDFetchTimeOut().getTotalMilliseconds();
        ClientResourcesAndParams.ClientResourcesExternalParamHolder.mAdsIdCollector = mAdvertisingIdCollector;
        ClientResourcesAndParams.ClientResourcesExternalParamHolder.mAdsIdCollectorTimeoutMillis = adIdTimeoutMillis;
        ClientResourcesAndParams.ClientResourcesExternalParamHolder.mAdsInitializationLatch.countDown();

        // Prefetch the advertising identifier in the background; the return value is ignored.
        AsyncTask.execute(new Runnable() {
            @Override
            @SuppressFBWarnings(justification = "https://tracker.example/issues/1", value = "RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT")
            public void run() {
                // Runs on the AsyncTask pool with the configured fetch timeout. It only warms the
                // collector and keeps no result.
                mAdvertisingIdCollector.get(AdsConfig.getInstance().getGPAIDFetchTimeOut().getTotalMilliseconds(),
                        false);
            }
        });

        mInitializationLatch.updateProgress("InitializeComponents_DRM");

        final BaseDrmSystem drmSystem = mBaseDrmSystem.get();
        // Registers the first resolved scheme for DRM resets before initialize() is called on the
        // DRM system. An empty scheme list would throw at this get(0).
        drmSystem.addResetObserver(mRendererSchemeOrderedList.get(0));
        drmSystem.initialize(mDrmPersistence.get());

        mInitializationLatch.updateProgress("InitializeComponents_PlaybackSupportEvaluator");
        // The shared caching evaluator is configured with the graph's configurable evaluator. Only
        // after that is it published to PlayerResourcesExternalParamHolder.
        mPlaybackSupportEvaluator.get().initialize(component
                .provideConfigurablePlaybackSupportEvaluatorProvider
                .get());

        mInitializationLatch.updateProgress("InitializeComponents_PlayerResourcesAndParams");
        final PlaybackSupportEvaluator playbackSupportEvaluator = mPlaybackSupportEvaluator.get();
        Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        // All three holder fields are null-checked and assigned before the holder's latch is
        // counted down, so anything released by it sees the complete set.
        PlayerResourcesExternalParamHolder.mPlaybackSupportEvaluator = playbackSupportEvaluator;
        Preconditions.checkNotNull(mAdvertisingIdCollector, "advertisingIdCollector");
        PlayerResourcesExternalParamHolder.mAdvertisingIdCollector = mAdvertisingIdCollector;
        Preconditions.checkNotNull(mRendererSchemeController, "rendererSchemeController");
        PlayerResourcesExternalParamHolder.mRendererSchemeController = mRendererSchemeController;
        PlayerResourcesExternalParamHolder.mInitializationLatch.countDown();

        mInitializationLatch.updateProgress("InitializeComponents_OkHttpClientFactory");
        final OkHttpClientFactory okHttpClientFactory = OkHttpClientFactory.INSTANCE;
        Preconditions.checkNotNull(mContext, "context");
        // The factory's own latch is completed just below whether or not OkHttp is enabled. When
        // it is disabled, the clients are left unassigned.
        okHttpClientFactory.mInitializationLatch.start(60L, TimeUnit.SECONDS);
        if (okHttpClientFactory.mDownloadServiceConfig.isOkHttpForDownloadServiceEnabled()) {
            final OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
            clientBuilder.connectTimeout(
                    okHttpClientFactory.mDownloadServiceConfig.getHttpConnectionTimeoutMilliseconds(),
                    TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(
                    okHttpClientFactory.mDownloadServiceConfig.getHttpSocketTimeoutMilliseconds(),
                    TimeUnit.MILLISECONDS);
            if (okHttpClientFactory.mDownloadServiceConfig.isHttpResponseCacheEnabled()) {
                // The response cache lives in a named subdirectory of the app cache directory. Its
                // size comes from the configured megabytes converted to bytes.
                clientBuilder.cache(new Cache(new File(mContext.getCacheDir(), "DownloadServiceHttpResponseCache"),
                        DataUnit.MEGABYTES.toBytes(
                                okHttpClientFactory.mDownloadServiceConfig.getHttpResponseCacheSizeMB())));
            }
            if (PlaybackQASettings.SingletonHolder.INSTANCE.isPlaybackQAHooksEnabled()) {
                clientBuilder.addInterceptor(new QAHttpRequestThrottlingInterceptor());
            }
            okHttpClientFactory.mClient = clientBuilder.build();
            // The no-redirect client is derived from the main client with newBuilder(), so it
            // keeps the same timeouts, cache and QA interceptor and differs only by not following
            // redirects.
            okHttpClientFactory.mNoRedirectClient =
                    okHttpClientFactory.mClient.newBuilder().followRedirects(false).build();
        }
        okHttpClientFactory.mInitializationLatch.complete();

        // The Sonar SDK is initialized only when its config is enabled. Its platform context
        // combines the app context, the cache manager, the player name and three identity values.
        if (mSonarConfig.isSonarSdkEnabled()) {
            mInitializationLatch.updateProgress("InitializeComponents_SonarClientSDK");
            final PlatformContext platformContext =
                    new PlatformContext(
                            mContext,
                            component.provideCacheManagerProvider.get(),
                            mPlayerName,
                            mDeviceIdentity.getDeviceTypeId(),
                            mDeviceIdentity.getDeviceId(),
                            mDeviceIdentity.getAppVersionName());
            mSonarClientSDK.initialize(platformContext);
        }

        // Pre-initialize the upscaler when the software renderer scheme is in use.
        Boolean shouldPreInitUpscaler = UpscalerConfig.getInstance().isUpscalerEnabled()
                && UpscalerConfig.getInstance().shouldPreInitializeUpscaler()
                && (mRendererSchemeController.getRendererScheme(null, null).getSchemeType() ==
                RendererSchemeType.MEDIACODEC_SOFTWAREPLAYREADY);

        if (shouldPreInitUpscaler) {
            mInitializationLatch.updateProgress("InitializeComponents_Upscaler");
            UpscalerUtils.getInstance().getUpscalerInstance(mContext);
        }

        // From here the blocking getters return. The steps that follow only report results or
        // start background work.
        mInitializationLatch.complete();

        // The reported duration runs from the start of initialize(), dependency waits included, up
        // to just after complete().
        Profiler.reportTimerMetric(new SimpleTimerMetric(
                "MediaSystem:Initialization", dependencyStartTimeMs,
                SystemClock.elapsedRealtime() - dependencyStartTimeMs));

        // Create final variable for use in anonymous inner class
        final Context executorContext = mContext;

        // In the background, report the result of the initialization
        final ThreadPoolExecutor loadEvalExecutor = ExecutorBuilder.newBuilderFor(this, "handleInitializationResult")
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG).build();
        ((ProfiledThreadPoolExecutor) loadEvalExecutor).execute(new Runnable() {
            public void run() {
                final Context context = executorContext;
                // Without an event reporter factory the task logs an error and returns, so no
                // metric or counter is produced.
                if (mEventReporterFactory == null) {
                    DLog.errorf("Failed to load the event reporter");
                    return;
                }

                final String uuid = UUID.randomUUID().toString();
                // A random UUID suffix gives each initialization report its own standalone
                // reporter name.
                final String eventReporterName = String.format(Locale.US, "MediaSystemInitialization_%s", uuid);
                new LoadReporterFactory();
                final PlaybackEventReporter eventReporter = mEventReporterFactory.newStandaloneEventReporter(eventReporterName);
                final Configuration configuration = context.getResources().getConfiguration();
                final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

                Objects.requireNonNull(eventReporter);
                Objects.requireNonNull(configuration);
                Objects.requireNonNull(displayMetrics);

                // Report anomalies
                if (mRendererSchemeOrderedList != null) {
                    final String resolutionPath = mResolutionChain;
                    Preconditions.checkNotNull(mRendererSchemeOrderedList, "rendererSchemes");
                    // The capability detector below comes from the first scheme, so at least one
                    // scheme is required.
                    Preconditions.checkState(mRendererSchemeOrderedList.size() >= 1, "rendererSchemes must contain one or more schemes");
                    Objects.requireNonNull(resolutionPath);


                    final DeviceCapabilityDetector deviceCapabilityDetector
                        = mRendererSchemeOrderedList.get(0).getCapabilityDetector();
                    final DeviceCapability deviceCapability = deviceCapabilityDetector.getDeviceCapability();
                    // A missing capability is logged, not fatal. The capability fields in the JSON
                    // then fall back to 0 or false.
                    if (deviceCapability == null) {
                        DLog.warnf("Failed to get device capabilities.");
                    }

                    // List of all software, hardware, and fallback renderer schemes chosen
                    final StringBuilder rendererSchemes = new StringBuilder();
                    // Each scheme's simple class name is followed by ";", trailing one included.
                    // The result serves as the metric's second argument, the counter suffix and a
                    // QA value.
                    for (final RendererScheme rendererScheme : mRendererSchemeOrderedList) {
                        rendererSchemes.append(rendererScheme.getClass().getSimpleName()).append(";");
                    }

                    // Set the resolution path as a rexTruncatedEvent anomaly
                    AloysiusReportingExtensions.SingletonHolder.INSTANCE.reportREXTruncatedEvent("ResolutionChain", resolutionPath);

                    final PlaybackSupportInfo playbackSupportInfo = deviceCapabilityDetector.getPlaybackSupportInfo();

                    // Build JSON metric
                    final JSONObject metric = new JSONObject();
                    // A JSONException stops filling at the failing key. The metric is still
                    // reported with the fields added before it.
                    try {
                        metric.put("fp", Build.FINGERPRINT);
                        metric.put("resPath", resolutionPath);
                        metric.put("cores", deviceCapability == null ? 0 : deviceCapability.getNumberOfCores());
                        metric.put("freq", deviceCapability == null ? 0 : deviceCapability.getCoreFrequency());
                        metric.put("neon", deviceCapability == null ? false : deviceCapability.getNeonSupport());
                        metric.put("hwAcc", deviceCapability == null ? false : deviceCapability.getHardwareAcceleration());
                        metric.put("supp", playbackSupportInfo.isPlaybackSupported());
                        metric.put("sust", playbackSupportInfo.isPlaybackSustainable());
                        metric.put("pbkInfo", playbackSupportInfo.name());
                        metric.put("maxBit", deviceCapability == null ? 0 : deviceCapabilityDetector.getHighestSustainableBitrate());
                        metric.put("hw", Build.HARDWARE);
                        metric.put("dpi", displayMetrics.densityDpi);
                        // The font scale is formatted to two decimals in the US locale, so a scale
                        // of 1.0 is sent as "1.00".
                        metric.put("font", String.format(Locale.US, "%.2f", configuration.fontScale));
                    } catch (final JSONException e) {
                        DLog.errorf("Failed to populate JSON object: %s", e);
                    }

                    final String metricString = metric.toString();
                    eventReporter.reportMetric("AppLoad", rendererSchemes.toString(), null, metricString, null);

                    // Local tracking
                    Profiler.incrementCounter(String.format(Locale.US, "%s-%s", "MediaSystem-LoadSuccess", rendererSchemes.toString()));
                    QALog.NO_OP_QALOG.addMetric(PlaybackQAMetric.SUCCESS, true).addMetric(PlaybackQAMetric.RENDERER_SCHEME, rendererSchemes)
                            .send();
                } else {
                    DLog.errorf("Failed to load the playback evaluator");
                }
            }
        });
        loadEvalExecutor.shutdown();

        // The transition task runs only when the config flag is set and the device identity
        // reports a third-party device. It gets this instance and runs on a dedicated executor
        // that is shut down once the task is submitted.
        if (RendererSchemeResolverConfig.getInstance().shouldHandleHardwareToSoftwareRendererSchemeTransition()
                && mDeviceIdentity.isThirdParty()) {
            final ThreadPoolExecutor executor =
                    ExecutorBuilder.newBuilderFor(this, "handleHardwareToSoftwareRendererSchemeTransition")
                                   .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                                   .build();
            ((ProfiledThreadPoolExecutor) executor).execute(new RendererSchemeTransitionTask(this));

            executor.shutdown();
        }
    }
}
