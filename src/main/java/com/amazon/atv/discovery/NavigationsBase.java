package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.util.Arrays;

/**
 * NavigationsBase
 *
 * Abstract navigation controller type; concrete navigation types derive from it
 */
public abstract class NavigationsBase extends Widget
{
    /**
     * Adds no fields; all state lives in the Widget base.
     */
    public NavigationsBase(final Builder builder)
    {
        super(builder);
        
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this) {
            return true;
        }

        if (!(o instanceof NavigationsBase)) {
            return false;
        }

        final NavigationsBase other = ((NavigationsBase) o);
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Wrapping the base hash in a one-element array changes the value: a base hash of 5 gives
        // 31 * 1 + 5 = 36. Equal objects still hash alike.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString()
    {
        // Has no fields of its own to add, so only the runtime class's simple name with empty
        // braces is printed.
        final MoreObjects.ToStringHelper toString = MoreObjects.toStringHelper(this);
        

        return toString.toString();
    }

    /**
     * Abstract base class builder for all concrete builders derived from {@link NavigationsBase}
     */
    public abstract static class Builder extends Widget.Builder
    {
        
    }

    /**
     * Abstract base class parser for all concrete parsers derived from {@link NavigationsBase}
     */
    public static class Parser extends PolymorphicJsonParser<NavigationsBase>
    {
        /**
         * maps polymorphic type names to concrete parsers
         */
        public Parser(final ObjectMapper parser)
        {
            super(parser, ParserConstants.NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
