/*
 * Models a benefit card as an ImageLink subtype that adds no fields of its own, and reads one from
 * JSON either as a Jackson tree or as a token stream. Each public Parser.parse overload opens a
 * trace on the ServiceTypesProxy singleton, delegates to the matching parseInternal, and closes
 * the trace in a finally block. Each parseInternal fills an inherited Builder one field at a time
 * through sub-parsers created once in the Parser constructor. It reports a per-field
 * JsonContractException and keeps going instead of aborting. Only after every field has been read
 * does it check that image, link, type and version were set, and then it calls build.
 */
package com.amazon.atv.discovery;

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

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * All state lives in ImageLink, so the only thing this type adds is its runtime class, which the
 * instanceof test in equals relies on.
 */
public class BenefitCard extends ImageLink
{
    /**
     * Adds only a build method typed to BenefitCard; every field the Parser writes (text, image,
     * link, version and the rest) is inherited from ImageLink.Builder.
     */
    public static class Builder extends ImageLink.Builder
    {
        @Nonnull
        public BenefitCard build()
        {
            // Parser reaches this only after its required-field checks, so those checks are the
            // only validation the builder's values get in this class before construction.
            return new BenefitCard(this);
        }
    }

    /**
     * Passes the whole builder to ImageLink, which reads the inherited fields; nothing here adds
     * or checks a value.
     */
    public BenefitCard(@Nonnull final Builder builder)
    {
        super(builder);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        // A null, or a plain ImageLink whose fields happen to match, fails this test, so it is
        // never equal to a BenefitCard here.
        if (!(obj instanceof BenefitCard))
        {
            return false;
        }
        final BenefitCard other = (BenefitCard)obj;
        // With the type settled, comparing the fields is left entirely to ImageLink.equals.
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        // Guava's Objects.hashCode over one value equals Arrays.hashCode of a one-element array,
        // which is 31 + super.hashCode(); a parent hash of 10 gives 41. Equal cards still hash
        // alike, as long as ImageLink's hashCode agrees with its equals.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // No values are added to the helper, so the output is just the simple class name with
        // empty braces, BenefitCard{}, and shows none of the inherited fields.
        return helper.toString();
    }

    /**
     * One Parser can serve many cards, because each parse call starts from a fresh Builder and the
     * only state kept between calls is the sub-parsers below.
     */
    public static class Parser extends JacksonJsonParserBase<BenefitCard>
    {
        private final NavigationalAction.Parser mNavigationalActionParser;
        /**
         * Converts the JSON value of type into an ItemType constant.
         */
        private final EnumParser<ItemType> mItemTypeParser;
        /**
         * Reads metadata as a JSON object whose keys and values are both parsed as strings.
         */
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Image.Parser mImageParser;
        /**
         * Shared by text, alternateText, image and debugAttributes. As a result image is carried
         * as a string, while backgroundImage goes through Image.Parser.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final ImageSize.Parser mImageSizeParser;

        /**
         * All sub-parsers are built here once, and the ones that need it get the same ObjectMapper
         * as this parser.
         */
        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            mNavigationalActionParser = new NavigationalAction.Parser(mapper);
            mItemTypeParser = new EnumParser<ItemType>(ItemType.class);
            mStringMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                                                   SimpleParsers.StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(mapper);
            mImageParser = new Image.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mImageSizeParser = new ImageSize.Parser(mapper);
        }

