/*
 * Carries an ad's URL properties: a required-looking stitched flag, an optional duration, an
 * optional list of UrlProperties and an optional streaming technology string. The nested Parser
 * builds it from either a Jackson token stream or a JsonNode tree. It fills a mutable Builder and
 * copies that into final fields, and nested list entries are handed to a ListParser that wraps the
 * UrlProperties parser. Each field is parsed inside its own try block, so a rejected field is
 * reported to ServiceTypesProxy and the rest of the object is still read. Each public parse is
 * wrapped in a begin/end trace pair.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Describes Ad Url properties
 */
public class AdUrlsProperties {

    /**
     * A plain boolean, not an Optional, so a missing, null or rejected stitched value cannot be
     * told apart from an explicit false.
     */
    public final boolean stitched;
    public final Optional<Long> duration;
    /**
     * Absent only when the key is missing, null or rejected; an empty JSON array gives a present,
     * empty list.
     */
    public final Optional<ImmutableList<UrlProperties>> adUrlsList;
    public final Optional<String> streamingTechnology;

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
            
        if (!(obj instanceof AdUrlsProperties)) {
           return false;
        } 
            
        final AdUrlsProperties other = (AdUrlsProperties)obj;
        // Objects.equal on the boolean autoboxes it, so stitched is compared by value like the
        // other fields.
        return Objects.equal(duration, other.duration)
            && Objects.equal(adUrlsList, other.adUrlsList)
            && Objects.equal(stitched, other.stitched)
            && Objects.equal(streamingTechnology, other.streamingTechnology);
    }
    
    @Override
    public int hashCode() {
         // Uses the same four fields as equals, with stitched boxed to a Boolean, so equal
         // instances hash alike.
         return Arrays.hashCode(new Object[]{ duration, adUrlsList, stitched, streamingTechnology });
    }
    
    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("duration", duration);
        helper.add("adUrlsList", adUrlsList);
        helper.add("stitched", stitched);
        helper.add("streamingTechnology", streamingTechnology);
        return helper.toString();
    }
    
    
    /**
     * Internal constructor.
     * Used by JSON parser to create the class.
     * @param builder the builder object.
     */
    private AdUrlsProperties(final Builder builder) {
        // Copied as is; when the JSON never set it, this is the builder's default of false.
        this.stitched = builder.stitched;
        // fromNullable maps each unset builder reference to Optional.absent().
        this.duration = Optional.fromNullable(builder.duration);
        this.adUrlsList = Optional.fromNullable(builder.adUrlsList);
        this.streamingTechnology = Optional.fromNullable(builder.streamingTechnology);
     }

    /**
     * Builder for this object
     */
    public static class Builder {
        /**
         * Defaults to false; the parsers write it only when a non-null boolean is read.
         */
        public boolean stitched;
        public Long duration;
        public ImmutableList<UrlProperties> adUrlsList;
        public String streamingTechnology;
    }
        
    /**
     * Parser for {@link AdUrlsProperties}
     */
    public static class Parser extends JacksonJsonParserBase<AdUrlsProperties> {
       
        /**
         * Parses a JSON array element by element with the UrlProperties parser given to it in the
         * constructor.
         */
        private final ListParser<UrlProperties> mAdUrlsListParser;
        private final SimpleParsers.LongParser mLongParser;
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Creates a new {@link AdUrlsProperties} parser.
         *
         * @param mapper the object mapper used for parsing
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);            
            // The list parser is built once per Parser and reused, and it shares this parser's
            // ObjectMapper.
            this.mAdUrlsListParser = ListParser.newParser(new UrlProperties.Parser(mapper));
            this.mLongParser = SimpleParsers.LongParser.INSTANCE;
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
         }

        private AdUrlsProperties parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // A non-object root throws before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "AdUrlsProperties");
            final AdUrlsProperties.Builder builder = new AdUrlsProperties.Builder();

            final Iterator<String> fieldNameIterator = rootNode.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode currentNode = rootNode.get(fieldName);
                try {
                    switch(fieldName) {
                        
                        case "stitched":
                            // A null for the primitive throws, the catch below logs it, and
                            // stitched stays false. So "stitched": null gives the same result as
                            // leaving the key out.
                            if (currentNode.isNull()) throw new JsonContractException("primitive field stitched can't be null");
                            builder.stitched = SimpleParsers.parsePrimitiveBoolean(currentNode);
                            break;
                        
                        case "duration":
                            builder.duration = currentNode.isNull() ? null : mLongParser.parse(currentNode);
                            break;
                        
                        case "adUrlsList":
                            // Each list element goes through UrlProperties.Parser, so how an
                            // element's own bad fields are handled depends on that parser.
                            builder.adUrlsList = currentNode.isNull() ? null : mAdUrlsListParser.parse(currentNode);
                            break;
                        
                        case "streamingTechnology":
                            builder.streamingTechnology = currentNode.isNull() ? null : mStringParser.parse(currentNode);
                            break;
                        
                    
                    }
                } catch (final JsonContractException e) { 
                    // Catching here, inside the loop, means a rejected duration still lets
                    // adUrlsList and the other fields be read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AdUrlsProperties so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AdUrlsProperties(builder);
        }
 
        @Override
        public AdUrlsProperties parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block always closes the trace opened here, whether parseInternal returns
            // or throws.
            final Object token = serviceTypesProxy.beginTrace("AdUrlsProperties:Parse");
             try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public AdUrlsProperties parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("AdUrlsProperties:ParseTree");
             try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
        
        private AdUrlsProperties parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final AdUrlsProperties.Builder builder = new AdUrlsProperties.Builder();
            String fieldName;
            // Precondition: the stream must already be on this object's START_OBJECT token, or
            // JsonValidator reports a mismatch.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            do {
                final JsonToken token  = jp.nextToken();
                // The loop ends once JsonValidator reports the token is no longer inside the
                // object.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if ((token != JsonToken.FIELD_NAME)) {
                    continue;
                }
                fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so the null check below and each
                // sub-parser start at the value token.
                jp.nextToken();
                final JsonToken nextToken  = jp.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "stitched":
                            // Same rule as the tree path: a null value is logged and stitched
                            // keeps its default of false.
                            if (JsonToken.VALUE_NULL == nextToken) throw new JsonContractException("primitive field stitched can't be null");
                            builder.stitched = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                    
                        case "duration":
                            builder.duration = JsonToken.VALUE_NULL == nextToken ? null : mLongParser.parse(jp);
                            break;
                    
                        case "adUrlsList":
                            // The list parser starts on the array's opening token and reads the
                            // elements that follow it.
                            builder.adUrlsList = JsonToken.VALUE_NULL == nextToken ? null : mAdUrlsListParser.parse(jp);
                            break;
                    
                        case "streamingTechnology":
                            builder.streamingTechnology = JsonToken.VALUE_NULL == nextToken ? null : mStringParser.parse(jp);
                            break;
                    
                        default: 
                            // Unknown fields are skipped whole, so a nested object or array does
                            // not leak its tokens into this loop.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing AdUrlsProperties so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            } while (true);
          
            return new AdUrlsProperties(builder);
        }

    }

}
