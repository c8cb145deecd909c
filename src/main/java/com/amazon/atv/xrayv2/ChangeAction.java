/*
 * Defines a change action, an Action subtype that names an API plus an optional string payload,
 * optional string-to-string parameters and optional substitution parameters, along with a mutable
 * Builder and a JSON Parser. The Parser fills a Builder from either a Jackson token stream or a
 * JsonNode tree, checks type, api and version after every field is read, and then hands the
 * Builder to the private constructor. The constructor wraps the three optional values in Guava
 * Optionals and rejects a null api. Both parse entry points open a trace on the shared
 * ServiceTypesProxy and close it in a finally block.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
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
 * Instances are immutable once built; construction only goes through the Builder, normally filled
 * in by the Parser below.
 */
public class ChangeAction extends Action {
    public final String api;
    public final Optional<String> payload;
    public final Optional<ImmutableList<SubstitutionParameter>> substitutionParameters;
    public final Optional<ImmutableMap<String, String>> parameters;

    /**
     * Construct a new ChangeAction based on a builder.
     * @param builder The builder used to specify the fields of the ChangeAction.
     */
    private ChangeAction(final ChangeAction.Builder builder) {
        // The superclass reads its own fields (such as analytics, text, type and version) from the
        // same builder before this class copies the fields it declares.
        super(builder);
        // A null builder value becomes Optional.absent(), so a JSON null and a missing key produce
        // the same result: {"api":"x","payload":null} gives payload == Optional.absent().
        this.parameters = Optional.fromNullable(builder.parameters);
        this.substitutionParameters = Optional.fromNullable(builder.substitutionParameters);
        this.payload = Optional.fromNullable(builder.payload);
        // Throws NullPointerException with this message if api was never set, so a Builder used
        // outside the Parser must set api first.
        this.api = Preconditions.checkNotNull(builder.api, "Unexpected null field: api");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ChangeAction)) {
            return false;
        } else {
            ChangeAction compared = (ChangeAction) obj;
            // Comparing super.equals first keeps the fields inherited from Action in the
            // comparison, matching hashCode below.
            return super.equals(obj)
                    && Objects.equal(this.parameters, compared.parameters)
                    && Objects.equal(this.substitutionParameters, compared.substitutionParameters)
                    && Objects.equal(this.payload, compared.payload)
                    && Objects.equal(this.api, compared.api);
        }
    }

    @Override
    public int hashCode() {
        // super.hashCode() is one element of the hashed array so that objects equal under equals,
        // which also checks the superclass, hash the same.
        return Arrays.hashCode(new Object[]{
                super.hashCode(),
                this.parameters,
                this.substitutionParameters,
                this.payload,
                this.api
        });
    }

    @Override
    public String toString() {
        // Lists only the four fields declared in this class; inherited fields are not printed.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("parameters", this.parameters);
        helper.add("substitutionParameters", this.substitutionParameters);
        helper.add("payload", this.payload);
        helper.add("api", this.api);
        return helper.toString();
    }

    /**
     * Fields are public and written directly by the Parser; null means unset, and only api must be
     * non-null when the action is built.
     */
    public static class Builder extends Action.Builder {
        /**
         * The API for this action.
         */
        public String api;

        public ImmutableMap<String, String> parameters;

        public ImmutableList<SubstitutionParameter> substitutionParameters;

        public String payload;

        /**
         * Constructs an empty {@link ChangeAction.Builder}.
         */
        public Builder() {
        }
    }

    /**
     * Holds one sub-parser per field type, created once in the constructor and reused for every
     * field and every call.
     */
    public static class Parser extends JacksonJsonParserBase<ChangeAction> {
        private final ListParser<SubstitutionParameter> mSubstitutionParameterListParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final EnumParser<ActionType> mActionTypeParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            mSubstitutionParameterListParser = ListParser.newParser(new SubstitutionParameter.Parser(mapper));
            // A single shared StringParser instance serves as both the key and value parser of the
            // map parser and as the parser for the plain string fields; this local shadows the
            // field until it is assigned at the end.
            final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
            mStringMapParser = MapParser.newParser(mStringParser, mStringParser);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mActionTypeParser = new EnumParser<>(ActionType.class);
            this.mStringParser = mStringParser;
        }


        @Override
        public ChangeAction parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace started here is closed in the finally block, so it ends whether parsing
            // returns or throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("ChangeAction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public ChangeAction parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("ChangeAction:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private ChangeAction parseInternal(JsonNode node) throws IOException, JsonContractException {
            // A non-object node is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "ChangeAction");

            final ChangeAction.Builder builder = new ChangeAction.Builder();

            // Walks every key of the object; keys that match no case fall through to the empty
            // default and are ignored, and a tree needs no skipping because there is no stream
            // position to advance.
            Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode fieldValue = node.get(fieldName);

                try {
                    switch (fieldName) {
                        case "analytics":
                            // Each optional field follows the same pattern: an explicit JSON null
                            // stores null in the builder, otherwise the matching sub-parser
                            // converts the value.
                            builder.analytics = fieldValue.isNull() ? null : mAnalyticsParser.parse(fieldValue);
                            break;
                        case "text":
                            builder.text = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "type":
                            builder.type = fieldValue.isNull() ? null : mActionTypeParser.parse(fieldValue);
                            break;
                        case "payload":
                            builder.payload = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case "parameters":
                            builder.parameters = fieldValue.isNull() ? null : mStringMapParser.parse(fieldValue);
                            break;
                        case "version":
                            // version is read as a primitive int, so a null cannot be stored; the
                            // exception thrown here is caught below like any other field failure,
                            // leaving version unset.
                            if (fieldValue.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldValue);
                            break;
                        case "substitutionParameters":
                            builder.substitutionParameters = fieldValue.isNull() ? null : mSubstitutionParameterListParser.parse(fieldValue);
                            break;
                        case "api":
                            builder.api = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        default:
                    }
                } catch (JsonContractException ex) {
                    // A field that breaks the contract is reported through the proxy and skipped,
                    // and the loop goes on with the next key, so one bad optional field does not
                    // lose the whole action.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                            fieldName + " failed to parse when parsing ChangeAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run after all keys are read, so a required field that was missing or
            // failed and was logged above is caught here rather than inside the loop.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.api, this, "api");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new ChangeAction(builder);
        }

        private ChangeAction parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Precondition: the parser must already be positioned on the START_OBJECT token of
            // this action.
            final ChangeAction.Builder builder = new ChangeAction.Builder();

            // start object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Each nextToken call advances past one token until the object ends; tokens other than
            // FIELD_NAME are passed over.
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    // get the field name and field value
                    String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so every sub-parser below starts
                    // on the value token; if a key repeats, the later value overwrites the earlier
                    // one.
                    parser.nextToken();
                    JsonToken fieldValueToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "analytics":
                                // The null test uses the token type rather than calling the
                                // sub-parser, which keeps an explicit JSON null from reaching
                                // parsers that expect a value.
                                builder.analytics = fieldValueToken == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                                break;
                            case "text":
                                builder.text = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "type":
                                builder.type = fieldValueToken == JsonToken.VALUE_NULL ? null : mActionTypeParser.parse(parser);
                                break;
                            case "payload":
                                builder.payload = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            case "parameters":
                                builder.parameters = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(parser);
                                break;
                            case "version":
                                // Same rule as the tree path: a null version is rejected, caught
                                // below, reported, and parsing goes on.
                                if (fieldValueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "substitutionParameters":
                                builder.substitutionParameters = fieldValueToken == JsonToken.VALUE_NULL ? null : mSubstitutionParameterListParser.parse(parser);
                                break;
                            case "api":
                                builder.api = fieldValueToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // For an unknown key holding an object or array, skipChildren
                                // moves past its whole nested content so inner field names are not
                                // read as fields of this action; for a scalar value it does
                                // nothing.
                                parser.skipChildren();
                        }
                    } catch (JsonContractException ex) {
                        // Failures are handled exactly as in the tree-based parse, so both input
                        // forms give the same results for the same JSON.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex,
                                fieldName + " failed to parse when parsing ChangeAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            // Same post-loop required-field checks as the tree path: type, api and version.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.api, this, "api");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new ChangeAction(builder);
        }
    }
}
