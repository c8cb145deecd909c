/*
 * Drives DownloadExecutor.runPass against a queue backed by a local deque and a ContentStore that
 * records which titles it releases. Two items wait to be removed, one DELETE_IMMEDIATELY and one
 * TOMBSTONED. While mDownloadIsEnabled is false, a pass takes nothing from the queue. Once it is
 * true, a single pass releases both titles in queue order, reports each as DELETED through
 * updateItem, and empties the deque. The list fields are shared by the test, the anonymous queue
 * and ReleasingStore, which is why the store is an inner class.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.DownloadStoreType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.internal.DownloadQueue;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/** The pre-cache download executor working through the cache's queue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadExecutorTest {
    /**
     * Title ids in the order ReleasingStore saw them released.
     */
    private final List<String> mReleased = new ArrayList<>();
    /**
     * One "titleId:state" entry per updateItem call, in call order.
     */
    private final List<String> mUpdates = new ArrayList<>();
    /**
     * The queue's contents. poll returns null once the deque is empty.
     */
    private final Deque<Downloadable> mWork = new ArrayDeque<>();

    @Test
    public void evictedTitlesAreReleasedAndReportedDeletedUntilTheQueueIsEmptyUnlessPaused() {
        final DownloadExecutor executor = new DownloadExecutor(null, new ReleasingStore(), null, "test", null, null,
                new RendererSchemeController(), LiveCache.SingletonHolder.INSTANCE);
        // Replaces the executor's queue, so items come from mWork and state changes are only
        // recorded. An item's own state never changes after updateItem.
        executor.mDownloadQueue = new DownloadQueue() {
            @Override
            public Downloadable getNextItem() {
                return mWork.poll();
            }

            @Override
            public void updateItem(final Downloadable item, final DownloadableState newState,
                    final ContentSession contentSession, final Optional<String> offlineKeyId,
                    final TimeSpan duration, final long sizeUpdateInKilobytes) {
                mUpdates.add(item.getSpecification().mTitleId + ":" + newState);
            }
        };
        mWork.add(item("t1", DownloadableState.DELETE_IMMEDIATELY));
        mWork.add(item("t2", DownloadableState.TOMBSTONED));

        executor.mDownloadIsEnabled.set(false);
        // With downloads disabled, the pass leaves both items queued.
        executor.runPass();
        assertEquals(2, mWork.size());

        executor.mDownloadIsEnabled.set(true);
        // One pass handles both items, with t1 first because the deque polls in insertion order.
        executor.runPass();
        assertEquals(ImmutableList.of("t1", "t2"), mReleased);
        // Both TOMBSTONED and DELETE_IMMEDIATELY end as DELETED.
        assertEquals(ImmutableList.of("t1:DELETED", "t2:DELETED"), mUpdates);
        assertEquals(0, mWork.size());
    }

    /**
     * Builds a downloadable whose specification carries the title id that later appears in
     * mReleased and mUpdates. Every other getter returns a fixed value or null.
     */
    private static Downloadable item(final String titleId, final DownloadableState state) {
        final VideoSpecification.Builder builder = VideoSpecification.newBuilder();
        builder.mUrl = "https://example.com/" + titleId;
        builder.mTitleId = titleId;
        builder.mAudioFormat = AudioFormat.STEREO;
        builder.mMediaQuality = MediaQuality.HIGHEST;
        final VideoSpecification spec = builder.build();
        return new Downloadable() {
            public ContentSessionType getSessionType() { return ContentSessionType.CONTENT_CACHE; }
            public DrmScheme getDrmScheme() { return null; }
            public boolean isLicensable() { return false; }
            public String getOfflineKeyId() { return null; }
            public RendererSchemeType getRendererSchemeType() { return null; }
            public AudioVideoUrls getAudioVideoUrls() { return null; }
            public VideoSpecification getSpecification() { return spec; }
            public DownloadableState getDownloadableState() { return state; }
            public File getStoragePath() { return new File("cache"); }
            public String getQosNote() { return null; }
            public Map<String, String> getSessionContext() { return null; }
            public DownloadStoreType getDownloadStoreType() { return null; }
            public User getUser() { return null; }
            // An item is equivalent only to itself.
            public boolean isEquivalent(final Downloadable other) { return other == this; }
        };
    }

    /**
     * It is an inner class rather than a static one so that releaseContent can reach mReleased.
     */
    private class ReleasingStore implements ContentStore {
        public void deleteAllContent(ContentSessionType t, File p) { }
        public boolean isManifestAvailable(ContentSessionType t, File p, PlayableContent c, String s) { return false; }
        public ByteBuffer loadManifest(ContentSessionType t, File p, PlayableContent c, String s) { return null; }
        public void storeManifest(ContentSessionType t, File p, PlayableContent c, String s, InputStream i, int n, boolean z) { }
        public boolean supportsCompressedManifests(ContentSessionType t) { return false; }
        public void releaseContent(ContentSessionType t, File p, PlayableContent c, String s) { }
        /**
         * Only this overload records anything. Because mReleased still receives both ids, the
         * pass's releases arrive through this overload.
         */
        public void releaseContent(ContentSessionType t, File p, PlayableContent c, String s,
                Optional<DiskUtils.DeletionProgressListener> listener) {
            // The assertion on mReleased requires c.mTitleId to equal the item's title id.
            mReleased.add(c.mTitleId);
        }
    }
}
