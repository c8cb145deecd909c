package com.amazon.atv.parentalcontrols;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Wire type for RestrictedTitle.
 *
 * An object representing a title's restriction details, such as {@link TitleRestriction}
 */
public class RestrictedTitle {
    
    /**
     * Mutable holder filled by Parser. Fields start null, and for a repeated JSON name the last
     * value written wins. Only asin must be non-null when the constructor runs.
     */
    public static class Builder {
        
        public ImmutableList<TitleRestriction> restrictions;
        
        public String asin;
        
        public TitleObfuscation obfuscation;
        
    }
    
    /**
     * Absent when "restrictions" was missing, null or failed to parse.
     */
    public final Optional<ImmutableList<TitleRestriction>> restrictions;
    
    public final String asin;
    
    public final Optional<TitleObfuscation> obfuscation;
    
    /**
     * asin is the only field whose null throws a NullPointerException here; the other two become
     * Optional.absent().
     */
    private RestrictedTitle(final Builder builder) {
        
        restrictions = Optional.fromNullable(builder.restrictions);
        final String asin = builder.asin;
        Preconditions.checkNotNull(asin, "Unexpected null field: asin");
        this.asin = asin;
        obfuscation = Optional.fromNullable(builder.obfuscation);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RestrictedTitle)) {
            return false;
        }
        final RestrictedTitle other = (RestrictedTitle) obj;
        return (
            (Objects.equal(this.restrictions, other.restrictions)) &&
            (Objects.equal(this.asin, other.asin)) &&
            (Objects.equal(this.obfuscation, other.obfuscation))
        );
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two methods consistent.
        return (Arrays.hashCode(new Object[]{
            restrictions, 
            asin, 
            obfuscation
        }));
    }
    
    @Override
    public String toString() {
        // The Optional fields print with their wrapper, for example Optional.absent().
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("restrictions", restrictions);
        helper.add("asin", asin);
        helper.add("obfuscation", obfuscation);
        return helper.toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<RestrictedTitle> {
        
        /**
         * The sub-parsers are created once per Parser and reused across parse calls.
         */
        private final TitleObfuscation.Parser mTitleObfuscationParser;
        
        private final ListParser<TitleRestriction> mTitleRestrictionsListParser;
        
        private final SimpleParsers.StringParser mAsinParser;
        
        /** 
         * @param parentMapper The {@link ObjectMapper} used for parsing. 
         */
        public Parser(ObjectMapper parentMapper) {
            super(parentMapper);
            mTitleObfuscationParser = new TitleObfuscation.Parser(parentMapper);
            // Each array element is parsed as a whole TitleRestriction object with the same
            // mapper.
            mTitleRestrictionsListParser = ListParser.newParser(new TitleRestriction.Parser(parentMapper));
            mAsinParser = SimpleParsers.StringParser.INSTANCE;
        }
                
        /**
         * Streaming path. The parser must be on this object's START_OBJECT token, and fields are
         * read until JsonValidator.isInsideObject rejects the next token.
         */
        private RestrictedTitle parseInternal(final JsonParser parser) 
        		throws IOException, JsonParseException, JsonContractException {
            
            final Builder builder = new Builder();
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps onto the value, so the null check and the sub-parser start at the
                    // value's first token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
        
                    
                    try {
                        // A JSON null stores null and overwrites an earlier value for the same
                        // name; for asin this then fails the check after the loop. The builder is
                        // assigned only after a sub-parser returns, so a failed repeat keeps the
                        // earlier value.
                        switch (fieldName) {
                
                            case "restrictions":
                                builder.restrictions =
                                    (currentToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mTitleRestrictionsListParser.parse(parser));
                                break;
                
                            case "asin":
                                builder.asin =
                                    (currentToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mAsinParser.parse(parser));
                                break;
                
                            case "obfuscation":
                                builder.obfuscation =
                                    (currentToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mTitleObfuscationParser.parse(parser));
                                break;
                
                            default:
                                // skipChildren steps over an unknown object or array value, so its
                                // inner field names are not mistaken for this object's fields.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        proxy.exception(ex, fieldName + " failed to parse when parsing " + RestrictedTitle.class.getSimpleName() 
                        								+ " so we may drop this from the response (if field was required). Will try to "
                        								+ "continue parsing.");
                    }
                        
                }
            }
            
            JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
            
            return new RestrictedTitle(builder);
        }
    
        @Override
        public RestrictedTitle parse(JsonParser parser) 
        		throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object trace = proxy.beginTrace("RestrictedTitle:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }    
        
        /**
         * Tree path with the same rules. It walks the node's own field names, so unknown fields
         * need no skipping.
         */
        private RestrictedTitle parseInternal(final JsonNode rootNode) 
				throws IOException, JsonContractException {
			
			// Rejects an array or scalar root before any field is read.
			JsonParsingUtils.throwIfNotObject(rootNode, RestrictedTitle.class.getSimpleName());
			final Builder builder = new Builder();
			
			final Iterator<String> fieldsIterator = rootNode.fieldNames();
			while (fieldsIterator.hasNext()) {
			    final String fieldName = fieldsIterator.next();
			    // The name comes from the node's field list, so a value is found, and a JSON null
			    // shows up through isNull.
			    final JsonNode currentNode = rootNode.get(fieldName);
			
			    try {
			        switch (fieldName) {
			
			            case "restrictions":
			                builder.restrictions =
			                    (currentNode.isNull()
			                            ? null
			                            : mTitleRestrictionsListParser.parse(currentNode));
			                break;
			
			            case "asin":
			                builder.asin =
			                    (currentNode.isNull()
			                            ? null
			                            : mAsinParser.parse(currentNode));
			                break;
			
			            case "obfuscation":
			                builder.obfuscation =
			                    (currentNode.isNull()
			                            ? null
			                            : mTitleObfuscationParser.parse(currentNode));
			                break;
			
			            default:
			                break;
			        }
			    } catch (JsonContractException ex) {
			        final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			        proxy.exception(ex, fieldName + " failed to parse when parsing " + RestrictedTitle.class.getSimpleName() 
			        								+ " so we may drop this from the response (if field was required). Will try to "
			        								+ "continue parsing.");
			    }
			        
			}
			
			// Checks the one required field before the constructor's Preconditions check.
			JsonParsingUtils.checkNotNull(builder.asin, this, "asin");
			
			return new RestrictedTitle(builder);
		}
		
		@Override
		public RestrictedTitle parse(JsonNode rootNode) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The "ParseTree" label separates tree parses from streaming "Parse" traces.
			final Object trace = proxy.beginTrace("RestrictedTitle:ParseTree");
			try {
			    return parseInternal(rootNode);
			} finally {
			    proxy.endTrace(trace);
			}
		}
    }
}
