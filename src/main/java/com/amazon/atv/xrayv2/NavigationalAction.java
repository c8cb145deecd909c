/*
 * Models an action that links to a destination of a given link type, carrying an optional prefetch
 * policy, string parameters, cache key and text for platforms that can't follow the link. The
 * private constructor wraps the optional fields in Optional and requires linkType, reading every
 * field from a Builder. Parser fills that Builder from either a streaming JsonParser or a JsonNode
 * tree. It reads inherited action fields such as analytics, text, type and version next to its
 * own. Each parse runs inside a trace span, logs and moves past fields that break the contract,
 * and checks only type, linkType and version before building.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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

/**
 * Action that links out to a destination of a given {@link LinkType}.
 */
public class NavigationalAction extends NavigationalActionBase {

    /**
     * Absent when the JSON omitted prefetchPolicy or gave null.
     */
    public final Optional<PrefetchPolicy> prefetchPolicy;
    /**
     * String-to-string map, absent when omitted or null.
     */
    public final Optional<ImmutableMap<String, String>> parameters;
    /**
     * Required: the constructor throws on null, and the parser checks it before building.
     */
    public final LinkType linkType;
    public final Optional<String> cacheKey;
    /**
     * Absent when the JSON gave no nonSupportedText.
     */
    public final Optional<String> nonSupportedText;

