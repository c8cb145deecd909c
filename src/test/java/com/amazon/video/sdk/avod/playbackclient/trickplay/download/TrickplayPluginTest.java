/*
 * Runs TrickplayPlugin through a content-fetcher plugin executor, as a playback session does,
 * against a MockWebServer serving a BIF file built here from small JPEGs. The first test fills the
 * process-wide singletons the plugin reads, including a cached playback-resources response
 * carrying the BIF URL. It runs the plugin, checks that the index maps positions to extracted
 * frames, and runs again with the server down. The second test plants a BIF with byte-swapped
 * magic and expects a parse error and the trickplay directory removed. bif and jpeg build the
 * file; setUpPluginStorage and run are shared by both tests.
 */
package com.amazon.video.sdk.avod.playbackclient.trickplay.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import amazon.android.config.ConfigRegistry;
import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.TestStorage;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.image.TrickplayIndex;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutor;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutorFactory;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import com.amazon.avod.playback.core.NoOpIdentityShim;
import com.amazon.avod.playback.core.PlayerApplicationComponents;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.prs.PlaybackResourceResponseParser;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scrubbing thumbnails of an on-demand title: a BIF file becomes an index from position to frame. */
@RunWith(RobolectricTestRunner.class)
public class TrickplayPluginTest {
    /**
     * bif writes this value little-endian, so its low byte 0x89 comes first and the file starts
     * with the byte sequence listed.
     */
    private static final long BIF_MAGIC = 0x0a1a0a0d46494289L; // bytes 89 'B' 'I' 'F' 0d 0a 1a 0a

