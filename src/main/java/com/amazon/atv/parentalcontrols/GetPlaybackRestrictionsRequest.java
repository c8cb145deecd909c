/*
 * Carries a request for the playback restrictions of a list of title identifiers and builds it
 * from JSON. Parser reads an object either from a Jackson tree node or from a streaming
 * JsonParser. Both paths fill a Builder field by field and log and skip any field whose value
 * fails its contract. They then check locale, geoToken, client and identifiers after the loop and
 * hand the Builder to the protected constructor. geoToken and client live on the inherited
 * builder, while this class adds locale, the exclusion flag, an optional PIN proof and the
 * identifiers. Equality and hashing include the inherited state through super.equals and
 * super.hashCode.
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
 * Request to look up the playback restrictions for a list of title identifiers.
 */
public class GetPlaybackRestrictionsRequest extends GeoCustomerWithClientDetailsRequest {
    
    /**
     * Locale of the request.
     */
    @Nonnull
    public final String locale;

    /**
     * Whether viewing restrictions should be excluded.
     */
    public final boolean excludeViewingRestrictions;

    /**
     * Optional PIN proof sent along with the request.
     */
    public final Optional<String> pinProof;

    /**
     * Identifiers of the titles whose playback restrictions are requested.
     */
    @Nonnull
    public final ImmutableList<String> identifiers;

