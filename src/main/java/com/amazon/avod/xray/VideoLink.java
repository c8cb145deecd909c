/*
 * Holds an immutable link to a video through a single required gti string, built either from a
 * streaming Jackson parser or from a JsonNode tree that has already been read. Both parse paths
 * fill a mutable Builder one field at a time. A per-field JsonContractException is reported
 * through ServiceTypesProxy and parsing goes on. After the loop comes a required-field check, then
 * the private constructor copies the builder. Each public parse entry is wrapped in a trace that
 * is begun and ended on the shared ServiceTypesProxy singleton.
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

/**
 * <pre>
 * {@code
 * <p>Represents a link to a video
 * 
 * Contained attributes:
 * <ul>
 * <li>gti REQUIRED - GTI of linked video</li>
 * </ul>
 * </p>}
 * </pre>
 */
@SuppressWarnings({"unused", "PMD.ImmutableField", "PMD.AccessorClassGeneration", "PMD.ClassNamingConventions"})
public class VideoLink {
    /** Represents a link to a video
     */
    public final String gti;
    
    // Only the nested Parser can reach this private constructor; Guava's checkNotNull throws
    // NullPointerException with the given message if gti is still null, so a built VideoLink never
    // holds a null gti.
    private VideoLink(final VideoLink.Builder builder) {
        gti = Preconditions.checkNotNull(builder.gti, "Unexpected null field: gti");
    }

    // Equality rests on gti alone, and the instanceof test makes a null argument return false.
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof VideoLink)) {
            return false;
        }
        final VideoLink other = (VideoLink) obj;
        return Objects.equal(gti, other.gti);
    }
    
    // Hashes the one field that equals compares, so links that are equal also share a hash code.
    public int hashCode() {
        return Arrays.hashCode(
             new Object[] { gti }
        );
    }
    
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("gti", gti );
        return toStringHelper.toString();
    }

    // Mutable staging object whose gti starts null; in the streaming path a repeated "gti" key
    // overwrites the earlier value.
    public static class Builder { 
        public String gti;
    
        /**
         * Creates a new builder for {@link com.amazon.avod.xray.VideoLink VideoLink}.
         */
        public Builder () {
        }
    }
    
/**
 * <p>Parser for {@link com.amazon.avod.xray.VideoLink VideoLink}.
 * <p/>
 * Defines a parser for {@link com.amazon.avod.xray.VideoLink VideoLink}.
 */
    
    public static class Parser extends JacksonJsonParserBase<VideoLink> {
        /**
         * One shared string parser instance serves every field read in both parse paths.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        
        public Parser(final ObjectMapper objectMapper) { 
            super(objectMapper); 
        }
        
        private VideoLink parseInternal(final JsonNode rootNode) 
                throws IOException, JsonContractException {
            // The tree path accepts only an object node, so an array or scalar root is rejected
            // before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "VideoLink");
            final Builder builder = new Builder();
            final Iterator<String> iterator = rootNode.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode field = rootNode.get(fieldName);
                try {
                    switch (fieldName) { 
                        case "gti":
                            // A JSON null is stored as null without calling the string parser, so
                            // {"gti": null} leaves builder.gti null and the required check below
                            // catches it.
                            builder.gti = field.isNull() ? null : mStringParser.parse(field);
                            break;
                        default: 
                            break;
                    } 
                } catch (JsonContractException e) { 
                    // A contract error in one field is reported and the loop moves on to the next
                    // key, leaving that builder field at its prior value, which is null for gti.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        fieldName + " failed to parse when parsing VideoLink"
                        + " so we may drop this from the response (if field was required). Will try to" 
                        + " continue parsing.");
                } 
            }
            
            // The required check runs after the loop because gti may appear anywhere among the
            // keys or not at all.
            JsonParsingUtils.checkNotNull(builder.gti, this, "gti");
            
            return new VideoLink(builder);
        }
        
        @Override
        public VideoLink parse(final JsonParser parser) throws IOException, 
                JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceContext = proxy.beginTrace("VideoLink:Parse");
            try {
                return parseInternal(parser);
            } finally {
                // Ending the trace in finally closes it both on a normal return and when
                // parseInternal throws.
                proxy.endTrace(traceContext);
            }
        }


        private VideoLink parseInternal(final JsonParser parser) 
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must already have the parser on this object's START_OBJECT token; the
            // loop reads from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (JsonValidator.isInsideObject(token = parser.nextToken())) {
                // Only field names start a step, so any other token inside the object is passed
                // over.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the field name to its value, so the value parser starts on the value
                // token.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try { 
                    switch (fieldName) { 
                        case "gti":
                            builder.gti = (valueToken == JsonToken.VALUE_NULL ? null
                                : mStringParser.parse(parser));
                            break;
                        default: 
                            // For an unknown field holding an object or array, Jackson skips to
                            // the matching end token; without this, a nested key such as "gti"
                            // inside that value would be read as this object's own field. For a
                            // scalar value this is a no-op.
                            parser.skipChildren(); 
                            break;
                    } 
                } catch (JsonContractException e) { 
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        fieldName + " failed to parse when parsing VideoLink"
                        + " so we may drop this from the response (if field was required). Will try to" 
                        + " continue parsing.");
                } 
            }
            
            JsonParsingUtils.checkNotNull(builder.gti, this, "gti");
            
            return new VideoLink(builder);
        }
        
        
        @Override
        public VideoLink parse(final JsonNode rootNode) throws IOException, 
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The "ParseTree" label tells the tree path apart from the streaming "Parse" path in
            // traces.
            final Object traceContext = proxy.beginTrace("VideoLink:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceContext);
            }
        }
    }
}
