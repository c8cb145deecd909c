/*
 * Abstract base for X-Ray fragments that holds the one field every fragment shares, a required
 * FragmentVersion, and supplies a parser that leaves the work to PolymorphicJsonParser.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import java.util.Arrays;

/**
 * The common fields of X-Ray fragments.
 */
public abstract class XRayFragmentBase
{
    /**
     * The fragment version.
     */
    @Nonnull
    public final FragmentVersion version;

    /**
     * Throws NullPointerException with the given message when the builder's version is unset, so
     * every constructed fragment has one.
     */
    public XRayFragmentBase(@Nonnull final Builder builder)
    {
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
    }

    @Override
    public boolean equals(@Nullable final Object o)
    {
        if (o == this)
        {
            return true;
        }
        // Compares only version, so at this level two fragments of different subclasses with the
        // same version are equal unless a subclass overrides this.
        if (!(o instanceof XRayFragmentBase))
        {
            return false;
        }
        final XRayFragmentBase other = (XRayFragmentBase) o;
        return Objects.equal(version, other.version);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {version});
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("version", version);
        return helper.toString();
    }

    public static abstract class Builder
    {
        @Nullable
        public FragmentVersion version;
    }

    public static class Parser
        extends PolymorphicJsonParser<XRayFragmentBase>
    {
        /**
         * Has no parse code of its own; the inherited PolymorphicJsonParser does the parsing,
         * using the mapping function from ParserConstants.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper, ParserConstants.XRAYFRAGMENTBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
