/*
 * Abstract base for navigation actions that adds no state to Action. Its Parser hands parsing to a
 * polymorphic parser configured with the map function from ParserConstants, and equals, hashCode
 * and toString defer to the inherited state.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.util.Arrays;

public abstract class NavigationalActionBase extends Action{

    public static class Parser extends PolymorphicJsonParser<NavigationalActionBase> {

        public Parser(ObjectMapper objectMapper) {
            // The map function passed here decides which concrete parser handles a given input.
            super(objectMapper, ParserConstants.NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION);
        }

    }

    public static abstract class Builder extends Action.Builder {
    }

    public NavigationalActionBase(NavigationalActionBase.Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof NavigationalActionBase)) {
            return false;
        }

        NavigationalActionBase otherNavigationalActionBase = (NavigationalActionBase) other;
        // There are no fields to add, so after the identity and type checks the result is exactly
        // the superclass comparison.
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Wraps the super hash in a one-element array, so Arrays.hashCode returns 31 + h; for
        // example, a super hash of 5 gives 36. This stays consistent with equals.
        return Arrays.hashCode(new Object[] {super.hashCode()});
    }

    @Override
    public String toString() {
        // Prints only the runtime class's simple name with empty braces, since this level has no
        // fields.
        return MoreObjects.toStringHelper(this)
                .toString();
    }
}
