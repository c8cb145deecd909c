/*
 * Holds an immutable item that pairs a title id with a hero image, plus optional text, alternate
 * text, image size, id type, decorated title and a gradient flag, and builds it from JSON. Data
 * flows from JSON into Parser, which fills a mutable Builder key by key and then hands it to the
 * protected constructor. The constructor requires titleId and heroImage and wraps each nullable
 * optional value in a Guava Optional. Both parse entry points run inside a trace on the
 * ServiceTypesProxy singleton, and the streaming and tree variants apply the same key mapping and
 * required-field checks.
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
import javax.annotation.Nullable;

/**
 * Extends Item, whose builder also carries metadata, type, version, analytics and debugAttributes,
 * which the parser fills alongside this class's own fields.
 */
public class HeroTitle extends Item
{
    // Required fields
    public final String titleId;
    /**
     * Like titleId, this is never null once constructed, because the constructor rejects a null
     * with a NullPointerException naming the field.
     */
    public final String heroImage;
    // Optional fields
    public final Optional<String> alternateText;
    /**
     * Each Optional here and above is absent when its builder field was left null. The parser
     * leaves it null both for a missing key and for an explicit JSON null, so the two cases can't
     * be told apart afterwards.
     */
    public final Optional<String> text;
    public final Optional<ImageSize> imageSize;
    public final Optional<String> titleIdType;
    public final Optional<Title> decoratedTitle;
    /**
     * This is a primitive, so a JSON object without the key yields false, the builder's default.
     * An explicit JSON null is rejected by the parser and also leaves false.
     */
    public final boolean gradientRequired;

    /**
     * Reads every field from the builder. The two required strings fail fast with
     * NullPointerException, while the optional ones are wrapped with fromNullable, so a null
     * becomes Optional.absent().
     */
    protected HeroTitle(@Nonnull Builder builder)
    {
        // Item's own fields are taken from the same builder, so one Builder instance describes the
        // whole object.
        super(builder);
        this.titleId = Preconditions.checkNotNull(builder.titleId, "Unexpected null field: titleId");
        this.decoratedTitle = Optional.fromNullable(builder.decoratedTitle);
        this.titleIdType = Optional.fromNullable(builder.titleIdType);
        this.imageSize = Optional.fromNullable(builder.imageSize);
        this.gradientRequired = builder.gradientRequired;
        this.alternateText = Optional.fromNullable(builder.alternateText);
        this.text = Optional.fromNullable(builder.text);
        this.heroImage = Preconditions.checkNotNull(builder.heroImage, "Unexpected null field: heroImage");
    }

    /**
     * Two HeroTitles are equal when Item's equals holds and every field declared here matches.
     * Optional fields compare by presence and content, and gradientRequired is boxed for
     * Objects.equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        // The instanceof test also returns false for null, so the cast below can't fail.
        if (!(obj instanceof HeroTitle))
        {
            return false;
        }

        final HeroTitle other = (HeroTitle) obj;

        return super.equals(obj)
                && Objects.equal(this.titleId, other.titleId)
                && Objects.equal(this.decoratedTitle, other.decoratedTitle)
                && Objects.equal(this.titleIdType, other.titleIdType)
                && Objects.equal(this.imageSize, other.imageSize)
                && Objects.equal(this.gradientRequired, other.gradientRequired)
                && Objects.equal(this.alternateText, other.alternateText)
                && Objects.equal(this.text, other.text)
                && Objects.equal(this.heroImage, other.heroImage);
    }

    @Override
    public int hashCode()
    {
        // Hashes super.hashCode() together with exactly the fields that equals compares, which
        // keeps the hashes of equal objects equal.
        return Arrays.hashCode(new Object[] { super.hashCode(), titleId, decoratedTitle, titleIdType, imageSize, gradientRequired, alternateText, text, heroImage });
    }

    @Override
    public String toString()
    {
        // Lists only the fields declared in this class; the inherited Item fields are not included
        // in the output.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("titleId", this.titleId);
        helper.add("decoratedTitle", this.decoratedTitle);
        helper.add("titleIdType", this.titleIdType);
        helper.add("imageSize", this.imageSize);
        helper.add("gradientRequired", this.gradientRequired);
        helper.add("alternateText", this.alternateText);
        helper.add("text", this.text);
        helper.add("heroImage", this.heroImage);
        return helper.toString();
    }

    /**
     * A mutable holder with public fields and no checks of its own. Nulls are allowed here until
     * HeroTitle's constructor validates the required ones.
     */
    public static class Builder extends Item.Builder
    {
        // Required fields
        @Nullable
        public String titleId;
        @Nullable
        public String heroImage;
        // Optional fields
        @Nullable
        public Title decoratedTitle;
        @Nullable
        public String titleIdType;
        @Nullable
        public ImageSize imageSize;
        public boolean gradientRequired;
        @Nullable
        public String alternateText;
        @Nullable
        public String text;
    }

