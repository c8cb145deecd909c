/*
 * Delegates each shouldRetain call to one of two retention policies. The choice is made again on
 * every call from whether the context's player state is bound to a player, so the same URI can be
 * kept before binding and dropped after, or the other way round. Both delegates are fixed at
 * construction and receive the arguments unchanged.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A RetentionPolicy that chooses from one of two wrapped RetentionPolicy objects
 * according to whether or not the provided ContentSessionContext's PlayerState
 * is bound to a player.
 *
 */
public class CompositeRetentionPolicy implements RetentionPolicy {

    public final RetentionPolicy mPrePlayerBindPolicy;
    public final RetentionPolicy mPostPlayerBindPolicy;

    public CompositeRetentionPolicy(
            @Nonnull final RetentionPolicy prePlayerBindPolicy,
            @Nonnull final RetentionPolicy postPlayerBindPolicy) {
        Preconditions.checkNotNull(prePlayerBindPolicy, "prePlayerBindPolicy");
        mPrePlayerBindPolicy = prePlayerBindPolicy;
        Preconditions.checkNotNull(postPlayerBindPolicy, "postPlayerBindPolicy");
        mPostPlayerBindPolicy = postPlayerBindPolicy;
    }

    @Override
    public boolean shouldRetain(@Nonnull final SmoothStreamingURI uri, final long cacheHint, @Nonnull final ContentSessionContext context) {
        // An unbound state goes to the pre-bind policy. Because the check runs on each call, the
        // switch to the post-bind policy takes effect as soon as binding happens, with no reset
        // step.
        if (!context.mState.isBoundToPlayer()) {
            return mPrePlayerBindPolicy.shouldRetain(uri, cacheHint, context);
        } else {
            return mPostPlayerBindPolicy.shouldRetain(uri, cacheHint, context);
        }
    }

}
