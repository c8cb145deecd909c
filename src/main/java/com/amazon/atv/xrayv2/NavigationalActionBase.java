/*
 * Abstract base for navigation actions that adds no fields of its own to Action. Its equals and
 * hashCode rely wholly on Action's state, and its Parser passes the ObjectMapper and a
 * type-mapping function from ParserConstants to PolymorphicJsonParser.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.util.Arrays;

public abstract class NavigationalActionBase extends Action {

    public NavigationalActionBase(NavigationalActionBase.Builder builder) {
        super(builder);
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof NavigationalActionBase)) {
            return false;
        } else {
            NavigationalActionBase _other = (NavigationalActionBase)o;
            // After the type check, equality comes entirely from Action.
            return !super.equals(o) ? false : true;
        }
    }

    public int hashCode() {
        // Wraps the inherited hash so it stays in step with equals.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode())});
    }

    public String toString() {
        MoreObjects.ToStringHelper _ts = MoreObjects.toStringHelper(this);
        // No fields are added, so the output shows just the class name.
        return _ts.toString();
    }

    public abstract static class Builder extends Action.Builder {
    }

    public static class Parser extends PolymorphicJsonParser<NavigationalActionBase> {

        public Parser(ObjectMapper objectMapper) {
            // The mapping function from ParserConstants goes to the base parser.
            super(objectMapper, ParserConstants.NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
