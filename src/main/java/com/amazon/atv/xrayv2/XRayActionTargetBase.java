/*
 * Abstract base for action targets, holding a required type string and a version, with value-style
 * equals, hashCode and toString and a parser that defers to a polymorphic parser.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * <p>
 * The base class for describing the type of target that the given action
 * is applied to.
 * </p>
 *
 * This class is immutable and thread-safe.
 */
public abstract class XRayActionTargetBase {

    public final String type;

    public final int version;

    /**
     * Subclasses pass their own Builder; a null type fails Guava's Preconditions check with a
     * NullPointerException, while version defaults to 0.
     */
    public XRayActionTargetBase(final Builder builder) {
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.version = builder.version;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof XRayActionTargetBase)) {
            return false;
        }
        final XRayActionTargetBase otherCast = (XRayActionTargetBase) other;
        // Only type and version are compared, and the instanceof test is against the base class,
        // so this method alone does not tell subclasses apart.
        return  Objects.equal(this.type, otherCast.type)
                && Objects.equal(this.version, otherCast.version) 
        ;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {this.type, this.version});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("type", type);
        helper.add("version", version);
        return helper.toString();
    }

    
    public static abstract class Builder {
        
        public String type;
        public int version;
    }

    
    public static class Parser extends PolymorphicJsonParser<XRayActionTargetBase> {
        
        public Parser(final ObjectMapper objectMapper) {
            // All parsing is left to PolymorphicJsonParser, which is given the mapper and
            // XRAYACTIONTARGETBASE_TYPE_PARSER_MAP_FUNCTION from ParserConstants.
            super(objectMapper, ParserConstants.XRAYACTIONTARGETBASE_TYPE_PARSER_MAP_FUNCTION);}
    }
}
