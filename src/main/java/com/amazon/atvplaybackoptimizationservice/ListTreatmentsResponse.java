/*
 * Holds an optional list of treatment strings read from a JSON object, and builds it either from a
 * finished JsonNode tree or from a streaming JsonParser. Both paths fill a fresh mutable Builder
 * one field at a time and then pass it to the private constructor. The constructor wraps the list
 * in an Optional, so a missing or JSON-null "treatments" key becomes absent. If one field's value
 * fails to parse, the failure is logged through ServiceTypesProxy and parsing continues, and
 * unknown keys are ignored. Each public parse runs its private worker inside a beginTrace/endTrace
 * pair.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Immutable Value type for ListTreatmentsResponse
 */
public class ListTreatmentsResponse {

    /**
     * Absent when the key was missing, was JSON null, or failed to parse. Otherwise present: for
     * example, {"treatments":["a","b"]} gives a two-element list.
     */
    public final Optional<ImmutableList<String>> treatments;

    private ListTreatmentsResponse(@Nonnull final Builder builder) {
        // fromNullable turns a null builder value into Optional.absent() instead of throwing, so
        // this type has no required field.
        this.treatments = Optional.fromNullable(builder.treatments);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ListTreatmentsResponse)) {
            return false;
        }
        final ListTreatmentsResponse other = (ListTreatmentsResponse) obj;
        // Compares the Optionals, so two responses that both lack treatments are equal, and two
        // lists match only with the same strings in the same order.
        return Objects.equal(treatments, other.treatments);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                treatments
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("treatments", treatments)
                .toString();
    }

    /**
     * Scratch holder for a single parse call; a null field means the key was not seen or was null.
     * The constructor reads it once.
     */
    public static class Builder {
        public ImmutableList<String> treatments;
    }

    /**
     * Parser is tolerant of error and will try to continue parsing when errors happen.
     * If a required field is present, it failed to be parsed it will result in a JsonContractException.
     * Otherwise, we will remove the field and the object may contain partial data.
     */
    public static class Parser extends JacksonJsonParserBase<ListTreatmentsResponse> {
        /**
         * Created once per Parser and reused on every call; it turns a JSON array into an
         * ImmutableList of strings.
         */
        private final ListParser<String> mStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull public ListTreatmentsResponse parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block closes the trace even when parseInternal throws, for example on a
            // tree that is not an object.
            final Object timerContext = stp.beginTrace("ListTreatmentsResponse:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                stp.endTrace(timerContext);
            }
        }

        private ListTreatmentsResponse parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Rejects arrays, scalars and null nodes up front, so the loop below only ever walks
            // an object's fields.
            JsonParsingUtils.throwIfNotObject(tree, "ListTreatmentsResponse");

            final Builder builder = new Builder();

            final Iterator<String> items = tree.fieldNames();
            while (items.hasNext()) {
                final String fieldName = items.next();
                final JsonNode val = tree.get(fieldName);

                // The try covers one field at a time. A JsonContractException leaves that builder
                // field as it was (null unless set earlier), and the loop moves on to the next
                // name.
                try {
                    switch (fieldName) {
                        case "treatments":
                            builder.treatments = val.isNull() ? null : mStringListParser.parse(val);
                            break;
                        // Unknown keys need no skipping on this path because the whole tree is
                        // already built.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing ListTreatmentsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new ListTreatmentsResponse(builder);
        }

        @Nonnull public ListTreatmentsResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timerContext = stp.beginTrace("ListTreatmentsResponse:Parse");
            try {
                return parseInternal(parser);
            } finally {
                stp.endTrace(timerContext);
            }
        }

        private ListTreatmentsResponse parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the caller must have moved the parser onto the object's START_OBJECT
            // token. checkEqual validates this before any token is consumed.
            final JsonToken currentToken = parser.getCurrentToken();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, parser);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Steps from the FIELD_NAME token onto its value, so the list parser starts at
                    // the value's first token.
                    parser.nextToken();
                    final JsonToken value = parser.getCurrentToken();

                    try {
                        switch (currentFieldName) {
                            case "treatments":
                                // Testing VALUE_NULL first makes {"treatments":null} yield an
                                // absent Optional without calling the list parser. If the key
                                // repeats, the later value overwrites the earlier one.
                                builder.treatments = value == JsonToken.VALUE_NULL ? null : mStringListParser.parse(parser);
                                break;
                            default:
                                // Consumes the nested object or array of an unknown key, so its
                                // inner tokens are not read as fields of this object. On a scalar
                                // value it does nothing.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing ListTreatmentsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }

            return new ListTreatmentsResponse(builder);
        }

    }


}