    @Test
    public void bifFileIsExtractedAndIndexAnswersNearestEarlierFrame() throws Exception {
        // Three JPEGs of different widths have distinct bytes; the asserts expect the index to
        // report 4 by 2, the size of the first.
        final byte[][] images = {jpeg(4, 2), jpeg(6, 2), jpeg(8, 2)};
        // Passing null plants no BIF on disk, so the first run has to download it.
        final File storage = setUpPluginStorage(null);
        final Context context = RuntimeEnvironment.getApplication();
        final NetworkConnectionManager network = NetworkConnectionManager.SingletonHolder.sInstance;
        // The latch is started and completed by hand with the fields set in between, so the
        // manager counts as initialised without its normal start-up.
        network.mInitializationLatch.start(30, TimeUnit.SECONDS);
        network.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network.mHandler = new Handler(Looper.getMainLooper());
        network.mInitializationLatch.complete();
        network.getNetworkInfoSync();
        new PlayerApplicationComponents.InitializeDeviceProperties(
                new PlayerApplicationComponents.InitParams((Application) context, "device", "type")).initialize();
        // The same hand-driven latch pattern: player name, identity shim and device identity are
        // set between start and complete.
        final MediaSystemSharedDependencies dependencies = MediaSystemSharedDependencies.SingletonHolder.sInstance;
        dependencies.mInitializationLatch.start(30, TimeUnit.SECONDS);
        dependencies.mPlayerName = "Android Player SDK";
        dependencies.mIdentityShim = new NoOpIdentityShim();
        dependencies.mDeviceIdentity = AndroidDeviceIdentity.SingletonHolder.INSTANCE;
        dependencies.mInitializationLatch.complete();
        final MockWebServer server = new MockWebServer();
        // Timestamps 5, 15 and 25, with 1000 written in the header; the asserts expect frames from
        // 5000, 15000 and 25000 ms, so each timestamp unit counts 1000 ms.
        server.enqueue(new MockResponse().setBody(new Buffer().write(bif(BIF_MAGIC, new int[] {5, 15, 25}, images))));
        // The plugin learns this URL only from the cached playback resources below, which list it
        // for both resolutions.
        final String url = server.url("/title1.bif").toString();
        // The playback resources fetched when playback starts, with BIF URLs for both frame resolutions
        final PlaybackResourcesWrapper resources = new PlaybackResourceResponseParser().parse(("{'returnedTitleRendition':{'titleId':'title1','selectedEntitlement':{'entitlementType':'FREE'}},"
                + "'trickplayUrls':{'trickplayUrlsCdnSets':[{'trickplayUrlInfoList':[{'resolution':'480','url':'" + url
                + "'},{'resolution':'720','url':'" + url + "'}]}]}}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // The key is built from the same spec() as the plugin context, with Streaming and an empty
        // map, and the cached value is the parsed resources.
        PlayerResourcesCache.SingletonHolder.INSTANCE.mCache.put(
                new PlayerResourcesCacheRequest(spec(), ConsumptionType.Streaming, ImmutableMap.of()), Optional.of(resources));

        TrickplayPlugin plugin = run(storage);
        // NETWORK, because nothing was on disk yet, so the BIF had to be downloaded.
        assertEquals(PluginLoadStatus.Source.NETWORK, plugin.mResultHolder.mLoadSource);
        // A wait bounded at 5 s; if the plugin never requested the BIF, takeRequest returns null
        // and the chained call throws.
        assertEquals("/title1.bif", server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().encodedPath());
        // With the server shut down here, the second run below cannot download the BIF again.
        server.shutdown();
        final TrickplayIndex index = plugin.mResultHolder.mCachedTrickplayIndex;
        assertEquals(4, index.getRawManifest().getImageWidth());
        assertEquals(2, index.getRawManifest().getImageHeight());
        // 4999 ms comes before the first frame at 5000, so there is no frame for it.
        assertNull(index.getImageFileForTimecode(4999));
        assertArrayEquals(images[0], Files.toByteArray(new File(index.getImageFileForTimecode(5000))));
        // 14999 still maps to the first frame, because a position takes the nearest frame at or
        // before it.
        assertArrayEquals(images[0], Files.toByteArray(new File(index.getImageFileForTimecode(14999))));
        assertArrayEquals(images[1], Files.toByteArray(new File(index.getImageFileForTimecode(15000))));
        // 99000 is well past the last timestamp, 25000, and still resolves to the last frame.
        assertArrayEquals(images[2], Files.toByteArray(new File(index.getImageFileForTimecode(99000))));

        // The next playback takes the persisted manifest instead of parsing the BIF again
        assertEquals(new File(storage, "trickplay/15000.jpg").getPath(), index.getImageFileForTimecode(15000));
        // A second run on the same storage; with the server down, it has to build its index from
        // what the first run persisted.
        plugin = run(storage);
        // 20000 lies between 15000 and 25000, so it resolves to the same file as 15000,
        // trickplay/15000.jpg.
        assertEquals(index.getImageFileForTimecode(15000), plugin.mResultHolder.mCachedTrickplayIndex.getImageFileForTimecode(20000));
    }

    @Test
    public void bifWithMagicNumberInWrongByteOrderIsRejectedAndRemoved() throws Exception {
        // The BIF is written into plugin storage before the run, its magic byte-swapped by
        // Long.reverseBytes so the bytes come in reverse order.
        final File storage = setUpPluginStorage(bif(Long.reverseBytes(BIF_MAGIC), new int[] {0}, new byte[][] {jpeg(4, 2)}));

        final TrickplayPlugin plugin = run(storage);
        assertNull(plugin.mResultHolder.mCachedTrickplayIndex);
        // A bad magic is reported as a PARSE error and leaves no index.
        assertEquals(PluginErrorType.PARSE, plugin.mResultHolder.mErrorType);
        // After the failure, the whole trickplay directory, planted BIF included, no longer
        // exists.
        assertFalse(new File(storage, "trickplay").exists());
    }

    private static File setUpPluginStorage(final byte[] bif) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Each call installs fresh ConfigRegistry and StorageHelper singletons, so each test's
        // storage starts from new instances.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = context;
        StorageHelper.Holder.sInstance = new StorageHelper();
        TestStorage.initialize(StorageHelper.Holder.sInstance, context);
        // Plugin storage for the title under the general file directory; both runs and the file
        // assertions use this directory.
        final File storage = new File(StorageHelper.Holder.sInstance.getGeneralFileDir(), "streaming-plugins/title1");
        if (bif != null) {
            final File bifFile = new File(storage, "trickplay/title1.bif");
            // Creates trickplay/ first, because Guava's Files.write does not create missing parent
            // directories.
            Files.createParentDirs(bifFile);
            Files.write(bif, bifFile);
        }
        return storage;
    }

    /** Runs the plugin the way the playback trickplay feature does. */
    private static TrickplayPlugin run(final File storage) {
        // A dynamic proxy answers every reporter call by returning null, so no hand-written stub
        // is needed.
        final PlaybackEventReporter reporter = (PlaybackEventReporter) Proxy.newProxyInstance(
                PlaybackEventReporter.class.getClassLoader(), new Class<?>[] {PlaybackEventReporter.class}, (p, m, a) -> null);
        // Built from the same spec() as the cache key and from the storage directory that the
        // assertions inspect.
        final ContentFetcherPluginContext context = new ContentFetcherPluginContext(spec(), storage, reporter,
                ContentFetcherPluginContext.PluginSessionType.PLAYBACK, false, null, ImmutableMap.of());
        final TrickplayPlugin plugin = new TrickplayPlugin(RuntimeEnvironment.getApplication(),
                PrioritizingDownloadService.SingletonHolder.INSTANCE);
        final ContentFetcherPluginExecutor executor =
                new ContentFetcherPluginExecutorFactory().newPluginExecutor(context, ImmutableSet.of(plugin));
        // start followed by waitForPluginsToFinish makes the run synchronous, so the plugin's
        // result holder is complete when run returns.
        executor.start();
        executor.waitForPluginsToFinish();
        return plugin;
    }

    private static VideoSpecification spec() {
        // Built the same way on every call, for both the cache key and each plugin context.
        final VideoSpecification.Builder spec = VideoSpecification.newBuilder();
        spec.mTitleId = "title1";
        spec.mAudioFormat = AudioFormat.STEREO;
        spec.mMediaQuality = MediaQuality.HIGHEST;
        return spec.build();
    }

    /** A BIF file: 64-byte header, (count + 1) little-endian timestamp/offset pairs, then the images. */
    private static byte[] bif(final long magic, final int[] timestamps, final byte[][] images) {
        // The header plus (count + 1) pairs of 8 bytes each; for three images that is 64 + 4 * 8 =
        // 96 bytes before the first image.
        int size = 64 + (images.length + 1) * 8;
        for (final byte[] image : images) {
            size += image.length;
        }
        final ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the magic, a 0 int, the image count and 1000; position(64) skips the rest of the
        // header, which stays zero.
        buffer.putLong(magic).putInt(0).putInt(images.length).putInt(1000).position(64);
        // The first image starts right after the pair table, at byte 96 for three images.
        int offset = 64 + (images.length + 1) * 8;
        for (int i = 0; i < images.length; i++) {
            // Each pair holds a timestamp and that image's start offset; offset then moves past
            // the image.
            buffer.putInt(timestamps[i]).putInt(offset);
            offset += images[i].length;
        }
        // The extra pair holds 0xffffffff and the end of the last image, so each image's length is
        // the next pair's offset minus its own.
        buffer.putInt(0xffffffff).putInt(offset);
        for (final byte[] image : images) {
            buffer.put(image);
        }
        return buffer.array();
    }

    private static byte[] jpeg(final int width, final int height) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank RGB image of the given size as JPEG; the test uses only its dimensions
        // and its bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
