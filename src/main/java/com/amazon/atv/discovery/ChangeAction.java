/*
 * Models a change action as an immutable value that extends Action. It adds a required api string,
 * an optional list of substitution parameters and an optional string-to-string map. The nested
 * Parser builds it from JSON, reading either a streaming JsonParser or a JsonNode tree. Each key
 * is written into a mutable Builder, then api, type and version go through
 * JsonParsingUtils.checkNotNull, and the Builder is handed to the private constructor. Both parse
 * entry points run inside a trace begun and ended on the shared ServiceTypesProxy singleton. A
 * JsonContractException on a single field is reported to that proxy and parsing moves on to the
 * next field.
 */
package com.amazon.atv.discovery;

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
 * ChangeAction schema
 */
public class ChangeAction extends Action {

    /**
     * ApiName
     *
     * This implementation endpoint.
     *
     *
     * Required.
     */
    public final String api;

    /**
     * The parameters used for substitution
     *
     *
     * Optional.
     */
    public final Optional<ImmutableList<SubstitutionParameter>> substitutionParameters;

    /**
     * ActionParams
     *
     * Parameters relevant to this Action.
     *
     *
     * Optional.
     */
    public final Optional<ImmutableMap<String, String>> parameters;

    /**
     * Constructor used by {@link Parser}. Should not be called directly.
     */
    private ChangeAction(final ChangeAction.Builder builder) {
        // parent
        super(builder);

        // Preconditions.checkNotNull throws NullPointerException with this message when api is
        // null, so a Builder filled by hand without api cannot yield an instance.
        this.api = Preconditions.checkNotNull(builder.api,
                "Unexpected null field: api");

        // A null builder value becomes Optional.absent(), so a JSON null and a missing key end up
        // the same here and cannot be told apart afterwards.
        this.substitutionParameters = Optional.fromNullable(builder.substitutionParameters);

        this.parameters = Optional.fromNullable(builder.parameters);

    }

    /**
     * Two instances are equal when super.equals accepts the Action part and the three fields
     * declared here match; Optional compares by content, so absent equals absent.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ChangeAction)) {
            return false;
        }
        final ChangeAction other = (ChangeAction) o;
        return super.equals(o)
                && Objects.equal(this.api, other.api)
                && Objects.equal(this.substitutionParameters, other.substitutionParameters)
                && Objects.equal(this.parameters, other.parameters);
    }

    /**
     * Mixes super.hashCode() with the same three fields that equals compares, so objects equal
     * under equals get the same hash.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(
                new Object[]{
                        super.hashCode(),
                        this.api,
                        this.substitutionParameters,
                        this.parameters
                }
        );
    }

    /**
     * Only the three fields declared in this class are printed, since super.toString() is not
     * called; the Action part of the state does not appear.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("api", this.api)
                .add("substitutionParameters", this.substitutionParameters)
                .add("parameters", this.parameters)
                .toString();
    }

    /**
     * Builder for {@link ChangeAction}.
     */
    public static class Builder extends Action.Builder {
        /**
         * Public mutable slots filled by the Parser, where null means unset; the constructor turns
         * them into required or Optional fields.
         */
        public String api;
        public ImmutableList<SubstitutionParameter> substitutionParameters;
        public ImmutableMap<String, String> parameters;
    }

    public static class Parser extends JacksonJsonParserBase<ChangeAction> {

        /**
         * Decodes the inherited type field into an ActionType constant.
         */
        private final EnumParser<ActionType> mActionTypeParser = new EnumParser<>(
                ActionType.class);

        private final ListParser<SubstitutionParameter> mSubstitutionParameterListParser;

        private final MapParser<String, String> mStringMapParser;

        private final Analytics.Parser mAnalyticsParser;

        private final SimpleParsers.StringParser mStringParser;

        /**
         * Child parsers are built once per Parser and reused for every object, and the same
         * ObjectMapper is passed down to the nested SubstitutionParameter and Analytics parsers;
         * the map parser uses the string parser for both keys and values.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mSubstitutionParameterListParser = ListParser
                    .newParser(new SubstitutionParameter.Parser(objectMapper));
            mStringMapParser = MapParser
                    .newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Parses a {@link ChangeAction} from the {@link JsonParser}.
         */
        @Override
        public ChangeAction parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            // The trace is labelled for the streaming path, and endTrace sits in finally so the
            // trace is closed even when parseInternal throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceHandle = proxy.beginTrace("ChangeAction:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        /**
         * Same as the streaming entry point but traced under a separate label for the tree path.
         */
        @Override
        public ChangeAction parse(final JsonNode node)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceHandle = proxy.beginTrace("ChangeAction:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceHandle);
            }
        }

