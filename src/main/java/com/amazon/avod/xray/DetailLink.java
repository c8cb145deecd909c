/*
 * Builds a link that carries a single title id from JSON, either by streaming tokens from a
 * JsonParser or by walking a JsonNode tree. The two public parse methods bracket the work with a
 * begin/end trace on the ServiceTypesProxy singleton and hand off to the matching parseInternal.
 * Each parseInternal collects titleId into a fresh Builder, reports a JsonContractException for a
 * key to the proxy instead of stopping, and then runs the required-field check. The Builder then
 * goes to the private constructor, which refuses a null titleId.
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

public class DetailLink {
    public final String titleId;
    /**
     * Preconditions makes a null titleId throw NullPointerException with "Unexpected null field:
     * titleId", so a constructed link always has a titleId.
     */
    private DetailLink(DetailLink.Builder builder) {
        { final String fname="titleId"; this.titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: " + fname); };
    }
    @Override
    public boolean equals(Object rhs) {
        if (rhs == this) return true;
        if (!(rhs instanceof DetailLink)) return false;
        final DetailLink s = (DetailLink) rhs;
        // Equality and the hash below both depend only on titleId, so they stay consistent with
        // each other.
        if (!Objects.equal(this.titleId, s.titleId)) return false;
        return true;
    }
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{titleId});
    }
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("titleId", titleId);
        return helper.toString();
    }
    public static class Builder {
        /**
         * Starts null and is set only by a titleId key; with no such key it is still null when the
         * checks run.
         */
        public String titleId;

    }
    
    public static class Parser extends JacksonJsonParserBase<DetailLink> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        public Parser(ObjectMapper mapper) {
            super(mapper);
        }
        
        /**
         * Tree path: a non-object root is rejected up front, and any key but titleId is ignored by
         * the default branch.
         */
        private DetailLink parseInternal(JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "DetailLink");
            JsonNode jsonValue;
            final DetailLink.Builder builder = new DetailLink.Builder();
            for (final Iterator<String> it = rootNode.fieldNames(); it.hasNext();) {
                final String key = it.next();
                jsonValue = rootNode.get(key);
                try {
                    switch(key) {
                        case "titleId":
                            // A JSON null is kept as null rather than parsed, so it reaches the
                            // titleId check after the loop as null.
                            if (!jsonValue.isNull()) {
                                builder.titleId = mStringParser.parse(jsonValue);
                            } else {
                                builder.titleId = (String) null;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failed key to the proxy and lets the loop continue with the
                    // remaining keys.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing DetailLink so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            // Runs after all keys have been seen, since titleId may appear anywhere in the object.
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            return new DetailLink(builder);
        }
        
        @Override
        public DetailLink parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException { 
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The ":Parse" suffix marks the streaming entry and ":ParseTree" the tree entry.
            Object traceIdentifier = proxy.beginTrace(DetailLink.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(jp);
            } finally {
                // In finally so a parse that throws still ends its trace.
                proxy.endTrace(traceIdentifier);
            }
        }
        
        @Override
        public DetailLink parse(JsonNode rootNode) throws IOException, JsonContractException { 
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceIdentifier = proxy.beginTrace(DetailLink.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceIdentifier);
            }
        }

        /**
         * Streaming path: checkEqual requires the parser to be positioned on START_OBJECT when
         * called, and the loop stops once isInsideObject reports the object has ended.
         */
        private DetailLink parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final DetailLink.Builder builder = new DetailLink.Builder();
            JsonToken token;
            String key;
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            
            for (token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if(token != JsonToken.FIELD_NAME) {
                    continue;   //ignore values
                }
                key = jp.getCurrentName();
                // Moves from the field name onto its value so the StringParser reads the value
                // token.
                token = jp.nextToken();          // If key-value, move to value, else current token is start or end object
                try {
                    switch(key) {
                        case "titleId":
                            if(!(token == JsonToken.VALUE_NULL)) {
                                // When titleId appears twice in the stream, the later value
                                // overwrites the earlier one.
                                builder.titleId = mStringParser.parse(jp);
                            } else {
                                builder.titleId = (String) null;
                            }
                            break;
                        default:
                            // Consumes the whole nested value of an unknown key; otherwise
                            // {"meta":{"titleId":"t"}} would have its inner titleId read as the
                            // link's own.
                            jp.skipChildren();  //ignore unused values
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing DetailLink so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            return new DetailLink(builder);
        }
    };
}
