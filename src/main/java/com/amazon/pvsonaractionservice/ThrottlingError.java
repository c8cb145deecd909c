/*
 * Represents a throttling error whose only content is a required message string, and reads it from
 * JSON through either a streaming JsonParser or a JsonNode tree. Each entry point wraps its work
 * in a begin/end trace on the shared ServiceTypesProxy and collects values in a mutable Builder.
 * The builder is handed to the private constructor, which refuses a null message. Per-field
 * contract failures are logged and skipped rather than aborting the object. Unknown fields are
 * passed over. Equality, hashing and toString rely only on the message.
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class ThrottlingError {
    /**
     * Stateless apart from the shared string parser. Each call builds into a new Builder, so a
     * Parser can be reused across calls.
     */
    public static class Parser extends JacksonJsonParserBase<ThrottlingError> {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public ThrottlingError parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Pairing beginTrace with endTrace in finally closes the trace on both success and
            // failure. The trace label ends in Parse here and ParseTree for the tree entry point.
            final Object trace = proxy.beginTrace("ThrottlingError:Parse");
            try {
                return this.parseInternal(jp);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        private ThrottlingError parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already sit on START_OBJECT. Any other current token fails this
            // check before a single field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;
            while (true) {
                token = jp.nextToken();
                // Reading stops at the first token isInsideObject does not accept, ending this
                // object.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Tokens other than field names are stepped over. After each value is parsed, the
                // following nextToken normally yields the next name.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Steps from the field name onto its value, which both the null test and the
                // string parser read.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    // The name becomes an index, with -1 for anything unrecognised, and the second
                    // switch acts on that index.
                    int hash = -1;
                    switch (fieldName) {
                        case "message":
                            hash = 0;
                            break;
                    }
                    switch (hash) {
                        case 0: {
                            // A JSON null sets message to null and does not keep an earlier value.
                            // For a repeated key the last occurrence counts, so
                            // {"message":"x","message":null} ends with null.
                            builder.message = ((fieldToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jp));
                            break;
                        }
                        default: {
                            // Unknown values are skipped including any nested content. The
                            // continue bypasses the rest of this iteration.
                            jp.skipChildren();
                            continue;
                        }
                    }
                }
                catch (JsonContractException jcex) {
                    // The failure is reported to the proxy along with the field name and not
                    // rethrown. That field stays unchanged in the builder, and parsing goes on
                    // with the next field.
                    final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    final JsonContractException ex = jcex;
                    final StringBuilder sb = new StringBuilder();
                    sb.append(fieldName);
                    sb.append(" failed to parse when parsing ThrottlingError so we may drop this from the response (if field was required). Will try to continue parsing.");
                    instance.exception(ex, sb.toString());
                }
            }
            // If message never arrived, was null or failed to parse, it is still null at this
            // point. The constructor's Preconditions check rejects it with a NullPointerException
            // if nothing earlier does.
            JsonParsingUtils.checkNotNull(builder.message, this, "message");
            return new ThrottlingError(builder);
        }

        @Override
        public ThrottlingError parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("ThrottlingError:ParseTree");
            try {
                return this.parseInternal(node);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        private ThrottlingError parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // The node must be a JSON object. Anything else is refused before iteration.
            JsonParsingUtils.throwIfNotObject(node, "ThrottlingError");
            final Builder builder = new Builder();
            Iterator<String> fieldNames;
            String fieldName;
            JsonNode fieldNode;
            // Walks every field name the node yields and looks up its value by name.
            for (fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                fieldName = fieldNames.next();
                fieldNode = node.get(fieldName);
                try {
                    int hash = -1;
                    switch (fieldName) {
                        case "message":
                            hash = 0;
                            break;
                    }
                    // There is no default case: a tree needs no skipping, so unrecognised names
                    // are simply left alone.
                    switch (hash) {
                        case 0: {
                            builder.message = (fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode));
                            break;
                        }
                    }
                }
                catch (JsonContractException jcex) {
                    final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    final JsonContractException ex = jcex;
                    final StringBuilder sb = new StringBuilder();
                    sb.append(fieldName);
                    sb.append(" failed to parse when parsing ThrottlingError so we may drop this from the response (if field was required). Will try to continue parsing.");
                    instance.exception(ex, sb.toString());
                }
            }
            JsonParsingUtils.checkNotNull(builder.message, this, "message");
            return new ThrottlingError(builder);
        }
    }

    /**
     * Mutable holder written by the parser. With no build method, it goes straight to the private
     * constructor.
     */
    public static class Builder
    {
        public String message;


    }

    public final String message;
    private ThrottlingError(final Builder builder) {
        // A null message fails here with "Unexpected null field: message", so every constructed
        // instance has a non-null message.
        this.message = Preconditions.checkNotNull(builder.message, "Unexpected null field: message");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ThrottlingError)) {
            return false;
        }
        final ThrottlingError throttlingError = (ThrottlingError)obj;
        // Equal when both messages are equal.
        return Objects.equal(this.message, throttlingError.message);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper info = MoreObjects.toStringHelper(this);
        info.add("message", this.message);
        // Produces ThrottlingError{message=...}.
        return info.toString();
    }

    @Override
    public int hashCode() {
        // For a single element this equals 31 + message.hashCode(), so equal messages hash alike,
        // consistent with equals.
        return Arrays.hashCode(new Object[] { this.message });
    }

}
