/*
 * Builds TitleActionsV1 values from JSON through a nested Parser that fills a mutable Builder and
 * then calls the private constructor. Both parse entry points wrap the work in a named trace and
 * dispatch to a parseInternal overload. One overload walks a Jackson tree node and the other reads
 * a streaming token parser; both handle fields the same way. A field that fails is logged and
 * skipped, and afterwards version and titleSummary are checked before construction.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Version 1 of the title actions.
 */
public class TitleActionsV1 extends TitleActions {

    /**
     * Absent when the JSON omits playbackSummary or sets it to null, since the constructor wraps
     * the builder value with Optional.fromNullable.
     */
    public final Optional<String> playbackSummary;
    /**
     * Never null: the constructor throws a NullPointerException with the message "Unexpected null
     * field: titleSummary" when the builder has none.
     */
    public final String titleSummary;

    /**
     * Identifies whether the title is playable.
     */
    public final boolean isPlayable;

    /**
     * super(builder) copies version first; then a nullable playbackSummary becomes an Optional,
     * titleSummary is required, and isPlayable is taken as is, which is false when it was never
     * set.
     */
    private TitleActionsV1(@Nonnull final Builder builder) {
        super(builder);
        playbackSummary = Optional.fromNullable(builder.playbackSummary);
        titleSummary = Preconditions.checkNotNull(builder.titleSummary, "Unexpected null field: titleSummary");
        isPlayable = builder.isPlayable;

    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleActionsV1)) {
            return false;
        }
        final TitleActionsV1 rhs = (TitleActionsV1) obj;
        // super.equals compares version, so two instances with equal summaries and flags but
        // versions 1 and 2 are unequal; isPlayable is boxed for Objects.equal.
        return super.equals(obj)
                && Objects.equal(playbackSummary, rhs.playbackSummary)
                && Objects.equal(titleSummary, rhs.titleSummary)
                && Objects.equal(isPlayable, rhs.isPlayable);
    }

    @Override
    public int hashCode() {
        // The first element is the base hash, 31 + version, so version 1 contributes 32 before the
        // three fields are mixed in.
        return Arrays.hashCode(new Object[]{super.hashCode(), playbackSummary, titleSummary, isPlayable});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("playbackSummary", playbackSummary);
        helper.add("titleSummary", titleSummary);
        helper.add("isPlayable", isPlayable);
        return helper.toString();
    }

    /**
     * Mutable holder that the parser fills field by field; unset fields stay at Java defaults
     * (null strings, false, version 0) until they are assigned.
     */
    public static class Builder
            extends TitleActions.Builder {

        public String playbackSummary;
        public String titleSummary;
        public boolean isPlayable;
    }

    public static class Parser
            extends JacksonJsonParserBase<TitleActionsV1> {

        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Expects the streaming parser to sit on the object's START_OBJECT token; the finally
         * block ends the trace whether parsing returns or throws.
         */
        @Override
        public TitleActionsV1 parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            final ServiceTypesProxy clientLibs = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metric = clientLibs.beginTrace("TitleActionsV1:Parse");
            try {
                return parseInternal(parser);
            } finally {
                clientLibs.endTrace(metric);
            }
        }

        @Override
        public TitleActionsV1 parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy clientLibs = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object metric = clientLibs.beginTrace("TitleActionsV1:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                clientLibs.endTrace(metric);
            }
        }

        private TitleActionsV1 parseInternal(@Nonnull final JsonNode baseNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(baseNode, "TitleActionsV1");
            Builder builder = new Builder();
            Iterator<String> fieldNames = baseNode.fieldNames();
            // Fields are visited by name from the node, so their order in the JSON does not
            // matter; the try inside the loop isolates each field's failure.
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = baseNode.get(fieldName);
                try {
                    switch (fieldName) {
                    /*
                     * This switch statement contains cases matching against all of the known field names, so an
                     * unknown field name skips past the entire switch statement. This is what we want... we would
                     * rather just continue the while loop and move to the next field name than attempt to parse an
                     * unknown field.
                     */
                        case "playbackSummary":
                            // An explicit JSON null leaves the summary null, so playbackSummary
                            // ends up absent, while a null titleSummary reaches the required check
                            // after the loop.
                            if (!fieldNode.isNull()) {
                                builder.playbackSummary = mStringParser.parse(fieldNode);
                            } else {
                                builder.playbackSummary = null;
                            }
                            break;
                        case "titleSummary":
                            if (!fieldNode.isNull()) {
                                builder.titleSummary = mStringParser.parse(fieldNode);
                            } else {
                                builder.titleSummary = null;
                            }
                            break;
                        // Example: {"titleSummary":"x","isPlayable":null,"version":3} yields
                        // titleSummary x, version 3, an absent playbackSummary and isPlayable
                        // false, because the null isPlayable is logged and skipped.
                        case "isPlayable":
                            // A primitive cannot hold null, so a null value is reported as a
                            // contract error; the catch below logs it and isPlayable keeps its
                            // prior value, which is false by default.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field " + fieldName + " can't be null");
                            }
                            builder.isPlayable = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                            break;
                        case "version":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field " + fieldName + " can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Logging instead of rethrowing lets the remaining fields parse; a required
                    // field lost here is still caught by the checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, fieldName + " failed to parse when parsing TitleActionsV1 so we may drop " +
                                    "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // version is a primitive int, so when the field was absent or failed it reaches this
            // check as 0.
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.titleSummary, this, "titleSummary");
            return new TitleActionsV1(builder);
        }

        private TitleActionsV1 parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            Builder builder = new Builder();
            // The caller must have advanced the stream onto the object's START_OBJECT token, which
            // is compared here before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each nextToken call moves one token; the loop keeps going while JsonValidator
            // reports that the stream is still inside this object.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                JsonToken token = parser.getCurrentToken();
                // Only field names start a field; any other token at this level is passed over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                // Moves onto the field's value so that token holds its first token, which decides
                // the null check and is where each sub-parser begins reading.
                parser.nextToken();
                token = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                    /*
                     * This switch statement contains cases matching against all of the known field names; an
                     * unknown field is skipped rather than parsed, and the while loop moves on to the next field
                     * name.
                     */
                        case "playbackSummary":
                            if (token != JsonToken.VALUE_NULL) {
                                builder.playbackSummary = mStringParser.parse(parser);
                            } else {
                                builder.playbackSummary = null;
                            }
                            break;
                        case "titleSummary":
                            if (token != JsonToken.VALUE_NULL) {
                                builder.titleSummary = mStringParser.parse(parser);
                            } else {
                                builder.titleSummary = null;
                            }
                            break;
                        case "isPlayable":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " + fieldName + " can't be null");
                            }
                            builder.isPlayable = SimpleParsers.parsePrimitiveBoolean(parser);
                            break;
                        case "version":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " + fieldName + " can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        default:
                            // An unknown field's value may be a whole object or array;
                            // skipChildren moves past its nested tokens so their field names are
                            // not read as fields of this object, and a scalar value needs no
                            // skipping.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(e, fieldName + " failed to parse when parsing TitleActionsV1 so we may drop " +
                                    "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.titleSummary, this, "titleSummary");
            return new TitleActionsV1(builder);
        }

    }

}