    /**
     * Turns a JSON object into a HeroTitle, either from a streaming JsonParser or from a JsonNode
     * tree. The sub-parsers are created once per Parser and reused on every call.
     */
    public static class Parser extends JacksonJsonParserBase<HeroTitle>
    {
        private final EnumParser<ItemType> mItemTypeParser = new EnumParser<ItemType>(ItemType.class);
        /**
         * Reads metadata as a map from string keys to string values.
         */
        private final MapParser<String, String> mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        private final Analytics.Parser mAnalyticsParser;
        private final Title.Parser mTitleParser;
        private final SimpleParsers.StringParser mStringParser;
        private final ImageSize.Parser mImageSizeParser;

        /**
         * Passes the same ObjectMapper to each nested parser, so they are all configured alike.
         */
        public Parser(@Nonnull ObjectMapper objectMapper)
        {
            super(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mTitleParser = new Title.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mImageSizeParser = new ImageSize.Parser(objectMapper);
        }

        @Override
        public HeroTitle parse(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken;

            // The trace starts before parsing, and the finally block ends it even when
            // parseInternal throws, so every begun trace is closed.
            traceToken = stProxy.beginTrace("HeroTitle:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                stProxy.endTrace(traceToken);
            }
        }

        @Override
        public HeroTitle parse(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException
        {
            ServiceTypesProxy stProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken;

            // Uses a separate trace name from the streaming path, so tree parsing is recorded
            // apart from it.
            traceToken = stProxy.beginTrace("HeroTitle:ParseTree");
            try
            {
                return parseInternal(jsonNode);
            }
            finally
            {
                stProxy.endTrace(traceToken);
            }
        }

        /**
         * Precondition: the parser must sit on the object's START_OBJECT token, otherwise
         * checkEqual rejects it. The method then walks the object's tokens until isInsideObject
         * reports that it has ended.
         */
        private HeroTitle parseInternal(@Nonnull JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException
        {
            HeroTitle.Builder returnValue = new HeroTitle.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (JsonValidator.isInsideObject(jsonParser.nextToken()))
            {
                // Any token other than a field name is passed over, so only keys drive the switch.
                if (jsonParser.getCurrentToken() != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                String currentFieldName = jsonParser.getCurrentName();
                // Moves onto the key's value, and the value's token is read first so that a JSON
                // null can be caught before any sub-parser sees it.
                jsonParser.nextToken();
                JsonToken token = jsonParser.getCurrentToken();
                try
                {
                    // If a key appears twice, the later value overwrites the earlier one in the
                    // builder.
                    switch (currentFieldName)
                    {
                        case "titleId":
                            {
                                returnValue.titleId = token != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                                break;
                            }
                        case "decoratedTitle":
                            {
                                returnValue.decoratedTitle = token != JsonToken.VALUE_NULL ? mTitleParser.parse(jsonParser) : null;
                                break;
                            }
                        case "titleIdType":
                            {
                                returnValue.titleIdType = token != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                                break;
                            }
                        case "imageSize":
                            {
                                returnValue.imageSize = token != JsonToken.VALUE_NULL ? mImageSizeParser.parse(jsonParser) : null;
                                break;
                            }
                        case "gradientRequired":
                            {
                                // A null can't fit a primitive boolean, so it is raised as a
                                // contract error. The catch below logs it, and gradientRequired
                                // stays false.
                                if (token == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field gradientRequired can't be null");
                                }
                                returnValue.gradientRequired = SimpleParsers.parsePrimitiveBoolean(jsonParser);
                                break;
                            }
                        case "alternateText":
                            {
                                returnValue.alternateText = token != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                                break;
                            }
                        case "text":
                            {
                                returnValue.text = token != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                                break;
                            }
                        case "heroImage":
                            {
                                returnValue.heroImage = token != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                                break;
                            }
                        case "metadata":
                            {
                                returnValue.metadata = token != JsonToken.VALUE_NULL ? mStringMapParser.parse(jsonParser) : null;
                                break;
                            }
                        case "type":
                            {
                                returnValue.type = token != JsonToken.VALUE_NULL ? mItemTypeParser.parse(jsonParser) : null;
                                break;
                            }
                        case "version":
                            {
                                // Same rule for version: a JSON null is reported instead of
                                // stored, and the field keeps the value the builder already had.
                                if (token == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                returnValue.version = SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            }
                        case "analytics":
                            {
                                returnValue.analytics = token != JsonToken.VALUE_NULL ? mAnalyticsParser.parse(jsonParser) : null;
                                break;
                            }
                        case "debugAttributes":
                            {
                                returnValue.debugAttributes = token != JsonToken.VALUE_NULL ? mStringParser.parse(jsonParser) : null;
                                break;
                            }
                        default:
                            {
                                // For an unknown key whose value is an object or array,
                                // skipChildren jumps to the matching end token, so its inner keys
                                // are never read as HeroTitle keys. For a scalar value it does
                                // nothing.
                                jsonParser.skipChildren();
                                break;
                            }
                    }
                }
                catch (JsonContractException jce)
                {
                    // Logs the failure and keeps going, so one bad key doesn't abort the object.
                    // For example, {"gradientRequired": null, "titleId": "a", ...} is logged and
                    // parsing continues with gradientRequired false. A failed required field is
                    // only detected by the checks after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, (currentFieldName + " failed to parse when parsing HeroTitle so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // Required fields are checked only once every key has been read, because they may
            // appear in any order. A missing key, an explicit null and a value that failed to
            // parse all leave the field unset and are caught here.
            JsonParsingUtils.checkNotNull(returnValue.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(returnValue.type, this, "type");
            JsonParsingUtils.checkNotNull(returnValue.version, this, "version");
            JsonParsingUtils.checkNotNull(returnValue.heroImage, this, "heroImage");
            // The constructor checks titleId and heroImage again, so a builder that is built
            // directly rather than through this parser is held to the same rule.
            return new HeroTitle(returnValue);
        }

        /**
         * Tree variant: throwIfNotObject rejects a node that is not a JSON object before any key
         * is read. The field mapping matches the streaming version.
         */
        private HeroTitle parseInternal(@Nonnull JsonNode jsonNode) throws IOException, JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(jsonNode, "HeroTitle");
            HeroTitle.Builder returnValue = new HeroTitle.Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext())
            {
                String currentFieldName = fieldNames.next();
                // The name comes from the node's own key iterator, so get always finds a node
                // here. A JSON null arrives as a null node rather than a Java null, which is why
                // isNull is used instead of a null comparison.
                JsonNode currentNode = jsonNode.get(currentFieldName);
                try
                {
                    switch (currentFieldName)
                    {
                        case "titleId":
                            {
                                // An explicit null leaves the field null, exactly as a missing key
                                // would, which matches the streaming path.
                                returnValue.titleId = !currentNode.isNull() ? mStringParser.parse(currentNode) : null;
                                break;
                            }
                        case "decoratedTitle":
                            {
                                returnValue.decoratedTitle = !currentNode.isNull() ? mTitleParser.parse(currentNode) : null;
                                break;
                            }
                        case "titleIdType":
                            {
                                returnValue.titleIdType = !currentNode.isNull() ? mStringParser.parse(currentNode) : null;
                                break;
                            }
                        case "imageSize":
                            {
                                returnValue.imageSize = !currentNode.isNull() ? mImageSizeParser.parse(currentNode) : null;
                                break;
                            }
                        case "gradientRequired":
                            {
                                // As in streaming mode, a null for a primitive is raised so that
                                // it gets logged, and gradientRequired keeps its default of false.
                                if (currentNode.isNull())
                                {
                                    throw new JsonContractException("primitive field gradientRequired can't be null");
                                }
                                returnValue.gradientRequired = SimpleParsers.parsePrimitiveBoolean(currentNode);
                                break;
                            }
                        case "alternateText":
                            {
                                returnValue.alternateText = !currentNode.isNull() ? mStringParser.parse(currentNode) : null;
                                break;
                            }
                        case "text":
                            {
                                returnValue.text = !currentNode.isNull() ? mStringParser.parse(currentNode) : null;
                                break;
                            }
                        case "heroImage":
                            {
                                returnValue.heroImage = !currentNode.isNull() ? mStringParser.parse(currentNode) : null;
                                break;
                            }
                        case "metadata":
                            {
                                returnValue.metadata = !currentNode.isNull() ? mStringMapParser.parse(currentNode) : null;
                                break;
                            }
                        case "type":
                            {
                                returnValue.type = !currentNode.isNull() ? mItemTypeParser.parse(currentNode) : null;
                                break;
                            }
                        case "version":
                            {
                                // version also rejects null here, keeping both paths consistent
                                // for this primitive field.
                                if (currentNode.isNull())
                                {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                returnValue.version = SimpleParsers.parsePrimitiveInt(currentNode);
                                break;
                            }
                        case "analytics":
                            {
                                returnValue.analytics = !currentNode.isNull() ? mAnalyticsParser.parse(currentNode) : null;
                                break;
                            }
                        case "debugAttributes":
                            {
                                returnValue.debugAttributes = !currentNode.isNull() ? mStringParser.parse(currentNode) : null;
                                break;
                            }
                        // Unknown keys are simply ignored. The tree is already fully built, so
                        // there is nothing to skip, unlike the streaming path.
                        default:
                            {
                            }
                    }
                }
                catch (JsonContractException jce)
                {
                    // The same log-and-continue handling as the streaming path, so both modes
                    // tolerate the same bad keys.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, (currentFieldName + " failed to parse when parsing HeroTitle so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            // These are the same required-field checks as the streaming path, applied after the
            // whole object has been read, so both entry points accept and reject the same input.
            JsonParsingUtils.checkNotNull(returnValue.titleId, this, "titleId");
            JsonParsingUtils.checkNotNull(returnValue.type, this, "type");
            JsonParsingUtils.checkNotNull(returnValue.version, this, "version");
            JsonParsingUtils.checkNotNull(returnValue.heroImage, this, "heroImage");
            return new HeroTitle(returnValue);
        }
    }
}