    /**
     * Base fields are set first from the same builder; then each optional field goes through
     * fromNullable, so a null builder value becomes Optional.absent().
     */
    private NavigationalAction(final NavigationalAction.Builder builder) {
        super(builder);
        prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
        parameters = Optional.fromNullable(builder.parameters);
        // Guava throws NullPointerException with this message when linkType is missing, including
        // for a Builder filled by hand.
        linkType = Preconditions.checkNotNull(builder.linkType, "Unexpected null field: linkType");
        cacheKey = Optional.fromNullable(builder.cacheKey);
        nonSupportedText = Optional.fromNullable(builder.nonSupportedText);
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof NavigationalAction)) {
            return false;
        } else {
            NavigationalAction _other = (NavigationalAction)o;
            // The comparison stops at the first mismatch, starting with the inherited state and
            // then prefetchPolicy, parameters, linkType, cacheKey and nonSupportedText in that
            // order.
            return !super.equals(o) ? false : (!Objects.equal(this.prefetchPolicy, _other.prefetchPolicy) ? false : (!Objects.equal(this.parameters, _other.parameters) ? false : (!Objects.equal(this.linkType, _other.linkType) ? false : (!Objects.equal(this.cacheKey, _other.cacheKey) ? false : Objects.equal(this.nonSupportedText, _other.nonSupportedText)))));
        }
    }

    public int hashCode() {
        // The base hash is boxed into the array with the own fields, matching equals, which also
        // consults super.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.prefetchPolicy, this.parameters, this.linkType, this.cacheKey, this.nonSupportedText});
    }

    public String toString() {
        // Only the fields declared here are listed; inherited fields are not added.
        MoreObjects.ToStringHelper _ts = MoreObjects.toStringHelper(this);
        _ts.add("prefetchPolicy", this.prefetchPolicy);
        _ts.add("parameters", this.parameters);
        _ts.add("linkType", this.linkType);
        _ts.add("cacheKey", this.cacheKey);
        _ts.add("nonSupportedText", this.nonSupportedText);
        return _ts.toString();
    }

    /**
     * Mutable holder filled by Parser; analytics, text, type and version are assigned here but
     * declared in the parent builders.
     */
    public static class Builder extends NavigationalActionBase.Builder {

        public PrefetchPolicy prefetchPolicy;
        public ImmutableMap<String, String> parameters;
        public LinkType linkType;
        public String cacheKey;
        public String nonSupportedText;
    }

    public static class Parser extends JacksonJsonParserBase<NavigationalAction> {

        /**
         * Every sub-parser is built once per Parser and reused across parses.
         */
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<ActionType> mActionTypeParser;
        private final EnumParser<LinkType> mLinkTypeParser;
        private final SimpleParsers.StringParser mCacheKeyStringParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            // Keys and values are both read by the shared string parser.
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mActionTypeParser = new EnumParser(ActionType.class);
            mLinkTypeParser = new EnumParser(LinkType.class);
            mCacheKeyStringParser = SimpleParsers.StringParser.INSTANCE;
            // Both names hold the same string parser, so cacheKey, text and nonSupportedText are
            // read alike.
            mStringParser = mCacheKeyStringParser;
        }

        @Override
        public NavigationalAction parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The trace ends in finally, so the span closes even when parseInternal throws.
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = service.beginTrace("NavigationalAction:Parse");

            try {
                return this.parseInternal(jsonParser);
            } finally {
                service.endTrace(trace);
            }
        }

        /**
         * Tree variant, traced under its own label so the two entry points show apart.
         */
        @Override
        public NavigationalAction parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = service.beginTrace("NavigationalAction:ParseTree");

            try {
                return this.parseInternal(jsonNode);
            } finally {
                service.endTrace(trace);
            }
        }

        /**
         * Requires an object node, then maps each field name to a code and assigns the matching
         * builder field. A name outside the nine known ones matches no case and is ignored.
         */
        private NavigationalAction parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "NavigationalAction");
            NavigationalAction.Builder builder = new NavigationalAction.Builder();
            Iterator iter = jsonNode.fieldNames();

            while(iter.hasNext()) {
                String _fieldName = (String)iter.next();
                JsonNode _fieldJsonNode = jsonNode.get(_fieldName);

                try {
                    // 65535 matches none of the cases below, so an unknown name assigns nothing.
                    char _c = 65535;
                    switch(_fieldName) {
                        case "text":
                            _c = 2;
                            break;
                        case "type":
                            _c = 3;
                            break;
                        case "cacheKey":
                            _c = 6;
                            break;
                        case "nonSupportedText":
                            _c = 8;
                            break;
                        case "version":
                            _c = 7;
                            break;
                        case "linkType":
                            _c = 5;
                            break;
                        case "parameters":
                            _c = 4;
                            break;
                        case "prefetchPolicy":
                            _c = 1;
                            break;
                        case "analytics":
                            _c = 0;
                            break;
                    }

                    switch(_c) {
                        case 0:
                            // analytics, text, type and version fill inherited builder fields; the
                            // rest fill fields declared in this class.
                            builder.analytics =  (_fieldJsonNode.isNull()) ? null : this.mAnalyticsParser.parse(_fieldJsonNode);
                            break;
                        case 1:
                            builder.prefetchPolicy =  (_fieldJsonNode.isNull()) ? null : this.mPrefetchPolicyParser.parse(_fieldJsonNode);
                            break;
                        case 2:
                            // text is read but not required here, so an action with no text still
                            // builds.
                            builder.text =   (_fieldJsonNode.isNull()) ? null : this.mStringParser.parse(_fieldJsonNode);
                            break;
                        case 3:
                            builder.type =  (_fieldJsonNode.isNull()) ? null : this.mActionTypeParser.parse(_fieldJsonNode);
                            break;
                        case 4:
                            builder.parameters =  (_fieldJsonNode.isNull()) ? null : this.mStringMapParser.parse(_fieldJsonNode);
                            break;
                        case 5:
                            builder.linkType =  (_fieldJsonNode.isNull()) ? null : this.mLinkTypeParser.parse(_fieldJsonNode);
                            break;
                        case 6:
                            builder.cacheKey =  (_fieldJsonNode.isNull()) ? null : this.mCacheKeyStringParser.parse(_fieldJsonNode);
                            break;
                        case 7:
                            // version is read as a primitive int and has no null form, so a null
                            // value fails the field. The catch below logs it and version stays
                            // unset.
                            if (_fieldJsonNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }

                            builder.version =  SimpleParsers.parsePrimitiveInt(_fieldJsonNode);
                            break;
                        case 8:
                            builder.nonSupportedText =  (_fieldJsonNode.isNull()) ? null : this.mStringParser.parse(_fieldJsonNode);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    service.exception(e, (_fieldName + " failed to parse when parsing NavigationalAction so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }

            // Only these three are required, and the checks run after the loop because fields may
            // come in any order. An object with type, linkType and version alone passes, and every
            // optional field comes out absent.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new NavigationalAction(builder);
        }

        /**
         * Streaming variant: the parser must already sit on START_OBJECT, and tokens are consumed
         * until that object closes.
         */
        private NavigationalAction parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            NavigationalAction.Builder builder = new NavigationalAction.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            String _fieldName;
            // Advances one token per pass and stops once the token is no longer inside the object.
            while(JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    _fieldName = jsonParser.getCurrentName();
                    // Moves from the field name onto its value, whose first token decides the null
                    // case.
                    jsonParser.nextToken();
                    JsonToken _fieldToken = jsonParser.getCurrentToken();

                    try {
                        char _c = 65535;
                        switch(_fieldName) {
                            case "text":
                                _c = 2;
                                break;
                            case "type":
                                _c = 3;
                                break;
                            case "cacheKey":
                                _c = 6;
                                break;
                            case "nonSupportedText":
                                _c = 8;
                                break;
                            case "version":
                                _c = 7;
                                break;
                            case "linkType":
                                _c = 5;
                                break;
                            case "parameters":
                                _c = 4;
                                break;
                            case "prefetchPolicy":
                                _c = 1;
                                break;
                            case "analytics":
                                _c = 0;
                                break;
                        }

                        switch(_c) {
                            case 0:
                                // Each sub-parser reads the value starting at the current token.
                                builder.analytics =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mAnalyticsParser.parse(jsonParser);
                                break;
                            case 1:
                                builder.prefetchPolicy =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mPrefetchPolicyParser.parse(jsonParser);
                                break;
                            case 2:
                                builder.text =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
                                break;
                            case 3:
                                builder.type =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mActionTypeParser.parse(jsonParser);
                                break;
                            case 4:
                                builder.parameters =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mStringMapParser.parse(jsonParser);
                                break;
                            case 5:
                                // A repeated key reassigns the builder field, so the last
                                // occurrence wins.
                                builder.linkType =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mLinkTypeParser.parse(jsonParser);
                                break;
                            case 6:
                                builder.cacheKey =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mCacheKeyStringParser.parse(jsonParser);
                                break;
                            case 7:
                                if (_fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }

                                builder.version =  SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            case 8:
                                builder.nonSupportedText =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
                                break;
                            default:
                                // For an unknown field, skipChildren moves past a nested object or
                                // array so the next nextToken reaches the following field name. A
                                // scalar needs no skip.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        service.exception(e, (_fieldName + " failed to parse when parsing NavigationalAction so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }

            // The same three checks as the tree path, so both inputs accept and reject the same
            // objects.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.linkType, this, "linkType");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new NavigationalAction(builder);
        }
    }
}
