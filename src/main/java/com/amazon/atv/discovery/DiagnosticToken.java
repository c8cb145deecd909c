/*
 * Models a JSON object with two optional fields, a binary token read as a ByteBuffer and a source
 * string, and parses it either from a streaming JsonParser or from a JsonNode tree. Each public
 * parse wraps its private parseInternal in a begin and end trace on the ServiceTypesProxy
 * singleton. Both readers store nullable values in a Builder and log any field whose parser throws
 * JsonContractException, then move on. They finish without required-field checks, so even an empty
 * object yields an instance. The private constructor wraps each value in a Guava Optional.
 */
package com.amazon.atv.discovery;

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
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

@SuppressWarnings("PMD.AvoidDeeplyNestedIfStmts")
public class DiagnosticToken {
    /**
     * Absent when the field is missing, is JSON null, or failed to parse; once built, these cases
     * cannot be told apart.
     */
    public final Optional<ByteBuffer> token;
    public final Optional<String> source;

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof DiagnosticToken)) {
            return false;
        }

        final DiagnosticToken that = (DiagnosticToken) obj;
        // For a present token, equality falls to ByteBuffer.equals, which compares only the
        // remaining bytes from position to limit.
        return Objects.equal(this.token, that.token) && Objects.equal(this.source, that.source);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares. ByteBuffer.hashCode also depends on the
        // remaining bytes, so it follows the buffer's position and limit.
        return Arrays.hashCode(new Object[] { token, source });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("token", token);
        helper.add("source", source);
        return helper.toString();
    }

    @SuppressWarnings("checkstyle:MemberName")
    public static class Builder {
        public ByteBuffer token;
        public String source;
    }

    private DiagnosticToken(final Builder builder) {
        // fromNullable turns a null Builder value into Optional.absent() instead of throwing, so
        // no null check is needed before construction.
        this.token = Optional.fromNullable(builder.token);
        this.source = Optional.fromNullable(builder.source);
    }

    @SuppressWarnings("PMD.UseVarargs")
    public static class Parser extends JacksonJsonParserBase<DiagnosticToken> {
        /**
         * The shared INSTANCE parsers are held in fields so that the streaming and tree paths both
         * use the same ones.
         */
        private final SimpleParsers.BlobParser mBlobParser = SimpleParsers.BlobParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private DiagnosticToken parseInternal(final JsonParser jp) throws IOException, JsonParseException,
            JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must be on START_OBJECT, or checkEqual rejects it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken token = jp.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = jp.getCurrentName();
                    // Moves from the field name onto its value before the null test and the value
                    // parsers run.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch(currentName) {
                            case "token":
                                // An explicit JSON null is never passed to the blob parser; it is
                                // stored as null and ends up as an absent Optional.
                                builder.token = currentToken == JsonToken.VALUE_NULL ? null : mBlobParser.parse(jp);
                                break;
                            case "source":
                                builder.source = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            default:
                                // Skips an unknown value together with all its nested content, so
                                // the loop resumes at the next field name.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing DiagnosticToken so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Nothing is required, so {} returns an instance with both Optionals absent.
            return new DiagnosticToken(builder);
        }

        @Override
        public DiagnosticToken parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The object returned by beginTrace must go back to endTrace; the finally does this
            // even when parsing throws.
            final Object token = proxy.beginTrace("DiagnosticToken:Parse");

            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * Tree counterpart of the streaming reader: throwIfNotObject rejects a node that is not an
         * object, and unknown names fall to the empty default case.
         */
        private DiagnosticToken parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "DiagnosticToken");
            final Builder builder = new Builder();
            final Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                final JsonNode node = tree.get(fieldName);
                try {
                    switch(fieldName) {
                        case "token":
                            // Handles nulls the same way as the streaming path, so both readers
                            // give equal results for the same JSON.
                            builder.token = node.isNull() ? null : mBlobParser.parse(node);
                            break;
                        case "source":
                            builder.source = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing DiagnosticToken so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DiagnosticToken(builder);
        }

        @Override
        public DiagnosticToken parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The separate trace name lets tree parses be told apart from streaming parses.
            final Object token = proxy.beginTrace("DiagnosticToken:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
