/*
 * Runs two titles through the download queue from end to end: the local server serves one title in
 * full and answers the other with 404. Storage, device, network and downloads are started as the
 * SDK start-up would. The DRM system, content store, session factory, renderer and URL fetcher are
 * reflection proxies. The test polls the manager until each title reaches its final state and
 * reads the records back from disk. It finds the finished title through the player shim, then
 * deletes it and checks that the record, its file and its license are gone.
 */
package com.amazon.avod.userdownload.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.TestStorage;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.readytowatch.ReadyToWatchResult;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.AudioVideoUrlsBuilder;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.PlaybackDownloadExecutorFactory;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRightsWithId;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.NoopDownloadReporter;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.capability.BatteryInfoProvider;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import com.amazon.avod.playback.core.NoOpIdentityShim;
import com.amazon.avod.playback.core.PlayerApplicationComponents;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.userdownload.PVDownloadPlayerShim;
import com.amazon.avod.userdownload.PVDownloadsPlayerShim;
import com.amazon.avod.userdownload.PlaybackDownload;
import com.amazon.avod.userdownload.PlaybackDownloadPlayreadyManager;
import com.amazon.avod.userdownload.PlaybackDownloads;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.PlaybackDownloadFilter;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.rights.NoOpRightsManager;
import com.amazon.video.sdk.download.DownloadEnqueueUserDownload;
import com.amazon.video.sdk.download.DownloadQuality;
import com.amazon.video.sdk.player.ContentConfigData;
import com.amazon.video.sdk.player.VideoType;
import com.google.common.base.Optional;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A title queued through the player SDK's entry point is downloaded, or errored, by the download
 * queue, and its record is kept in the downloads database until it is removed. Only the media
 * engine's content session and DRM system, which are native, are played by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackDownloadQueueTest {
    /**
     * Encryption header that every session reports; it becomes the stored DRM asset id and is the
     * id that deleteLicense is expected to receive.
     */
    private static final String HEADER = "pssh-header";
    /**
     * Filled by the DRM proxy with the first argument of each deleteLicense call.
     */
    private final List<String> mDeletedLicenses = new ArrayList<>();
    /**
     * Set by startDownloads; every helper below reads it, so startDownloads must run first.
     */
    private PlaybackDownloadManager mManager;

    @Test
    public void queuedTitlesEndDownloadedOrErroredAndRemovalDropsRecordFilesAndLicense() throws Exception {
        final MockWebServer server = new MockWebServer();
        // MockWebServer answers requests in the order their responses were enqueued: the first
        // fetch gets 4096 zero bytes, the second gets a 404.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[4096])));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        final Context context = RuntimeEnvironment.getApplication();
        // Every title is fetched from this same URL, so the response a title gets depends only on
        // the order of its fetch.
        startDownloads(context, server.url("/title.mpd").toString());

        final PlaybackDownload ok = enqueue(context, "B00GOOD");
        // The enqueue call returns before the download runs, while the title is still queueing.
        assertEquals(UserDownloadState.QUEUEING, ok.mState);
        assertEquals(UserDownloadState.DOWNLOADED, await("B00GOOD", UserDownloadState.DOWNLOADED).mState);
        // B00FAIL is enqueued only after B00GOOD has finished, so its fetch is the second request
        // and gets the 404.
        enqueue(context, "B00FAIL");
        final PlaybackDownload failed = await("B00FAIL", UserDownloadState.ERROR);
        // The 404 makes openStream throw, the session reports CDN_ERROR, and the record keeps that
        // error's external code.
        assertEquals(Optional.of(ContentException.ContentError.CDN_ERROR.mExternalError), failed.mPersistedErrorCode);

        // Read from the database rather than from the manager, so the checks below cover what was
        // persisted.
        final PlaybackDownload stored = stored("B00GOOD");
        assertEquals(UserDownloadState.DOWNLOADED, stored.mState);
        // Matches the header that the session proxy gives both through onContentMetadataAcquired
        // and through getEncodedEncryptionHeader.
        assertEquals(Optional.of(HEADER), stored.mDrmAssetId);
        assertTrue(stored.isReadyToWatch());
        // The session wrote the full 4096-byte body into the title's storage folder.
        assertEquals(4096, new File(stored.mStoragePath, "video").length());
        assertEquals(UserDownloadState.ERROR, stored("B00FAIL").mState);
        // The player finds the download for offline playback, with the license it is to play with.
        final PVDownloadPlayerShim offline = PVDownloadsPlayerShim.getInstance().getPlayerDownloadManagerProxy()
                .getOfflineDownloadIfPresent("B00GOOD", ImmutableMap.<String, String>of()).get();
        assertTrue(offline.isCompleted());
        // The key id is the one that the DRM proxy returned on acquireLicense and stored in the
        // DRM record.
        assertEquals(Optional.of("key"), offline.getOfflineKeyId());

        mManager.delete(stored, DeletionCause.USER_INITIATED_DETAIL_PAGE_DELETE);
        // Deletion finishes asynchronously; this polls the database up to 100 times, 50 ms apart,
        // about five seconds in all.
        for (int i = 0; i < 100 && stored("B00GOOD") != null; i++) {
            Thread.sleep(50);
        }
        assertEquals(null, stored("B00GOOD"));
        assertFalse(mManager.getDownloadForAsin("B00GOOD", PlaybackDownloadFilter.acceptAll()).isPresent());
        // The file is gone because the content store proxy deletes the folder on releaseContent.
        assertFalse(new File(stored.mStoragePath, "video").exists());
        // The license was deleted exactly once, under the asset id taken from the header.
        assertEquals(ImmutableList.of(HEADER), mDeletedLicenses);
        server.shutdown();
    }

    /**
     * Queues a title through the SDK's enqueue entry point with a fixed token and a mostly empty
     * config, and returns the download from its result.
     */
    private PlaybackDownload enqueue(final Context context, final String titleId) {
        return DownloadEnqueueUserDownload.enqueueDownloadOrError(new ContentConfigData("token", titleId, null, VideoType.VOD, null,
                ImmutableMap.<String, String>of(), null, false, false, false, null, ImmutableList.of()),
                DownloadQuality.High, context, null, null, mManager).getDownload();
    }

    private PlaybackDownload await(final String titleId, final UserDownloadState state) throws InterruptedException {
        // Polls the manager's view up to 200 times, 50 ms apart, about ten seconds in all, until
        // the title is present in the wanted state.
        for (int i = 0; i < 200; i++) {
            final Optional<PlaybackDownload> download = mManager.getDownloadForAsin(titleId, PlaybackDownloadFilter.acceptAll());
            if (download.isPresent() && download.get().mState == state) {
                return download.get();
            }
            Thread.sleep(50);
        }
        // Fails with the last lookup result, so the message shows the state the title stopped in,
        // or an absent value.
        throw new AssertionError(titleId + " never reached " + state + ": "
                + mManager.getDownloadForAsin(titleId, PlaybackDownloadFilter.acceptAll()));
    }

    /** The download as the database holds it, read afresh. */
    private PlaybackDownload stored(final String titleId) {
        // Reads every record from disk on each call and returns the first one with the title id;
        // null means no record is stored.
        for (final PlaybackDownload download
                : mManager.mPlaybackDownloadPersistence.mDiskPersistance.readAll().mDownloadsMemoryCache) {
            if (download.getAsin().equals(titleId)) {
                return download;
            }
        }
        return null;
    }

    /** Starts the downloads the way the player SDK's initialization does, with a local CDN. */
    private void startDownloads(final Context context, final String cdnUrl) throws Exception {
        // The storage helper is initialized for the test context; the same instance goes into the
        // shared components below.
        TestStorage.initialize(StorageHelper.Holder.sInstance, context);
        // No SD card slot: the external storage is known to be unavailable, as the SDK start-up finds it.
        StorageHelper.Holder.sInstance.mExternalStoragePaths.mExternalStorageState =
                StorageHelper.ExternalStoragePaths.ExternalStorageState.UNAVAILABLE;
        new PlayerApplicationComponents.InitializeDeviceProperties(
                new PlayerApplicationComponents.InitParams((Application) context, "device", "type")).initialize();
        final MediaSystemSharedDependencies dependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        // Each singleton is filled between the start and the completion of its initialization
        // latch, with a 30-second limit.
        dependencies.mInitializationLatch.start(30, TimeUnit.SECONDS);
        dependencies.mPlayerName = "Android Player SDK";
        dependencies.mIdentityShim = new NoOpIdentityShim();
        dependencies.mDeviceIdentity = AndroidDeviceIdentity.SingletonHolder.INSTANCE;
        dependencies.mInitializationLatch.complete();
        final NetworkConnectionManager network = NetworkConnectionManager.SingletonHolder.sInstance;
        network.mInitializationLatch.start(30, TimeUnit.SECONDS);
        network.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network.mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        network.mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        network.mHandler = new Handler(Looper.getMainLooper());
        network.mInitializationLatch.complete();
        network.getNetworkInfoSync();
        final PlaybackDownloads downloads = new PlaybackDownloads();
        // The same instance is put in both holders, so the player shim lookup in the test reaches
        // this download manager.
        PlaybackDownloads.Holder.sInstance = downloads;
        PVDownloadsPlayerShim.Holder.sInstance = downloads;
        downloads.initialize(new PlaybackDownloadsComponentFactory(new PlaybackDownloadSharedComponents(dependencies,
                network, ServiceClient.SingletonHolder.sInstance,
                StorageHelper.Holder.sInstance), Suppliers.ofInstance(new NoOpRightsManager()), context));
        mManager = downloads.getDownloadManager();
        // The manager is initialized before the media components are attached at the end of this
        // method.
        mManager.initialize();

        final MediaSystemSharedContext sharedContext = new MediaSystemSharedContext();
        sharedContext.mAppContext = context;
        sharedContext.mDeviceIdentity = dependencies.mDeviceIdentity;
        final QosEventReporterFactory reporterFactory = new QosEventReporterFactory(sharedContext, new BatteryInfoProvider(context));
        // DRM proxy: acquireLicense stores an eternal-license record, with key id "key", under the
        // string in its second argument, and returns those rights. deleteLicense records the id it
        // is asked to delete. Every other call returns null, or false where a boolean is expected.
        final BaseDrmSystem drm = proxy(BaseDrmSystem.class, (method, args) -> {
            if (method.equals("acquireLicense")) {
                final DrmStoredRights rights = new DrmStoredRights(DrmStoredRights.LicenseType.ETERNAL, -1, -1);
                mManager.upsertToDrmPersistence((String) args[1], DrmRecord.forRightsWithExpiryCheck((DrmScheme) args[3],
                        (RendererSchemeType) args[4], "key", rights, 0));
                return new DrmStoredRightsWithId(rights, "key");
            }
            if (method.equals("deleteLicense")) {
                mDeletedLicenses.add((String) args[0]);
            }
            return null;
        });
        // Ignores every argument and returns the single local CDN URL, with no audio tracks and no
        // overrides to the playback settings.
        final ContentUrlFetcher urls = (spec, sessionContext, type, watchSessionId, reporter, rendererType, scheme, validation) -> {
            final AudioVideoUrlsBuilder builder = new AudioVideoUrlsBuilder();
            builder.mContentUrls = ImmutableList.of(new ContentUrl(cdnUrl, "session"));
            builder.mAudioTrackMetadataList = ImmutableList.of();
            builder.mPlaybackSettingsOverride = ImmutableMap.of();
            return builder.build();
        };
        // Any call on the factory builds a new session from its first, second and fourth
        // arguments.
        final ContentSessionFactory sessions = proxy(ContentSessionFactory.class,
                (method, args) -> session((VideoSpecification) args[0], (File) args[1], (AudioVideoUrls) args[3]));
        // Store proxy: only the five-argument releaseContent does anything; it deletes the folder
        // passed second and returns the result. Other calls return null, or false where a boolean
        // is expected.
        final ContentStore store = proxy(ContentStore.class, (method, args) -> {
            // Releasing a title's content deletes its folder.
            return method.equals("releaseContent") && args.length == 5 ? DiskUtils.deleteFile((File) args[1]) : null;
        });
        final DrmFramework widevine = proxy(DrmFramework.class, (method, args) -> DrmScheme.WIDEVINE);
        // Every renderer call other than getDrmFramework returns the MediaCodec/MediaDRM renderer
        // type; the framework proxy answers every call with Widevine.
        final RendererScheme renderer = proxy(RendererScheme.class,
                (method, args) -> method.equals("getDrmFramework") ? widevine : RendererSchemeType.MEDIACODEC_MEDIADRM);
        // The same renderer is returned whatever type and DRM scheme are asked for.
        final RendererSchemeController renderers = new RendererSchemeController() {
            @Override
            public RendererScheme getRendererScheme(final RendererSchemeType type, final DrmScheme drmScheme) {
                return renderer;
            }
        };
        // Hands the DRM proxy, content store, session factory, URL fetcher and renderers to the
        // manager through its download executor factory.
        mManager.initializeWithMediaComponents(reporterFactory, new PlaybackDownloadPlayreadyManager(drm),
                new PlaybackDownloadExecutorFactory(drm, store, sessions,
                        new QoSEventManagerFactory(sharedContext, reporterFactory), urls, renderers),
                ImmutableList.of(), new NoopDownloadReporter());
    }

    /** A download session of the media engine: fetches the title's one file into its folder. */
    private static ContentSession session(final VideoSpecification spec, final File folder, final AudioVideoUrls urls)
            throws Exception {
        final ContentManagementEventBus bus = new ContentManagementEventBus();
        // Allocated without running any constructor, so every field except the five set below
        // stays at its default.
        final ContentSessionContext context = allocate(ContentSessionContext.class);
        set(context, "mContent", PlayableContent.newPlayableContent(spec));
        set(context, "mVideoSpec", spec);
        set(context, "mSessionType", ContentSessionType.DOWNLOAD);
        set(context, "mAudioVideoUrls", urls);
        set(context, "mManifest", proxy(Manifest.class, (method, args) -> TimeSpan.fromSeconds(60)));
        // A one-slot array lets the handler lambda keep the listener that setListener gives;
        // setListener must come before begin, or begin fails on a null listener.
        final ContentSessionEventListener[] listener = new ContentSessionEventListener[1];
        return proxy(ContentSession.class, (method, args) -> {
            switch (method) {
                case "setListener":
                    listener[0] = (ContentSessionEventListener) args[0];
                    return null;
                case "begin":
                    // The whole download happens inside begin. The body is read, its length is
                    // announced and it is written to folder/video. Then the header, one video
                    // fragment and completion are reported, in that order.
                    try (InputStream in = new URL(urls.mContentUrls.get(0).url).openStream()) {
                        final byte[] content = ByteStreams.toByteArray(in);
                        listener[0].onDownloadStart(content.length);
                        Files.write(content, new File(folder, "video"));
                        listener[0].onContentMetadataAcquired(HEADER);
                        listener[0].onContentFragmentDownloaded(SampleType.VIDEO_SAMPLE, content.length, content.length);
                        listener[0].onDownloadComplete();
                    } catch (final java.io.IOException e) {
                        // Any IOException, whether from the 404 or from the file write, is
                        // reported as a fatal CDN error.
                        listener[0].onFatalError(new ContentException(ContentException.ContentError.CDN_ERROR, false));
                    }
                    return null;
                case "getContext":
                    return context;
                case "getReadyToWatch":
                    // Every ready-to-watch call answers with a result built from 0 and 0.
                    return proxy(ReadyToWatch.class, (name, ignored) -> new ReadyToWatchResult(0, 0));
                case "isEncryptedContent":
                    // The title is reported as encrypted, with HEADER as its encoded header.
                    return true;
                case "getEncodedEncryptionHeader":
                    return HEADER;
                case "getEventDispatcher":
                    return bus;
                default:
                    return null;
            }
        });
    }

    /**
     * Handlers see only the method name, so overloads that share a name get the same answer.
     */
    private interface Calls {
        Object handle(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type, final Calls handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> {
                    final Object result = handler.handle(method.getName(), args);
                    // A proxy whose handler returns null for a primitive boolean return type
                    // throws NullPointerException, so null is turned into false there; other
                    // return types get the handler's result as is.
                    return result == null && method.getReturnType() == boolean.class ? false : result;
                });
    }

    private static <T> T allocate(final Class<T> type) throws Exception {
        // sun.misc.Unsafe is reached by reflection; its allocateInstance creates an object without
        // running any constructor or field initializer.
        final Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        final Object instance = unsafe.get(null);
        return type.cast(instance.getClass().getMethod("allocateInstance", Class.class).invoke(instance, type));
    }

    private static void set(final Object target, final String name, final Object value) throws Exception {
        // getField finds public fields only, inherited ones included; any other name throws
        // NoSuchFieldException.
        final Field field = target.getClass().getField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
