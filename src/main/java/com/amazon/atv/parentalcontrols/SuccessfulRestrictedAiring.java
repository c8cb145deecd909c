/*
 * Models one airing's result, pairing a required string identifier with an optional list of
 * TitleRestriction, and parses it from JSON. Parser fills a Builder from a JsonNode tree or a
 * streaming JsonParser. It delegates the list to a ListParser wrapped around
 * TitleRestriction.Parser, and the identifier to the shared string parser. Errors on individual
 * fields are reported and parsing continues. The identifier is then verified non-null after the
 * loop, and again in the constructor.
 */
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Restrictions for an airing, keyed by its identifier.
 */
public class SuccessfulRestrictedAiring
{
    /**
     * An absent Optional means the key was missing or null. A present but empty list stays
     * distinct from absent.
     */
    public final Optional<ImmutableList<TitleRestriction>> restrictions;
    
    public final String identifier;
    
    /**
     * Unlike the optional list, identifier must be non-null. The constructor throws
     * NullPointerException with the given message if it is null, so a Builder filled by hand
     * without an identifier cannot produce an instance.
     */
    private SuccessfulRestrictedAiring(@Nonnull final Builder builder)
    {
        this.restrictions = Optional.fromNullable(builder.restrictions);
        
        this.identifier = Preconditions.checkNotNull(builder.identifier, "Unexpected null field: identifier");
    }
    
    @Override
    public boolean equals(@Nullable final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        
        if (!(obj instanceof SuccessfulRestrictedAiring))
        {
            return false;
        }
        
        final SuccessfulRestrictedAiring another = (SuccessfulRestrictedAiring) obj;
        
        // With no superclass state, equality depends only on these two fields. The instanceof test
        // lets subclasses compare.
        return Objects.equal(this.restrictions, another.restrictions) &&
            Objects.equal(this.identifier, another.identifier);
    }
    
    @Override
    public int hashCode()
    {
        // Hashes exactly the fields used by equals, keeping the two consistent.
        return Arrays.hashCode(new Object[] {
            this.restrictions,
            this.identifier
        });
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("restrictions", this.restrictions)
            .add("identifier", this.identifier)
            .toString();
    }
    
    /**
     * Builder class for SuccessfulRestrictedAiring
     */
    public static class Builder 
    {
        /**
         * Holds the already-parsed immutable list, or null if the key was never set.
         */
        public ImmutableList<TitleRestriction> restrictions;
        
        public String identifier;
    }
    
    /**
     * Parser for SuccessfulRestrictedAiring
     */
    public static class Parser extends JacksonJsonParserBase<SuccessfulRestrictedAiring> 
    {
        /**
         * ListParser.newParser builds a list parser from the per-element TitleRestriction.Parser.
         * It is created once and reused across parse calls.
         */
        private final ListParser<TitleRestriction> mtitleRestrictionsListParser;
        private final SimpleParsers.StringParser midentifierParser;
        
        public Parser(@Nonnull final ObjectMapper objectMapper) 
        {
            super(objectMapper);
            
            mtitleRestrictionsListParser = ListParser.newParser(new TitleRestriction.Parser(objectMapper));
            midentifierParser = SimpleParsers.StringParser.INSTANCE;
        }
        
        @Override
        public SuccessfulRestrictedAiring parse(@Nonnull final JsonNode root)
            throws IOException, JsonContractException 
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The try-finally pairs every beginTrace with an endTrace, even when parseInternal
            // throws.
            final Object serviceTypesTraceToken = serviceTypesProxy.beginTrace("SuccessfulRestrictedAiring:ParseTree");
            try 
            {
                return parseInternal(root);
            } 
            finally
            {
                serviceTypesProxy.endTrace(serviceTypesTraceToken);
            }
        }
        
        @Override
        public SuccessfulRestrictedAiring parse(@Nonnull final JsonParser jp)
            throws IOException, JsonParseException, JsonContractException 
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object serviceTypesTraceToken = serviceTypesProxy.beginTrace("SuccessfulRestrictedAiring:Parse");
            try 
            {
                return parseInternal(jp);
            } 
            finally
            {
                serviceTypesProxy.endTrace(serviceTypesTraceToken);
            }
        }
        
        private SuccessfulRestrictedAiring parseInternal(@Nonnull final JsonNode root)
                throws IOException, JsonContractException 
        {
            // Fails immediately if the root is an array or scalar rather than an object.
            JsonParsingUtils.throwIfNotObject(root, "SuccessfulRestrictedAiring");
            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = root.fieldNames();
            // Only restrictions and identifier are recognised. Other keys are ignored, since the
            // tree is already fully materialised.
            while (fieldNamesIterator.hasNext()) 
            {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode fieldValue = root.get(fieldName);
                try 
                {
                    switch (fieldName) {
                        case "restrictions":
                            // For example, {"restrictions":null,"identifier":"a1"} yields absent
                            // restrictions and identifier "a1", because nulls bypass the list
                            // parser.
                            builder.restrictions = fieldValue.isNull() ? null : mtitleRestrictionsListParser.parse(fieldValue);
                            break;
                        case "identifier":
                            builder.identifier = fieldValue.isNull() ? null : midentifierParser.parse(fieldValue);
                            break;
                    }
                } 
                catch (JsonContractException jce) 
                {
                    // Report the failed field and keep parsing; required fields are checked afterwards.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, 
                            fieldName + " failed to parse when parsing SuccessfulRestrictedAiring so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Placed after the loop, so it catches identifier being missing, null, or left unset
            // by a logged parse failure, before the constructor's own null check would throw.
            JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
            return new SuccessfulRestrictedAiring(builder); 
        }
        
        private SuccessfulRestrictedAiring parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException 
        {
            final Builder builder = new Builder();
            // The caller must have advanced the JsonParser onto START_OBJECT before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Reads one token per iteration while isInsideObject accepts it. Non-FIELD_NAME tokens
            // are simply passed over.
            while (JsonValidator.isInsideObject(jp.nextToken())) 
            {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) 
                {
                    final String fieldName = jp.getCurrentName();
                    // Advances from the key to its value, so that the current token checked below
                    // is the value itself.
                    jp.nextToken();
                    final JsonToken token = jp.getCurrentToken();
                    try 
                    {
                        switch (fieldName) {
                            case "restrictions":
                                // The list parser consumes the whole array starting at the current
                                // token. A lone VALUE_NULL needs nothing further. A repeated key
                                // overwrites the earlier value.
                                builder.restrictions = token == JsonToken.VALUE_NULL ? null : mtitleRestrictionsListParser.parse(jp);
                                break;
                            case "identifier":
                                builder.identifier = token == JsonToken.VALUE_NULL ? null : midentifierParser.parse(jp);
                                break;
                            default:
                                // Skips an unrecognised nested object or array, so the following
                                // nextToken lands on the next key. For a scalar value this does
                                // nothing.
                                jp.skipChildren();
                        }
                    } 
                    catch (JsonContractException jce) 
                    {
                        // Report the failed field and keep parsing; required fields are checked afterwards.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, 
                                fieldName + " failed to parse when parsing SuccessfulRestrictedAiring so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Applies the same required identifier check as the tree path once the object has been
            // fully streamed.
            JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
            return new SuccessfulRestrictedAiring(builder);
        }
    }
}
