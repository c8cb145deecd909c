package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.InputStream;

/**
 * Implementation of a {@link AbstractDecoratingContentStore} that removes an older quality fragment when
 * a fragment is stored and only keeps the latest best possible quality fragment.
 *
 */
public class SingleFragmentContentStore extends AbstractDecoratingContentStore {
    /**
     * Deletions go straight to this delegate rather than through the decorating super methods.
     */
    public final SmoothStreamingContentStore mDelegate;

    /**
     * Creates a {@link SingleFragmentContentStore} which delegates to the specified store.
     * @param delegate a valid {@link SmoothStreamingContentStore} that this class should decorate
     */
    public SingleFragmentContentStore(final SmoothStreamingContentStore delegate) {
        mDelegate = delegate;
    }

    @Override
    public SmoothStreamingContentStore getDelegate(final ContentSessionType sessionType) {
        return mDelegate;
    }

    /*  Stores the fragment and then deletes the previously stored fragment of a different quality for the
     *  same chunk.
     *
     *  Deletion is delayed till there is a certain number of fragments before the consumption Head and is not deleted
     *  for a fragment with the same bitrate.
     */
    @Override
    public void storeFragment(final ContentSessionContext context, final SmoothStreamingURI ssu,
                    final InputStream data, final int dataLength, final String variantName) throws ContentException {
        Preconditions.checkNotNull(context, "context is null");
        Preconditions.checkNotNull(ssu, "ssu is null");
        Preconditions.checkNotNull(data, "data is null");

        // The existing best fragment is looked up before storing. Once the new fragment is stored,
        // the lookup could return the new fragment itself.
        final SmoothStreamingURI uriToBeRemoved = getUriToBeRemoved(context, ssu);

        super.storeFragment(context, ssu, data, dataLength, variantName);

        if (uriToBeRemoved != null) {
            // Deletion happens only after a successful store. If the store throws, the older
            // fragment is kept.
            deleteFragment(context, ssu, uriToBeRemoved);
        }

    }

    /*  Stores the fragment and then deletes the previously stored fragment of a different quality for the
     *  same chunk.
     *
     *  Deletion is delayed till there is a certain number of fragments before the consumption Head.
     */
    @Override
    public void validateAndStoreFragment(final ContentSessionContext context, final SmoothStreamingURI ssu,
                    final InputStream data, final int dataLength, final FragmentValidator validator,
                    final String variantName) throws ContentException {
        Preconditions.checkNotNull(context, "context is null");
        Preconditions.checkNotNull(ssu, "ssu is null");
        Preconditions.checkNotNull(data, "data is null");
        Preconditions.checkNotNull(validator, "validator is null");

        final SmoothStreamingURI uriToBeRemoved = getUriToBeRemoved(context, ssu);
        super.validateAndStoreFragment(context, ssu, data, dataLength, validator, variantName);

        if (uriToBeRemoved != null) {
            deleteFragment(context, ssu, uriToBeRemoved);
        }
    }

    public final void deleteFragment(final ContentSessionContext context, final SmoothStreamingURI ssu, final SmoothStreamingURI uriToBeRemoved) {
        // A deletion happens only when the chunk is more than this many chunks ahead of the
        // consumption head. For example, with the head at 10 and padding 3, chunk 14 triggers the
        // delete (13 < 14), but chunk 13 does not.
        final int singleFragmentContentStoreConsumptionHeadPadding = context.mConfig
                        .getSingleFragmentContentStoreConsumptionHeadPadding();

        // Deleting at an equal bitrate would remove the fragment that was just stored.
        if (ssu.mQuality.getBitrate() == uriToBeRemoved.mQuality.getBitrate()) {
            DLog.warnf("Deletion of a previous fragment is skipped as incoming fragment is of same quality");
        } else if (context.mState
                        .getConsumptionHead(ssu.mStream.getIndex())
                        + singleFragmentContentStoreConsumptionHeadPadding < ssu.getChunkIndex()) {
            // Deletion failures are logged and not thrown, so the store itself still counts as
            // successful.
            try {
                mDelegate.deleteFragmentAtQuality(context.mSessionType, context.mStoragePath,
                                context.mContent, context.mAudioVideoUrls.mEncodeId,
                                uriToBeRemoved.mQuality.getBitrate(), uriToBeRemoved);
            } catch (final Exception e) {
                DLog.exceptionf(e, "deleting the fragment of a specific quality failed");
            }
        }
    }

    /**
     * Returns null when no fragment is stored for this chunk or when the lookup fails.
     */
    public final SmoothStreamingURI getUriToBeRemoved(final ContentSessionContext context, final SmoothStreamingURI ssu) {
        SmoothStreamingURI uriToBeRemoved = null;

        if (mDelegate.isAnyFragmentAvailable(context, ssu))
        {
            try {
                uriToBeRemoved = mDelegate.getBestQualityAvailable(context, ssu);
            } catch (final ContentException e) {
                DLog.exceptionf(e, "not able to find an existing fragment");
            }
        }
        return uriToBeRemoved;
    }
}
