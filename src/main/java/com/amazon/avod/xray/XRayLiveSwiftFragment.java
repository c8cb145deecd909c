/*
 * Holds a live X-Ray swift fragment on top of whatever XRaySwiftFragment carries: an optional live
 * fragment map, an optional CDN name preference list, two polling intervals in milliseconds, and
 * two deprecated fields. Parser fills a mutable Builder from JSON, reading either a Jackson tree
 * or a streaming JsonParser. Builder.build then passes the builder to the protected constructor,
 * which wraps nullable references in Guava Optional. Both parse paths follow the same rules: a
 * JSON null leaves an object field null, and a null or invalid primitive is reported and skipped.
 * Once every field has been read, parameters and version are checked for null.
 */
package com.amazon.avod.xray;

import com.amazon.atv.xrayv2.NavigationalActionBase;
import com.amazon.atv.xrayv2.PollingAction;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/** Live X-Ray swift fragment together with its polling settings. */
public class XRayLiveSwiftFragment extends XRaySwiftFragment {
    /**
     * Absent when the JSON had no liveFragmentMap key or its value was null; otherwise the map has
     * string keys and each value is parsed with XrayLiveFragmentMapEntry.Parser.
     */
    public final Optional<ImmutableMap<String, XrayLiveFragmentMapEntry>> liveFragmentMap;
    /**
     * Copied straight from the builder, so it stays 0 when the key was missing or its value was
     * null or failed to parse.
     */
    public final long activePollingIntervalMillis;
    /**
     * Absent when cdnNamePreferenceList was missing or null; otherwise each element was parsed as
     * a string.
     */
    public final Optional<ImmutableList<String>> cdnNamePreferenceList;
    /**
     * Defaults the same way as activePollingIntervalMillis: 0 unless a non-null long was read.
     */
    public final long passivePollingIntervalMillis;

    /**
     * Still parsed from the url key; absent when that key was missing or null.
     */
    @Deprecated
    public final Optional<String> url;

    /**
     * Parsed from the pollingInterval key and 0 unless a non-null long was read; it is a separate
     * value and is not derived from the two millisecond intervals.
     */
    @Deprecated
    public final long pollingInterval;

    /**
     * Reads builder state once, so reassigning a builder field afterwards doesn't reach this
     * object, although the map and list instances are the same references. For example, a builder
     * whose url is null yields url equal to Optional.absent(), and one whose pollingInterval was
     * never set yields 0.
     */
    protected XRayLiveSwiftFragment(@Nonnull final Builder builder) {
        // The superclass constructor reads its own builder fields, such as parameters and version,
        // before the lines below run.
        super(builder);
        liveFragmentMap = Optional.fromNullable(builder.liveFragmentMap);
        activePollingIntervalMillis = builder.activePollingIntervalMillis;
        cdnNamePreferenceList = Optional.fromNullable(builder.cdnNamePreferenceList);
        passivePollingIntervalMillis = builder.passivePollingIntervalMillis;
        url = Optional.fromNullable(builder.url);
        pollingInterval = builder.pollingInterval;
    }

    /**
     * Mutable holder of public fields that Parser writes one at a time. pollingApiActions,
     * parameters, initialPageLoadAction and version are inherited from XRaySwiftFragment.Builder,
     * and unset references stay null while unset longs stay 0.
     */
    public static class Builder extends XRaySwiftFragment.Builder {
        public ImmutableMap<String, XrayLiveFragmentMapEntry> liveFragmentMap;
        public long activePollingIntervalMillis;
        public ImmutableList<String> cdnNamePreferenceList;
        public long passivePollingIntervalMillis;

        @Deprecated
        public String url;
        @Deprecated
        public long pollingInterval;


        /**
         * Does no validation itself; Parser runs its null checks on parameters and version before
         * calling this.
         */
        public XRayLiveSwiftFragment build() {
            return new XRayLiveSwiftFragment(this);
        }
    }

    /**
     * Builds each child parser once, in the constructor; per-call state (the Builder and the
     * current field name) lives in local variables, not in fields.
     */
    public static class Parser extends JacksonJsonParserBase<XRayLiveSwiftFragment> {
        private final ListParser<String> mSimpleStringListParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<FragmentVersion> mFragmentVersionParser;
        private final ListParser<PollingAction> mPollingApiActionsParser;
        private final MapParser<String, String> mXRayParameterMapParser;
        private final MapParser<String, XrayLiveFragmentMapEntry> mXRayLiveFragmentMapParser;
        private final NavigationalActionBase.Parser mNavigationalActionBaseParser;

