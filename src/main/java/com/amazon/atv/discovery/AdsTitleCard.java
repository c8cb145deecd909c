/*
 * Models an ad title card read from JSON and exposes it as an immutable value. The nested Parser
 * fills a mutable Builder in one of two ways: by streaming tokens from a JsonParser or by walking
 * a JsonNode tree. In both cases it hands each known key to a sub-parser for that type, checks the
 * required keys and passes the Builder to the constructor. The constructor wraps the optional keys
 * in Optional and rejects a null titleId or text, while equals, hashCode and toString cover these
 * fields alongside the Item superclass. A JsonContractException on a single key is logged and
 * skipped, so the rest of the object is still read.
 */
package com.amazon.atv.discovery;

import com.amazon.atv.title.Title;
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

import javax.annotation.Nonnull;

/**
 * Title card model for Atv Ads nodes
 */
public class AdsTitleCard extends Item {
    /**
     * Gets the decoratedTitle field
     */
    @Nonnull
    public final Optional<Title> decoratedTitle;
    
    /**
     * Gets the subtext field
     */
    @Nonnull
    public final Optional<String> subtext;
    
    /**
     * Gets the link field
     */
    @Nonnull
    public final Optional<NavigationalAction> link;
    
    /**
     * Gets the titleId field
     */
    @Nonnull
    public final String titleId;
    
    /**
     * Gets the text field
     */
    @Nonnull
    public final String text;
    
