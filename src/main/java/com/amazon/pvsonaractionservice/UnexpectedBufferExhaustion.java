/*
 * Holds an immutable record with a single required string id, and reads it from JSON through
 * either a streaming Jackson parser or a tree node. The Builder has no build method, so the nested
 * Parser fills the builder and calls the private constructor directly. Fields that break their
 * contract are logged and skipped, and id is then required. Each public parse runs inside a
 * ServiceTypesProxy trace.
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

import javax.annotation.Nonnull;

public class UnexpectedBufferExhaustion
{
    @Nonnull
    public final String id;

    /**
     * Throws NullPointerException through Preconditions when the builder id is null, so every
     * instance has a non-null id. The nested Parser can call this private constructor because it
     * is a member of this class.
     */
    private UnexpectedBufferExhaustion(@Nonnull final Builder builder) {
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
    }

    @Override public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof UnexpectedBufferExhaustion)) {
            return false;
        }
        final UnexpectedBufferExhaustion o = (UnexpectedBufferExhaustion)other;
        // Two records are equal exactly when their id strings are equal, and hashCode below uses
        // the same field.
        return (Objects.equal(this.id, o.id));
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{id});
    }

    @Override public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("id", id);
        return toStringHelper.toString();
    }

    /**
     * Holds the id while parsing. It has no build method, so code outside this class cannot turn
     * it into an instance.
     */
    public static class Builder
    {
        @Nonnull
        public String id;
    }

    public static class Parser extends JacksonJsonParserBase<UnexpectedBufferExhaustion>
    {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Requires the parser to sit on a START_OBJECT token. Each field name is followed by one
         * nextToken, so a JSON null value can be recognised before the string parser reads it.
         */
        @Nonnull private UnexpectedBufferExhaustion parseInternal(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final UnexpectedBufferExhaustion.Builder builder = new UnexpectedBufferExhaustion.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            while (JsonValidator.isInsideObject(p.nextToken())) {
                if (p.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String jsonField = p.getCurrentName();
                p.nextToken();
                JsonToken jsonValueToken = p.getCurrentToken();
                try {
                    switch(jsonField) {
                        case "id": {
                            // JSON null leaves id null, the same outcome as a missing field, and
                            // the constructor rejects it.
                            builder.id = ((jsonValueToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(p));
                            break;
                        }
                        default: {
                            // Skips the value of any other field, including a whole nested object
                            // or array, so the loop resumes at the next field name.
                            p.skipChildren();
                        }
                    }
                } catch (final JsonContractException jce) {
                    // Logs a contract failure for the field and keeps parsing, so an id that fails
                    // to parse is treated as absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, jsonField + " failed to parse when parsing UnexpectedBufferExhaustion so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            // Builds directly from the builder, since Builder offers no build method.
            return new UnexpectedBufferExhaustion(builder);
        }

        @Nonnull public UnexpectedBufferExhaustion parse(@Nonnull final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = serviceTypesProxy.beginTrace("UnexpectedBufferExhaustion:Parse");
            try {
                return parseInternal(p);
            } finally {
                serviceTypesProxy.endTrace(traceContext);
            }
        }

        /**
         * Tree form of the same read. The node must be an object, and names other than id fall
         * through the empty default without needing to be skipped.
         */
        @Nonnull private UnexpectedBufferExhaustion parseInternal(@Nonnull final JsonNode n) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(n, "UnexpectedBufferExhaustion");
            final UnexpectedBufferExhaustion.Builder builder = new UnexpectedBufferExhaustion.Builder();
            Iterator<String> fields = n.fieldNames();
            while (fields.hasNext()) {
                String jsonField = fields.next();
                JsonNode jsonValueToken = n.get(jsonField);
                try {
                    switch(jsonField) {
                        case "id": {
                            builder.id = (jsonValueToken.isNull() ? null : this.mStringParser.parse(jsonValueToken));
                            break;
                        }
                        default:
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, jsonField + " failed to parse when parsing UnexpectedBufferExhaustion so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return new UnexpectedBufferExhaustion(builder);
        }

        @Nonnull public UnexpectedBufferExhaustion parse(@Nonnull final JsonNode n) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses the ParseTree label so tree parses are traced apart from streaming ones, and
            // ends the trace in finally even when parsing throws.
            final Object traceContext = serviceTypesProxy.beginTrace("UnexpectedBufferExhaustion:ParseTree");
            try {
                return parseInternal(n);
            } finally {
                serviceTypesProxy.endTrace(traceContext);
            }
        }
    }
}
