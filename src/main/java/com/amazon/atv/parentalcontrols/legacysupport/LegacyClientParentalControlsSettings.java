/*
 * Holds a customer's legacy parental-control settings: a list of allowed ratings and a flag saying
 * whether ratings are restricted. The nested Parser builds it from a JSON object, either by
 * streaming over a JsonParser or by walking a JsonNode tree. Both paths fill a Builder field by
 * field, log and skip values that break the contract, then require allowedRatings. The constructor
 * copies from the Builder and refuses a null list. equals, hashCode and toString all cover both
 * fields.
 */
package com.amazon.atv.parentalcontrols.legacysupport;

import com.amazon.atv.catalog.ratings.Rating;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LegacyClientParentalControlsSettings {
    /**
     * Never null once constructed, though it may be empty.
     */
    public final ImmutableList<Rating> allowedRatings;
    public final boolean ratingsRestricted;

    public LegacyClientParentalControlsSettings(
            @Nonnull final Builder builder) {
        // Direct users of Builder must set allowedRatings; a null value throws
        // NullPointerException with this message. An empty list is accepted.
        allowedRatings = Preconditions.checkNotNull(builder.allowedRatings, "Unexpected null field: allowedRatings");
        // Copied as is, so it is false whenever the builder field was never set.
        ratingsRestricted = builder.ratingsRestricted;
    }

    public static class Parser extends JacksonJsonParserBase<LegacyClientParentalControlsSettings> {
        private final ListParser<Rating> mratingsListParser;

        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // Parses a JSON array into an ImmutableList, reading each element with a Rating.Parser
            // built on the same ObjectMapper.
            mratingsListParser = ListParser.newParser(new Rating.Parser(objectMapper));
        }

        @Nonnull
        @Override
        public LegacyClientParentalControlsSettings parse(@Nonnull JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("LegacyClientParentalControlsSettings:Parse");
            try {
                Builder builder = new Builder();
                // Precondition: the parser must be positioned on the object's opening token.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

                while (JsonValidator.isInsideObject(jp.nextToken())) {
                    JsonToken currentToken = jp.getCurrentToken();
                    if (currentToken == JsonToken.FIELD_NAME) {
                        String currentFieldName = jp.getCurrentName();
                        // Moves from the field name onto its value before dispatching on the name.
                        jp.nextToken();
                        currentToken = jp.getCurrentToken();
                        try {
                            switch (currentFieldName) {
                                case "allowedRatings":
                                    ImmutableList<Rating> allowedRatings;
                                    // An explicit null leaves allowedRatings null, which the check
                                    // after the loop rejects. An empty array [] passes and gives
                                    // an empty list.
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        allowedRatings = null;
                                    }
                                    else {
                                        allowedRatings = mratingsListParser.parse(jp);
                                    }

                                    builder.allowedRatings = allowedRatings;
                                    break;
                                case "ratingsRestricted":
                                    // A primitive cannot hold null, so an explicit null is thrown
                                    // as a contract error. The catch below logs it and the builder
                                    // keeps its default of false. Example:
                                    // {"allowedRatings":[],"ratingsRestricted":null} parses with
                                    // ratingsRestricted false.
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        throw new JsonContractException(
                                                "primitive field ratingsRestricted can't be null");
                                    }

                                    boolean ratingsRestricted = SimpleParsers.parsePrimitiveBoolean(jp);
                                    builder.ratingsRestricted = ratingsRestricted;
                                    break;
                                default:
                                    // Skips past a nested value of an unknown key so the loop
                                    // resumes at the next key.
                                    jp.skipChildren();
                                    break;
                            }
                        }
                        catch (JsonContractException e) {
                            // Swallow any JsonContractException so we still have a chance to deserialize other
                            // fields. Missing required fields are caught by the checks below.
                            proxy.exception(e, currentFieldName
                                    + " failed to parse when parsing LegacyClientParentalControlsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }

                // allowedRatings is the field whose absence or failure rejects the whole parse; a
                // missing ratingsRestricted just stays false.
                JsonParsingUtils.checkNotNull(builder.allowedRatings, this, "allowedRatings");
                JsonParsingUtils.checkNotNull(builder.ratingsRestricted, this, "ratingsRestricted");
                return new LegacyClientParentalControlsSettings(builder);
            } finally {
                // Closes the trace whether the parse returns or throws.
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        @Override
        public LegacyClientParentalControlsSettings parse(@Nonnull JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("LegacyClientParentalControlsSettings:ParseTree");
            try {
                // Rejects non-object nodes such as arrays or scalars.
                JsonParsingUtils.throwIfNotObject(node, "LegacyClientParentalControlsSettings");
                final Builder builder = new Builder();

                Iterator<String> fieldsIterator = node.fieldNames();
                while (fieldsIterator.hasNext()) {
                    String fieldName = fieldsIterator.next();
                    // The name comes from this node's own field list, so get returns the value,
                    // and a JSON null appears as a node whose isNull is true.
                    JsonNode currentNode = node.get(fieldName);
                    try {
                        switch (fieldName) {
                            case "allowedRatings":
                                ImmutableList<Rating> allowedRatings;
                                if (currentNode.isNull()) {
                                    allowedRatings = null;
                                }
                                else {
                                    allowedRatings = mratingsListParser.parse(currentNode);
                                }

                                builder.allowedRatings = allowedRatings;
                                break;
                            case "ratingsRestricted":
                                // As in the streaming path, a null flag is logged and left at
                                // false rather than failing the parse.
                                if (currentNode.isNull()) {
                                    throw new JsonContractException(
                                            "primitive field ratingsRestricted can't be null");
                                }

                                boolean ratingsRestricted = SimpleParsers.parsePrimitiveBoolean(currentNode);
                                builder.ratingsRestricted = ratingsRestricted;
                                break;
                        }
                    }
                    catch (JsonContractException e) {
                        // Swallow any JsonContractException so we still have a chance to deserialize other
                        // fields. Missing required fields are caught by the checks below.
                        proxy.exception(e, fieldName
                                + " failed to parse when parsing LegacyClientParentalControlsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // These are the same required checks as the streaming path.
                JsonParsingUtils.checkNotNull(builder.allowedRatings, this, "allowedRatings");
                JsonParsingUtils.checkNotNull(builder.ratingsRestricted, this, "ratingsRestricted");
                return new LegacyClientParentalControlsSettings(builder);
            } finally {
                proxy.endTrace(trace);
            }
        }
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LegacyClientParentalControlsSettings)) {
            return false;
        }
        LegacyClientParentalControlsSettings that = (LegacyClientParentalControlsSettings) obj;
        // The lists compare element by element and in order, using Rating.equals. The booleans are
        // compared after boxing.
        return Objects.equal(allowedRatings, that.allowedRatings) &&
                Objects.equal(ratingsRestricted, that.ratingsRestricted);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal settings give equal hashes.
        return Arrays.hashCode(new Object[]{
                allowedRatings,
                ratingsRestricted,
        });
    }

    @Override
    public String toString() {
        // Produces output such as "LegacyClientParentalControlsSettings{allowedRatings=[...],
        // ratingsRestricted=true}".
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("allowedRatings", allowedRatings);
        helper.add("ratingsRestricted", ratingsRestricted);
        return helper.toString();
    }

    /**
     * A mutable holder with public fields: allowedRatings starts null and ratingsRestricted starts
     * false until the parser or a caller sets them.
     */
    public static class Builder {
        public ImmutableList<Rating> allowedRatings;
        public boolean ratingsRestricted;
    }
}
