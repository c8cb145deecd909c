/*
 * Builds a link made of a widget id and an index from JSON, either by streaming tokens from a
 * JsonParser or by walking a JsonNode tree that has already been read. Each public parse call
 * opens a trace on the shared ServiceTypesProxy singleton, delegates to the matching
 * parseInternal, and ends the trace in finally. Each parseInternal fills a fresh Builder key by
 * key. A key that throws JsonContractException is reported to the proxy and skipped. The
 * required-field checks then run, and the Builder goes to the private constructor, the only way to
 * create an instance.
 */
package com.amazon.avod.xray;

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

public class CollectionLink {
    public final String widgetId;
    public final int collectionIndex;
    /**
     * A null widgetId fails here with a NullPointerException whose message is "Unexpected null
     * field: widgetId", so every instance has a non-null widgetId, while collectionIndex may be
     * any int.
     */
    private CollectionLink(CollectionLink.Builder builder) {
        { final String fname="widgetId"; this.widgetId = Preconditions.checkNotNull(builder.widgetId, "Unexpected null field: " + fname); };
        this.collectionIndex = builder.collectionIndex;
    }
    @Override
    public boolean equals(Object rhs) {
        if (rhs == this) return true;
        if (!(rhs instanceof CollectionLink)) return false;
        final CollectionLink s = (CollectionLink) rhs;
        // The int is boxed for Objects.equal, which compares by value, so links with the same
        // widgetId and index are equal.
        if (!Objects.equal(this.widgetId, s.widgetId) || !Objects.equal(this.collectionIndex, s.collectionIndex)) return false;
        return true;
    }
    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal links get equal hash codes.
        return Arrays.hashCode(new Object[]{widgetId, collectionIndex});
    }
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("widgetId", widgetId);
        helper.add("collectionIndex", collectionIndex);
        return helper.toString();
    }
    public static class Builder {
        public String widgetId;
        /**
         * Stays 0 when the key is absent or its value fails to parse, because an int field has no
         * unset state.
         */
        public int collectionIndex;

    }
    
    public static class Parser extends JacksonJsonParserBase<CollectionLink> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        public Parser(ObjectMapper mapper) {
            super(mapper);
        }
        
        /**
         * Tree path: throwIfNotObject rejects a non-object root; keys other than the two known
         * ones reach the default branch and are ignored.
         */
        private CollectionLink parseInternal(JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "CollectionLink");
            JsonNode jsonValue;
            final CollectionLink.Builder builder = new CollectionLink.Builder();
            for (final Iterator<String> it = rootNode.fieldNames(); it.hasNext();) {
                final String key = it.next();
                jsonValue = rootNode.get(key);
                try {
                    switch(key) {
                        case "widgetId":
                            // A JSON null is stored as null rather than handed to the
                            // StringParser, so it reaches the required-field checks after the loop
                            // as null.
                            if (!jsonValue.isNull()) {
                                builder.widgetId = mStringParser.parse(jsonValue);
                            } else {
                                builder.widgetId = (String) null;
                            }
                            break;
                        case "collectionIndex":
                            // A primitive cannot hold null, so this throws, the catch below
                            // reports it, and the builder keeps 0; for example
                            // {"widgetId":"w","collectionIndex":null} continues with
                            // collectionIndex still 0.
                            if (jsonValue.isNull()) {
                                throw new JsonContractException("primitive field collectionIndex can't be null");
                            }
                            builder.collectionIndex = SimpleParsers.parsePrimitiveInt(jsonValue);;
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failed key and carries on with the next key, so one bad field
                    // does not stop the others from being read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing CollectionLink so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            // Checks run only after the loop because keys may arrive in any order.
            JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
            JsonParsingUtils.checkNotNull(builder.collectionIndex, this, "collectionIndex");
            return new CollectionLink(builder);
        }
        
        @Override
        public CollectionLink parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException { 
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace name ends in ":Parse" here and ":ParseTree" on the tree path, which tells
            // the two entry points apart.
            Object traceIdentifier = proxy.beginTrace(CollectionLink.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Runs in finally so the trace is ended whether parseInternal returns or throws.
                proxy.endTrace(traceIdentifier);
            }
        }
        
        @Override
        public CollectionLink parse(JsonNode rootNode) throws IOException, JsonContractException { 
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceIdentifier = proxy.beginTrace(CollectionLink.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceIdentifier);
            }
        }

        /**
         * Streaming path: the parser must already sit on the object's START_OBJECT, which
         * checkEqual verifies, and tokens are read until isInsideObject reports the object is
         * done.
         */
        private CollectionLink parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final CollectionLink.Builder builder = new CollectionLink.Builder();
            JsonToken token;
            String key;
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            
            for (token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if(token != JsonToken.FIELD_NAME) {
                    continue;   //ignore values
                }
                key = jp.getCurrentName();
                // Leaves the parser on the value token, which the StringParser and
                // parsePrimitiveInt then read.
                token = jp.nextToken();          // If key-value, move to value, else current token is start or end object
                try {
                    switch(key) {
                        case "widgetId":
                            if(!(token == JsonToken.VALUE_NULL)) {
                                builder.widgetId = mStringParser.parse(jp);
                            } else {
                                builder.widgetId = (String) null;
                            }
                            break;
                        case "collectionIndex":
                            // As on the tree path, null is reported by the catch; collectionIndex
                            // keeps 0, or the value set by an earlier duplicate key, since a later
                            // key overwrites an earlier one.
                            if(token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field collectionIndex can't be null");
                            }
                            builder.collectionIndex = SimpleParsers.parsePrimitiveInt(jp);;
                            break;
                        default:
                            // Skips the whole nested object or array of an unknown key; without
                            // this the loop would read its inner names as top-level keys, so
                            // {"extra":{"widgetId":"x"}} would set widgetId to "x".
                            jp.skipChildren();  //ignore unused values
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing CollectionLink so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            JsonParsingUtils.checkNotNull(builder.widgetId, this, "widgetId");
            JsonParsingUtils.checkNotNull(builder.collectionIndex, this, "collectionIndex");
            return new CollectionLink(builder);
        }
    };
}
