/*
 * Turns a JSON object into a customer entitlement value: an optional entitled flag and an optional
 * list of EntitlementDetails. The nested Parser has a streaming path and a JsonNode tree path.
 * Both fill a Builder and pass it to the private constructor, which wraps each field in a Guava
 * Optional. List elements are handed to EntitlementDetails.Parser through a ListParser, so each
 * element follows that parser's field rules. A field that fails is logged and left as it was, and
 * parsing continues with the next field.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.entitlement;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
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

/*
 * A container for the entitlementDetailsList of a given customer
 * holding details about a customer entitlements
 */
public class Entitlement {
    /**
     * Absent when the key was missing, was JSON null, or could not be parsed; an absent isEntitled
     * is not the same as false.
     */
    public final Optional<Boolean> isEntitled;
    public final Optional<ImmutableList<EntitlementDetails>> entitlementDetailsList;

    /**
     * Private, so only the nested Parser creates instances; fromNullable turns each null builder
     * field into Optional.absent().
     */
    private Entitlement(final Builder builder) {
        this.isEntitled = Optional.fromNullable(builder.isEntitled);
        this.entitlementDetailsList = Optional.fromNullable(builder.entitlementDetailsList);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Entitlement)) {
            return false;
        }

        final Entitlement rhs = (Entitlement) obj;
        // Compares both Optionals with Guava equality, so two entitlements whose fields are both
        // absent are equal.
        return Objects.equal(isEntitled, rhs.isEntitled) &&
               Objects.equal(entitlementDetailsList, rhs.entitlementDetailsList);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal instances hash alike.
        return Arrays.hashCode(new Object[] {
            isEntitled,
            entitlementDetailsList
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper buffer = MoreObjects.toStringHelper(this);
        buffer.add("isEntitled", isEntitled);
        buffer.add("entitlementDetailsList", entitlementDetailsList);
        return buffer.toString();
    }

    /**
     * A Builder used to construct a entitlementDetailsList.
     */
    public static class Builder {
        /**
         * Public mutable slots that start as null; the Parser sets them and the constructor reads
         * them once.
         */
        public Boolean isEntitled;
        public ImmutableList<EntitlementDetails> entitlementDetailsList;
    }

    public static class Parser extends JacksonJsonParserBase<Entitlement> {
        /**
         * The boolean parser is a shared INSTANCE. The list parser wraps an
         * EntitlementDetails.Parser built with the same ObjectMapper, and this Parser's
         * constructor creates it once for reuse.
         */
        private final SimpleParsers.BooleanParser mBooleanParser;
        private final ListParser<EntitlementDetails> mEntitlementDetailsListParser;


        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mEntitlementDetailsListParser  =
                    ListParser.newParser(new EntitlementDetails.Parser(objectMapper));
            mBooleanParser =  SimpleParsers.BooleanParser.INSTANCE;
        }

        @Override
        public Entitlement parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so the trace closes even when parsing throws; "Parse"
            // marks the streaming path and "ParseTree" marks the tree path.
            final Object _traceToken = proxy.beginTrace("Entitlement:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(_traceToken);
            }
        }

        @Override
        public Entitlement parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object _traceToken = proxy.beginTrace("Entitlement:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(_traceToken);
            }
        }

        private Entitlement parseInternal(final JsonNode rootNode)
                throws IOException, JsonContractException {
            // The root-type check is outside the per-field try, so a non-object root is not caught
            // here and fails the whole parse.
            JsonParsingUtils.throwIfNotObject(rootNode, "Entitlement");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = rootNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "entitlementDetailsList":
                            // A JSON null list skips the list parser and leaves the field null.
                            // For example, {"entitlementDetailsList": null, "isEntitled": true}
                            // yields an absent list and isEntitled of true.
                            builder.entitlementDetailsList = fieldValueNode.isNull()
                                    ? null : mEntitlementDetailsListParser.parse(fieldValueNode);
                            break;
                        case "isEntitled":
                            builder.isEntitled = fieldValueNode.isNull() ? null :
                                    mBooleanParser.parse(fieldValueNode);
                            break;
                        default:
                            // ignore unknown fields
                    }
                } catch (final JsonContractException e) {
                    // Only JsonContractException is caught here, and the field keeps its earlier
                    // value. IOException still ends the whole parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Entitlement so we may" +
                            " drop this from the response (if field was required). Will try to" +
                            " continue parsing.");
                }
            }
            return new Entitlement(builder);
        }

        private Entitlement parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must have the parser on this object's START_OBJECT token. A failure here
            // is outside the per-field try and is not caught here.
            JsonValidator.checkEqual(
                    JsonToken.START_OBJECT,
                    parser.getCurrentToken(),
                    parser
            );
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                final JsonToken token = parser.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    final String field = parser.getCurrentName();

                    // Steps from the field name to its value, so the VALUE_NULL test and the
                    // sub-parsers see the value token.
                    parser.nextToken();
                    final JsonToken valueToken = parser.getCurrentToken();

                    // A failed field is logged and left unchanged, the rest of its value is skipped,
                    // and the loop continues with the next field. A repeated key overwrites the
                    // earlier value when it parses.
                    try {
                        switch (field) {
                            case "entitlementDetailsList":
                                builder.entitlementDetailsList = valueToken == JsonToken.VALUE_NULL ? null :
                                        mEntitlementDetailsListParser.parse(parser);
                                break;
                            case "isEntitled":
                                builder.isEntitled = valueToken == JsonToken.VALUE_NULL ? null :
                                        mBooleanParser.parse(parser);
                                break;
                            default:
                                // Unknown fields are skipped: skipChildren passes over a nested
                                // object or array in one step and leaves a scalar where it is.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing Entitlement so we may" +
                                " drop this from the response (if field was required). Will try to" +
                                " continue parsing.");
                        parser.skipChildren();
                    }
                }
            }
            // Fields that were never set stay null and come out absent.
            return new Entitlement(builder);
        }
    }
}