        private ChangeAction parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ChangeAction.Builder builder = new ChangeAction.Builder();
            // Precondition: the caller must already have the parser positioned on the object's
            // START_OBJECT token; checkEqual rejects any other token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Walks tokens until isInsideObject reports the end of this object; any token other
            // than a field name is passed over, so only key/value pairs are acted on.
            for (JsonToken token = jp.nextToken();
                    JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = jp.getCurrentName();
                // Advances onto the value so token holds its kind; each case uses this to catch an
                // explicit JSON null before calling a child parser.
                token = jp.nextToken();
                try {
                    switch (name) {
                        case "api":
                            builder.api = token == JsonToken.VALUE_NULL ? null :
                                    mStringParser.parse(jp);
                            break;
                        case "type":
                            builder.type = token == JsonToken.VALUE_NULL ? null :
                                    mActionTypeParser.parse(jp);
                            break;
                        case "text":
                            builder.text = token == JsonToken.VALUE_NULL ? null :
                                    mStringParser.parse(jp);
                            break;
                        case "substitutionParameters":
                            builder.substitutionParameters = token == JsonToken.VALUE_NULL ? null :
                                    mSubstitutionParameterListParser.parse(jp);
                            break;
                        // version is a primitive int and cannot hold null, so an explicit null is
                        // raised as a contract error; the catch below logs it and version keeps
                        // whatever the Builder already held.
                        case "version":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        case "parameters":
                            builder.parameters = token == JsonToken.VALUE_NULL ? null :
                                    mStringMapParser.parse(jp);
                            break;
                        case "analytics":
                            builder.analytics = token == JsonToken.VALUE_NULL ? null :
                                    mAnalyticsParser.parse(jp);
                            break;
                        // For an unknown key whose value is an object or array, skipChildren moves
                        // past the whole subtree so the next nextToken lands on this object's next
                        // field; for a scalar value it does nothing.
                        default:
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Errors are logged per field rather than rethrown, so the field keeps its
                    // earlier value, usually null. A repeated key simply overwrites the earlier
                    // assignment.
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(e, name + " failed to parse when parsing ChangeAction so we "
                            + "may drop this from the response"
                            + " (if field was required). Will try to continue parsing.");
                }
            }
            // Required fields are checked only after the whole object has been read, so a failed
            // or missing api is caught here and not in the middle of the loop.
            JsonParsingUtils.checkNotNull(builder.api, this, "api");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new ChangeAction(builder);
        }

        /**
         * Mirrors the streaming variant on a tree. Here the object check is throwIfNotObject, keys
         * come from fieldNames(), and unknown keys need no skipping because each value is already
         * a complete node.
         */
        private ChangeAction parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "ChangeAction");
            final ChangeAction.Builder builder = new ChangeAction.Builder();
            for (final Iterator<String> it = node.fieldNames(); it.hasNext(); ) {
                final String name = it.next();
                // token is the value node itself, so isNull() detects an explicit JSON null the
                // same way VALUE_NULL does in the streaming path.
                final JsonNode token = node.get(name);
                try {
                    switch (name) {
                        case "api":
                            builder.api = token.isNull() ? null :
                                    mStringParser.parse(token);
                            break;
                        case "type":
                            builder.type = token.isNull() ? null :
                                    mActionTypeParser.parse(token);
                            break;
                        case "text":
                            builder.text = token.isNull() ? null :
                                    mStringParser.parse(token);
                            break;
                        case "substitutionParameters":
                            builder.substitutionParameters = token.isNull() ? null :
                                    mSubstitutionParameterListParser.parse(token);
                            break;
                        case "version":
                            if (token.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(token);
                            break;
                        case "parameters":
                            builder.parameters = token.isNull() ? null :
                                    mStringMapParser.parse(token);
                            break;
                        case "analytics":
                            builder.analytics = token.isNull() ? null :
                                    mAnalyticsParser.parse(token);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    proxy.exception(e, name + " failed to parse when parsing ChangeAction so we "
                            + "may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.api, this, "api");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new ChangeAction(builder);
        }
    }
}
