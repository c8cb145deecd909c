/*
 * Models a JSON object that carries one boolean flag, and reads it either by streaming tokens from
 * a JsonParser or by walking a JsonNode tree that has already been built. Each public parse method
 * opens a trace on the shared ServiceTypesProxy singleton and delegates to the matching private
 * parseInternal. It closes the trace in a finally block, so the trace ends even when parsing
 * throws. Both paths fill a mutable Builder, report a bad field to the proxy and keep parsing,
 * then hand the Builder to the private constructor.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

@SuppressWarnings("PMD.AvoidDeeplyNestedIfStmts")
public class DiagnosticContext {
    /**
     * Fixed at construction. It is false when the JSON has no such field, because the Builder's
     * primitive starts at false.
     */
    public final boolean enableDiagnosticInformation;

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof DiagnosticContext)) {
            return false;
        }

        final DiagnosticContext that = (DiagnosticContext) obj;
        // Objects.equal autoboxes both booleans and compares them by value through Boolean.equals.
        return Objects.equal(this.enableDiagnosticInformation, that.enableDiagnosticInformation);
    }

    @Override
    public int hashCode() {
        // Wrapping the single field in an array keeps hashCode consistent with equals, so equal
        // flags always give equal hashes.
        return Arrays.hashCode(new Object[] { enableDiagnosticInformation });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("enableDiagnosticInformation", enableDiagnosticInformation);
        return helper.toString();
    }

    @SuppressWarnings("checkstyle:MemberName")
    public static class Builder {
        /**
         * This is a primitive, so it starts as false and can never be null; a missing field and an
         * explicit false end up identical.
         */
        public boolean enableDiagnosticInformation;
    }

    /**
     * Private, so code outside this class gets instances only through the Parser.
     */
    private DiagnosticContext(final Builder builder) {
        this.enableDiagnosticInformation = builder.enableDiagnosticInformation;
    }

    @SuppressWarnings("PMD.UseVarargs")
    public static class Parser extends JacksonJsonParserBase<DiagnosticContext> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Precondition: the parser must sit on the object's START_OBJECT token, or checkEqual
         * rejects it. The loop then reads tokens for as long as isInsideObject accepts the next
         * one.
         */
        private DiagnosticContext parseInternal(final JsonParser jp) throws IOException, JsonParseException,
            JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                final JsonToken token = jp.getCurrentToken();
                if (token == JsonToken.FIELD_NAME) {
                    final String currentName = jp.getCurrentName();
                    // Moves from the field name onto its value, so the null test and the value
                    // parser below both see the value token.
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch(currentName) {
                            case "enableDiagnosticInformation":
                                // A JSON null is refused for the primitive rather than mapped to a
                                // default. The throw lands in the catch below, so the flag stays
                                // false and parsing goes on.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field enableDiagnosticInformation can't be null");
                                }
                                builder.enableDiagnosticInformation = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            default:
                                // Skips an unknown field's whole value, including any nested
                                // object or array, so the next nextToken lands on the following
                                // field name and not inside the skipped value.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, currentName + " failed to parse when parsing DiagnosticContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // The boolean is autoboxed here, so the value handed to the check is never null.
            JsonParsingUtils.checkNotNull(builder.enableDiagnosticInformation, this, "enableDiagnosticInformation");
            return new DiagnosticContext(builder);
        }

        @Override
        public DiagnosticContext parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The object returned by beginTrace must be passed back to endTrace; the finally keeps
            // the pair matched even when an IOException or JsonContractException escapes.
            final Object token = proxy.beginTrace("DiagnosticContext:Parse");

            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(token);
            }
        }

        /**
         * Tree counterpart of the streaming reader. It needs no skipChildren because the tree is
         * already built, and unknown names simply fall to the empty default case.
         */
        private DiagnosticContext parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "DiagnosticContext");
            final Builder builder = new Builder();
            final Iterator<String> fields = tree.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                final JsonNode node = tree.get(fieldName);
                try {
                    switch(fieldName) {
                        case "enableDiagnosticInformation":
                            // A field name from the iterator is always present, so isNull is true
                            // only for an explicit JSON null.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field enableDiagnosticInformation can't be null");
                            }
                            builder.enableDiagnosticInformation = SimpleParsers.parsePrimitiveBoolean(node);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing DiagnosticContext so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.enableDiagnosticInformation, this, "enableDiagnosticInformation");
            return new DiagnosticContext(builder);
        }

        @Override
        public DiagnosticContext parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The separate trace name lets tree parses be told apart from streaming parses.
            final Object token = proxy.beginTrace("DiagnosticContext:ParseTree");

            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(token);
            }
        }
    }
}
