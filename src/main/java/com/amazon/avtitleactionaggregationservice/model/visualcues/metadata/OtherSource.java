/*
 * Builds an immutable pair of optional source id and name from a JSON object, either by streaming
 * tokens or by walking an already-read tree. Each public parse method opens a trace and hands off
 * to the matching parseInternal. That method fills a mutable Builder one key at a time, then
 * passes it to the private constructor, which turns nulls into absent Optionals. A value that
 * fails to parse is reported and left unset rather than failing the whole object, and unknown keys
 * are ignored. equals, hashCode and toString all cover both fields.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.metadata;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Other source of title.
 */
public class OtherSource {

    /**
     * Absent when the key is missing, its value is JSON null, or its value failed to parse;
     * otherwise it holds the parsed string.
     */
    public final Optional<String> sourceId;
    public final Optional<String> sourceName;

    /**
     * Wrapping with fromNullable here means a builder field left at null yields an absent
     * Optional, never a null field.
     */
    private OtherSource(final Builder builder) {
        sourceId = Optional.fromNullable(builder.sourceId);
        sourceName = Optional.fromNullable(builder.sourceName);
    }

    /**
     * Scratch holder that parseInternal fills per key; in the streaming path a repeated key
     * overwrites the value set by its earlier occurrence.
     */
    public static class Builder {
        public String sourceId;
        public String sourceName;

    }

    public static class Parser extends JacksonJsonParserBase<OtherSource> {
        /**
         * One shared instance serves both string fields and both parse paths.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        @Nonnull
        public OtherSource parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it closes even when parseInternal throws
            // IOException or JsonContractException.
            final Object trace = proxy.beginTrace("OtherSource:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public OtherSource parse(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("OtherSource:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private OtherSource parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already sit on the object's opening token; any other current token
            // fails here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            // Each pass starts on the token after the previous value; non-field-name tokens are
            // passed over, and the loop stops once isInsideObject rejects the token.
            for (; JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Advances onto the value so that the string parser or skipChildren starts at it.
                jp.nextToken();
                final JsonToken fieldValToken = jp.getCurrentToken();
                final boolean isNullToken = fieldValToken == JsonToken.VALUE_NULL;

                // Only JsonContractException is caught, so a bad value for one key leaves that
                // builder field as it was and the loop continues, while IOException still aborts
                // the whole parse.
                try {
                    switch (fieldName) {
                        case "sourceId":
                            // A JSON null is stored as null, and so ends up absent, without
                            // calling the string parser.
                            builder.sourceId = isNullToken ? null : mStringParser.parse(jp);
                            break;
                        case "sourceName":
                            builder.sourceName = isNullToken ? null : mStringParser.parse(jp);
                            break;
                        default:
                            // Consumes the whole nested object or array of an unknown key; without
                            // this the loop would walk into it and could take an inner "sourceId"
                            // as this object's. For a scalar value it does nothing.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Log and skip fields
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing OtherSource"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new OtherSource(builder);
        }

        @Nonnull
        private OtherSource parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // A non-object node fails here; nested values of unknown keys need no skipping because
            // fields are looked up by name.
            JsonParsingUtils.throwIfNotObject(jsonNode, "OtherSource");

            final Builder builder = new Builder();

            for (final Iterator<String> it = jsonNode.fieldNames();
                 it.hasNext(); /* judiciously left blank */) {
                final String fieldName = it.next();
                // Never null here, since the name came from this node's own field iterator.
                final JsonNode fieldVal = jsonNode.get(fieldName);
                final boolean isNullToken = fieldVal.isNull();

                try {
                    switch (fieldName) {
                        case "sourceId":
                            builder.sourceId = isNullToken ? null : mStringParser.parse(fieldVal);
                            break;
                        case "sourceName":
                            builder.sourceName = isNullToken ? null : mStringParser.parse(fieldVal);
                            break;
                        default:
                            // Unknown keys are ignored.
                            break;
                    }
                } catch (JsonContractException e) {
                    // Log and skip fields
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing OtherSource"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new OtherSource(builder);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OtherSource)) {
            return false;
        }
        final OtherSource o = (OtherSource) obj;
        // Compares the Optionals, so two instances with both fields absent are equal, while
        // sourceId "a" versus absent makes them differ.
        return Objects.equal(sourceId, o.sourceId)
                && Objects.equal(sourceName, o.sourceName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal instances always share a
        // hash.
        return Arrays.hashCode(new Object[]{
            sourceId,
            sourceName
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("sourceId", sourceId);
        helper.add("sourceName", sourceName);
        return helper.toString();
    }
}
