/*
 * Holds the fields shared by action subclasses such as XRayAddAction: parent target id, type,
 * target id and version. It also gives them equality, hashing and a text form over those fields. A
 * subclass builder extends the abstract Builder, and the subclass constructor passes that builder
 * up to the constructor here, which checks that the three string fields are non-null. The Parser
 * passes the ObjectMapper and a type-to-parser map function from ParserConstants to the
 * polymorphic base parser.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class XRayBaseAction {
    public final String parentTargetId;

    public final String type;

    public final String targetId;

    public final int version;

    public abstract static class Builder {
        public String parentTargetId;

        public String type;

        public String targetId;

        public int version;
    }

    /**
     * Throws NullPointerException for the first null field, checked in the order parentTargetId,
     * type, targetId. version is primitive and defaults to 0 when never set.
     */
    public XRayBaseAction(Builder builder) {

        this.parentTargetId = Preconditions.checkNotNull(builder.parentTargetId, "Unexpected null field: parentTargetId");
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.targetId = Preconditions.checkNotNull(builder.targetId, "Unexpected null field: targetId");
        this.version = builder.version;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any XRayBaseAction, so on its own this compares only the base fields.
        // XRayAddAction adds its own type check and field comparisons.
        if (!(o instanceof XRayBaseAction)) {
            return false;
        }
        final XRayBaseAction other = (XRayBaseAction)o;
        return Objects.equal(this.parentTargetId, other.parentTargetId)
                && Objects.equal(this.type, other.type)
                && Objects.equal(this.targetId, other.targetId)
                && Objects.equal(this.version, other.version);
    }

    @Override
    public int hashCode() {
        // Each field is boxed into the array, and Arrays.hashCode combines them in declaration
        // order.
        return Arrays.hashCode(new Object[] {
            this.parentTargetId,
            this.type,
            this.targetId,
            this.version
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("parentTargetId", this.parentTargetId);
        helper.add("type", this.type);
        helper.add("targetId", this.targetId);
        helper.add("version", this.version);
        return helper.toString();
    }

    
    public static class Parser extends PolymorphicJsonParser<XRayBaseAction> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.XRAYBASEACTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
