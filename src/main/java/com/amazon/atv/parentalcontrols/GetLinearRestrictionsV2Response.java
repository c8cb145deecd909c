/*
 * Models the reply to a linear restrictions request, which has two optional parts: a list of
 * restricted programs and a default challenge. Parser fills a Builder's public fields, and the
 * constructor wraps each one in an Optional, so a null field becomes absent. Parser accepts either
 * a streaming JsonParser or a JsonNode tree; each public parse method opens a trace, delegates to
 * the matching parseInternal, and closes the trace in a finally block. Both parseInternal methods
 * dispatch the known field names to nested parsers. A field whose nested parser throws
 * JsonContractException is logged and left unset, and parsing continues with the next field.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetLinearRestrictionsV2Response {
    /**
     * List of programs resource. Absent if it is not currently specified.
     */
    public final Optional<ImmutableList<LinearRestrictedProgram>> programs;

    /**
     * Default restriction to be applied. Absent if it is not currently specified.
     */
    public final Optional<DefaultLinearRestriction> defaultChallenge;

    public GetLinearRestrictionsV2Response(Builder builder) {
        // Optional.fromNullable maps a null builder field to Optional.absent(), so a JSON null and
        // a missing key produce the same result.
        this.programs = Optional.fromNullable(builder.programs);
        this.defaultChallenge = Optional.fromNullable(builder.defaultChallenge);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof GetLinearRestrictionsV2Response))
            return false;
        GetLinearRestrictionsV2Response other = (GetLinearRestrictionsV2Response) obj;
        // Compares the Optional wrappers, so two absent values are equal, and two present lists
        // must hold equal programs in the same order.
        return (Objects.equal(programs, other.programs) && Objects.equal(defaultChallenge, other.defaultChallenge));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal responses always get equal
        // hash codes.
        return Arrays.hashCode(new Object[] { programs, defaultChallenge });
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("programs", programs);
        helper.add("defaultChallenge", defaultChallenge);
        return helper.toString();
    }

    /**
     * Mutable holder that the Parser writes field by field; any field still null when the response
     * is built becomes absent.
     */
    public static class Builder {
        /**
         * List of programs resource. Can be null, if it is not currently specified.
         */
        public ImmutableList<LinearRestrictedProgram> programs;

        /**
         * Default restriction to be applied. Can be null, if it is not currently specified.
         */
        public DefaultLinearRestriction defaultChallenge;

    }

    public static class Parser extends JacksonJsonParserBase<GetLinearRestrictionsV2Response> {
        /**
         * Created once per Parser and reused on every parse call, so one Parser instance serves
         * many documents.
         */
        private final ListParser<LinearRestrictedProgram> mlinearRestrictedProgramListParser;
        private final DefaultLinearRestriction.Parser mDefaultLinearRestrictionParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // Wraps a per-element LinearRestrictedProgram parser so that the "programs" JSON array
            // is decoded one entry at a time into an ImmutableList.
            mlinearRestrictedProgramListParser = ListParser.newParser(new LinearRestrictedProgram.Parser(objectMapper));
            mDefaultLinearRestrictionParser = new DefaultLinearRestriction.Parser(objectMapper);
        }

        @Override
        public GetLinearRestrictionsV2Response parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypeProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in the finally block, so the trace is closed even when parseInternal
            // throws IOException or JsonContractException.
            final Object trace = serviceTypeProxy.beginTrace("GetLinearRestrictionsV2Response:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypeProxy.endTrace(trace);
            }
        }

        @Override
        public GetLinearRestrictionsV2Response parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypeProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceTypeProxy.beginTrace("GetLinearRestrictionsV2Response:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypeProxy.endTrace(trace);
            }
        }

        /**
         * The tree already holds the whole object, so an unknown key needs no skipping: it matches
         * no case, and the loop simply moves to the next name.
         */
        private GetLinearRestrictionsV2Response parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Rejects a non-object node before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetLinearRestrictionsV2Response");
            Builder builder = new Builder();

            for (Iterator<String> f = node.fieldNames(); f.hasNext(); ) {
                final String fieldName = f.next();
                // A JSON null arrives as a node whose isNull() is true rather than as a Java null,
                // which is why each case tests isNull() before calling a nested parser.
                JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "programs":
                            builder.programs = fieldNode.isNull() ? null : mlinearRestrictedProgramListParser.parse(fieldNode);
                            continue;
                        case "defaultChallenge":
                            builder.defaultChallenge = fieldNode.isNull() ? null : mDefaultLinearRestrictionParser.parse(fieldNode);
                            continue;
                    }

                } catch (JsonContractException e) {
                    // Only JsonContractException is caught here; an IOException still ends the
                    // parse. The failing field keeps its previous value, which is null unless the
                    // key appeared earlier in the same object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName + " failed to parse when parsing GetLinearRestrictionsV2Response so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            return new GetLinearRestrictionsV2Response(builder);
        }

        /**
         * The caller must leave the parser on the object's START_OBJECT token. The loop then
         * consumes the object's tokens.
         */
        private GetLinearRestrictionsV2Response parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken eventType = parser.nextToken(); JsonValidator.isInsideObject(eventType); eventType = parser.nextToken()) {
                // Only field-name tokens start a field; any other token in this position is passed
                // over.
                if (eventType != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Advances to the value token so that a JSON null can be detected before dispatch,
                // and so the nested parser starts on the value's first token.
                eventType = parser.nextToken();
                try {
                    switch (fieldName) {
                        case "programs":
                            // For example, "programs": null yields VALUE_NULL, which stores null
                            // without calling the list parser, and the response then reports
                            // programs as absent.
                            builder.programs = eventType == JsonToken.VALUE_NULL ? null : mlinearRestrictedProgramListParser.parse(parser);
                            continue;
                        case "defaultChallenge":
                            builder.defaultChallenge = eventType == JsonToken.VALUE_NULL ? null : mDefaultLinearRestrictionParser.parse(parser);
                            continue;
                    }

                    // For an unrecognised key, skipChildren jumps past a nested object or array
                    // and does nothing on a scalar. This keeps the inner tokens of that value from
                    // being read as fields of this object.
                    parser.skipChildren();

                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName + " failed to parse when parsing GetLinearRestrictionsV2Response so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            return new GetLinearRestrictionsV2Response(builder);
        }

    }
}
