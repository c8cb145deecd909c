/*
 * Holds an X-Ray fragment and builds it from JSON. On top of the base fragment fields it carries
 * optional polling actions, a required string-to-string parameter map and an optional initial
 * page-load action. Parser reads either a streaming JsonParser or an already-built JsonNode tree.
 * Both paths fill a mutable Builder field by field, check that parameters and version were set,
 * and pass the Builder to the constructor, which wraps the optional fields in Optional. Each
 * Parser builds its sub-parsers once from the ObjectMapper and reuses them on every call.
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * X-Ray Fragment for Swift .
 */
public class XRaySwiftFragment extends XRayFragmentBase {
    /**
     * Absent when the JSON omitted pollingApiActions, gave it as null, or failed to parse it; the
     * field itself is never null.
     */
    public final Optional<ImmutableList<PollingAction>> pollingApiActions;
    /**
     * Required: the constructor throws NullPointerException on a null map, and both parse paths
     * check it before construction.
     */
    public final ImmutableMap<String, String> parameters;
    /**
     * Absent under the same conditions as pollingApiActions: omitted, explicit null, or a parse
     * failure that was logged and skipped.
     */
    public final Optional<NavigationalActionBase> initialPageLoadAction;

    /**
     * Reads each builder field once, so reassigning builder fields later doesn't affect this
     * object; null optional fields become Optional.absent().
     */
    public XRaySwiftFragment(Builder builder) {
        super(builder);
        this.pollingApiActions = Optional.fromNullable(builder.pollingApiActions);
        this.parameters = Preconditions.checkNotNull(builder.parameters, "Unexpected null field: parameters");
        this.initialPageLoadAction = Optional.fromNullable(builder.initialPageLoadAction);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }

        if (!(obj instanceof XRaySwiftFragment)) { return false; }

        final XRaySwiftFragment other = (XRaySwiftFragment) obj;

