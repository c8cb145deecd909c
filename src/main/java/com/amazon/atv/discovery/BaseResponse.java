/*
 * Base class for responses that carry optional top-level debug attributes keyed by DebugType. A
 * subclass's builder sets the public field, and the constructor wraps it in a Guava Optional.
 * equals, hashCode and toString all depend only on that Optional.
 */
package com.amazon.atv.discovery;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public abstract class BaseResponse
{

    /**
     * The field is mutable and may be left null; it is read once, when the response is
     * constructed.
     */
    public abstract static class Builder
    {
        @Nullable
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;

        public Builder()
        {
        }
    }

    // ------------------------------------------------------------------------
    // Instance Fields
    // ------------------------------------------------------------------------

    // Top level Debug attributes. Collection specific debug overlay will
    // be part of inner objects
    @Nonnull
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;

    // ------------------------------------------------------------------------
    // Public constructors
    // ------------------------------------------------------------------------

    public BaseResponse(@Nonnull BaseResponse.Builder builder)
    {
        // fromNullable turns a null map into Optional.absent(), so the final field itself is never
        // null.
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(
        @Nullable final Object obj)
    {

        // Incoming `obj` is null
        // Incorrect type for `obj`
        // Fields do not pass equality test
        return obj == this
                || (obj instanceof BaseResponse && Objects.equal(debugAttributes, ((BaseResponse)obj).debugAttributes));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {

        // A one-element array makes the result 31 + debugAttributes.hashCode(), which matches
        // equals since both use only this field.
        return Arrays.hashCode(new Object[] { debugAttributes });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {

        return MoreObjects.toStringHelper(this).add("debugAttributes", debugAttributes).toString();
    }

}
