/*
 * Models one program's restriction data and builds it from JSON. Parser reads a JSON object either
 * as a token stream or as a JsonNode tree, fills a mutable Builder field by field, checks the
 * required fields, and passes the Builder to the private constructor. The constructor wraps
 * restriction in Optional and rejects null in every other field. Both parse paths follow the same
 * field rules: a JSON null clears the field, a JsonContractException in one field is reported to
 * ServiceTypesProxy and that field is skipped, and unknown names are ignored. Fields are final
 * once built, and equals, hashCode and toString cover all four.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.atv.catalog.ratings.Rating;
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
 * Wire type for RestrictedProgram.
 *
 * An object representing a program's restriction details, such as {@link com.amazon.atv.catalog.ratings.Rating} and {@link LinearRestriction}
 */
public class RestrictedProgram {
    
    /**
     * Mutable holder filled by Parser. Every field starts null and can be reassigned, so for a
     * repeated JSON name the last value written wins. Only rating, startTime and identifiers must
     * be non-null by the time the constructor runs; restriction may stay null.
     */
    public static class Builder {
        
        public Rating rating;
        
        public LinearRestriction restriction;
        
        public Long startTime;
        
        public ImmutableList<String> identifiers;
        
    }
    
    public final Rating rating;
    
    /**
     * Absent when the builder's restriction was null, which covers a missing field, an explicit
     * JSON null and a field that failed to parse.
     */
    public final Optional<LinearRestriction> restriction;
    
    public final Long startTime;
    
    public final ImmutableList<String> identifiers;
    
