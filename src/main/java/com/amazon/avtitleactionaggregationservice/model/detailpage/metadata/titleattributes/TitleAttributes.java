/*
 * Models title-level attributes: an optional entity type and an optional season fragment, both
 * read from JSON. The Parser composes an EnumParser for EntityType with a
 * SeasonTitleFragment.Parser built on the same ObjectMapper, and it hands nested values to them in
 * both streaming and tree modes. Like the fragment, each parse runs inside a ServiceTypesProxy
 * trace, fills a mutable Builder, and ends in a private constructor that wraps each value in
 * Optional. Unknown fields are skipped, and a field that fails the contract is logged and left
 * unset while the other fields are still read.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.metadata.titleattributes;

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
 * TitleAttributes is title level extent information
 * 
 * TitleAttributes fields:
 *
 * @Nullable EntityType: Different entity types for the detail page entities
 * @Nullable SeasonTitleFragment: For season title attributes
 */
public class TitleAttributes {
    /**
     * Mutable holder used only during a parse; a field stays null unless a non-null value parses
     * successfully.
     */
    public static class Builder {
        public EntityType entityType;
        public SeasonTitleFragment seasonTitleFragment;
    }

    /**
     * Absent when entityType was missing, was null, or was a value EnumParser rejected.
     */
    public final Optional<EntityType> entityType;

    /**
     * Absent when the fragment was missing, was null, or failed as a whole; a fragment whose own
     * field failed is still present.
     */
    public final Optional<SeasonTitleFragment> seasonTitleFragment;

    public static class Parser extends JacksonJsonParserBase<TitleAttributes> {
        private final EnumParser<EntityType> mEntityTypeParser;
        private final SeasonTitleFragment.Parser mSeasonTitleFragmentParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            // The nested parser shares this ObjectMapper, and one instance is reused for every
            // fragment this Parser reads.
            mSeasonTitleFragmentParser = new SeasonTitleFragment.Parser(objectMapper);
            mEntityTypeParser = new EnumParser<>(EntityType.class);
        }

        @Nonnull
        private TitleAttributes parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // Fails the whole parse when the node is not an object, unlike a bad field value,
            // which is only logged.
            JsonParsingUtils.throwIfNotObject(node, "TitleAttributes");

            final Builder builder = new Builder();
            Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                final String fieldName = fields.next();
                final JsonNode fieldNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "entityType":
                            // Example: {"entityType": null, "seasonTitleFragment":
                            // {"firstEpisodeFree": true}} yields an absent entityType and a
                            // present fragment whose flag is true.
                            builder.entityType = fieldNode.isNull() ? null : mEntityTypeParser.parse(fieldNode);
                            break;
                        case "seasonTitleFragment":
                            // Errors inside the fragment's fields are caught by the nested parser
                            // itself, so this assignment still receives a fragment whose flag is
                            // absent.
                            builder.seasonTitleFragment = fieldNode.isNull() ? null : mSeasonTitleFragmentParser.parse(fieldNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Because the catch sits inside the loop, a rejected entityType does not stop
                    // seasonTitleFragment from being parsed when it comes later.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TitleAttributes so " +
                            "we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            return new TitleAttributes(builder);
        }

        @Nonnull
        @Override
        public TitleAttributes parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree entry point below uses a separate label, so traces show which input mode
            // was used.
            final Object trace = proxy.beginTrace("TitleAttributes:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public TitleAttributes parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("TitleAttributes:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TitleAttributes parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            JsonToken t = jp.getCurrentToken();
            // Precondition: the parser must sit on START_OBJECT. A caller nesting this object must
            // advance onto the value first, as this loop does for the fragment.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, t, jp);

            while (JsonValidator.isInsideObject(t = jp.nextToken())) {
                if (t != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves onto the value token; the nested fragment parser requires START_OBJECT as
                // its current token.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch(fieldName) {
                        case "entityType":
                            builder.entityType = currentToken == JsonToken.VALUE_NULL ? null : mEntityTypeParser.parse(jp);
                            break;
                        case "seasonTitleFragment":
                            // The nested parser reads the fragment's tokens from jp itself, so
                            // this loop carries on from where it stopped.
                            builder.seasonTitleFragment = currentToken == JsonToken.VALUE_NULL ? null : mSeasonTitleFragmentParser.parse(jp);
                            break;
                        default:
                            // Skips a nested object or array under an unknown field, so its inner
                            // field names are never mistaken for this object's fields.
                            jp.skipChildren();
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TitleAttributes so " +
                            "we may drop this from the response (if field was required). Will try to continue parsing."
                    );
                }
            }
            return new TitleAttributes(builder);
        }
    }

    private TitleAttributes(@Nonnull final Builder builder) {
        this.entityType = Optional.fromNullable(builder.entityType);
        // Optional.fromNullable turns a null left in the builder into an absent value.
        this.seasonTitleFragment = Optional.fromNullable(builder.seasonTitleFragment);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof TitleAttributes)) {
            return false;
        }

        TitleAttributes other = (TitleAttributes) o;
        // Both Optionals must match, and the fragment comparison uses SeasonTitleFragment.equals.
        return Objects.equal(this.entityType, other.entityType)
                && Objects.equal(this.seasonTitleFragment, other.seasonTitleFragment);
    }

    @Override
    public int hashCode() { return Arrays.hashCode(new Object[]{entityType, seasonTitleFragment}); }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("entityType", entityType);
        toStringHelper.add("seasonTitleFragment", seasonTitleFragment);
        return toStringHelper.toString();
    }
}
