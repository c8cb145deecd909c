package com.amazon.video.sdk.avod.playbackclient.trickplay.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import amazon.android.config.ConfigRegistry;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.TestStorage;
import com.amazon.avod.content.image.TrickplayIndex;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginContext;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutor;
import com.amazon.avod.media.download.plugin.ContentFetcherPluginExecutorFactory;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scrubbing thumbnails of an on-demand title: a BIF file becomes an index from position to frame. */
@RunWith(RobolectricTestRunner.class)
public class TrickplayPluginTest {
    private static final long BIF_MAGIC = 0x0a1a0a0d46494289L; // bytes 89 'B' 'I' 'F' 0d 0a 1a 0a

    @Test
    public void bifFileIsExtractedAndIndexAnswersNearestEarlierFrame() throws Exception {
        final byte[][] images = {jpeg(4, 2), jpeg(6, 2), jpeg(8, 2)};
        final File storage = setUpPluginStorage(bif(BIF_MAGIC, new int[] {5, 15, 25}, images));

        TrickplayPlugin plugin = run(storage);
        assertEquals(PluginLoadStatus.Source.DISK, plugin.mResultHolder.mLoadSource);
        final TrickplayIndex index = plugin.mResultHolder.mCachedTrickplayIndex;
        assertEquals(4, index.getRawManifest().getImageWidth());
        assertEquals(2, index.getRawManifest().getImageHeight());
        assertNull(index.getImageFileForTimecode(4999));
        assertArrayEquals(images[0], Files.toByteArray(new File(index.getImageFileForTimecode(5000))));
        assertArrayEquals(images[0], Files.toByteArray(new File(index.getImageFileForTimecode(14999))));
        assertArrayEquals(images[1], Files.toByteArray(new File(index.getImageFileForTimecode(15000))));
        assertArrayEquals(images[2], Files.toByteArray(new File(index.getImageFileForTimecode(99000))));

        // The next playback takes the persisted manifest instead of parsing the BIF again
        assertEquals(new File(storage, "trickplay/15000.jpg").getPath(), index.getImageFileForTimecode(15000));
        plugin = run(storage);
        assertEquals(index.getImageFileForTimecode(15000), plugin.mResultHolder.mCachedTrickplayIndex.getImageFileForTimecode(20000));
    }

    @Test
    public void bifWithMagicNumberInWrongByteOrderIsRejectedAndRemoved() throws Exception {
        final File storage = setUpPluginStorage(bif(Long.reverseBytes(BIF_MAGIC), new int[] {0}, new byte[][] {jpeg(4, 2)}));

        final TrickplayPlugin plugin = run(storage);
        assertNull(plugin.mResultHolder.mCachedTrickplayIndex);
        assertEquals(PluginErrorType.PARSE, plugin.mResultHolder.mErrorType);
        assertFalse(new File(storage, "trickplay").exists());
    }

    private static File setUpPluginStorage(final byte[] bif) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = context;
        StorageHelper.Holder.sInstance = new StorageHelper();
        TestStorage.initialize(StorageHelper.Holder.sInstance, context);
        final File storage = new File(StorageHelper.Holder.sInstance.getGeneralFileDir(), "streaming-plugins/title1");
        final File bifFile = new File(storage, "trickplay/title1.bif");
        Files.createParentDirs(bifFile);
        Files.write(bif, bifFile);
        return storage;
    }

    /** Runs the plugin the way the playback trickplay feature does. */
    private static TrickplayPlugin run(final File storage) {
        final VideoSpecification.Builder spec = VideoSpecification.newBuilder();
        spec.mTitleId = "title1";
        spec.mAudioFormat = AudioFormat.STEREO;
        spec.mMediaQuality = MediaQuality.HIGHEST;
        final PlaybackEventReporter reporter = (PlaybackEventReporter) Proxy.newProxyInstance(
                PlaybackEventReporter.class.getClassLoader(), new Class<?>[] {PlaybackEventReporter.class}, (p, m, a) -> null);
        final ContentFetcherPluginContext context = new ContentFetcherPluginContext(spec.build(), storage, reporter,
                ContentFetcherPluginContext.PluginSessionType.PLAYBACK, false, null, ImmutableMap.of());
        final TrickplayPlugin plugin = new TrickplayPlugin(RuntimeEnvironment.getApplication(),
                PrioritizingDownloadService.SingletonHolder.INSTANCE);
        final ContentFetcherPluginExecutor executor =
                new ContentFetcherPluginExecutorFactory().newPluginExecutor(context, ImmutableSet.of(plugin));
        executor.start();
        executor.waitForPluginsToFinish();
        return plugin;
    }

    /** A BIF file: 64-byte header, (count + 1) little-endian timestamp/offset pairs, then the images. */
    private static byte[] bif(final long magic, final int[] timestamps, final byte[][] images) {
        int size = 64 + (images.length + 1) * 8;
        for (final byte[] image : images) {
            size += image.length;
        }
        final ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(magic).putInt(0).putInt(images.length).putInt(1000).position(64);
        int offset = 64 + (images.length + 1) * 8;
        for (int i = 0; i < images.length; i++) {
            buffer.putInt(timestamps[i]).putInt(offset);
            offset += images[i].length;
        }
        buffer.putInt(0xffffffff).putInt(offset);
        for (final byte[] image : images) {
            buffer.put(image);
        }
        return buffer.array();
    }

    private static byte[] jpeg(final int width, final int height) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