        // Base-class fields must also match through super.equals; Optional compares by content, so
        // two absent fields count as equal.
        return super.equals(obj)
               && Objects.equal(this.pollingApiActions, other.pollingApiActions)
               && Objects.equal(this.parameters, other.parameters)
               && Objects.equal(this.initialPageLoadAction, other.initialPageLoadAction);
    }

    @Override
    public int hashCode() {
        // Folds the base hash in with the three fields declared here, so hashCode covers the same
        // fields that equals compares.
        return Arrays.hashCode(new Object[] {super.hashCode(), this.pollingApiActions, this.parameters, this.initialPageLoadAction});
    }

    @Override
    public String toString() {
        // Only the three fields declared in this class are printed; base-class fields are not
        // added here.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("pollingApiActions", this.pollingApiActions);
        helper.add("parameters", this.parameters);
        helper.add("initialPageLoadAction", this.initialPageLoadAction);
        return helper.toString();
    }

    /**
     * Parser for XRaySwiftFragment.
     */
    public static class Parser extends JacksonJsonParserBase<XRaySwiftFragment> {
        /**
         * Created once per Parser and reused on every parse; the list parser hands each element to
         * a PollingAction.Parser built from the same ObjectMapper.
         */
        private final ListParser<PollingAction> mPollingApiActionsParser;
        private final MapParser<String, String> mXRayParameterMapParser;
        private final NavigationalActionBase.Parser mNavigationalActionBaseParser;
        private final EnumParser<FragmentVersion> mFragmentVersionParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPollingApiActionsParser = ListParser.newParser(new PollingAction.Parser(objectMapper));
            // Both keys and values of parameters are read with the String parser.
            this.mXRayParameterMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);

            this.mNavigationalActionBaseParser = new NavigationalActionBase.Parser(objectMapper);
            this.mFragmentVersionParser = new EnumParser<>(FragmentVersion.class);
        }

        /**
         * Streaming path: requires the parser to sit on START_OBJECT, then consumes tokens until
         * JsonValidator.isInsideObject reports the object is finished.
         */
        private XRaySwiftFragment parseInternal(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final Builder builder = new Builder();


            // the parser must be positioned at the start of an object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // parse pairs of {<key>, <value>} until we hit the end of this object
            for (JsonToken jsonToken = parser.nextToken(); JsonValidator.isInsideObject(jsonToken); jsonToken = parser.nextToken()) {
                switch (jsonToken) {
                    case FIELD_NAME: {
                        // The value is read only after advancing one token past the key; if a key
                        // repeats, the later value overwrites the earlier one in the builder.
                        final String key = parser.getCurrentName();

                        // read the value out, which will be the next token
                        parser.nextToken();
                        final JsonToken valueToken = parser.getCurrentToken();

                        // A JsonContractException in one field is logged and swallowed so the
                        // remaining fields still get parsed; the failed field keeps whatever the
                        // builder already held (null if it wasn't set before), and the
                        // required-field checks after the loop see that value.
                        try {
                            switch (key) {
                                case "pollingApiActions":
                                    // An explicit JSON null is stored as null, the same as an
                                    // omitted key, so the constructor turns it into
                                    // Optional.absent().
                                    builder.pollingApiActions = (valueToken == JsonToken.VALUE_NULL)
                                               ? (ImmutableList<PollingAction>) null
                                               : mPollingApiActionsParser.parse(parser);
                                    break;
                                case "parameters":
                                    builder.parameters = (valueToken == JsonToken.VALUE_NULL) ? (ImmutableMap<String, String>) null : mXRayParameterMapParser.parse(parser);
                                    break;
                                case "initialPageLoadAction":
                                    builder.initialPageLoadAction = (valueToken == JsonToken.VALUE_NULL) ? (NavigationalActionBase) null : mNavigationalActionBaseParser.parse(parser);
                                    break;
                                // version is declared on the base builder and is parsed as a
                                // FragmentVersion enum constant.
                                case "version":
                                    builder.version = (valueToken == JsonToken.VALUE_NULL)
                                                      ? (FragmentVersion) null
                                                      : mFragmentVersionParser.parse(parser);
                                    break;
                                default:
                                    // we encountered an unknown field, skip this property
                                    parser.skipChildren();
                            }
                        } catch(final JsonContractException exception) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, key + " failed to parse when parsing XRaySwiftFragment" +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                        break;
                    }
                    default: {
                        // we encountered an unknown token, just continue
                        break;
                    }
                }
            }

            // The required fields are checked only after the whole object has been read, so key
            // order in the JSON does not matter.
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new XRaySwiftFragment(builder);
        }

        @Override
        public XRaySwiftFragment parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace is ended in finally, so it closes even when parsing throws.
            Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("XRaySwiftFragment:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        public XRaySwiftFragment parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("XRaySwiftFragment:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        /**
         * Tree path: same per-field rules as the streaming version, but it iterates the node's
         * field names, so no token positioning or skipping is needed; the node must be a JSON
         * object.
         */
        private XRaySwiftFragment parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "XRaySwiftFragment");

            final Builder builder = new Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String key = fieldNames.next();

                final JsonNode value = node.get(key);

                try {
                    switch (key) {
                        case "pollingApiActions":
                            builder.pollingApiActions = value.isNull() ? (ImmutableList<PollingAction>) null : mPollingApiActionsParser.parse(value);
                            break;
                        case "parameters":
                            builder.parameters = value.isNull() ? (ImmutableMap<String, String>) null : mXRayParameterMapParser.parse(value);
                            break;
                        case "initialPageLoadAction":
                            builder.initialPageLoadAction = value.isNull() ? (NavigationalActionBase) null : mNavigationalActionBaseParser.parse(value);
                            break;
                        case "version":
                            builder.version = value.isNull() ? (FragmentVersion) null : mFragmentVersionParser.parse(value);
                            break;
                        // Unknown fields are already materialized in the tree, so ignoring them is
                        // enough.
                        default:
                            // we encountered an unknown field, skip this property
                            break;
                    }
                } catch(final JsonContractException exception) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, key + " failed to parse when parsing XRaySwiftFragment" +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new XRaySwiftFragment(builder);
        }
    }

    /**
     * Builder for XRaySwiftFragment.
     */
    public static class Builder extends XRayFragmentBase.Builder {
        /**
         * Public, nullable fields that the parsers assign directly; the constructor decides which
         * ones become Optional and which are required.
         */
        public ImmutableList<PollingAction> pollingApiActions;
        public ImmutableMap<String, String> parameters;
        public NavigationalActionBase initialPageLoadAction;

    }
}