        /**
         * The ObjectMapper goes to the base class and to the nested PollingAction,
         * XrayLiveFragmentMapEntry and NavigationalActionBase parsers; the string, string-list and
         * string-to-string map parsers are built without it.
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mSimpleStringListParser = ListParser.newParser(SimpleParsers.StringParser.INSTANCE);
            mPollingApiActionsParser = ListParser.newParser(new PollingAction.Parser(objectMapper));
            mXRayLiveFragmentMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, new XrayLiveFragmentMapEntry.Parser(objectMapper));
            mXRayParameterMapParser = MapParser.newParser(
                    SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mNavigationalActionBaseParser = new NavigationalActionBase.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mFragmentVersionParser = new EnumParser<FragmentVersion>(FragmentVersion.class);
        }

        /**
         * Tree path: walks the object's field names in iteration order and hands each value to the
         * parser for that key.
         */
        private XRayLiveSwiftFragment parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // Runs before any try block, so whatever it throws is not caught by the per-field
            // handler below.
            JsonParsingUtils.throwIfNotObject(rootNode, "XRayLiveSwiftFragment");
            final Builder builder = new Builder();
            String fieldName;

            final Iterator<String> fieldNames = rootNode.fieldNames();
            while (fieldNames.hasNext()) {
                fieldName = fieldNames.next();
                final JsonNode node = rootNode.get(fieldName);
                // Only JsonContractException is caught, and only for the current field: the
                // failure is reported through ServiceTypesProxy, the builder field keeps its
                // previous value, and the loop moves on. An IOException or any other exception
                // still aborts the whole parse.
                try {
                    switch (fieldName) {
                        case "liveFragmentMap":
                            // A JSON null is stored as null instead of being passed to the child
                            // parser; the constructor later turns it into an absent Optional.
                            builder.liveFragmentMap = node.isNull()
                                    ? null
                                    : mXRayLiveFragmentMapParser.parse(node);
                            break;
                        case "pollingApiActions":
                            builder.pollingApiActions = node.isNull()
                                    ? null
                                    : mPollingApiActionsParser.parse(node);
                            break;
                        case "activePollingIntervalMillis":
                            // A long can't hold null, so a null value here breaks the contract.
                            // For example, {"activePollingIntervalMillis": null, ...} reports the
                            // error, leaves the field at 0 and continues with the next key.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field activePollingIntervalMillis can't be null");
                            }
                            builder.activePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(node);
                            break;
                        case "parameters":
                            builder.parameters = node.isNull()
                                    ? null
                                    : mXRayParameterMapParser.parse(node);
                            break;
                        case "cdnNamePreferenceList":
                            builder.cdnNamePreferenceList = node.isNull()
                                    ? null
                                    : mSimpleStringListParser.parse(node);
                            break;
                        case "passivePollingIntervalMillis":
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field passivePollingIntervalMillis can't be null");
                            }
                            builder.passivePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(node);
                            break;
                        case "initialPageLoadAction":
                            builder.initialPageLoadAction = node.isNull()
                                    ? null
                                    : mNavigationalActionBaseParser.parse(node);
                            break;
                        case "url":
                            builder.url = node.isNull()
                                    ? null
                                    : mStringParser.parse(node);
                            break;
                        case "pollingInterval":
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field pollingInterval can't be null");
                            }
                            builder.pollingInterval = SimpleParsers.parsePrimitiveLong(node);
                            break;
                        case "version":
                            builder.version = node.isNull()
                                    ? null
                                    : mFragmentVersionParser.parse(node);
                            break;
                        // Unknown keys are ignored, so extra fields in the payload don't fail the
                        // parse.
                        default:
                            break;
                    }
                } catch (JsonContractException exception) {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            exception, fieldName + " failed to parse when parsing XRayLiveSwiftFragment so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs after the loop, so it sees the final values. Only these two fields are checked,
            // and a parameters or version value that was missing, null or failed to parse arrives
            // here as null.
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        /**
         * Streaming entry point; the parser must already be positioned on this fragment's
         * START_OBJECT.
         */
        @Override
        public XRayLiveSwiftFragment parse(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace opened here is closed in the finally block whether parsing returns or
            // throws.
            Object serviceTypesTrace = serviceTypesProxy.beginTrace("XRayLiveSwiftFragment:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(serviceTypesTrace);
            }
        }

        /**
         * Tree entry point, wrapped the same way but traced under the ParseTree name.
         */
        @Override
        public XRayLiveSwiftFragment parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object serviceTypesTrace = serviceTypesProxy.beginTrace("XRayLiveSwiftFragment:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                serviceTypesProxy.endTrace(serviceTypesTrace);
            }
        }

        /**
         * Streaming path: reads each field's value right after its name, so the order of fields in
         * the JSON doesn't matter. Each key overwrites its builder field, so when a key appears
         * twice the last value wins.
         */
        private XRayLiveSwiftFragment parseInternal(@Nonnull final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            String fieldName;

            // Precondition: the caller has already advanced to START_OBJECT, because the loop
            // below only moves forward with nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // Each case leaves the parser on the last token of its value, so the next step
                // normally lands on a field name; any other token is passed over.
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                fieldName = jsonParser.getCurrentName();
                // Moves from the field name onto its value, which is the token the null checks and
                // child parsers below read.
                jsonParser.nextToken();
                final JsonToken currentToken = jsonParser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "liveFragmentMap":
                            builder.liveFragmentMap = currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mXRayLiveFragmentMapParser.parse(jsonParser);
                            break;
                        case "pollingApiActions":
                            builder.pollingApiActions = currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mPollingApiActionsParser.parse(jsonParser);
                            break;
                        case "activePollingIntervalMillis":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field activePollingIntervalMillis can't be null");
                            }
                            builder.activePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(jsonParser);
                            break;
                        case "parameters":
                            builder.parameters = currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mXRayParameterMapParser.parse(jsonParser);
                            break;
                        case "cdnNamePreferenceList":
                            builder.cdnNamePreferenceList = currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mSimpleStringListParser.parse(jsonParser);
                            break;
                        case "passivePollingIntervalMillis":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field passivePollingIntervalMillis can't be null");
                            }
                            builder.passivePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(jsonParser);
                            break;
                        case "initialPageLoadAction":
                            builder.initialPageLoadAction = currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mNavigationalActionBaseParser.parse(jsonParser);
                            break;
                        case "url":
                            builder.url = currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mStringParser.parse(jsonParser);
                            break;
                        case "pollingInterval":
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field pollingInterval can't be null");
                            }
                            builder.pollingInterval = SimpleParsers.parsePrimitiveLong(jsonParser);
                            break;
                        case "version":
                            builder.version = currentToken == JsonToken.VALUE_NULL
                                    ? null
                                    : mFragmentVersionParser.parse(jsonParser);
                            break;
                        default:
                            // skipChildren jumps past a nested object or array (and does nothing
                            // for a scalar), so the next nextToken lands on the following field
                            // name instead of inside the unknown value.
                            jsonParser.skipChildren();
                            break;
                    }
                } catch (JsonContractException exception) {
                    // Report the failed field and keep parsing the remaining ones.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            exception, fieldName + " failed to parse when parsing XRayLiveSwiftFragment so we may drop " +
                            "this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the tree path, so both paths treat a missing
            // parameters or version the same way.
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    }

    /**
     * Compares superclass state through super.equals and then the six fields declared here; the
     * long fields are boxed for Objects.equal, which compares them by value.
     */
    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof XRayLiveSwiftFragment)) {
            return false;
        }

        final XRayLiveSwiftFragment that = (XRayLiveSwiftFragment) object;
        return super.equals(object)
            && Objects.equal(liveFragmentMap, that.liveFragmentMap)
            && Objects.equal(activePollingIntervalMillis, that.activePollingIntervalMillis)
            && Objects.equal(cdnNamePreferenceList, that.cdnNamePreferenceList)
            && Objects.equal(passivePollingIntervalMillis, that.passivePollingIntervalMillis)
            && Objects.equal(url, that.url)
            && Objects.equal(pollingInterval, that.pollingInterval);
    }

    @Override
    public int hashCode() {
        // Hashes super.hashCode() together with the same six fields that equals compares, so equal
        // fragments get equal hashes.
        return Arrays.hashCode(
                new Object[]{
                        super.hashCode(),
                        liveFragmentMap,
                        activePollingIntervalMillis,
                        cdnNamePreferenceList,
                        passivePollingIntervalMillis,
                        url,
                        pollingInterval
                }
        );
    }

    @Override
    public String toString() {
        // Lists only the six fields declared in this class; super.toString is not called, so
        // superclass state does not appear.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("liveFragmentMap", liveFragmentMap);
        toStringHelper.add("activePollingIntervalMillis", activePollingIntervalMillis);
        toStringHelper.add("cdnNamePreferenceList", cdnNamePreferenceList);
        toStringHelper.add("passivePollingIntervalMillis", passivePollingIntervalMillis);
        toStringHelper.add("url", url);
        toStringHelper.add("pollingInterval", pollingInterval);
        return toStringHelper.toString();
    }
}