    /**
     * Protected constructor as this is constructed based on logic from the builder.
     * @param builder {@link Builder} holding the field values; locale and identifiers must not be null.
     */
    protected GetPlaybackRestrictionsRequest(@Nonnull final Builder builder) {
        // Hands the builder to the superclass first, as Java requires this call before any field
        // of this class is set.
        super(builder);

        // Guava's checkNotNull throws NullPointerException with this message when the builder left
        // locale null, so a built request never holds a null locale; identifiers below follows the
        // same rule.
        this.locale = Preconditions.checkNotNull(builder.locale, "Unexpected null field: locale");
        // A primitive, so a builder whose flag was never set yields false.
        this.excludeViewingRestrictions = builder.excludeViewingRestrictions;
        // A null PIN proof becomes Optional.absent(), so callers test presence rather than null;
        // for example JSON with no pinProof key ends here as absent.
        this.pinProof = Optional.fromNullable(builder.pinProof);
        this.identifiers = Preconditions.checkNotNull(builder.identifiers, "Unexpected null field: identifiers");
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof GetPlaybackRestrictionsRequest)) {
                return false;
            }
            GetPlaybackRestrictionsRequest other = (GetPlaybackRestrictionsRequest)obj;

        // The four own fields are compared only when the inherited state already matches; the
        // boolean flag is boxed for Objects.equal, and the Optional and ImmutableList compare by
        // content.
        return !super.equals(obj) ? false :
        	Objects.equal(this.locale, other.locale) &&
        	Objects.equal(this.excludeViewingRestrictions, other.excludeViewingRestrictions) &&
        	Objects.equal(this.pinProof, other.pinProof) &&
        	Objects.equal(this.identifiers, other.identifiers) ;
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the same four fields equals compares, so equal requests
        // get equal hashes.
        return Arrays.hashCode(new Object[] { super.hashCode(),
        	this.locale,
        	this.excludeViewingRestrictions,
        	this.pinProof,
        	this.identifiers });
    }

    @Override
    public String toString() {
        // Only this class's four fields are added, so inherited fields do not appear in the text.
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("locale", this.locale);
        toStringHelper.add("excludeViewingRestrictions", this.excludeViewingRestrictions);
        toStringHelper.add("pinProof", this.pinProof);
        toStringHelper.add("identifiers", this.identifiers);
        
        return toStringHelper.toString();
    }
    
    /**
     * Builder used to assemble {@link GetPlaybackRestrictionsRequest}.
     */
    public static class Builder extends GeoCustomerWithClientDetailsRequest.Builder {
        /**
         * Fields are public and mutable; the parser writes them directly and may leave any of them
         * null, which the constructor rejects for locale and identifiers.
         */
        public String locale;
        public boolean excludeViewingRestrictions;
        public String pinProof;
        public ImmutableList<String> identifiers;
    }
    
    /**
     * Parser for {@link GetPlaybackRestrictionsRequest} initializes its own internal sub-parser
     */
    public static class Parser extends JacksonJsonParserBase<GetPlaybackRestrictionsRequest>
    {
        /**
         * Internal parser used to parse all "identifiers" values
         */
        private final ListParser<String> mboundedIdentifierListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);

        /**
         * This is used to parse "client" value
         */
        private final ClientDetails.Parser mClientDetailsParser;

        /**
         * This is used to parse "locale" value
         */
        private final SimpleParsers.StringParser mlocaleParser;

        /**
         * This is used to parse "pinProof" value
         */
        private final SimpleParsers.StringParser mpinProofParser;

        /**
         * This is used to parse "geoToken" value
         */
        private final SimpleParsers.StringParser mgeoTokenParser;

        /**
         * Builds the nested client parser with the same mapper and points all three string fields
         * at the one shared StringParser instance, so locale, pinProof and geoToken are read by
         * the very same object.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            this.mClientDetailsParser = new ClientDetails.Parser(mapper);
            final SimpleParsers.StringParser sharedStringParser = SimpleParsers.StringParser.INSTANCE;

            this.mlocaleParser = sharedStringParser;
            this.mpinProofParser = sharedStringParser;
            this.mgeoTokenParser = sharedStringParser;
        }

        @Override
        public GetPlaybackRestrictionsRequest parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Brackets the streaming parse in a trace; the finally block ends the trace even when
            // parseInternal throws.
            Object traceObj = serviceTypesProxy.beginTrace("GetPlaybackRestrictionsRequest:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceObj);
            }
        }

        @Override
        public GetPlaybackRestrictionsRequest parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming overload, under a separate name for the tree path.
            Object traceObj = serviceTypesProxy.beginTrace("GetPlaybackRestrictionsRequest:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(traceObj);
            }
        }

        @SuppressWarnings("incomplete-switch")
        private GetPlaybackRestrictionsRequest parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "GetPlaybackRestrictionsRequest");
            final Builder builder = new Builder();

            // Walks the object's keys in node order; each recognised key overwrites its builder
            // field, and keys absent from the node leave the builder default, which is null, or
            // false for the flag.
            for (final Iterator<String> nodeFields = node.fieldNames(); nodeFields.hasNext();) {
                final String facetName = nodeFields.next();
                final JsonNode facetNode = node.get(facetName);

                try {
                    switch (facetName) {
                        case "locale":
                        {
                        	// An explicit JSON null stores null here, which the required-field
                        	// check after the loop then treats like a missing key.
                        	builder.locale = (facetNode.isNull()) ?
                        		null :
                        			mlocaleParser.parse(facetNode);
                        	 
                        	 break;
                        }
                        case "geoToken":
                        {
                        	// geoToken and client are written to fields of the inherited builder;
                        	// a null or failed value leaves them null for the check after the
                        	// loop.
                        	builder.geoToken = (facetNode.isNull()) ?
                        		null :
                        			mgeoTokenParser.parse(facetNode);
                        	 
                        	 break;
                        }
                        case "client":
                        {
                        	builder.client = (facetNode.isNull()) ?
                        		null :
                        			mClientDetailsParser.parse(facetNode);
                        	 
                        	 break;
                        }
                        case "excludeViewingRestrictions":
                        {
                            // A null cannot fit the primitive flag, so it is raised as a contract
                            // error; the catch below logs it and the flag keeps its prior value,
                            // so {"excludeViewingRestrictions": null} leaves it false and parsing
                            // goes on.
                            if (facetNode.isNull())
                            {
                                throw new JsonContractException("primitive field excludeViewingRestrictions can't be null");
                            }
                            builder.excludeViewingRestrictions = SimpleParsers.parsePrimitiveBoolean(facetNode);
                            break;
                        }
                        case "pinProof":
                        {
                        	builder.pinProof = (facetNode.isNull()) ?
                        		null :
                        			mpinProofParser.parse(facetNode);
                        	 
                        	 break;
                        }
                        case "identifiers":
                        {
                        	builder.identifiers = (facetNode.isNull()) ?
                        		null :
                        			mboundedIdentifierListParser.parse(facetNode);
                        	 
                        	 break;
                        }
                        default:
                            // Unknown keys are passed over without error, so extra keys in the
                            // JSON do not break parsing.
                            continue;
                    }
                } catch (JsonContractException jce) {
                    // A contract failure in one field is logged and swallowed, leaving that
                    // builder field as it was, and the loop moves to the next key; IOException is
                    // not caught here and ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, facetName +
                            " failed to parse when parsing GetPlaybackRestrictionsRequest so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The loop never insists on any key, so the fields the request needs are checked here;
            // pinProof may stay null and excludeViewingRestrictions may stay false.
            JsonParsingUtils.checkNotNull(builder.locale, this, "locale");
            JsonParsingUtils.checkNotNull(builder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            return new GetPlaybackRestrictionsRequest(builder);
        }

        @SuppressWarnings("incomplete-switch")
        private GetPlaybackRestrictionsRequest parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must already have the parser positioned on the object's opening token;
            // the loop below advances from there.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            // Advances one token at a time while still inside this object, acting only on field
            // names.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String identifier = jp.getCurrentName();
                // Steps from the key to its value, whose token decides the null case and is where
                // each sub-parser starts reading.
                jp.nextToken();
                final JsonToken nextToken = jp.getCurrentToken();
                try {
                    switch (identifier) {
                        case "locale":
                        {
                        	// For a non-null value the sub-parser reads from the current position
                        	// of jp; a null value is left as null for the check after the loop.
                        	builder.locale = (nextToken == JsonToken.VALUE_NULL) ?
                        		null :
                        			mlocaleParser.parse(jp);
                        	 
                        	 break;
                        }
                        case "geoToken":
                        {
                        	builder.geoToken = (nextToken == JsonToken.VALUE_NULL) ?
                        		null :
                        			mgeoTokenParser.parse(jp);
                        	 
                        	 break;
                        }
                        case "client":
                        {
                        	builder.client = (nextToken == JsonToken.VALUE_NULL) ?
                        		null :
                        			mClientDetailsParser.parse(jp);
                        	 
                        	 break;
                        }
                        case "excludeViewingRestrictions":
                        {
                            // As in the tree path, a null flag is reported as a contract error and
                            // logged by the catch below.
                            if (nextToken == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field excludeViewingRestrictions can't be null");
                            }
                            builder.excludeViewingRestrictions = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        }
                        case "pinProof":
                        {
                        	builder.pinProof = (nextToken == JsonToken.VALUE_NULL) ?
                        		null :
                        			mpinProofParser.parse(jp);
                        	 
                        	 break;
                        }
                        case "identifiers":
                        {
                        	builder.identifiers = (nextToken == JsonToken.VALUE_NULL) ?
                        		null :
                        			mboundedIdentifierListParser.parse(jp);
                        	 
                        	 break;
                        }
                        default:
                            // Skips the whole value of an unknown key, including nested objects or
                            // arrays, so the next nextToken lands on the following key; for a
                            // scalar value this does nothing.
                            jp.skipChildren();
                    }

                } catch (JsonContractException jce) {
                    // Same log-and-continue handling as the tree path.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, identifier +
                            " failed to parse when parsing GetPlaybackRestrictionsRequest so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the tree path, so both inputs end with the same
            // requirements on the builder.
            JsonParsingUtils.checkNotNull(builder.locale, this, "locale");
            JsonParsingUtils.checkNotNull(builder.geoToken, this, "geoToken");
            JsonParsingUtils.checkNotNull(builder.client, this, "client");
            JsonParsingUtils.checkNotNull(builder.identifiers, this, "identifiers");
            return new GetPlaybackRestrictionsRequest(builder);
        }
    }
}
