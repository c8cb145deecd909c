/*
 * Tests a single-file downloader whose range request finishes synchronously inside
 * submitDownloadRequest. Its collaborators are dynamic-proxy stubs that answer every call with
 * null or a primitive default, and the session context is an instance allocated without a
 * constructor. Only the download service and the URL selector have behaviour. After start, the
 * test expects 200 bytes recorded as downloaded and no request left in flight.
 */
package com.amazon.avod.content.backgrounddownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.DownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFile;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFileStatus;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Range requests of a single-file download. */
@RunWith(RobolectricTestRunner.class)
public class SingleFileDownloaderTest {

    /** A chunk that completes as soon as it is submitted is still recorded and frees its slot. */
    @Test
    public void chunkCompletingDuringSubmitIsMarkedDownloadedAndTheNextOneRuns() throws Exception {
        // The listener's onSuccess runs before submitDownloadRequest returns, so the downloader
        // sees the chunk finish while it is still submitting it.
        final DownloadService service = stub(DownloadService.class, (proxy, method, args) -> {
            if (method.getName().equals("submitDownloadRequest")) {
                final DownloadRequest request = (DownloadRequest) args[0];
                request.getListener().onSuccess(request, null);
            }
            return null;
        });
        // Only getCurrentContentUrl answers with a URL; every other call gets null or a primitive
        // default.
        final ContentUrlSelector urlSelector = stub(ContentUrlSelector.class, (proxy, method, args) ->
                method.getName().equals("getCurrentContentUrl") ? new ContentUrl("https://example.com/", "s") : null);
        // The test expects 200 downloaded bytes in this status once start returns.
        final MediaFileStatus fileStatus = new MediaFileStatus(new ArrayList<>(), 0, 200);
        final SingleFileDownloader downloader = new SingleFileDownloader(service, stub(MediaFile.class, null),
                fileStatus, stub(DownloadContentStatus.class, null), new ContentManagementEventBus(),
                new PlayableContent("title", false, false, Optional.absent()),
                new SmoothStreamingURI(stub(StreamIndex.class, null), 0), urlSelector, 1,
                stub(SmoothStreamingContentStore.class, null), allocate(ContentSessionContext.class), 100, 100,
                TimeUnit.SECONDS.toNanos(10));

        downloader.start();

        assertEquals(200, fileStatus.getDownloadedSizeBytes());
        // An empty in-flight set shows that the chunk finished inside submit still freed its slot.
        assertTrue(downloader.mDownloadingRequests.isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(final Class<T> type, final InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // A null handler turns every method into a no-op.
            final Object result = handler == null ? null : handler.invoke(proxy, method, args);
            final Class<?> returnType = method.getReturnType();
            // Proxy unboxes the handler's result for a primitive return type, and a null there
            // throws NullPointerException, so primitive methods get a default value instead.
            if (result != null || !returnType.isPrimitive() || returnType == void.class) {
                return result;
            }
            // boolean gets false, long gets 0L and any other primitive gets the Integer 0.
            return returnType == boolean.class ? (Object) false : returnType == long.class ? (Object) 0L : (Object) 0;
        });
    }

    /** The context is only handed through to the store, so an empty instance will do. */
    private static <T> T allocate(final Class<T> type) throws Exception {
        // Unsafe.allocateInstance builds an object without running any constructor, leaving every
        // field at its default value.
        final Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        final Object unsafe = field.get(null);
        return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
    }
}
