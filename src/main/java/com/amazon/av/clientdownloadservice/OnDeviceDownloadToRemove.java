/*
 * Immutable entry naming a title to remove together with its owner application, where both values
 * are required. The constructor copies them from a mutable Builder and rejects nulls, so every
 * instance has both set. The Generator can therefore write both keys unconditionally: titleId as a
 * string first, then ownerApplication as an enum value. equals, hashCode and toString all use the
 * same two fields.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;

public class OnDeviceDownloadToRemove {
    /**
     * title identifier
     */
    public final String titleId;

    /**
     * ownerApplication field
     */
    public final OwnerApplicationType ownerApplication;

    /**
     * This is the only constructor. checkNotNull throws NullPointerException
     * with a message naming the field, so a constructed instance never holds a null field.
     */
    public OnDeviceDownloadToRemove(final Builder builder) {
        // titleId is checked before ownerApplication, so a builder with both fields null fails
        // with the titleId message.
        this.titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        this.ownerApplication = Preconditions.checkNotNull(builder.ownerApplication, "Unexpected null field: ownerApplication");
    }

    /**
     * Public mutable fields with no validation; values are checked only when the builder is passed
     * to the constructor. Because the constructor only reads the fields, one builder can produce
     * several instances.
     */
    public static class Builder {
        /**
         * The value to put in <code>titleId</code>.
         */
        public String titleId;

        /**
         * The value to put in <code>ownerApplication</code>.
         */
        public OwnerApplicationType ownerApplication;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OnDeviceDownloadToRemove)) {
            return false;
        }

        final OnDeviceDownloadToRemove that = (OnDeviceDownloadToRemove)obj;
        if (!Objects.equal(this.titleId, that.titleId)
             || !Objects.equal(this.ownerApplication, that.ownerApplication)) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always produce equal
        // hashes.
        return Arrays.hashCode(new Object[] {titleId, ownerApplication});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("titleId", titleId);
        toStringHelper.add("ownerApplication", ownerApplication);
        return toStringHelper.toString();
    }

    public static class Generator implements JacksonJsonGenerator {

        public final EnumGenerator<OwnerApplicationType> mownerApplicationTypeGenerator = EnumGenerator.newGenerator();

        public final SimpleGenerators.StringGenerator mtitleIdentifierTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        /**
         * {@inheritDoc}
         */
        @Override
        public void generate(final Object obj, final JsonGenerator jsonGenerator) throws IOException {
            // No presence checks are needed, because the constructor guaranteed non-null values.
            // Output is always {"titleId":"...","ownerApplication":...}.
            final OnDeviceDownloadToRemove onDeviceDownloadToRemove = (OnDeviceDownloadToRemove)obj;
            jsonGenerator.writeStartObject();
            jsonGenerator.writeFieldName("titleId");
            mtitleIdentifierTypeGenerator.generate(onDeviceDownloadToRemove.titleId, jsonGenerator);
            jsonGenerator.writeFieldName("ownerApplication");
            mownerApplicationTypeGenerator.generate(onDeviceDownloadToRemove.ownerApplication, jsonGenerator);
            jsonGenerator.writeEndObject();
        }
    }
}
