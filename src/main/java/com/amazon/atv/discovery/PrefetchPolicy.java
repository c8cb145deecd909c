/*
 * Holds a single integer priority and builds it from a JSON object, either by walking a streaming
 * Jackson parser token by token or by iterating the fields of an already-built JsonNode tree. Both
 * paths fill the mutable Builder and then pass it to the private constructor, which copies the
 * value into an immutable public field. Each public parse call is wrapped in a begin/end trace
 * pair on the shared ServiceTypesProxy singleton. A field that breaks its contract is reported to
 * that same singleton instead of aborting the whole object.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PrefetchPolicy {
    /**
     * Ends up 0 when the JSON has no priority key or its value fails to parse, because the
     * builder's primitive int is never assigned and keeps its default.
     */
    public final int priority;

    private PrefetchPolicy(@Nonnull Builder ppb) {
        this.priority = ppb.priority;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PrefetchPolicy)) return false;
        PrefetchPolicy rhs = (PrefetchPolicy) o;
        return Objects.equal(priority, rhs.priority);
    }

    @Override
    public int hashCode() {
        // Boxes priority into a one-element array so that the hash agrees with equals, which
        // compares only priority.
        return Arrays.hashCode(new Object[]{priority});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("priority", priority);
        return helper.toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<PrefetchPolicy> {

        public Parser(@Nonnull ObjectMapper mapper) {
            super(mapper);
        }

        @Nonnull
        private PrefetchPolicy parseInternal(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The parser must already sit on the object's START_OBJECT token; the loop then
            // advances with nextToken until isInsideObject no longer holds for the returned token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken currentToken;
            while (JsonValidator.isInsideObject(currentToken = jp.nextToken())) {

                // This is not a field value, so don't do anything with it
                if (currentToken != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Steps from the field name onto its value, so the field parser and skipChildren
                // below both start at the value token.
                jp.nextToken();
                currentToken = jp.getCurrentToken();
                try { switch(fieldName) {
                case "priority":
                    // A JSON null is refused for the primitive field; the throw lands in the catch
                    // below, so priority keeps its earlier value (0 if never set) while the rest
                    // of the object still parses.
                    if (currentToken == JsonToken.VALUE_NULL) {
                        throw new JsonContractException("primitive field priority can't be null");
                    }
                    builder.priority = SimpleParsers.parsePrimitiveInt(jp);
                    // This continue resumes the while loop and bypasses skipChildren, which is
                    // meant only for names that no case matched.
                    continue;
                }} catch (JsonContractException jce) {
                    // Any contract failure for one field is handed to the tracer singleton, and
                    // the loop moves on to the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PrefetchPolicy so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
                // Unknown field: skip its value
                jp.skipChildren();
            }
            JsonParsingUtils.checkNotNull(builder.priority, this, "priority");

            return new PrefetchPolicy(builder);
        }

        @Override
        @Nonnull
        public PrefetchPolicy parse(@Nonnull JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing throws, so every beginTrace is
            // paired with an endTrace.
            Object tracerHandle = tracer.beginTrace("PrefetchPolicy:Parse");
            try {
                return parseInternal(jp);
            } finally {
                tracer.endTrace(tracerHandle);
            }
        }

        @Override
        @Nonnull
        public PrefetchPolicy parse(@Nonnull JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy tracer = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object tracerHandle = tracer.beginTrace("PrefetchPolicy:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                tracer.endTrace(tracerHandle);
            }
        }
        
        @Nonnull
        private PrefetchPolicy parseInternal(@Nullable JsonNode node) throws IOException, JsonContractException {
            // Rejects a null or non-object node before the node is dereferenced below.
            JsonParsingUtils.throwIfNotObject(node, "PrefetchPolicy");
            final Builder builder = new Builder();

            final Iterator<String> fieldNameIter = node.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                // Unlike the streaming path, no skip step is needed here: an unmatched name falls
                // out of the switch and the iterator simply moves on.
                final JsonNode fieldNode = node.get(fieldName);

                try { switch(fieldName) {
                case "priority":
                    if (fieldNode.isNull()) {
                        throw new JsonContractException("primitive field priority can't be null");
                    }
                    builder.priority = SimpleParsers.parsePrimitiveInt(fieldNode);
                    continue;
                }} catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PrefetchPolicy so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            JsonParsingUtils.checkNotNull(builder.priority, this, "priority");

            return new PrefetchPolicy(builder);
        }
    }
    
    public static class Builder {
        public int priority;
    }
}
