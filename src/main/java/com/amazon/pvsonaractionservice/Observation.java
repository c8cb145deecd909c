/*
 * Wraps a single optional error code as an immutable value read from JSON. Parser fills a mutable
 * Builder from either a Jackson tree node or a streaming parser and passes it to the private
 * constructor, which turns a missing or null code into Optional.absent(). The field is never
 * required, so any JSON object yields an Observation. Unknown fields are ignored in the tree path
 * and skipped in the streaming path. Both paths are bracketed by a trace on the ServiceTypesProxy
 * singleton and report per-field contract failures there instead of failing.
 */
package com.amazon.pvsonaractionservice;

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

@SuppressWarnings({ "all" })
public class Observation {

    // Parser fills this builder and passes it to the private constructor; errorCode stays null
    // unless the input holds a non-null errorCode that parses.
    public static class Builder {

        public String errorCode;
    }

    /**
     * error code
     *
     */
    public final Optional<String> errorCode;

    /**
     * Constructs a new Observation
     *
     * @param builder
     */
    private Observation(final Builder builder) {
        // A null errorCode becomes Optional.absent(), so the field itself is never null.
        errorCode = Optional.fromNullable(builder.errorCode);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Observation)) {
            return false;
        }

        final Observation other = (Observation) obj;
        // Compares the Optionals, so two observations without an error code are equal, and two
        // with codes are equal only when the codes are equal.
        return Objects.equal(errorCode, other.errorCode);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { errorCode });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("errorCode", errorCode);
        return helper.toString();
    }

    // A single string parser instance serves both parse paths.
    public static class Parser extends JacksonJsonParserBase<Observation> {

        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public Observation parse(final JsonNode value) throws IOException, JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace handle is closed in the finally block whether parsing returns or throws.
            final Object toExclude = typesProxy.beginTrace("Observation:ParseTree");
            try {
                return parseInternal(value);
            } finally {
                typesProxy.endTrace(toExclude);
            }
        }

        private Observation parseInternal(final JsonNode value) throws IOException, JsonContractException {
            // Arrays, scalars and other non-object nodes are rejected here, before the builder is
            // created.
            JsonParsingUtils.throwIfNotObject(value, "Observation");

            final Builder builderObj = new Observation.Builder();
            final Iterator<String> value2 = value.fieldNames();
            while (value2.hasNext()) {
                final String fieldName = value2.next();
                final JsonNode fieldValue = value.get(fieldName);
                try {
                    switch (fieldName) {
                        case "errorCode":
                            // An explicit JSON null leaves errorCode null, and so absent; other
                            // field names fall through the switch untouched.
                            builderObj.errorCode = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                    }
                } catch (JsonContractException x) {
                    // A string parse failure is logged through the proxy and the loop continues,
                    // leaving errorCode absent rather than failing the whole object.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(x,
                                       fieldName + " failed to parse when parsing Observation so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Nothing is checked before construction, so {} yields an Observation whose errorCode
            // is absent.
            return new Observation(builderObj);
        }

        @Override
        public Observation parse(final JsonParser parser) throws IOException,
                                                                  JsonParseException,
                                                                  JsonContractException {
            final ServiceTypesProxy typesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object toExclude = typesProxy.beginTrace("Observation:Parse");
            try {
                return parseInternal(parser);
            } finally {
                typesProxy.endTrace(toExclude);
            }
        }

        private Observation parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builderObj = new Observation.Builder();

            // Parsing must start with the parser on START_OBJECT; tokens are read until
            // isInsideObject reports the end of the object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                String fieldName;
                JsonToken fieldToken;
                if (token != JsonToken.FIELD_NAME) {
                    // not a field name, move on to the next token
                } else {
                    fieldName = parser.getCurrentName();
                    // Advances onto the value token so the VALUE_NULL check and the string parser
                    // see the value rather than the field name.
                    parser.nextToken();
                    fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "errorCode":
                                builderObj.errorCode = fieldToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // skipChildren consumes a nested object or array of an unknown
                                // field whole and does nothing for a scalar, keeping the loop
                                // aligned on field names.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException x) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE
                                .exception(x,
                                           fieldName + " failed to parse when parsing Observation so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Builds the result with whatever was parsed, with no presence check, exactly as the
            // tree path does.
            return new Observation(builderObj);
        }
    }
}
