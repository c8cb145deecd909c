/*
 * Holds a title's entity type and season fragment as two optional values and builds them from JSON
 * in two ways: a streaming walk over a Jackson JsonParser and a walk over an already-read JsonNode
 * tree. Both paths fill a mutable Builder field by field and pass it to the constructor, which
 * wraps each value in Optional, so a missing or null field ends up absent. Parser makes one enum
 * parser and one SeasonTitleFragment parser per ObjectMapper and reuses them for every call.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.titleattributes;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Attributes of a title including its season information
 */
public class TitleAttributes {

    /**
     * Absent when the JSON had no entityType, had it as null, or its only value made the parser
     * throw a JsonContractException.
     */
    public final Optional<EntityType> entityType;
    public final Optional<SeasonTitleFragment> seasonTitleFragment;

    /**
     * Reads the builder once, so later changes to the builder don't alter this instance, though
     * the wrapped objects are the same references.
     */
    public TitleAttributes(final Builder builder) {
        entityType = Optional.fromNullable(builder.entityType);
        seasonTitleFragment = Optional.fromNullable(builder.seasonTitleFragment);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TitleAttributes)) return false;
        final TitleAttributes other = (TitleAttributes) o;
        // Optional equality compares the wrapped values, so two instances are equal when both
        // fields are absent in each or hold equal values.
        return Objects.equal(this.entityType, other.entityType) &&
               Objects.equal(this.seasonTitleFragment, other.seasonTitleFragment);
    }

    @Override
    public int hashCode() {
        // Hashes the same two Optionals that equals compares, which keeps hash codes equal for
        // equal instances.
        return Arrays.hashCode(new Object[]{entityType, seasonTitleFragment});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("entityType", entityType);
        helper.add("seasonTitleFragment", seasonTitleFragment);
        return helper.toString();
    }

    /**
     * Mutable holder with no checks; the parsers set a field each time they meet its key, so with
     * a repeated JSON key the last value wins.
     */
    public static class Builder {
        public EntityType entityType;
        public SeasonTitleFragment seasonTitleFragment;
    }

    public static class Parser extends JacksonJsonParserBase<TitleAttributes> {

        private final SeasonTitleFragment.Parser mSeasonTitleFragmentParser;

        private final EnumParser<EntityType> mEntityTypeParser;

        public  Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mSeasonTitleFragmentParser = new SeasonTitleFragment.Parser(objectMapper);
            mEntityTypeParser = new EnumParser<>(EntityType.class);
        }

        private TitleAttributes parseInternal(@Nonnull final JsonParser jp)
                throws JsonParseException, IOException, JsonContractException {

            final Builder builder = new Builder();
            // The caller must leave the parser on this object's START_OBJECT token; each value
            // parser is then handed the parser positioned on its own first token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Only field names start a step; after nextToken the parser sits on the value, and
                // the switch must consume it fully so the next step lands on the following field
                // name.
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String name = jp.getCurrentName();
                    jp.nextToken();
                    final JsonToken currentToken = jp.getCurrentToken();
                    try {
                        switch(name) {
                            case "entityType":
                                // An explicit JSON null is stored as null, so the Optional stays
                                // absent instead of the enum parser being run on a null token.
                                builder.entityType = currentToken != JsonToken.VALUE_NULL ?  mEntityTypeParser.parse(jp) : null;
                                break;
                            case "seasonTitleFragment":
                                builder.seasonTitleFragment = currentToken != JsonToken.VALUE_NULL ?  mSeasonTitleFragmentParser.parse(jp) : null;
                                break;
                            default:
                                // Unknown fields are skipped whole, so keys of a nested object or
                                // array are never read as keys of this object; for a scalar value
                                // skipChildren leaves the position unchanged.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing " +
                                "TitleAttributes so we may drop this from the response (if field was required). Will try " +
                                "to continue parsing.");
                    }
                }
            }
            return new TitleAttributes(builder);
        }

        @Override
        public TitleAttributes parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in the finally block, so it ends even when parsing throws.
            final Object trace = proxy.beginTrace("TitleAttributes:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public TitleAttributes parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("TitleAttributes:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private TitleAttributes parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {

            // Rejects a non-object node before any field is read; unlike the streaming path,
            // unknown fields need no skipping because the tree is already built.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TitleAttributes");
            final Builder builder = new Builder();
            for (final Iterator<String> iterator = jsonNode.fieldNames(); iterator.hasNext(); ) {
                final String name = iterator.next();
                final JsonNode node = jsonNode.get(name);
                try {
                    switch(name) {
                        case "entityType":
                            // isNull is true only for an explicit JSON null; the name comes from
                            // the node's own field names, so the lookup finds a value.
                            builder.entityType = !node.isNull() ?  mEntityTypeParser.parse(node) : null;
                            break;
                        case "seasonTitleFragment":
                            builder.seasonTitleFragment = !node.isNull() ?  mSeasonTitleFragmentParser.parse(node) : null;
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, name + " failed to parse when parsing " +
                            "TitleAttributes so we may drop this from the response (if field was required). Will try " +
                            "to continue parsing.");
                }
            }
            return new TitleAttributes(builder);
        }
    }
}
