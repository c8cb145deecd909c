/*
 * Defines the shared shape of X-Ray actions: four common fields, a mutable Builder that subclass
 * builders extend, and a Parser that picks a subtype parser through
 * ParserConstants.XRAYBASEACTION_TYPE_PARSER_MAP_FUNCTION. Subclass constructors run this
 * constructor first, so its null checks on parentTargetId, type and targetId apply to every
 * action. equals, hashCode and toString here cover only these four fields.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class XRayBaseAction {

    // audited by parser
    public final String parentTargetId;
    // audited by parser
    public final String type;
    // audited by parser
    public final int version;
    // audited by parser
    public final String targetId;

    /**
     * Abstract, so it is only created through a subclass builder such as XRayAddAction.Builder;
     * version stays 0 when nothing sets it.
     */
    public abstract static class Builder {
        public String parentTargetId;
        public String type;
        public int version;
        public String targetId;
    }

    /**
     * Supports polymorphic json parsing of declared subtypes
     */
    public static class Parser extends PolymorphicJsonParser<com.amazon.atv.xrayv2.XRayBaseAction> {

        /**
         * The mapping function passed here decides which concrete parser handles a given JSON
         * object; this class adds no parsing logic of its own.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper, ParserConstants.XRAYBASEACTION_TYPE_PARSER_MAP_FUNCTION);
        }

    } // Parser

    /**
     * Each reference field is read into a local, checked, then assigned, so a null throws
     * NullPointerException naming the field before the object can be used; version needs no check
     * because an int cannot be null.
     */
    public XRayBaseAction(@Nonnull final Builder builder) {
        final String parentTargetId = builder.parentTargetId;
        Preconditions.checkNotNull(parentTargetId, "Unexpected null field: parentTargetId");
        this.parentTargetId = parentTargetId;
        final String type = builder.type;
        Preconditions.checkNotNull(type, "Unexpected null field: type");
        this.type = type;
        this.version = builder.version;
        final String targetId = builder.targetId;
        Preconditions.checkNotNull(targetId, "Unexpected null field: targetId");
        this.targetId = targetId;
    }

    /**
     * Reminder: derived classes should override this to customize equality clause
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        // Any XRayBaseAction subtype passes this test, and only the four shared fields below are
        // compared.
        if (!(obj instanceof com.amazon.atv.xrayv2.XRayBaseAction)) {
            return false;
        }
        final com.amazon.atv.xrayv2.XRayBaseAction other = (com.amazon.atv.xrayv2.XRayBaseAction)obj;
        return Objects.equal(this.parentTargetId, other.parentTargetId) && 
                Objects.equal(this.type, other.type) && 
                Objects.equal(this.version, other.version) && 
                Objects.equal(this.targetId, other.targetId)
        ;
    }
    /**
     * Reminder: derived classes should override this to customize hash code clause
     */
    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal base actions give equal
        // hashes.
        return Arrays.hashCode(new Object[]{
                this.parentTargetId, 
                this.type, 
                this.version, 
                this.targetId
        });
    }
    /**
     * Reminder: derived classes should override this to customize to string clause
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("parentTargetId", this.parentTargetId);
        helper.add("type", this.type);
        helper.add("version", this.version);
        helper.add("targetId", this.targetId);
        return helper.toString();
    }
}
