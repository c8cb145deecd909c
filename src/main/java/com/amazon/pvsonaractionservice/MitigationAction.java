/*
 * Records one mitigation step, made of a timestamp, optional details and an optional action type,
 * as an immutable value read from JSON. Parser fills a mutable Builder from either a Jackson tree
 * node or a streaming parser. Because Builder has no build method, Parser then calls the private
 * constructor directly, and the constructor turns null details or a null type into absent
 * Optionals. No field is required, so missing or rejected fields keep the builder defaults. Each
 * parse is bracketed by a trace on the ServiceTypesProxy singleton, and per-field contract
 * failures are logged there while parsing continues.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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

@SuppressWarnings({ "all" })
public class MitigationAction {

    // Filled only by Parser. mitigationTimeUTC defaults to 0 and the two reference fields default
    // to null, which the constructor maps to Optional.absent().
    public static class Builder {

        public long mitigationTimeUTC;
        public String mitigationDetails;
        public MitigationActionType mitigationActionType;
    }

    /**
     * Timestamp at which the mitigation action was taken.
     *
     */
    public final long mitigationTimeUTC;

    /**
     * Additional details about the mitigation action.
     *
     */
    public final Optional<String> mitigationDetails;

    /**
     * Mitigation action type enum.
     *
     */
    public final Optional<MitigationActionType> mitigationActionType;

    /**
     * Constructs a new MitigationAction
     *
     * @param builder
     */
    private MitigationAction(final Builder builder) {
        mitigationTimeUTC = builder.mitigationTimeUTC;
        // fromNullable turns a missing or JSON-null field into Optional.absent() rather than null,
        // so callers test isPresent() instead of checking for null.
        mitigationDetails = Optional.fromNullable(builder.mitigationDetails);
        mitigationActionType = Optional.fromNullable(builder.mitigationActionType);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof MitigationAction)) {
            return false;
        }

        final MitigationAction other = (MitigationAction) obj;
        // Two absent Optionals compare equal, and present ones compare their wrapped values, so
        // two actions that both lack details and type can still be equal.
        return Objects.equal(mitigationTimeUTC, other.mitigationTimeUTC)
               && Objects.equal(mitigationDetails, other.mitigationDetails)
               && Objects.equal(mitigationActionType, other.mitigationActionType);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, with the long boxed, which keeps
        // hashCode consistent with equals.
        return Arrays.hashCode(new Object[] { mitigationTimeUTC, mitigationDetails, mitigationActionType });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("mitigationTimeUTC", mitigationTimeUTC);
        helper.add("mitigationDetails", mitigationDetails);
        helper.add("mitigationActionType", mitigationActionType);
        return helper.toString();
    }

    // One string parser and one enum parser for MitigationActionType are built once per Parser and
    // shared by the tree and streaming paths.
    public static class Parser extends JacksonJsonParserBase<MitigationAction> {

        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<MitigationActionType> mMitigationActionTypeParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mMitigationActionTypeParser = new EnumParser<MitigationActionType>(MitigationActionType.class);
        }

        @Override
        public MitigationAction parse(final JsonNode value) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace in the finally block always receives the handle from this beginTrace, even
            // when parsing throws.
            final Object toExclude = typesProxy.beginTrace("MitigationAction:ParseTree");
            try {
                return parseInternal(value);
            } finally {
                typesProxy.endTrace(toExclude);
            }
        }

        private MitigationAction parseInternal(final JsonNode value) throws IOException, JsonContractException {
            // Input that is not a JSON object is rejected before the builder is created.
            JsonParsingUtils.throwIfNotObject(value, "MitigationAction");

            final Builder builderObj = new MitigationAction.Builder();
            final Iterator<String> value2 = value.fieldNames();
            while (value2.hasNext()) {
                final String fieldName = value2.next();
                final JsonNode fieldValue = value.get(fieldName);
                try {
                    switch (fieldName) {
                        case "mitigationActionType":
                            // A JSON null leaves the type null, and so absent. An enum parse
                            // failure raised as JsonContractException is caught below and also
                            // leaves it absent.
                            builderObj.mitigationActionType = fieldValue
                                                                       .isNull() ? null : mMitigationActionTypeParser.parse(fieldValue);
                            break;
                        case "mitigationDetails":
                            builderObj.mitigationDetails = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "mitigationTimeUTC":
                            // A null timestamp is refused, but the catch below swallows the
                            // refusal, so the builder keeps 0 and the loop continues with the next
                            // field.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field mitigationTimeUTC can't be null");
                            }
                            builderObj.mitigationTimeUTC = SimpleParsers.parsePrimitiveLong(fieldValue);
                            break;
                    }
                } catch (JsonContractException x) {
                    // Logs the failed field through the proxy instead of rethrowing, so a single
                    // malformed field does not discard the rest of the object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(x,
                                       fieldName + " failed to parse when parsing MitigationAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No required-field check runs before construction, so any JSON object yields an
            // instance; an empty object {} gives mitigationTimeUTC 0 with details and type both
            // absent.
            return new MitigationAction(builderObj);
        }

        @Override
        public MitigationAction parse(final JsonParser parser) throws IOException,
                                                                       JsonParseException,
                                                                       JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object toExclude = typesProxy.beginTrace("MitigationAction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(toExclude);
            }
        }

        private MitigationAction parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builderObj = new MitigationAction.Builder();

            // The caller must leave the parser on this object's START_OBJECT token; otherwise
            // checkEqual fails before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                String fieldName;
                JsonToken fieldToken;
                if (token != JsonToken.FIELD_NAME) {
                    // not a field name, move on to the next token
                } else {
                    fieldName = parser.getCurrentName();
                    // Steps from the field name onto its value token, so that the VALUE_NULL
                    // checks and the value parsers read the value.
                    parser.nextToken();
                    fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "mitigationActionType":
                                builderObj.mitigationActionType = fieldToken == JsonToken.VALUE_NULL ? null : mMitigationActionTypeParser
                                        .parse(parser);
                                break;
                            case "mitigationDetails":
                                builderObj.mitigationDetails = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "mitigationTimeUTC":
                                if (fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field mitigationTimeUTC can't be null");
                                }
                                builderObj.mitigationTimeUTC = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            default:
                                // Unknown fields are passed over with skipChildren, which consumes
                                // a nested object or array whole and leaves a scalar as it is, so
                                // the next nextToken lands after the field.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException x) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE
                                .exception(x,
                                           fieldName + " failed to parse when parsing MitigationAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // As in the tree path, the object is built with whatever fields were parsed, without
            // any check that a field is present.
            return new MitigationAction(builderObj);
        }
    }
}
