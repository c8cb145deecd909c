/*
 * Turns a JSON object into an immutable BenefitCard, from either a streaming JsonParser or an
 * already-read JsonNode tree. Both parse entry points wrap their work in a named trace and feed
 * the matching parseInternal, which fills a Builder one field at a time. A field that fails to
 * parse is reported and skipped rather than ending the parse. The four required fields are then
 * checked before build() creates the card. BenefitCard adds no state of its own: its values live
 * in ImageLink and are set through the inherited builder fields.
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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Carries only what ImageLink holds, so construction, equality and hashing all defer to the
 * superclass.
 */
public class BenefitCard extends ImageLink {
    @Override
    public boolean equals(@Nullable final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof BenefitCard)) {
            return false;
        }
        final BenefitCard cast = (BenefitCard) object;
        // After the instanceof check, equality is whatever ImageLink.equals decides, so two cards
        // with the same inherited values are equal.
        final boolean _equals = super.equals(object);
        return _equals;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of a one-element array is 31 plus that element's hash, so a superclass
        // hash of 10 gives 41; equal cards still get equal hashes.
        return Arrays.hashCode(new Object[] { super.hashCode() });
    }

    @Override
    public String toString() {
        // No fields are added to the helper, so the result is just the simple class name with
        // empty braces, "BenefitCard{}".
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        return helper.toString();
    }

    /**
     * Package-private; callers outside the package get instances only through Builder.build or the
     * Parser.
     */
    BenefitCard(@Nonnull final Builder builder) {
        super(builder);
    }

    /**
     * Helper class to deserialize {@link BenefitCard} objects
     */
    @NotThreadSafe
    public static class Parser extends JacksonJsonParserBase<BenefitCard> {
        /**
         * Each nested parser is created once per Parser and reused for every card it reads; this
         * one maps the "type" value onto an ItemType constant.
         */
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<ItemType>(ItemType.class);

        private final Image.Parser mImageParser;

        private final Analytics.Parser mAnalyticsParser;

        /**
         * Used only for "metadata", which must be a JSON object whose keys and values are both
         * read as strings.
         */
        private final MapParser<String, String> mStringMapParser;

        private final SimpleParsers.StringParser mStringParser;

        private final ImageSize.Parser mImageSizeParser;

        private final NavigationalAction.Parser mNavigationalActionParser;

        /**
         * Every nested parser that needs a mapper is built from the same one passed here.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mImageParser = new Image.Parser(mapper);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mImageSizeParser = new ImageSize.Parser(mapper);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
        }

        /**
         * Precondition: the stream must sit on the START_OBJECT of the card, or checkEqual rejects
         * it before any field is read.
         */
        private BenefitCard parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException{
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass handles one field. After a value parser reads a nested value, the stream
            // rests on that value's last token, so the next nextToken lands on the following field
            // name or on the object's end.
            for (JsonToken jt = parser.nextToken(); JsonValidator.isInsideObject(jt); jt = parser.nextToken()) {
                if (jt == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves from the field name onto its value, so the switch and the value
                    // parsers start at the value's first token.
                    parser.nextToken();
                    final JsonToken nextToken = parser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            // For object and string fields, an explicit JSON null clears the
                            // builder field. Because a repeated key is simply assigned again, the
                            // last occurrence of a key wins.
                            case "backgroundImage": if (nextToken != JsonToken.VALUE_NULL) {
                                builder.backgroundImage = mImageParser.parse(parser);
                            } else {
                                builder.backgroundImage = null;
                            }
                            break;

                            case "image": if (nextToken != JsonToken.VALUE_NULL) {
                                builder.image = mStringParser.parse(parser);
                            } else {
                                builder.image = null;
                            }
                            break;

                            case "text": if (nextToken != JsonToken.VALUE_NULL) {
                                builder.text = mStringParser.parse(parser);
                            } else {
                                builder.text = null;
                            }
                            break;

                            case "alternateText": if (nextToken != JsonToken.VALUE_NULL) {
                                builder.alternateText = mStringParser.parse(parser);
                            } else {
                                builder.alternateText = null;
                            }
                            break;

                            case "analytics": if (nextToken != JsonToken.VALUE_NULL) {
                                builder.analytics = mAnalyticsParser.parse(parser);
                            } else {
                                builder.analytics = null;
                            }
                            break;

                            case "imageSize": if (nextToken != JsonToken.VALUE_NULL) {
                                builder.imageSize = mImageSizeParser.parse(parser);
                            } else {
                                builder.imageSize = null;
                            }
                            break;

                            case "link": if (nextToken != JsonToken.VALUE_NULL) {
                                builder.link = mNavigationalActionParser.parse(parser);
                            } else {
                                builder.link = null;
                            }
                            break;

                            case "debugAttributes": if (nextToken != JsonToken.VALUE_NULL) {
                                builder.debugAttributes = mStringParser.parse(parser);
                            } else {
                                builder.debugAttributes = null;
                            }
                            break;

                            // A primitive boolean or int can't hold null, so null is rejected. The
                            // throw is caught below and reported, and the builder keeps its
                            // earlier value, so {"selected": null} does not stop the rest of the
                            // card from being parsed.
                            case "gradientRequired": if (nextToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            } else {
                                builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;

                            case "selected": if (nextToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field selected can't be null");
                            } else {
                                builder.selected = SimpleParsers.parsePrimitiveBoolean(parser);
                            }
                            break;

                            case "metadata": if (nextToken != JsonToken.VALUE_NULL) {
                                builder.metadata = mStringMapParser.parse(parser);
                            } else {
                                builder.metadata = null;
                            }
                            break;

                            case "type": if (nextToken != JsonToken.VALUE_NULL) {
                                builder.type = mItemTypeParser.parse(parser);
                            } else {
                                builder.type = null;
                            }
                            break;

                            case "version": if (nextToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            }
                            break;

                            default:
                                // For an unknown name, skipChildren jumps past a nested object or
                                // array to its matching end and does nothing on a scalar, which
                                // keeps the stream aligned for the next field.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        /* A field failed to parse: report it and continue with the next field.
                         * Missing required fields are caught by the checks after the loop.
                         */
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName + " failed to parse when parsing BenefitCard so we may drop this from the response (if field was required). " +
                                    "Will try to continue parsing.");
                    }
                }
            }
            // image, link, type and version are the required fields; a required field that was
            // sent as null, or that failed in the catch above, is still unset when it reaches
            // these checks.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }

        @Override
        @Nonnull
        public BenefitCard parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace handle may be null; it is still handed to endTrace, which runs in finally
            // so the trace is closed even when parsing throws.
            @Nullable
            final Object handle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("BenefitCard:Parse");
            try {
                return parseInternal(parser);
            } finally { ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(handle); }
        }

        @Override
        @Nonnull
        public BenefitCard parse(@Nonnull final JsonNode node) throws IOException, JsonContractException  {
            @Nullable
            final Object handle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("BenefitCard:ParseTree");
            try {
                return parseInternal(node);
            } finally { ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(handle); }
        }

        /**
         * Rejects a non-object node, such as an array or a bare string, before any builder work
         * starts.
         */
        private BenefitCard parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "BenefitCard");
            final Builder builder = new Builder();
            // Walks the field names present in the node. A nested value does not have to be
            // consumed to move on, so unknown names need no skipping.
            for (Iterator<String> it = tree.fieldNames(); it.hasNext(); ) {
                final String fieldName = it.next();
                final JsonNode _node = tree.get(fieldName);
                try {
                    switch(fieldName) {
                        case "backgroundImage": if (!_node.isNull()) {
                            builder.backgroundImage = mImageParser.parse(_node);
                        } else {
                            builder.backgroundImage = null;
                        }
                        break;

                        case "image": if (!_node.isNull()) {
                            builder.image = mStringParser.parse(_node);
                        } else {
                            builder.image = null;
                        }
                        break;

                        case "text": if (!_node.isNull()) {
                            builder.text = mStringParser.parse(_node);
                        } else {
                            builder.text = null;
                        }
                        break;

                        case "alternateText": if (!_node.isNull()) {
                            builder.alternateText = mStringParser.parse(_node);
                        } else {
                            builder.alternateText = null;
                        }
                        break;

                        case "analytics": if (!_node.isNull()) {
                            builder.analytics = mAnalyticsParser.parse(_node);
                        } else {
                            builder.analytics = null;
                        }
                        break;

                        case "imageSize": if (!_node.isNull()) {
                            builder.imageSize = mImageSizeParser.parse(_node);
                        } else {
                            builder.imageSize = null;
                        }
                        break;

                        case "link": if (!_node.isNull()) {
                            builder.link = mNavigationalActionParser.parse(_node);
                        } else {
                            builder.link = null;
                        }
                        break;

                        case "debugAttributes": if (!_node.isNull()) {
                            builder.debugAttributes = mStringParser.parse(_node);
                        } else {
                            builder.debugAttributes = null;
                        }
                        break;

                        // Same null rule as the streaming path: null for a primitive is reported
                        // through the catch, and the builder keeps its earlier value.
                        case "gradientRequired": if (_node.isNull()) {
                            throw new JsonContractException("primitive field gradientRequired can't be null");
                        } else {
                            builder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(_node);
                        }
                        break;

                        case "selected": if (_node.isNull()) {
                            throw new JsonContractException("primitive field selected can't be null");
                        } else {
                            builder.selected = SimpleParsers.parsePrimitiveBoolean(_node);
                        }
                        break;

                        case "metadata": if (!_node.isNull()) {
                            builder.metadata = mStringMapParser.parse(_node);
                        } else {
                            builder.metadata = null;
                        }
                        break;

                        case "type": if (!_node.isNull()) {
                            builder.type = mItemTypeParser.parse(_node);
                        } else {
                            builder.type = null;
                        }
                        break;

                        case "version": if (_node.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        } else {
                            builder.version = SimpleParsers.parsePrimitiveInt(_node);
                        }
                        break;

                        // Unknown names are simply left alone, because nothing in the tree has to
                        // be advanced past.
                        default:
                          // ignore
                    }
                } catch (final JsonContractException e) {
                    /* A field failed to parse: report it and continue with the next field.
                     * Missing required fields are caught by the checks after the loop.
                     */
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        e,
                        fieldName + " failed to parse when parsing BenefitCard so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.");
                }
            }
            // The same four required checks as the streaming path, so both kinds of input enforce
            // one contract.
            JsonParsingUtils.checkNotNull(builder.image, this, "image");
            JsonParsingUtils.checkNotNull(builder.link, this, "link");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return builder.build();
        }
    }

    /**
     * Builder for {@link BenefitCard}
     */
    @NotThreadSafe
    public static class Builder extends ImageLink.Builder {
        /**
         * Each call constructs a new BenefitCard by passing this builder up through the ImageLink
         * constructor.
         */
        @Nonnull
        public BenefitCard build() {
            return new BenefitCard(this);
        }
    }
}
