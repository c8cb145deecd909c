/*
 * Represents a request with two mandatory string fields, "payload" and "name", decoded from a JSON
 * object by a nested Parser. The Parser accepts either a prebuilt JsonNode tree or a streaming
 * JsonParser. In both cases a fresh Builder collects the two keys, skipping unknown ones, and logs
 * any value that fails to parse before moving on. Once the object is fully read, both fields go
 * through JsonParsingUtils.checkNotNull. The private constructor then enforces non-null again with
 * Preconditions, so no instance exists with a null field. Each public parse is timed by a
 * beginTrace/endTrace pair closed in finally.
 */
package com.amazon.atvplaybackoptimizationservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Immutable Value type for PutTreatmentRequest
 */
public class PutTreatmentRequest {

    /**
     * Guaranteed non-null by the constructor; a null builder value raises NullPointerException
     * naming payload.
     */
    public final String payload;

    /**
     * Guaranteed non-null in the same way, with the message naming name.
     */
    public final String name;

    private PutTreatmentRequest(@Nonnull final Builder builder) {
        // Assigns and validates together: checkNotNull hands back the non-null string, or throws
        // before any field of the new object is set.
        this.payload = Preconditions.checkNotNull(builder.payload, "Unexpected null field: payload");
        this.name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PutTreatmentRequest)) {
            return false;
        }
        final PutTreatmentRequest other = (PutTreatmentRequest) obj;
        // Equal only when payload and name both match exactly. Since neither can be null, this is
        // a straight string comparison.
        return Objects.equal(payload, other.payload) &&
               Objects.equal(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(payload, name);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("payload", payload)
                .add("name", name)
                .toString();
    }

    /**
     * Temporary, mutable collection point for a single parse. Null here means the key was absent,
     * was null, or failed to parse.
     */
    public static class Builder {
        public String payload;
        public String name;
    }

    /**
     * Parser is tolerant of error and will try to continue parsing when errors happen.
     * If a required field is present, it failed to be parsed it will result in a JsonContractException.
     * Otherwise, we will remove the field and the object may contain partial data.
     */
    public static class Parser extends JacksonJsonParserBase<PutTreatmentRequest> {
        /**
         * Reused for both keys; a single shared string parser is enough because both values are
         * strings.
         */
        private final SimpleParsers.StringParser mstringTargetParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull public PutTreatmentRequest parse(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally keeps begin and end paired on every exit, including a
            // thrown exception.
            final Object timerContext = stp.beginTrace("PutTreatmentRequest:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                stp.endTrace(timerContext);
            }
        }

        private PutTreatmentRequest parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            // Non-object input is refused here, before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "PutTreatmentRequest");

            final Builder builder = new Builder();

            final Iterator<String> items = tree.fieldNames();
            while (items.hasNext()) {
                final String fieldName = items.next();
                final JsonNode val = tree.get(fieldName);

                // Per-key error handling: a logged failure leaves that field null and does not
                // stop the remaining keys from being read.
                try {
                    switch (fieldName) {
                        case "payload":
                            builder.payload = val.isNull() ? null : mstringTargetParser.parse(val);
                            break;
                        case "name":
                            builder.name = val.isNull() ? null : mstringTargetParser.parse(val);
                            break;
                        // Keys other than the two known ones are passed over; in a tree there is
                        // nothing to consume.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PutTreatmentRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Checked only after the loop, so both keys may appear in any order. For example,
            // {"payload":"p","name":null} passes this check and reaches the name check with null.
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            // The constructor's own Preconditions checks back up the two calls above. If a null
            // slipped through, construction throws NullPointerException.
            return new PutTreatmentRequest(builder);
        }

        @Nonnull public PutTreatmentRequest parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object timerContext = stp.beginTrace("PutTreatmentRequest:Parse");
            try {
                return parseInternal(parser);
            } finally {
                stp.endTrace(timerContext);
            }
        }

        private PutTreatmentRequest parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            final JsonToken currentToken = parser.getCurrentToken();
            // Precondition: the parser is already positioned on START_OBJECT, and this validates
            // it before anything is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, parser);

            JsonToken token;
            // Iterates while isInsideObject accepts the token just read, acting only on FIELD_NAME
            // tokens.
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    final String currentFieldName = parser.getCurrentName();
                    // Advances from the key onto the value, so the parser is positioned for the
                    // null test and the string read.
                    parser.nextToken();
                    final JsonToken value = parser.getCurrentToken();

                    try {
                        switch (currentFieldName) {
                            case "payload":
                                // JSON null skips the string parser and stores null, which the
                                // required checks after the loop then handle. A duplicate key is
                                // overwritten by its later value.
                                builder.payload = value == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            case "name":
                                builder.name = value == JsonToken.VALUE_NULL ? null : mstringTargetParser.parse(parser);
                                break;
                            default:
                                // Without this skip, the inner tokens of an unknown key's nested
                                // value would be read as this object's own fields.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentFieldName + " failed to parse when parsing PutTreatmentRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }

                }
            }
            // Both required fields are checked once the whole object has been consumed, whether
            // they were absent, null, or dropped after a logged parse failure.
            JsonParsingUtils.checkNotNull(builder.payload, this, "payload");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            return new PutTreatmentRequest(builder);
        }

    }


}