        /**
         * Tree form: walks the field names of an object node that has already been read, so no
         * token position has to be tracked and unknown fields cost nothing to pass over.
         */
        @Nonnull
        private BenefitCard parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // Any node that is not an object, such as an array, a scalar or a JSON null, is
            // rejected here before any builder work is done.
            JsonParsingUtils.throwIfNotObject(node, "BenefitCard");
            final BenefitCard.Builder instanceBuilder = new BenefitCard.Builder();
            Iterator<String> iter = node.fieldNames();
            while (iter.hasNext())
            {
                String field = iter.next();
                // Looks the value up by the name just taken from the same node, so it is present
                // for every name the iterator yields.
                JsonNode currentNode = node.get(field);
                // The try covers one field at a time. A JsonContractException from a sub-parser or
                // from a primitive null check is caught below, the field keeps whatever the
                // builder already held, and the loop moves on to the next name.
                try
                {
                    // Names are first mapped to an index, and any name not listed keeps -1. For
                    // {"foo":1,"text":"a"}, foo gets -1 and matches no case, so it is ignored,
                    // while text gets 0 and stores "a".
                    int switchIndex = -1;
                    switch (field)
                    {
                        case "analytics":
                            switchIndex = 11;
                            break;
                        case "imageSize":
                            switchIndex = 7;
                            break;
                        case "metadata":
                            switchIndex = 10;
                            break;
                        case "alternateText":
                            switchIndex = 1;
                            break;
                        case "link":
                            switchIndex = 3;
                            break;
                        case "text":
                            switchIndex = 0;
                            break;
                        case "type":
                            switchIndex = 4;
                            break;
                        case "image":
                            switchIndex = 2;
                            break;
                        case "version":
                            switchIndex = 5;
                            break;
                        case "selected":
                            switchIndex = 9;
                            break;
                        case "backgroundImage":
                            switchIndex = 8;
                            break;
                        case "gradientRequired":
                            switchIndex = 6;
                            break;
                        case "debugAttributes":
                            switchIndex = 12;
                            break;
                    }
                    // This switch has no default branch, which is how unknown names are dropped on
                    // the tree path.
                    switch (switchIndex)
                    {
                        case 0: // "text":
                            // A reference field accepts an explicit JSON null and stores null,
                            // replacing any value the builder held.
                            instanceBuilder.text = currentNode.isNull()
                                                               ? null
                                                               : mStringParser.parse(currentNode);
                            break;
                        case 1: // "alternateText":
                            instanceBuilder.alternateText = currentNode.isNull()
                                                                                ? null
                                                                                : mStringParser.parse(currentNode);
                            break;
                        case 2: // "image":
                            // image is required, so a JSON null here parses without error but is
                            // caught by the checkNotNull after the loop.
                            instanceBuilder.image = currentNode.isNull()
                                                                ? null
                                                                : mStringParser.parse(currentNode);
                            break;
                        case 3: // "link":
                            // link is parsed as a nested NavigationalAction object and is required
                            // as well.
                            instanceBuilder.link = currentNode.isNull()
                                                               ? null
                                                               : mNavigationalActionParser.parse(currentNode);
                            break;
                        case 4: // "type":
                            instanceBuilder.type = currentNode.isNull()
                                                               ? null
                                                               : mItemTypeParser.parse(currentNode);
                            break;
                        case 5: // "version":
                            // version, gradientRequired and selected are primitives, so a JSON
                            // null cannot be stored. The exception is absorbed by the catch, the
                            // field keeps its previous builder value, and the remaining fields are
                            // still parsed.
                            if (currentNode.isNull())
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            // A value that parsePrimitiveInt cannot accept ends the same way as a
                            // null: it is reported and skipped.
                            instanceBuilder.version = SimpleParsers.parsePrimitiveInt(currentNode);
                            break;
                        case 6: // "gradientRequired":
                            if (currentNode.isNull())
                            {
                                throw new JsonContractException("primitive field gradientRequired can't be null");
                            }
                            instanceBuilder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(currentNode);
                            break;
                        case 7: // "imageSize":
                            instanceBuilder.imageSize = currentNode.isNull()
                                                                            ? null
                                                                            : mImageSizeParser.parse(currentNode);
                            break;
                        case 8: // "backgroundImage":
                            // Unlike image, backgroundImage is a structured Image object and is
                            // optional.
                            instanceBuilder.backgroundImage = currentNode.isNull()
                                                                                  ? null
                                                                                  : mImageParser.parse(currentNode);
                            break;
                        case 9: // "selected":
                            if (currentNode.isNull())
                            {
                                throw new JsonContractException("primitive field selected can't be null");
                            }
                            instanceBuilder.selected = SimpleParsers.parsePrimitiveBoolean(currentNode);
                            break;
                        case 10: // "metadata":
                            // A JSON null for the whole map stores null; the string-string map
                            // parser handles the individual entries.
                            instanceBuilder.metadata = currentNode.isNull()
                                                                        ? null
                                                                        : mStringMapParser.parse(currentNode);
                            break;
                        case 11: // "analytics":
                            instanceBuilder.analytics = currentNode.isNull()
                                                                            ? null
                                                                            : mAnalyticsParser.parse(currentNode);
                            break;
                        case 12: // "debugAttributes":
                            instanceBuilder.debugAttributes = currentNode.isNull()
                                                                                   ? null
                                                                                   : mStringParser.parse(currentNode);
                            break;

                    }
                }
                catch (JsonContractException jce)
                {
                    // Reports the failure with the field name through the proxy's exception hook.
                    // The card is not discarded here; only the required checks after the loop can
                    // stop it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                                                             field +
                                                             " failed to parse when parsing BenefitCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Because the required fields are checked only after the whole object is read, their
            // order in the JSON does not matter. A required field whose value failed above reaches
            // these checks with whatever value the builder held before it.
            JsonParsingUtils.checkNotNull(instanceBuilder.image, this, "image");
            JsonParsingUtils.checkNotNull(instanceBuilder.link, this, "link");
            JsonParsingUtils.checkNotNull(instanceBuilder.type, this, "type");
            JsonParsingUtils.checkNotNull(instanceBuilder.version, this, "version");
            return instanceBuilder.build();
        }

        /**
         * Streaming entry point: the caller must leave the parser on the object's START_OBJECT
         * token, because parseInternal checks for it.
         */
        @Override
        @Nonnull
        public BenefitCard parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The label "BenefitCard:Parse" marks streaming parses, while tree parses use
            // "BenefitCard:ParseTree". endTrace runs in finally, so the trace is closed even when
            // parsing throws.
            final Object carborundumTrace = proxy.beginTrace("BenefitCard:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                proxy.endTrace(carborundumTrace);
            }
        }

