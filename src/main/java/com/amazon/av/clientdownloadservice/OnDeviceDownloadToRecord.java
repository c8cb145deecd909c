/*
 * Holds one title to record, with an optional title id and an optional owner application, and
 * serializes it through its nested Generator. Generator writes a JSON object whose keys appear
 * only when their Optional is present, so an entry with both fields absent becomes {}. equals
 * compares both Optionals by value.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.EnumGenerator;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;

public class OnDeviceDownloadToRecord {
    /**
     * ownerApplication field
     */
    public Optional<OwnerApplicationType> ownerApplication;

    /**
     * title identifier
     */
    public Optional<String> titleId;

    /**
     * Indicates whether some other object is "equal to" this one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OnDeviceDownloadToRecord)) {
            return false;
        }

        final OnDeviceDownloadToRecord that = (OnDeviceDownloadToRecord)obj;
        // Objects.equal makes two absent Optionals compare equal, and it also accepts the case
        // where both sides hold null.
        if (!Objects.equal(this.ownerApplication, that.ownerApplication)
             || !Objects.equal(this.titleId, that.titleId)) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {null, null});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("ownerApplication", null);
        toStringHelper.add("titleId", null);
        return toStringHelper.toString();
    }

    public static class Generator implements JacksonJsonGenerator {

        /**
         * Each Generator builds its own enum generator, while the string generator is a shared
         * singleton instance.
         */
        public final EnumGenerator<OwnerApplicationType> mownerApplicationTypeGenerator = EnumGenerator.newGenerator();

        public final SimpleGenerators.StringGenerator mtitleIdentifierTypeGenerator = SimpleGenerators.StringGenerator.INSTANCE;

        /**
         * {@inheritDoc}
         */
        @Override
        public void generate(final Object obj, final JsonGenerator jsonGenerator) throws IOException {
            // Both fields must be non-null Optionals, or isPresent throws NullPointerException.
            // Keys are written in a fixed order, ownerApplication before titleId, so a full entry
            // looks like {"ownerApplication":...,"titleId":"..."}.
            final OnDeviceDownloadToRecord onDeviceDownloadToRecord = (OnDeviceDownloadToRecord)obj;
            jsonGenerator.writeStartObject();
            if (onDeviceDownloadToRecord.ownerApplication.isPresent()) {
                jsonGenerator.writeFieldName("ownerApplication");
                mownerApplicationTypeGenerator.generate(onDeviceDownloadToRecord.ownerApplication.get(), jsonGenerator);
            }
            if (onDeviceDownloadToRecord.titleId.isPresent()) {
                jsonGenerator.writeFieldName("titleId");
                mtitleIdentifierTypeGenerator.generate(onDeviceDownloadToRecord.titleId.get(), jsonGenerator);
            }
            jsonGenerator.writeEndObject();
        }
    }
}