    // CHECKSTYLE:OFF ParameterName
    protected AdsTitleCard(final Builder builder) {
        // The builder's inherited fields (type, version, metadata, analytics, debugAttributes) are
        // assigned by the parser but not declared in this class, so they are left to the
        // superclass constructor.
        super(builder);
        
        // A null builder value becomes Optional.absent(), so a key that was missing, explicitly
        // null or failed to parse all look the same to callers.
        decoratedTitle = Optional.fromNullable(builder.decoratedTitle);
        subtext = Optional.fromNullable(builder.subtext);
        link = Optional.fromNullable(builder.link);
        // Guava's checkNotNull throws NullPointerException with this message; the parser already
        // checks these two fields, so this mainly guards Builders filled by hand.
        titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        text = Preconditions.checkNotNull(builder.text, "Unexpected null field: text");
    }
    // CHECKSTYLE:ON ParameterName
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AdsTitleCard)) {
            return false;
        }
        final AdsTitleCard that = (AdsTitleCard)obj;
        
        // Optional fields compare by presence and value, so two cards that both lack subtext are
        // equal on that field.
        return super.equals(that) &&
        Objects.equal(decoratedTitle, that.decoratedTitle) &&
        Objects.equal(subtext, that.subtext) &&
        Objects.equal(link, that.link) &&
        Objects.equal(titleId, that.titleId) &&
        Objects.equal(text, that.text);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same values that equals compares, together with the superclass hash, so
        // hashCode stays consistent with equals.
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            decoratedTitle,
            subtext,
            link,
            titleId,
            text,
        });
    }
    
    @Override
    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("decoratedTitle", decoratedTitle)
            .add("subtext", subtext)
            .add("link", link)
            .add("titleId", titleId)
            .add("text", text)
            .toString();
    }
    
    /**
     * Public mutable fields with no validation; nothing is checked until the AdsTitleCard
     * constructor reads them, and any of these may be null there except titleId and text.
     */
    public static class Builder extends Item.Builder {
        public Title decoratedTitle;
        public String subtext;
        public NavigationalAction link;
        public String titleId;
        public String text;
    }
    
    /**
     * JSON parser for the {@link AdsTitleCard} type.
     */
    public static class Parser extends JacksonJsonParserBase<AdsTitleCard> {
        /**
         * Sub-parsers are built once per Parser and reused on every parse call; mStringParser
         * serves subtext, titleId, text and debugAttributes, and mStringMapParser reads metadata
         * as a string-to-string map.
         */
        private final Title.Parser mTitleParser;
        private final SimpleParsers.StringParser mStringParser;
        private final NavigationalAction.Parser mNavigationalActionParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mTitleParser = new Title.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mNavigationalActionParser = new NavigationalAction.Parser(objectMapper);
            mItemTypeParser = new EnumParser<>(ItemType.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
        }
        
        /**
         * Wraps the streaming parse in a named trace; endTrace sits in finally so the trace is
         * closed even when parsing throws.
         */
        @Nonnull
        @Override
        public AdsTitleCard parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Object decodeTraceToken =
                ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AdsTitleCard:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(decodeTraceToken);
            }
        }
        
        /**
         * Tree-based counterpart of the streaming parse, traced under its own name.
         */
        @Nonnull
        @Override
        public AdsTitleCard parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            final Object decodeTraceToken =
                ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("AdsTitleCard:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(decodeTraceToken);
            }
        }
        
        /**
         * Precondition: the parser's current token must be the START_OBJECT of the card. The loop
         * advances one token at a time, handling each FIELD_NAME and its value, until the
         * validator reports a token outside the object.
         */
        private AdsTitleCard parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            
            // check that the JSON tokenizer pointer is at the beginning
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (true) {
                token = parser.nextToken();
                // Stops at the first token the validator does not treat as inside this object.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token == JsonToken.FIELD_NAME) {
                    final String key = parser.getCurrentName();
                    
                    // Set current token to the token following the field name
                    parser.nextToken();
                    // obtain the underlying token that composes the next entity
                    token = parser.getCurrentToken();
                    
                    // A JsonContractException on a single key/value pair is caught and reported, so the
                    // response is treated as missing that field instead of completely invalid.
                    try {
                        // A key seen twice is parsed twice and the later value wins. An explicit
                        // JSON null stores null without calling a sub-parser, which has the same
                        // effect as leaving the key out.
                        switch (key) {
                            case "decoratedTitle":
                                builder.decoratedTitle = ((token == JsonToken.VALUE_NULL)) ? null : mTitleParser.parse(parser);
                                break;
                            case "subtext":
                                builder.subtext = ((token == JsonToken.VALUE_NULL)) ? null : mStringParser.parse(parser);
                                break;
                            case "type":
                                builder.type = ((token == JsonToken.VALUE_NULL)) ? null : mItemTypeParser.parse(parser);
                                break;
                            case "version":
                                // version cannot be stored as null, so a null version throws here.
                                // The catch below logs it and leaves builder.version unset, and
                                // the required-field check after the loop then examines it. For
                                // example, {"version": null, ...} reaches that check with no
                                // version.
                                if (token != JsonToken.VALUE_NULL) {
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                } else {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                break;
                            case "link":
                                builder.link = ((token == JsonToken.VALUE_NULL)) ? null : mNavigationalActionParser.parse(parser);
                                break;
                            case "metadata":
                                builder.metadata = ((token == JsonToken.VALUE_NULL)) ? null : mStringMapParser.parse(parser);
                                break;
                            case "titleId":
                                builder.titleId = ((token == JsonToken.VALUE_NULL)) ? null : mStringParser.parse(parser);
                                break;
                            case "text":
                                builder.text = ((token == JsonToken.VALUE_NULL)) ? null : mStringParser.parse(parser);
                                break;
                            case "analytics":
                                builder.analytics = ((token == JsonToken.VALUE_NULL)) ? null : mAnalyticsParser.parse(parser);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = ((token == JsonToken.VALUE_NULL)) ? null : mStringParser.parse(parser);
                                break;
                            default:
                                // Unknown keys are skipped along with any nested array or object,
                                // so the next nextToken lands on the following field name rather
                                // than inside the skipped value.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jsonException) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonException, key + " failed to parse when parsing AdsTitleCard so we "
                        + "may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            
            // Required-field checks run after the loop, so a required key whose value failed to
            // parse and was only logged is still checked here instead of silently producing a
            // card.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            return new AdsTitleCard(builder);
        }
        
        /**
         * Same key handling as the streaming version but over a JsonNode; throwIfNotObject
         * replaces the START_OBJECT token check as the precondition.
         */
        private AdsTitleCard parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "AdsTitleCard");
            
            final Builder builder = new Builder();
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext();) {
                final String key = iterator.next();
                final JsonNode fieldNode = node.get(key);
                
                // A JsonContractException on a single key/value pair is caught and reported, so the
                // response is treated as missing that field instead of completely invalid.
                try {
                    switch (key) {
                        case "decoratedTitle":
                            builder.decoratedTitle = fieldNode.isNull() ? null : mTitleParser.parse(fieldNode);
                            break;
                        case "subtext":
                            builder.subtext = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "type":
                            builder.type = fieldNode.isNull() ? null : mItemTypeParser.parse(fieldNode);
                            break;
                        case "version":
                            if (!fieldNode.isNull()) {
                                builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            break;
                        case "link":
                            builder.link = fieldNode.isNull() ? null : mNavigationalActionParser.parse(fieldNode);
                            break;
                        case "metadata":
                            builder.metadata = fieldNode.isNull() ? null : mStringMapParser.parse(fieldNode);
                            break;
                        case "titleId":
                            builder.titleId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "text":
                            builder.text = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "analytics":
                            builder.analytics = fieldNode.isNull() ? null : mAnalyticsParser.parse(fieldNode);
                            break;
                        case "debugAttributes":
                            builder.debugAttributes = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        // Unknown keys need no skipping here because the tree is already fully
                        // read; they are simply ignored.
                        default:
                            break;
                    }
                } catch (final JsonContractException jsonException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonException, key + " failed to parse when parsing AdsTitleCard so we may drop "
                    + "this from the response (if field was required). Will try to continue parsing.");
                }
            }
            
            // Same required-field checks as the streaming path, so both entry points treat these
            // four keys alike.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            return new AdsTitleCard(builder);
        }
    }
}