        /**
         * Tree entry point; the node must be an object, as parseInternal enforces.
         */
        @Override
        @Nonnull
        public BenefitCard parse(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object carborundumTrace = proxy.beginTrace("BenefitCard:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                proxy.endTrace(carborundumTrace);
            }
        }

        /**
         * Streaming form: reads tokens in order and must keep the parser aligned, so that each
         * nextToken at the top of the loop lands on the next field name or on this object's
         * closing token.
         */
        @Nonnull
        private BenefitCard parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final BenefitCard.Builder instanceBuilder = new BenefitCard.Builder();
            // Fails unless the current token is START_OBJECT, so callers have to advance the
            // parser to the start of the object before calling.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // Continues while JsonValidator.isInsideObject accepts the next token. This ends at
            // this object's own closing token only if every value below was fully consumed.
            while (JsonValidator.isInsideObject(jp.nextToken()))
            {
                // Work starts only at a field name; any other token reaching this check is passed
                // over.
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME)
                {
                    final String field = jp.getCurrentName();
                    // Moves from the name onto its value, so the null test and the sub-parsers see
                    // the value token and not the name.
                    jp.nextToken();
                    final JsonToken token = jp.getCurrentToken();
                    try
                    {
                        // Uses the same name-to-index mapping as the tree path, but here the
                        // second switch has a default branch, because unread tokens would
                        // otherwise stay in the stream.
                        int switchIndex = -1;
                        switch (field)
                        {
                            case "analytics":
                                switchIndex = 11;
                                break;
                            case "imageSize":
                                switchIndex = 7;
                                break;
                            case "metadata":
                                switchIndex = 10;
                                break;
                            case "alternateText":
                                switchIndex = 1;
                                break;
                            case "link":
                                switchIndex = 3;
                                break;
                            case "text":
                                switchIndex = 0;
                                break;
                            case "type":
                                switchIndex = 4;
                                break;
                            case "image":
                                switchIndex = 2;
                                break;
                            case "version":
                                switchIndex = 5;
                                break;
                            case "selected":
                                switchIndex = 9;
                                break;
                            case "backgroundImage":
                                switchIndex = 8;
                                break;
                            case "gradientRequired":
                                switchIndex = 6;
                                break;
                            case "debugAttributes":
                                switchIndex = 12;
                                break;
                        }
                        switch (switchIndex)
                        {
                            case 0: // "text":
                                // Each sub-parser gets the parser positioned on the value's first
                                // token and is relied on to leave it on that value's last token.
                                instanceBuilder.text = token == JsonToken.VALUE_NULL
                                                                                     ? null
                                                                                     : mStringParser.parse(jp);
                                break;
                            case 1: // "alternateText":
                                instanceBuilder.alternateText = token == JsonToken.VALUE_NULL
                                                                                                  ? null
                                                                                                  : mStringParser.parse(jp);
                                break;
                            case 2: // "image":
                                instanceBuilder.image = token == JsonToken.VALUE_NULL
                                                                                      ? null
                                                                                      : mStringParser.parse(jp);
                                break;
                            case 3: // "link":
                                // The nested NavigationalAction parser consumes the whole link
                                // object, including its closing brace, before the loop advances.
                                instanceBuilder.link = token == JsonToken.VALUE_NULL
                                                                                     ? null
                                                                                     : mNavigationalActionParser.parse(jp);
                                break;
                            case 4: // "type":
                                instanceBuilder.type = token == JsonToken.VALUE_NULL
                                                                                     ? null
                                                                                     : mItemTypeParser.parse(jp);
                                break;
                            case 5: // "version":
                                // A JSON null is a single token, so throwing here leaves nothing
                                // of the value unread, and the loop stays aligned.
                                if (token == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                instanceBuilder.version = SimpleParsers.parsePrimitiveInt(jp);
                                break;
                            case 6: // "gradientRequired":
                                if (token == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field gradientRequired can't be null");
                                }
                                instanceBuilder.gradientRequired = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case 7: // "imageSize":
                                instanceBuilder.imageSize = token == JsonToken.VALUE_NULL
                                                                                              ? null
                                                                                              : mImageSizeParser.parse(jp);
                                break;
                            case 8: // "backgroundImage":
                                instanceBuilder.backgroundImage = token == JsonToken.VALUE_NULL
                                                                                                        ? null
                                                                                                        : mImageParser.parse(jp);
                                break;
                            case 9: // "selected":
                                if (token == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field selected can't be null");
                                }
                                instanceBuilder.selected = SimpleParsers.parsePrimitiveBoolean(jp);
                                break;
                            case 10: // "metadata":
                                instanceBuilder.metadata = token == JsonToken.VALUE_NULL
                                                                                          ? null
                                                                                          : mStringMapParser.parse(jp);
                                break;
                            case 11: // "analytics":
                                instanceBuilder.analytics = token == JsonToken.VALUE_NULL
                                                                                              ? null
                                                                                              : mAnalyticsParser.parse(jp);
                                break;
                            case 12: // "debugAttributes":
                                instanceBuilder.debugAttributes = token == JsonToken.VALUE_NULL
                                                                                                     ? null
                                                                                                     : mStringParser.parse(jp);
                                break;
                            default:
                                // skipChildren jumps from a nested object or array to its matching
                                // end and does nothing on a scalar, so either way the next loop
                                // step reads the following field. Without it, the inner keys of an
                                // unknown object would be read as this card's own fields.
                                jp.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException jce)
                    {
                        // Only JsonContractException is absorbed; IOException and
                        // JsonParseException from malformed input still propagate out of parse.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                                                                 field +
                                                                 " failed to parse when parsing BenefitCard so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // These are the same required fields as on the tree path. A stream whose only bad
            // field was a null version reaches this point with version never assigned from the
            // input.
            JsonParsingUtils.checkNotNull(instanceBuilder.image, this, "image");
            JsonParsingUtils.checkNotNull(instanceBuilder.link, this, "link");
            JsonParsingUtils.checkNotNull(instanceBuilder.type, this, "type");
            JsonParsingUtils.checkNotNull(instanceBuilder.version, this, "version");
            return instanceBuilder.build();
        }
    }
}
