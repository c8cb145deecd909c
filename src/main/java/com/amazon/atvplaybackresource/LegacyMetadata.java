/*
 * Carries playback metadata reduced to one optional text title and parses it from JSON, given
 * either a streaming Jackson parser or a JsonNode tree. Both paths write the title into a mutable
 * Builder and pass it to the private constructor, which wraps it in a Guava Optional. A missing
 * key, a JSON null or a value the string parser rejects all leave the title absent, and none of
 * these stops the parse.
 */
package com.amazon.atvplaybackresource;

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

/**
 * Legacy playback metadata.
 */
public class LegacyMetadata {

    /**
     * Absent unless "textTitle" held a value the string parser accepted.
     */
    public final Optional<String> textTitle;

    /**
     * Only the nested Parser can reach this constructor, after filling a Builder.
     */
    private LegacyMetadata(final Builder builder) {
        textTitle = Optional.fromNullable(builder.textTitle);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LegacyMetadata)) {
            return false;
        }
        final LegacyMetadata rhs = (LegacyMetadata) obj;
        // Guava's null-safe equality on the Optionals, so two absent titles compare equal.
        return Objects.equal(textTitle, rhs.textTitle);
    }

    @Override
    public int hashCode() {
        // Hashes only the title, the same field equals compares.
        return Arrays.hashCode(new Object[]
        {
                textTitle,
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("textTitle", textTitle);
        return helper.toString();
    }

    /**
     * The title stays null here until a non-null "textTitle" value is parsed.
     */
    public static class Builder {
        public String textTitle;
    }

    public static class Parser extends JacksonJsonParserBase<LegacyMetadata> {

        private final SimpleParsers.StringParser stringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // Shared singleton converter used by both parse paths.
            stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public LegacyMetadata parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Begin and end are paired in finally so the trace closes even on exceptions; the
            // label tells the streaming path apart from "ParseTree".
            final Object token = serviceTypesProxy.beginTrace("LegacyMetadata:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public LegacyMetadata parse(final JsonNode root) throws IOException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("LegacyMetadata:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        private LegacyMetadata parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // Non-object roots are rejected before the builder is created.
            JsonParsingUtils.throwIfNotObject(root, "LegacyMetadata");

            final Builder builder = new Builder();
            for (final Iterator<String> fields = root.fieldNames(); fields.hasNext();) {
                final String fieldName = fields.next();
                final JsonNode child = root.get(fieldName);

                try {
                    // Only "textTitle" is recognised; every other name hits default and is
                    // ignored.
                    switch (fieldName) {
                        case "textTitle":
                            // Example: {"textTitle":"Pilot","extra":1} yields the title "Pilot"
                            // and drops "extra".
                            builder.textTitle = child.isNull() ? null : stringParser.parse(child);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // A contract failure on the title is logged and the title stays unset;
                    // IOException is not caught.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing "
                            + "LegacyMetadata so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            return new LegacyMetadata(builder);
        }

        private LegacyMetadata parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the stream must be on the object's opening brace.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            // Continues until the helper reports the object has closed, reading one token per
            // pass.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    // We are expecting field, so if we got something else, continue.
                    continue;
                }
                final String field = jp.getCurrentName();
                // Moves to the value so the null check and the string parser see it instead of the
                // name.
                jp.nextToken();
                token = jp.getCurrentToken();

                try {
                    switch (field) {
                        case "textTitle":
                            // A repeated key overwrites the title stored from its earlier
                            // occurrence.
                            builder.textTitle = token == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        default:
                            // Skips unknown values whole, so names inside a nested object are not
                            // mistaken for "textTitle".
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing "
                            + "LegacyMetadata so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            // The builder's null title, if any, becomes absent here.
            return new LegacyMetadata(builder);
        }
    }
}
