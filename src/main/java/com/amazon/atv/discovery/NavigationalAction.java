/*
 * Builds an immutable navigational action from a JSON object, reading either a streaming Jackson
 * token parser or an already built JsonNode tree. Both paths fill a mutable Builder one field at a
 * time, log and skip any field that breaks its contract, and then require linkType, type and
 * version before the private constructor copies the builder into final fields. Optional values are
 * wrapped in Guava Optional, so a field that is missing and one that is JSON null both end up
 * absent. Equality, hashing and toString combine these fields with the inherited ones.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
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
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class NavigationalAction extends NavigationalActionBase{

    /**
     * One Parser instance builds its sub-parsers once in the constructor and reuses them on every
     * call; each public parse method wraps its private counterpart in a trace.
     */
    public static class Parser extends JacksonJsonParserBase<NavigationalAction> {

        private final EnumParser< ActionType > mActionTypeParser;
        private final SimpleParsers.StringParser mStringParser;
        private final MapParser< String, String > mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        /**
         * Points to the same shared string parser as mStringParser, so cacheKey is read exactly
         * like text and nonSupportedText.
         */
        private final SimpleParsers.StringParser mCacheKeyStringParser;
        private final EnumParser< LinkType > mLinkTypeParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mActionTypeParser = new EnumParser<>(ActionType.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // The same string parser reads both keys and values, so parameters must be a JSON
            // object whose values are strings.
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            mCacheKeyStringParser = mStringParser;
            mLinkTypeParser = new EnumParser<>(LinkType.class);
        }

        @Override
        public NavigationalAction parse(JsonParser pParser) throws IOException, JsonParseException, JsonContractException {
            // The trace starts before parsing and the finally block ends it even when parsing
            // throws, so each beginTrace has a matching endTrace.
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NavigationalAction:Parse");
            try {
                return parseInternal(pParser);
                
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        private NavigationalAction parseInternal(JsonParser pParser) throws IOException, JsonParseException, JsonContractException {
            NavigationalAction.Builder builder = new NavigationalAction.Builder();
            // Precondition: the caller has already moved the parser onto this object's
            // START_OBJECT token; the loop then consumes tokens up to the matching end of the
            // object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, pParser.getCurrentToken(), pParser);
            while (JsonValidator.isInsideObject(pParser.nextToken())) {
                // Tokens that are not field names are passed over, so only name/value pairs drive
                // the switch.
                if (pParser.getCurrentToken()!= JsonToken.FIELD_NAME) {
                    continue;
                }
                String pFieldName = pParser.getCurrentName();
                // need to advance tokens to get the next fields value
                pParser.nextToken();
                JsonToken currentJsonToken = pParser.getCurrentToken();
                try {
                    switch ( pFieldName ) {                
                        case "type":
                            // A JSON null type leaves builder.type null, which the required-field
                            // check after the loop then catches.
                            if(currentJsonToken != JsonToken.VALUE_NULL) {
                                builder.type = mActionTypeParser.parse(pParser);
                            } else {
                                builder.type = null;
                            }
                            break;
                        case "version":
                            // Version is read as a primitive int and has no null form; this throw
                            // is caught below, so the field is logged and skipped instead of
                            // stopping the parse.
                            if (currentJsonToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(pParser);
                            break;
                        case "text":
                             // Null-to-null pattern used by the optional fields: a JSON null
                             // leaves the builder field null, and the constructor turns that into
                             // Optional.absent(). If a key appears twice, the later value
                             // overwrites the earlier one.
                             builder.text = currentJsonToken != JsonToken.VALUE_NULL ? mStringParser.parse(pParser) : null;
                            break;
                        case "analytics":
                             builder.analytics = currentJsonToken != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(pParser) : null;
                            break;
                        case "parameters":
                             builder.parameters = currentJsonToken != JsonToken.VALUE_NULL ? mStringMapParser.parse(pParser) : null;
                            break;
                        case "prefetchPolicy":
                             builder.prefetchPolicy = currentJsonToken != JsonToken.VALUE_NULL ? mPrefetchPolicyParser.parse(pParser) : null;
                            break;
                        case "cacheKey":
                             builder.cacheKey = currentJsonToken != JsonToken.VALUE_NULL ? mCacheKeyStringParser.parse(pParser) : null;
                            break;
                        case "linkType":
                             builder.linkType = currentJsonToken != JsonToken.VALUE_NULL ? mLinkTypeParser.parse(pParser) : null;
                            break;
                        case "nonSupportedText":
                             builder.nonSupportedText = currentJsonToken != JsonToken.VALUE_NULL ? mStringParser.parse(pParser) : null;
                            break;
                        // skipChildren does nothing on a scalar value, but on an object or array
                        // it jumps to the matching end token, so nested field names are not
                        // mistaken for this object's own fields.
                        default:
                            // unknown fields are skipped
                            pParser.skipChildren();
                    }
                } catch (JsonContractException jsonEx) {
                    // Only JsonContractException is caught here, so IOException and
                    // JsonParseException still propagate. The failed field is not assigned and
                    // keeps whatever value the builder already held, and the loop goes on with the
                    // next token.
                    String errorMessage = pFieldName +  " failed to parse when parsing NavigationalAction so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonEx, errorMessage);
                }
            }

            // The required fields are checked only after the whole object has been read, so their
            // order in the JSON does not matter; a field that was absent, null or dropped by the
            // catch above reaches these checks unset.
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            // The constructor checks linkType for null a second time, with its own message.
            return new NavigationalAction(builder);

        }

        /**
         * Tree variant: it handles the same fields the same way, but over a node that has already
         * been built, so no token positioning is needed.
         */
        @Override
        public NavigationalAction parse(JsonNode pParser) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("NavigationalAction:ParseTree");
            try {
                return parseInternal(pParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }
            
        private NavigationalAction parseInternal(JsonNode pParser) throws IOException, JsonContractException {
            // A node that is not an object is rejected before any builder work starts.
            JsonParsingUtils.throwIfNotObject(pParser, "NavigationalAction");
            NavigationalAction.Builder builder = new NavigationalAction.Builder();
            // Walks the object's field names and looks up each child node; unknown names need no
            // skipping here, because the tree is already fully materialized.
            for (Iterator<String> parserIterator = pParser.fieldNames(); parserIterator.hasNext(); ) {
                String pFieldName = parserIterator.next();
                JsonNode fieldNode = pParser.get(pFieldName);
                try {
                    switch ( pFieldName ) {                
                        case "type":
                             // Unlike the streaming path, a null type is handled by the same
                             // ternary used for the optional fields, and it still reaches the
                             // required check below.
                             builder.type = !fieldNode.isNull() ? mActionTypeParser.parse(fieldNode) : null;
                            break;
                        case "version":
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;
                        case "text":
                             builder.text = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        case "analytics":
                             builder.analytics = !fieldNode.isNull() ? mAnalyticsParser.parse(fieldNode) : null;
                            break;
                        case "parameters":
                             builder.parameters = !fieldNode.isNull() ? mStringMapParser.parse(fieldNode) : null;
                            break;
                        case "prefetchPolicy":
                             builder.prefetchPolicy = !fieldNode.isNull() ? mPrefetchPolicyParser.parse(fieldNode) : null;
                            break;
                        case "cacheKey":
                             builder.cacheKey = !fieldNode.isNull() ? mCacheKeyStringParser.parse(fieldNode) : null;
                            break;
                        case "linkType":
                             builder.linkType = !fieldNode.isNull() ? mLinkTypeParser.parse(fieldNode) : null;
                            break;
                        case "nonSupportedText":
                             builder.nonSupportedText = !fieldNode.isNull() ? mStringParser.parse(fieldNode) : null;
                            break;
                        default:
                            // unknown fields are ignored
                            break;
                    }
                } catch (JsonContractException jsonEx) {
                    String errorMessage = pFieldName +  " failed to parse when parsing NavigationalAction so we may drop this from the response (if field was required). Will try to continue parsing.";
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonEx, errorMessage);
                }
            }

            // These are the same required checks as in the streaming path, so both inputs accept
            // and reject the same field sets.
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new NavigationalAction(builder);

        }

    }

    /**
     * Public mutable holder that the parsers fill; a null field means absent or JSON null, and it
     * is read only once, by the private constructor.
     */
    public static class Builder extends NavigationalActionBase.Builder {
        public LinkType linkType;
        public String nonSupportedText;
        public String cacheKey;
        public PrefetchPolicy prefetchPolicy;
        public ImmutableMap< String, String > parameters;
    }

    public final LinkType linkType;
    /**
     * Optional fields are never null themselves; an absent value is represented as
     * Optional.absent().
     */
    public final Optional< String > nonSupportedText;
    public final Optional< String > cacheKey;
    public final Optional< PrefetchPolicy > prefetchPolicy;
    public final Optional< ImmutableMap< String, String > > parameters;

    /**
     * Private constructor, so instances come from the Parser. The superclass is initialized first
     * from the same builder, then linkType is required (Preconditions throws NullPointerException
     * with the given message), and the remaining fields are wrapped with Optional.fromNullable.
     */
    private NavigationalAction(NavigationalAction.Builder builder) {
        super(builder);
        this.linkType = Preconditions.checkNotNull(builder.linkType, "Unexpected null field: linkType");
        this.nonSupportedText = Optional.fromNullable(builder.nonSupportedText);
        this.cacheKey = Optional.fromNullable(builder.cacheKey);
        this.prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
        this.parameters = Optional.fromNullable(builder.parameters);
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof NavigationalAction)) {
            return false;
        }

        NavigationalAction otherNavigationalAction = (NavigationalAction) other;
        // Objects.equal tolerates nulls, and Optional compares its contents, so two absent values
        // are equal. The inherited state must also match through super.equals.
        return super.equals(other) && Objects.equal(linkType, otherNavigationalAction.linkType) && Objects.equal(nonSupportedText, otherNavigationalAction.nonSupportedText) && Objects.equal(cacheKey, otherNavigationalAction.cacheKey) && Objects.equal(prefetchPolicy, otherNavigationalAction.prefetchPolicy) && Objects.equal(parameters, otherNavigationalAction.parameters);
    }

    @Override
    public int hashCode() {
        // Hashes the super hash together with the same five fields that equals compares, in a
        // fixed order, which keeps hashCode consistent with equals.
        return Arrays.hashCode(new Object[] {super.hashCode(), linkType, nonSupportedText, cacheKey, prefetchPolicy, parameters});
    }

    @Override
    public String toString() {
        // Lists only the fields declared in this class; inherited values do not appear.
        return MoreObjects.toStringHelper(this)
                .add("linkType", linkType)
                .add("nonSupportedText", nonSupportedText)
                .add("cacheKey", cacheKey)
                .add("prefetchPolicy", prefetchPolicy)
                .add("parameters", parameters)
                .toString();
    }
}
