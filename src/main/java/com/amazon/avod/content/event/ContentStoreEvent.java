/*
 * Event reporting which content store a session uses. It also records the allocated heap, the
 * native allocation limits and whether a memory-backed store is enabled.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.pmet.ContentStoreType;

import java.util.Objects;

import javax.annotation.Nonnull;

public class ContentStoreEvent extends ContentEventBase {
    public final ContentStoreType mContentStoreType;
    /**
     * The byte counts are stored unchanged, and the minimum is not checked against the maximum.
     */
    public final long mAllocatedHeapInBytes;
    public final long mNativeMemoryAllocationMaxInBytes;
    public final long mNativeMemoryAllocationMinInBytes;
    public final boolean mIsMemoryBackedContentStoreEnabled;

    public ContentStoreEvent(@Nonnull final PlayableContent content,
                             @Nonnull final ContentSessionType type,
                             @Nonnull final ContentStoreType contentStoreType,
                             final long allocatedHeapInBytes, final long nativeMemoryAllocationMaxInBytes,
                             final long nativeMemoryAllocationMinInBytes,
                             final boolean isMemoryBackedContentStoreEnabled) {
        // Unlike most sibling events, content and type are null-checked here before the base
        // stores them and stamps the event time.
        super(Objects.requireNonNull(content), Objects.requireNonNull(type));
        // A null store type throws NullPointerException.
        mContentStoreType = Objects.requireNonNull(contentStoreType);
        mAllocatedHeapInBytes = allocatedHeapInBytes;
        mNativeMemoryAllocationMaxInBytes = nativeMemoryAllocationMaxInBytes;
        mNativeMemoryAllocationMinInBytes = nativeMemoryAllocationMinInBytes;
        mIsMemoryBackedContentStoreEnabled = isMemoryBackedContentStoreEnabled;
    }
}