    /**
     * Fails fast with a NullPointerException from Preconditions when rating, startTime or
     * identifiers is null. The checks run in that order, so a builder missing both rating and
     * startTime reports rating.
     */
    private RestrictedProgram(final Builder builder) {
        
        final Rating rating = builder.rating;
        Preconditions.checkNotNull(rating, "Unexpected null field: rating");
        this.rating = rating;
        // fromNullable is what lets restriction be the only field allowed to be missing.
        restriction = Optional.fromNullable(builder.restriction);
        final Long startTime = builder.startTime;
        Preconditions.checkNotNull(startTime, "Unexpected null field: startTime");
        this.startTime = startTime;
        final ImmutableList<String> identifiers = builder.identifiers;
        Preconditions.checkNotNull(identifiers, "Unexpected null field: identifiers");
        this.identifiers = identifiers;
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof RestrictedProgram)) {
            return false;
        }
        final RestrictedProgram other = (RestrictedProgram) obj;
        // Guava Optional compares by content, so two programs without a restriction are equal when
        // the other three fields match.
        return (
            (Objects.equal(this.rating, other.rating)) &&
            (Objects.equal(this.restriction, other.restriction)) &&
            (Objects.equal(this.startTime, other.startTime)) &&
            (Objects.equal(this.identifiers, other.identifiers))
        );
    }
    
    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes.
        return (Arrays.hashCode(new Object[]{
            rating, 
            restriction, 
            startTime,	
            identifiers
        }));
    }
    
    @Override
    public String toString() {
        // restriction prints inside its Optional wrapper, for example Optional.absent() when there
        // is none.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("rating", rating);
        helper.add("restriction", restriction);
        helper.add("startTime", startTime);
        helper.add("identifiers", identifiers);
        return helper.toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<RestrictedProgram> {
        
        /**
         * The sub-parsers are built once per Parser and reused for every object it parses.
         */
        private final Rating.Parser mRatingParser;
        
        private final LinearRestriction.Parser mLinearRestrictionParser;
        
        private final ListParser<String> mIdentifierListParser;
        
        private final SimpleParsers.LongParser mEpochMilliParser;
        
        /** 
         * @param parentMapper The {@link ObjectMapper} used for parsing. 
         */
        public Parser(ObjectMapper parentMapper) {
            super(parentMapper);
            mRatingParser = new Rating.Parser(parentMapper);
            mLinearRestrictionParser = new LinearRestriction.Parser(parentMapper);
            // Each element of the identifiers array goes through the shared string parser.
            mIdentifierListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mEpochMilliParser = SimpleParsers.LongParser.INSTANCE;
        }
                
        /**
         * Streaming path. The parser must already sit on this object's START_OBJECT token, and
         * fields are read until JsonValidator.isInsideObject rejects the next token.
         */
        private RestrictedProgram parseInternal(final JsonParser parser) 
        		throws IOException, JsonParseException, JsonContractException {
            
            final Builder builder = new Builder();
            
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                // Tokens that are not field names are passed over. Value tokens are consumed by
                // the nextToken call below or by a sub-parser.
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value, so the null test and the sub-parser both see the
                    // value's first token.
                    parser.nextToken();
                    final JsonToken currentToken = parser.getCurrentToken();
        
                    
                    try {
                        // A JSON null stores null and overwrites any earlier value for a repeated
                        // name; for rating, startTime or identifiers this then fails the checks
                        // after the loop. The builder is assigned only after a sub-parser returns,
                        // so a repeat that fails to parse keeps the earlier value.
                        switch (fieldName) {
                
                            case "rating":
                                builder.rating =
                                    (currentToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mRatingParser.parse(parser));
                                break;
                
                            case "restriction":
                                builder.restriction =
                                    (currentToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mLinearRestrictionParser.parse(parser));
                                break;
                
                            case "startTime":
                                builder.startTime =
                                    (currentToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mEpochMilliParser.parse(parser));
                                break;
                
                            case "identifiers":
                                builder.identifiers =
                                    (currentToken == JsonToken.VALUE_NULL
                                            ? null
                                            : mIdentifierListParser.parse(parser));
                                break;
                
                            default:
                                // The value of an unknown field may be an object or array.
                                // skipChildren jumps past its nested tokens; otherwise the loop
                                // would read the inner field names as fields of this object.
                                parser.skipChildren();
                                break;
                        }
                    } catch (JsonContractException ex) {
                        final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        proxy.exception(ex, fieldName + " failed to parse when parsing " + RestrictedProgram.class.getSimpleName() 
                        								+ " so we may drop this from the response (if field was required). Will try to "
                        								+ "continue parsing.");
                    }
                        
                }
            }
            
            // A required field that was missing, null or failed to parse is caught here, before
            // the constructor's own Preconditions checks.
            JsonParsingUtils.checkNotNull(builder.rating, this, "rating");
            JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            
            return new RestrictedProgram(builder);
        }
    
        @Override
        public RestrictedProgram parse(JsonParser parser) 
        		throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object trace = proxy.beginTrace("RestrictedProgram:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }    
        
        /**
         * Tree path with the same field rules as the streaming one. It iterates the node's field
         * names, so it needs no token positioning or skipping, and unknown names simply fall
         * through to default.
         */
        private RestrictedProgram parseInternal(final JsonNode rootNode) 
				throws IOException, JsonContractException {
			
			// Rejects a root that is not an object, such as an array or a scalar, before any field
			// is read.
			JsonParsingUtils.throwIfNotObject(rootNode, RestrictedProgram.class.getSimpleName());
			final Builder builder = new Builder();
			
			final Iterator<String> fieldsIterator = rootNode.fieldNames();
			while (fieldsIterator.hasNext()) {
			    final String fieldName = fieldsIterator.next();
			    // The name comes from the node's own field list, so a value is found. A JSON null
			    // arrives as a null node and is caught by isNull.
			    final JsonNode currentNode = rootNode.get(fieldName);
			
			    try {
			        switch (fieldName) {
			
			            case "rating":
			                builder.rating =
			                    (currentNode.isNull()
			                            ? null
			                            : mRatingParser.parse(currentNode));
			                break;
			
			            case "restriction":
			                builder.restriction =
			                    (currentNode.isNull()
			                            ? null
			                            : mLinearRestrictionParser.parse(currentNode));
			                break;
			
			            case "startTime":
			                builder.startTime =
			                    (currentNode.isNull()
			                            ? null
			                            : mEpochMilliParser.parse(currentNode));
			                break;
			
			            case "identifiers":
			                builder.identifiers =
			                    (currentNode.isNull()
			                            ? null
			                            : mIdentifierListParser.parse(currentNode));
			                break;
			
			            default:
			                break;
			        }
			    } catch (JsonContractException ex) {
			        final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			        proxy.exception(ex, fieldName + " failed to parse when parsing " + RestrictedProgram.class.getSimpleName() 
			        								+ " so we may drop this from the response (if field was required). Will try to "
			        								+ "continue parsing.");
			    }
			        
			}
			
			// Same required-field checks as the streaming path, run before the constructor's
			// Preconditions.
			JsonParsingUtils.checkNotNull(builder.rating, this, "rating");
			JsonParsingUtils.checkNotNull(builder.startTime, this, "startTime");
			JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
			
			return new RestrictedProgram(builder);
		}
		
		@Override
		public RestrictedProgram parse(JsonNode rootNode) throws IOException, JsonContractException {
			final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
			// The "ParseTree" label keeps tree parses apart from the streaming "Parse" trace.
			final Object trace = proxy.beginTrace("RestrictedProgram:ParseTree");
			try {
			    return parseInternal(rootNode);
			} finally {
			    proxy.endTrace(trace);
			}
		}
    }
}
