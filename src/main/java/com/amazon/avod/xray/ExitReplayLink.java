/*
 * Builds a link holding a single target string from JSON, either by streaming from a JsonParser or
 * by walking a JsonNode tree. The public parse overloads trace each call on the ServiceTypesProxy
 * singleton and delegate to a private parseInternal of the same input type. Each parseInternal
 * reads target into a new Builder, reports any key whose parse throws JsonContractException and
 * keeps going, and applies the required-field check. It then hands the Builder to the private
 * constructor, which will not accept a null target.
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

public class ExitReplayLink {
    public final String target;
    /**
     * Rejects a null target with a NullPointerException reading "Unexpected null field: target",
     * so target is non-null on every instance.
     */
    private ExitReplayLink(ExitReplayLink.Builder builder) {
        { final String fname="target"; this.target = Preconditions.checkNotNull(builder.target, "Unexpected null field: " + fname); };
    }
    @Override
    public boolean equals(Object rhs) {
        if (rhs == this) return true;
        if (!(rhs instanceof ExitReplayLink)) return false;
        final ExitReplayLink s = (ExitReplayLink) rhs;
        // Only target takes part in equality, and hashCode below hashes just that field, so the
        // two agree.
        if (!Objects.equal(this.target, s.target)) return false;
        return true;
    }
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{target});
    }
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("target", target);
        return helper.toString();
    }
    public static class Builder {
        /**
         * Null until a target key supplies a non-null value; an absent key leaves it null for the
         * checks.
         */
        public String target;

    }
    
    public static class Parser extends JacksonJsonParserBase<ExitReplayLink> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        
        public Parser(ObjectMapper mapper) {
            super(mapper);
        }
        
        /**
         * Tree path: throwIfNotObject guards against a root that is not a JSON object, and keys
         * other than target are dropped by the default branch.
         */
        private ExitReplayLink parseInternal(JsonNode rootNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "ExitReplayLink");
            JsonNode jsonValue;
            final ExitReplayLink.Builder builder = new ExitReplayLink.Builder();
            for (final Iterator<String> it = rootNode.fieldNames(); it.hasNext();) {
                final String key = it.next();
                jsonValue = rootNode.get(key);
                try {
                    switch(key) {
                        case "target":
                            // A JSON null is stored as null without calling the StringParser, so
                            // it meets the target check after the loop as null.
                            if (!jsonValue.isNull()) {
                                builder.target = mStringParser.parse(jsonValue);
                            } else {
                                builder.target = (String) null;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // The failure is reported with the key name and the loop moves on instead of
                    // ending the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing ExitReplayLink so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            // Placed after the loop so target is checked once, whatever its position among the
            // keys.
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            return new ExitReplayLink(builder);
        }
        
        @Override
        public ExitReplayLink parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException { 
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The name ends in ":Parse" here and ":ParseTree" in the tree overload, keeping the
            // two paths apart in traces.
            Object traceIdentifier = proxy.beginTrace(ExitReplayLink.class.getSimpleName() + ":Parse");
            try {
                return parseInternal(jp);
            } finally {
                // Ending the trace in finally pairs it with beginTrace even when parsing throws.
                proxy.endTrace(traceIdentifier);
            }
        }
        
        @Override
        public ExitReplayLink parse(JsonNode rootNode) throws IOException, JsonContractException { 
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceIdentifier = proxy.beginTrace(ExitReplayLink.class.getSimpleName() + ":ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceIdentifier);
            }
        }

        /**
         * Streaming path: the caller must leave the parser on START_OBJECT, as checkEqual
         * verifies, and reading stops once isInsideObject reports the object has closed.
         */
        private ExitReplayLink parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ExitReplayLink.Builder builder = new ExitReplayLink.Builder();
            JsonToken token;
            String key;
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            
            for (token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                // Non-name tokens at this level are passed over; only a field name starts the
                // handling of a key.
                if(token != JsonToken.FIELD_NAME) {
                    continue;   //ignore values
                }
                key = jp.getCurrentName();
                // Now on the value token, where the StringParser reads target.
                token = jp.nextToken();          // If key-value, move to value, else current token is start or end object
                try {
                    switch(key) {
                        case "target":
                            if(!(token == JsonToken.VALUE_NULL)) {
                                // A repeated target key overwrites the value read earlier.
                                builder.target = mStringParser.parse(jp);
                            } else {
                                builder.target = (String) null;
                            }
                            break;
                        default:
                            // Skips the nested value of an unknown key in full, so
                            // {"info":{"target":"z"}} does not set target to "z" from inside the
                            // nested object.
                            jp.skipChildren();  //ignore unused values
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, key + " failed to parse when parsing ExitReplayLink so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            JsonParsingUtils.checkNotNull(builder.target, this, "target");
            return new ExitReplayLink(builder);
        }
    };
}
