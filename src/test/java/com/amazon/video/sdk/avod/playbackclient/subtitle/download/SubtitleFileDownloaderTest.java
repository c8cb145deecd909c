package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import static org.junit.Assert.assertNotNull;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.playbackclient.subtitle.download.LanguageDownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** Handing the listeners to the subtitle plugin's actions. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleFileDownloaderTest {

    /** The language action goes on to download as soon as it is released, so its download listener is already set. */
    @Test
    public void languageActionIsReleasedOnlyOnceItsDownloadListenerIsSet() throws Exception {
        final DownloadService downloadService = (DownloadService) Proxy.newProxyInstance(
                DownloadService.class.getClassLoader(), new Class<?>[] {DownloadService.class}, (proxy, method, args) -> null);
        final SubtitleContentPlugin plugin = new SubtitleContentPlugin.PluginProvider(downloadService).get();
        final SubtitleLanguageAction languageAction = plugin.mFirstAction.mUrlAction.mLanguageAction;
        final AtomicReference<LanguageDownloadListener> listenerAtRelease = new AtomicReference<>();
        final Field latch = SubtitleLanguageAction.class.getField("mInitializationLatch");
        latch.setAccessible(true);
        latch.set(languageAction, new CountDownLatch(1) {
            @Override
            public void countDown() {
                // What the released action sees when it reaches its download step straight away.
                listenerAtRelease.set(languageAction.mDownloadAction.mLanguageDownloadListener);
                super.countDown();
            }
        });
        final SubtitleFileDownloader downloader = new SubtitleFileDownloader(
                (supported, available) -> { }, (language, collection, size, duration) -> { }, plugin);
        downloader.initialize();

        downloader.startDownload();

        assertNotNull(listenerAtRelease.get());
    }
}
