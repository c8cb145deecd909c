/*
 * Models one rotator entry as an immutable value built from a mutable Builder, and parses it from
 * JSON given either as a token stream or as a tree. Both public parse methods wrap a private
 * parseInternal in a trace opened and closed on the shared ServiceTypesProxy singleton. Each
 * parseInternal fills a Builder one field at a time, reports a field that breaks the contract and
 * keeps going, then checks the required fields and hands the Builder to the private constructor.
 * The analytics, type, version, metadata and debugAttributes fields are set on the inherited Item
 * builder.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class RotatorItem extends Item {
    public final String intentURI;

    public final Image backgroundImage;

    public final String alternateText;

    /**
     * Absent when the JSON omitted trailerURL or gave it as null.
     */
    public final Optional<String> trailerURL;

    /**
     * Absent when the JSON omitted logoImage or gave it as null.
     */
    public final Optional<Image> logoImage;

    public final String clickstreamId;

    /**
     * Only the Parser in this class builds instances; intentURI, backgroundImage, alternateText
     * and clickstreamId must be non-null or Preconditions throws a NullPointerException naming the
     * field, while a null trailerURL or logoImage becomes Optional.absent().
     */
    private RotatorItem(final Builder builder) {
        super(builder);
        this.intentURI = Preconditions.checkNotNull(builder.intentURI, "Unexpected null field: intentURI");
        this.backgroundImage = Preconditions.checkNotNull(builder.backgroundImage, "Unexpected null field: backgroundImage");
        this.alternateText = Preconditions.checkNotNull(builder.alternateText, "Unexpected null field: alternateText");
        this.trailerURL = Optional.fromNullable(builder.trailerURL);
        this.logoImage = Optional.fromNullable(builder.logoImage);
        this.clickstreamId = Preconditions.checkNotNull(builder.clickstreamId, "Unexpected null field: clickstreamId");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof RotatorItem)) {
            return false;
        }

        final RotatorItem other = (RotatorItem) obj;
        // Equality needs the inherited Item fields to match, by way of super.equals, as well as
        // every field declared here; the Optionals compare equal when both are absent or both hold
        // equal values.
        return super.equals(obj) &&
                Objects.equal(this.intentURI, other.intentURI) &&
                Objects.equal(this.backgroundImage, other.backgroundImage) &&
                Objects.equal(this.alternateText, other.alternateText) &&
                Objects.equal(this.trailerURL, other.trailerURL) &&
                Objects.equal(this.logoImage, other.logoImage) &&
                Objects.equal(this.clickstreamId, other.clickstreamId);
    }

    @Override
    public int hashCode() {
        // Folds the inherited hash in with this class's fields, so two objects that are equal
        // under equals above also share a hash.
        return Arrays.hashCode(new Object[]{super.hashCode(), this.intentURI, this.backgroundImage, this.alternateText, this.trailerURL, this.logoImage, this.clickstreamId});
    }

    @Override
    public String toString() {
        // Lists only the fields declared in this class; inherited Item fields do not appear in the
        // output.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("intentURI", this.intentURI);
        helper.add("backgroundImage", this.backgroundImage);
        helper.add("alternateText", this.alternateText);
        helper.add("trailerURL", this.trailerURL);
        helper.add("logoImage", this.logoImage);
        helper.add("clickstreamId", this.clickstreamId);
        return helper.toString();
    }

    /**
     * Public mutable holder that the parser fills before construction; any field left null here
     * becomes a NullPointerException or an absent Optional in the constructor.
     */
    public static class Builder extends com.amazon.atv.xrayv2.Item.Builder {
        public String intentURI;

        public Image backgroundImage;

        public String alternateText;

        public String trailerURL;

        public Image logoImage;

        public String clickstreamId;
    }

    public static class Parser extends JacksonJsonParserBase<RotatorItem> {
        /**
         * Shared by backgroundImage and logoImage, since both fields use the same Image shape.
         */
        private final Image.Parser mImageParser;

        private final EnumParser<ItemType> mItemTypeParser;

        private final Analytics.Parser mAnalyticsParser;

        private final MapParser<String, String> mStringMapParser;

        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mItemTypeParser = new EnumParser<>(ItemType.class);
            mImageParser = new Image.Parser(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            // Parses metadata as an object whose keys and values are both strings.
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public RotatorItem parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parsing throws, so every beginTrace gets
            // a matching endTrace.
            final Object trace = proxy.beginTrace("RotatorItem:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public RotatorItem parse(JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree input gets its own trace name, so the two entry points can be told apart in
            // traces.
            final Object trace = proxy.beginTrace("RotatorItem:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private RotatorItem parseInternal(JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must leave the parser on the object's START_OBJECT token,
            // not before it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            // Tokens other than FIELD_NAME reached at this level are passed over; a repeated key
            // overwrites the earlier value, because each case assigns straight into the builder.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String key = jp.getCurrentName();
                    // Moves onto the value, so each value parser below starts on the value's first
                    // token and the null check can look at that token.
                    jp.nextToken();
                    final JsonToken fieldTok = jp.getCurrentToken();

                    try {
                        switch (key) {
                            case "analytics": {
                                builder.analytics = fieldTok == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(jp);
                                break;
                            }

                            case "clickstreamId": {
                                builder.clickstreamId = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            }

                            case "alternateText": {
                                builder.alternateText = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            }

                            case "intentURI": {
                                builder.intentURI = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            }

                            case "debugAttributes": {
                                builder.debugAttributes = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            }

                            case "metadata": {
                                builder.metadata = fieldTok == JsonToken.VALUE_NULL ? null : mStringMapParser.parse(jp);
                                break;
                            }

                            case "type": {
                                builder.type = fieldTok == JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(jp);
                                break;
                            }

                            case "backgroundImage": {
                                builder.backgroundImage = fieldTok == JsonToken.VALUE_NULL ? null : mImageParser.parse(jp);
                                break;
                            }

                            // A null version throws here on purpose, which the catch below
                            // reports, so version keeps whatever the builder held before.
                            case "version": {
                                if (fieldTok == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            }

                            case "logoImage": {
                                builder.logoImage = fieldTok == JsonToken.VALUE_NULL ? null : mImageParser.parse(jp);
                                break;
                            }

                            case "trailerURL": {
                                builder.trailerURL = fieldTok == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                                break;
                            }

                            default: {
                                // Steps over an unknown field's whole value, including nested
                                // objects or arrays; without it the loop would walk into those
                                // tokens as if they belonged to this object. Example: with
                                // "extra":{"a":1}, skipChildren moves past the closing brace and
                                // the next nextToken reaches the following field name.
                                jp.skipChildren();
                            }
                        }
                    } catch (JsonContractException jsonContractException) {
                        // A field that fails only gets reported and stays at its previous value,
                        // which is null unless an earlier duplicate key set it; whether the item
                        // survives is decided by the required-field checks after the loop.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, key + " failed to parse when parsing RotatorItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // These checks cover the four fields the constructor needs plus type and version from
            // the Item builder, and they run before construction so that missing fields surface
            // through JsonParsingUtils rather than through the constructor's NullPointerException.
            // Example: {"intentURI":"a","version":null} reports version as a failed field and then
            // fails here on backgroundImage.
            JsonParsingUtils.checkNotNull(builder.intentURI, this, "intentURI");
            JsonParsingUtils.checkNotNull(builder.backgroundImage, this, "backgroundImage");
            JsonParsingUtils.checkNotNull(builder.alternateText, this, "alternateText");
            JsonParsingUtils.checkNotNull(builder.clickstreamId, this, "clickstreamId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new RotatorItem(builder);
        }

        private RotatorItem parseInternal(JsonNode node) throws IOException, JsonContractException {
            // The tree must be an object node; the name passed in only labels the failure.
            JsonParsingUtils.throwIfNotObject(node, "RotatorItem");
            final Builder builder = new Builder();

            // Field order follows the tree, and unlike the streaming path this switch has no
            // default, because unknown fields need no skipping in a tree and are simply ignored.
            for (final Iterator<String> fieldIterator = node.fieldNames(); fieldIterator.hasNext();) {
                final String key = fieldIterator.next();
                // Never null here, since the key comes from this node's own field names; a JSON
                // null shows up as a NullNode, which isNull detects.
                final JsonNode fieldTok = node.get(key);

                try {
                    switch (key) {
                        case "analytics": {
                            builder.analytics = fieldTok.isNull() ? null : mAnalyticsParser.parse(fieldTok);
                            break;
                        }

                        case "clickstreamId": {
                            builder.clickstreamId = fieldTok.isNull() ? null : mStringParser.parse(fieldTok);
                            break;
                        }

                        case "alternateText": {
                            builder.alternateText = fieldTok.isNull() ? null : mStringParser.parse(fieldTok);
                            break;
                        }

                        case "intentURI": {
                            builder.intentURI = fieldTok.isNull() ? null : mStringParser.parse(fieldTok);
                            break;
                        }

                        case "debugAttributes": {
                            builder.debugAttributes = fieldTok.isNull() ? null : mStringParser.parse(fieldTok);
                            break;
                        }

                        case "metadata": {
                            builder.metadata = fieldTok.isNull() ? null : mStringMapParser.parse(fieldTok);
                            break;
                        }

                        case "type": {
                            builder.type = fieldTok.isNull() ? null : mItemTypeParser.parse(fieldTok);
                            break;
                        }

                        case "backgroundImage": {
                            builder.backgroundImage = fieldTok.isNull() ? null : mImageParser.parse(fieldTok);
                            break;
                        }

                        case "version": {
                            if (fieldTok.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldTok);
                            break;
                        }

                        case "logoImage": {
                            builder.logoImage = fieldTok.isNull() ? null : mImageParser.parse(fieldTok);
                            break;
                        }

                        case "trailerURL": {
                            builder.trailerURL = fieldTok.isNull() ? null : mStringParser.parse(fieldTok);
                            break;
                        }
                    }
                } catch (JsonContractException jsonContractException) {
                    // Same recovery as the streaming path: report the field and go on with the
                    // next one.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonContractException, key + " failed to parse when parsing RotatorItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the streaming path, so both inputs accept and reject
            // the same documents.
            JsonParsingUtils.checkNotNull(builder.intentURI, this, "intentURI");
            JsonParsingUtils.checkNotNull(builder.backgroundImage, this, "backgroundImage");
            JsonParsingUtils.checkNotNull(builder.alternateText, this, "alternateText");
            JsonParsingUtils.checkNotNull(builder.clickstreamId, this, "clickstreamId");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new RotatorItem(builder);
        }
    }
}
