/*
 * Wraps one SmoothStreamingContentStore and lets writes through only while a session is open,
 * using a flag that begin sets and end clears. begin raises the flag and then forwards to the
 * delegate; end lowers it and then forwards. Each of the four store methods reads the flag first.
 * When it is false they log a warning and return normally, so nothing is written and nothing is
 * thrown. When it is true they call the superclass implementation. Callers must call begin before
 * any write; writes that come after end are dropped. The flag is a single boolean, not a count, so
 * one end call closes writing even after several begin calls.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.util.DLog;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Allows a single writer to write unobstructed. Writers have to reserve their spot
 * by beginning an operation to get write permission.
 */
public class WriterScopedContentStore extends AbstractDecoratingContentStore {
    /**
     * Shared by all writer threads; AtomicBoolean makes a change from begin or end visible to the
     * threads that read it in the store methods.
     */
    public final AtomicBoolean mIsWritable = new AtomicBoolean(false);
    public final SmoothStreamingContentStore mDelegate;

    public WriterScopedContentStore(@Nonnull final SmoothStreamingContentStore delegate) {
        mDelegate = delegate;
    }

    /**
     * Opens the write scope for every caller, because one flag covers all session types and
     * playables.
     */
    @Override
    public void begin(@Nonnull final PlayableContent playable, @Nonnull final ContentSessionType sessionType,
            @Nonnull final ContentManagementEventBus eventBus, @Nullable final ContentSessionContext kvContext)
            throws ContentException {
        // Raised before the delegate starts, so writes that arrive while the delegate's begin is
        // still running already pass the check.
        mIsWritable.set(true);
        mDelegate.begin(playable, sessionType, eventBus, kvContext);
    }

    /**
     * Closes the write scope for all callers, whatever sessionType or playable is passed.
     */
    @Override
    public void end(@Nonnull final ContentSessionType sessionType, @Nonnull final PlayableContent playable,
            @Nullable final String stage) throws ContentException {
        // Lowered before the delegate ends, so writes that race with end are refused here rather
        // than reaching a store that is shutting down.
        mIsWritable.set(false);
        mDelegate.end(sessionType, playable, stage);
    }


    /**
     * sessionType is ignored; every session type gets the same wrapped store.
     */
    @Override
    public SmoothStreamingContentStore getDelegate(@Nonnull final ContentSessionType sessionType) {
        return mDelegate;
    }

    @Override
    public void storeFragment(@Nonnull final ContentSessionContext kvContext, @Nonnull final SmoothStreamingURI uri,
                              @Nonnull final InputStream source, final int headerSize,
                              @Nonnull final String existingDir) throws ContentException {
        // A rejected write returns without an exception, so the caller cannot tell from the call
        // that the fragment was not stored.
        if (!mIsWritable.get()) {
            DLog.warnf("Failed to write fragment %s for playable %s. "
                            + "Store not ready for writing operations. Marking as non-retryable",
                    uri, kvContext.mContent);
            return;
        }
        super.storeFragment(kvContext, uri, source, headerSize, existingDir);
    }

    @Override
    public void storeStatFile(@Nonnull final ContentSessionContext kvContext,
                              @Nonnull final StreamIndex statInfo,
                              @Nonnull InputStream source, final int fileSize) throws ContentException {
        // Same gate as storeFragment; the stat file is skipped when no session is open.
        if (!mIsWritable.get()) {
            DLog.warnf("Failed to write stat file for playable %s for streamType %s. "
                            + "Store not ready for writing operations. Marking as non-retryable",
                    kvContext.mContent, statInfo.getType());
            return;
        }
        super.storeStatFile(kvContext, statInfo, source, fileSize);
    }

    @Override
    public void storeManifest(@Nonnull final ContentSessionType sessionType,
                              @Nonnull final File manifestFile,
                              @Nonnull final PlayableContent playableContent,
                              @Nonnull final String manifestType,
                              @Nonnull final InputStream manifestStream,
                              final int manifestSize, final boolean cacheAfterUpdate) throws ContentException {
        // Same gate; a manifest arriving outside begin/end is logged and dropped, and
        // cacheAfterUpdate has no effect.
        if (!mIsWritable.get()) {
            DLog.warnf("Failed to write manifest for playable %s for type %s. "
                            + "Store not ready for writing operations. Marking as non-retryable",
                    playableContent, manifestType);
            return;
        }
        super.storeManifest(sessionType, manifestFile, playableContent, manifestType, manifestStream, manifestSize,
                cacheAfterUpdate);
    }

    @Override
    public void validateAndStoreFragment(@Nonnull final ContentSessionContext kvContext,
                                         @Nonnull final SmoothStreamingURI uri,
                                         @Nonnull final InputStream source, final int headerSize,
                                         @Nonnull final FragmentValidator validator,
                                         @Nonnull final String suffix) throws ContentException {
        // Validation is skipped along with the write, because the validator only runs inside the
        // superclass call below.
        if (!mIsWritable.get()) {
            DLog.warnf("Failed to validate and write fragment for playable %s."
                            + " Store not ready for writing operations. Marking as non-retryable",
                    kvContext.mContent);
            return;
        }
        super.validateAndStoreFragment(kvContext, uri, source, headerSize, validator, suffix);
    }
}
