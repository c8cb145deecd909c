/*
 * Holds one parsed filter value as an immutable object and turns JSON into it. The nested Parser
 * reads either a Jackson tree or a token stream and writes each recognised field into a mutable
 * Builder. It then hands that Builder to the private constructor, which wraps the optional fields
 * in Optional and rejects a null parameters, value, id or text. A field that fails with a
 * JsonContractException is reported and skipped, so the Builder keeps its default for that field
 * and parsing goes on with the next one.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The constructor is private, so within the shown code only the Parser creates instances; every
 * field is final.
 */
public class FilterValue {
    /**
     * Absent when the JSON had no analytics field, had null there, or that field's parse failed,
     * since the Builder's null carries through.
     */
    public final Optional<Analytics> analytics;
    public final ImmutableMap<String, String> parameters;
    public final Optional<PrefetchPolicy> prefetchPolicy;
    /**
     * Zero when the field is missing or was rejected, because the Builder's int default is copied
     * unchanged.
     */
    public final int expectedItemCount;
    public final String value;
    public final String text;
    /**
     * Like debugAttribute, this is absent both for a missing key and for an explicit JSON null.
     */
    public final Optional<String> refTag;
    public final Optional<String> debugAttribute;
    /**
     * False unless the JSON set it, since the Builder's boolean default passes through; enabled
     * behaves the same way.
     */
    public final boolean currentlyApplied;
    public final String id;
    public final boolean enabled;

