/*
 * Defines an immutable value that holds a single int priority and reads it from JSON. The nested
 * Parser reads either by streaming tokens from a JsonParser or by walking a JsonNode tree. Both
 * paths fill a mutable Builder and report a bad priority to the shared ServiceTypesProxy singleton
 * without stopping. They then pass the Builder to the private constructor. Each public parse call
 * is wrapped in a begin/end trace whose name tells the streaming and tree paths apart.
 */
package com.amazon.atv.xrayv2;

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

public class PrefetchPolicy {
    /**
     * 0 when the JSON omits the key or when its value fails to parse, because the builder field is
     * a primitive int that starts at 0.
     */
    public final int priority;

    private PrefetchPolicy(Builder builder) {
        this.priority = builder.priority;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof PrefetchPolicy)) {
            return false;
        }
        PrefetchPolicy that = (PrefetchPolicy) obj;
        // Two policies are equal exactly when their priorities match; Objects.equal boxes the ints
        // and compares them by value.
        return Objects.equal(this.priority, that.priority);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over this one element gives 31 * 1 + priority; for example, priority 5
        // hashes to 36.
        return Arrays.hashCode(new Object[]{priority});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("priority", priority);
        return helper.toString();
    }

    /** JacksonParser for objects of type PrefetchPolicy. */
    public static class Parser extends JacksonJsonParserBase<PrefetchPolicy> {
        

        /**
         * Constructor.
         * @param objectMapper ObjectMapper for Jackson parsing.
         */
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            
        }

        /**
         * Expects the current token to be START_OBJECT and reads keys until the object closes; a
         * key other than priority is passed over with skipChildren, so an object or array under
         * that key is skipped whole.
         */
        private PrefetchPolicy parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String fieldName = parser.getCurrentName();
                parser.nextToken(); // move on to the value
                JsonToken currentToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "priority":
                            // A JSON null cannot go into an int, so it is rejected here; the catch
                            // below reports it, and priority keeps its earlier value (0 if this is
                            // the first occurrence).
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " + "priority" + " can't be null");
                            }
                            // If priority appears twice, the later value overwrites the earlier
                            // one.
                            builder.priority = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        default:
                            parser.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    service.exception(
                            e,
                            fieldName
                                    + " failed to parse when parsing PrefetchPolicy so we may drop this from "
                                    + "the response (if field was required). Will try to continue "
                                    + "parsing.");
                }
            }

            // Runs once, after the whole object has been read.
            JsonParsingUtils.checkNotNull(builder.priority, this, "priority");

            return new PrefetchPolicy(builder);
        }

        @Override
        public PrefetchPolicy parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so the session closes even when parsing throws.
            Object session = service.beginTrace("PrefetchPolicy:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                service.endTrace(session);
            }
        }

        private PrefetchPolicy parseInternal(final JsonNode rootNode)
                throws IOException, JsonContractException {
            // Same rules as the streaming version over a JsonNode that is already built; keys
            // other than priority are ignored without any skipping.
            JsonParsingUtils.throwIfNotObject(rootNode, "PrefetchPolicy");
            Builder builder = new Builder();
            Iterator<String> names = rootNode.fieldNames();
            while (names.hasNext()) {
                String fieldName = names.next();
                // Never Java null here because the key comes from the node itself; a JSON null
                // shows up as a node whose isNull() is true.
                JsonNode value = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "priority":
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field " + "priority" + " can't be null");
                            }
                            builder.priority = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    service.exception(
                            e,
                            fieldName
                                    + " failed to parse when parsing PrefetchPolicy so we may drop this from "
                                    + "the response (if field was required). Will try to continue "
                                    + "parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.priority, this, "priority");

            return new PrefetchPolicy(builder);
        }

        @Override
        public PrefetchPolicy parse(final JsonNode rootNode)
                throws IOException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name differs from the streaming entry point so the two paths can be told
            // apart.
            Object session = service.beginTrace("PrefetchPolicy:ParseTree");
            try {
                return this.parseInternal(rootNode);
            } finally {
                service.endTrace(session);
            }
        }
    
    }

    /** Builder for objects of type PrefetchPolicy. */
    public static class Builder {
        /**
         * Starts at 0; the parsers write it directly and pass the builder to the private
         * constructor, since there is no build method.
         */
        public int priority;
    }
}
