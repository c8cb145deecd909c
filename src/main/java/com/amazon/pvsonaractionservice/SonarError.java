/*
 * Holds an error that carries one required message string, and builds it from JSON read either
 * from a streaming JsonParser or from a JsonNode tree. Both entry points open a trace on the
 * shared ServiceTypesProxy, fill a mutable Builder field by field, and pass the builder to the
 * private constructor, which rejects a null message. A field whose value breaks the JSON contract
 * is reported to the proxy and dropped, so the rest of the object is still read. Unknown fields
 * are ignored. Equality, hashing and toString depend on the message alone.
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

public class SonarError {
    /**
     * Its only state is the shared string parser, and each parse call makes a fresh Builder, so
     * one Parser instance can serve repeated parses.
     */
    public static class Parser extends JacksonJsonParserBase<SonarError> {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public SonarError parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally, so it ends even when parsing throws, including when
            // the message turns out to be missing.
            final Object trace = proxy.beginTrace("SonarError:Parse");
            try {
                return this.parseInternal(jp);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        private SonarError parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller has already moved jp onto this object's START_OBJECT token.
            // Reading starts from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;
            while (true) {
                token = jp.nextToken();
                // The loop ends at the first token that isInsideObject rejects, which ends the
                // reading of this object.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only field names drive the loop. Once a value is consumed, the next nextToken
                // lands on the following name.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Advances from the name to its value, so fieldToken and the string parser both
                // see the value.
                jp.nextToken();
                final JsonToken fieldToken = jp.getCurrentToken();
                try {
                    // Dispatch has two steps. The name is mapped to an index, with -1 for any name
                    // not listed, and the index then picks the action.
                    int hash = -1;
                    switch (fieldName) {
                        case "message":
                            hash = 0;
                            break;
                    }
                    switch (hash) {
                        case 0: {
                            // An explicit JSON null stores null, so it also wipes out an earlier
                            // message from a duplicate key. With duplicates the last one read
                            // wins: {"message":"a","message":"b"} yields "b".
                            builder.message = ((fieldToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jp));
                            break;
                        }
                        default: {
                            // Unknown fields are skipped whole, nested objects and arrays
                            // included. The continue jumps straight to the next token.
                            jp.skipChildren();
                            continue;
                        }
                    }
                }
                catch (JsonContractException jcex) {
                    // A contract failure on one field is logged with the field name and then
                    // swallowed. The builder field keeps whatever it held before, and the loop
                    // moves on to the next field.
                    final ServiceTypesProxy instance = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    final JsonContractException ex = jcex;
                    final StringBuilder sb = new StringBuilder();
                    sb.append(fieldName);
                    sb.append(" failed to parse when parsing SonarError so we may drop this from the response (if field was required). Will try to continue parsing.");
                    instance.exception(ex, sb.toString());
                }
            }
            // A message that was absent, null or failed to parse is still null here. At the
            // latest, the constructor's Preconditions check rejects it with a
            // NullPointerException.
            JsonParsingUtils.checkNotNull(builder.message, this, "message");
            return new SonarError(builder);
        }

        @Override
        public SonarError parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("SonarError:ParseTree");
            try {
                return this.parseInternal(node);
            }
            finally {
                proxy.endTrace(trace);
            }
        }

        private SonarError parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Non-object nodes are refused before any field is visited.
            JsonParsingUtils.throwIfNotObject(node, "SonarError");
            final Builder builder = new Builder();
            Iterator<String> fieldNames;
            String fieldName;
            JsonNode fieldNode;
            // Visits the object's field names in iteration order and fetches each value by name.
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
                    // Unlike the stream version there is no default branch. A tree needs no
                    // skipping, so unknown fields simply fall through.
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
                    sb.append(" failed to parse when parsing SonarError so we may drop this from the response (if field was required). Will try to continue parsing.");
                    instance.exception(ex, sb.toString());
                }
            }
            JsonParsingUtils.checkNotNull(builder.message, this, "message");
            return new SonarError(builder);
        }
    }

    /**
     * Mutable holder filled by the parser. It has no build method, so the parser hands it straight
     * to the private constructor.
     */
    public static class Builder
    {
        public String message;

    }

    public final String message;
    private SonarError(final Builder builder) {
        // Copies the builder's message. A null fails here with "Unexpected null field: message",
        // so a built instance always has a message.
        this.message = Preconditions.checkNotNull(builder.message, "Unexpected null field: message");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SonarError)) {
            return false;
        }
        final SonarError sonarError = (SonarError)obj;
        // Two errors are equal exactly when their messages are equal.
        return Objects.equal(this.message, sonarError.message);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper info = MoreObjects.toStringHelper(this);
        info.add("message", this.message);
        // Produces the form SonarError{message=...}.
        return info.toString();
    }

    @Override
    public int hashCode() {
        // Hashes a one-element array, which works out to 31 + message.hashCode(). Equal messages
        // therefore give equal hashes, matching equals.
        return Arrays.hashCode(new Object[] { this.message });
    }

}
