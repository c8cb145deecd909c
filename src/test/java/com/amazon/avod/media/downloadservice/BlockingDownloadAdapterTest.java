/*
 * Checks that BlockingDownloadAdapter returns each request's own outcome when a stale callback
 * arrives first. The fake service completes every request synchronously inside
 * submitDownloadRequest. For any request other than mFirst, it first calls onCancel for mFirst and
 * then onSuccess for the request just submitted. Both requests use the adapter as their listener,
 * so the adapter receives the late cancel while blocking on the second request and must still
 * return SUCCESS.
 */
package com.amazon.avod.media.downloadservice;

import static org.junit.Assert.assertEquals;

import java.util.Collection;
import java.util.Collections;

import org.junit.Test;

/** Each blocking download returns the outcome of its own request. */
public class BlockingDownloadAdapterTest {
    /**
     * This is set before the first submit so that the service can tell the first request from the
     * second.
     */
    private DownloadRequest mFirst;

    /** A late cancel of the previous request is not taken as the result of the next one. */
    @Test
    public void lateCallbackOfPreviousRequestIsIgnored() {
        final DownloadService service = new DownloadService() {
            @Override
            public void submitDownloadRequest(final DownloadRequest request, final boolean ensureSubmitted) {
                // This is false on the first call, so the first request only gets onSuccess.
                if (request != mFirst) {
                    // mFirst has already succeeded, so this cancel is the stale callback the
                    // adapter has to ignore.
                    mFirst.getListener().onCancel(mFirst);
                }
                request.getListener().onSuccess(request, null);
            }

            @Override
            public void cancelDownloadRequest(final DownloadRequest request) {
            }

            @Override
            public void setMaxPrimaryContentBufferInNanos(final long maxBufferInNanoSeconds) {
            }

            @Override
            public void updatePrimaryContentBufferInNanos(final long bufferDurationInNanos) {
            }

            @Override
            public Collection<DownloadRequest> enableSecondaryDownloads(final boolean unblocked, final boolean fetching) {
                return Collections.emptyList();
            }

            @Override
            public Collection<DownloadRequest> cancelAuxiliaryDownloadRequests() {
                return Collections.emptyList();
            }

            @Override
            public void restrictBackgroundDownloads(final boolean shouldBlockPrimaryContent) {
            }

            @Override
            public BandwidthStatistics getBandwidthStatistics() {
                return null;
            }
        };
        final BlockingDownloadAdapter adapter = new BlockingDownloadAdapter(service);
        mFirst = newRequest(adapter, "https://example.com/a");
        assertEquals(BlockingDownloadAdapter.BlockingDownloadResult.ResultType.SUCCESS,
                adapter.submitRequestAndBlock(mFirst, false).mType);

        assertEquals(BlockingDownloadAdapter.BlockingDownloadResult.ResultType.SUCCESS,
                adapter.submitRequestAndBlock(newRequest(adapter, "https://example.com/b"), false).mType);
    }

    /**
     * The listener is the adapter itself. The stream consumer does nothing because onSuccess
     * arrives without any data being read.
     */
    private static DownloadRequest newRequest(final DownloadListener listener, final String url) {
        return new BasicDownloadRequest(url, (stream, bytesToRead) -> { }, listener, 1000000000L,
                new DownloadRequestPriority(PriorityTier.PRIMARY, 1000, 0), false, false);
    }
}