    /**
     * Each Builder field is read once here, so later writes to that Builder do not change this
     * object; the parameters map reference is kept, and its type is immutable.
     */
    private FilterValue(final Builder builder) {
        analytics = Optional.fromNullable(builder.analytics);
        // A null fails with NullPointerException whose message names the field, e.g. "Unexpected
        // null field: parameters".
        parameters = Preconditions.checkNotNull(builder.parameters, "Unexpected null field: %s", "parameters");
        prefetchPolicy = Optional.fromNullable(builder.prefetchPolicy);
        expectedItemCount = builder.expectedItemCount;
        value = Preconditions.checkNotNull(builder.value, "Unexpected null field: %s", "value");
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: %s", "id");
        refTag = Optional.fromNullable(builder.refTag);
        debugAttribute = Optional.fromNullable(builder.debugAttribute);
        currentlyApplied = builder.currentlyApplied;
        text = Preconditions.checkNotNull(builder.text, "Unexpected null field: %s", "text");
        enabled = builder.enabled;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof FilterValue)) {
            return false;
        }

        final FilterValue rhs = (FilterValue) o;
        // Compares all eleven fields; Objects.equal boxes the int and boolean fields, which still
        // compares them by value.
        return Objects.equal(analytics, rhs.analytics)
               && Objects.equal(parameters, rhs.parameters)
               && Objects.equal(prefetchPolicy, rhs.prefetchPolicy)
               && Objects.equal(expectedItemCount, rhs.expectedItemCount)
               && Objects.equal(value, rhs.value)
               && Objects.equal(id, rhs.id)
               && Objects.equal(refTag, rhs.refTag)
               && Objects.equal(debugAttribute, rhs.debugAttribute)
               && Objects.equal(currentlyApplied, rhs.currentlyApplied)
               && Objects.equal(text, rhs.text)
               && Objects.equal(enabled, rhs.enabled);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal objects get equal hash
        // codes.
        return Arrays.hashCode(new Object[]{ analytics, parameters, prefetchPolicy, expectedItemCount, value, id, refTag, debugAttribute, currentlyApplied, text, enabled });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // add is given the Optional fields themselves, so they print in their wrapper form.
        helper.add("analytics", analytics);
        helper.add("parameters", parameters);
        helper.add("prefetchPolicy", prefetchPolicy);
        helper.add("expectedItemCount", expectedItemCount);
        helper.add("value", value);
        helper.add("id", id);
        helper.add("refTag", refTag);
        helper.add("debugAttribute", debugAttribute);
        helper.add("currentlyApplied", currentlyApplied);
        helper.add("text", text);
        helper.add("enabled", enabled);

        return helper.toString();
    }

    /**
     * One sub-parser per nested field type is created in the constructor and reused by both parse
     * entry points on every call.
     */
    public static class Parser extends JacksonJsonParserBase<FilterValue> {
        private final Analytics.Parser mAnalyticsParser;
        private final MapParser<String, String> mStringMapParser;
        private final PrefetchPolicy.Parser mPrefetchPolicyParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Parses the parameters object with string keys and string values.
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mPrefetchPolicyParser = new PrefetchPolicy.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public FilterValue parse(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // The trace begun here is ended in finally, so it is closed even when parseInternal
            // throws.
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("FilterValue:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Nonnull
        private FilterValue parseInternal(@Nonnull final JsonNode rootNode) throws IOException, JsonContractException {
            // The root must be a JSON object; fields are then visited in the order the tree's
            // fieldNames gives them.
            JsonParsingUtils.throwIfNotObject(rootNode, "FilterValue");
            final Builder builder = new Builder();
            Iterator<String> fieldNameIter = rootNode.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                final JsonNode fieldValueNode = rootNode.get(fieldName);
                // The try covers a single field, so a JsonContractException from one value is
                // reported and the loop continues; an IOException is not caught and ends the
                // parse.
                try {
                    switch (fieldName) {
                        case "analytics":
                            // A JSON null leaves the Builder field null, the same as leaving the
                            // key out.
                            builder.analytics = (fieldValueNode.isNull()) ?  null : mAnalyticsParser.parse(fieldValueNode);
                            break;
                        case "parameters":
                            builder.parameters = (fieldValueNode.isNull()) ?  null : mStringMapParser.parse(fieldValueNode);
                            break;
                        case "prefetchPolicy":
                            builder.prefetchPolicy = (fieldValueNode.isNull()) ?  null : mPrefetchPolicyParser.parse(fieldValueNode);
                            break;
                        case "expectedItemCount":
                            // A null primitive is raised as a contract error that the catch below
                            // reports, so expectedItemCount keeps 0; e.g. {"expectedItemCount":
                            // null} produces 0.
                            if (fieldValueNode.isNull()) {
                                throw new JsonContractException("primitive field expectedItemCount can't be null");
                            }
                            builder.expectedItemCount = SimpleParsers.parsePrimitiveInt(fieldValueNode);
                            break;
                        case "value":
                            builder.value = (fieldValueNode.isNull()) ?  null : mStringParser.parse(fieldValueNode);
                            break;
                        case "id":
                            builder.id = (fieldValueNode.isNull()) ?  null : mStringParser.parse(fieldValueNode);
                            break;
                        case "refTag":
                            builder.refTag = (fieldValueNode.isNull()) ?  null : mStringParser.parse(fieldValueNode);
                            break;
                        case "debugAttribute":
                            builder.debugAttribute = (fieldValueNode.isNull()) ?  null : mStringParser.parse(fieldValueNode);
                            break;
                        case "currentlyApplied":
                            if (fieldValueNode.isNull()) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            }
                            builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(fieldValueNode);
                            break;
                        case "text":
                            builder.text = (fieldValueNode.isNull()) ?  null : mStringParser.parse(fieldValueNode);
                            break;
                        case "enabled":
                            if (fieldValueNode.isNull()) {
                                throw new JsonContractException("primitive field enabled can't be null");
                            }
                            builder.enabled = SimpleParsers.parsePrimitiveBoolean(fieldValueNode);
                            break;
                        // Unknown keys are ignored; with a tree there is no input position to move
                        // past.
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing FilterValue"
                                                                               + " so we may drop this from the response (if field was required). "
                                                                               + "Will try to continue parsing.");
                }

            }

            // Checks the four fields that the constructor requires, passing this parser and the
            // field name; the constructor checks the same four again with Preconditions.
            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.value, this, "value");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            final FilterValue holder = new FilterValue(builder);
            return holder;
        }

        @Nonnull
        @Override
        public FilterValue parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("FilterValue:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        @Nonnull
        private FilterValue parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must already be on the object's START_OBJECT token; the loop then reads
            // tokens until JsonValidator reports the object has ended.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Only a field name starts an entry; any other token at this level is passed over.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                   continue;
                }

                final String fieldName = jp.getCurrentName();
                // Moves onto the field's value, so both the token check and the sub-parsers see
                // the value and not the name.
                jp.nextToken();
                final JsonToken token = jp.getCurrentToken();
                try {
                    // A key seen twice is assigned twice, so a later occurrence that parses
                    // overwrites the earlier one.
                    switch (fieldName) {
                        case "analytics":
                            builder.analytics = (token == JsonToken.VALUE_NULL) ?  null : mAnalyticsParser.parse(jp);
                            break;
                        case "parameters":
                            builder.parameters = (token == JsonToken.VALUE_NULL) ?  null : mStringMapParser.parse(jp);
                            break;
                        case "prefetchPolicy":
                            builder.prefetchPolicy = (token == JsonToken.VALUE_NULL) ?  null : mPrefetchPolicyParser.parse(jp);
                            break;
                        case "expectedItemCount":
                            // As in the tree path, a null here is reported and skipped, leaving 0;
                            // for enabled below, {"enabled": null} leaves false.
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field expectedItemCount can't be null");
                            }
                            builder.expectedItemCount = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        case "value":
                            builder.value = (token == JsonToken.VALUE_NULL) ?  null : mStringParser.parse(jp);
                            break;
                        case "id":
                            builder.id = (token == JsonToken.VALUE_NULL) ?  null : mStringParser.parse(jp);
                            break;
                        case "refTag":
                            builder.refTag = (token == JsonToken.VALUE_NULL) ?  null : mStringParser.parse(jp);
                            break;
                        case "debugAttribute":
                            builder.debugAttribute = (token == JsonToken.VALUE_NULL) ?  null : mStringParser.parse(jp);
                            break;
                        case "currentlyApplied":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field currentlyApplied can't be null");
                            }
                            builder.currentlyApplied = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        case "text":
                            builder.text = (token == JsonToken.VALUE_NULL) ?  null : mStringParser.parse(jp);
                            break;
                        case "enabled":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field enabled can't be null");
                            }
                            builder.enabled = SimpleParsers.parsePrimitiveBoolean(jp);
                            break;
                        default:
                            // skipChildren moves past an unknown object or array in one step, so
                            // its inner field names are not read as fields of this FilterValue; on
                            // a scalar it does not move.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing FilterValue"
                                                                               + " so we may drop this from the response (if field was required). "
                                                                               + "Will try to continue parsing.");
                }

            }

            JsonParsingUtils.checkNotNull(builder.parameters, this, "parameters");
            JsonParsingUtils.checkNotNull(builder.value, this, "value");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");

            final FilterValue holder = new FilterValue(builder);
            return holder;
        }

    }

    /**
     * Mutable holder that the Parser fills one field at a time; unset fields keep Java defaults
     * (null, 0, false), and parameters, value, id and text must be non-null by construction time.
     */
    public static class Builder {
                public Analytics analytics;
                public ImmutableMap<String, String> parameters;
                public PrefetchPolicy prefetchPolicy;
                public int expectedItemCount;
                public String value;
                public String text;
                public String refTag;
                public String debugAttribute;
                public boolean currentlyApplied;
                public String id;
                public boolean enabled;
    }

}
