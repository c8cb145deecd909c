/*
 * Holds a biography's optional see-more action and short description, and reads one from JSON
 * either as a Jackson tree or as a token stream. Each public Parser.parse overload wraps the
 * matching parseInternal in a trace opened and closed on the ServiceTypesProxy singleton. Each
 * parseInternal fills a plain Builder, reporting and skipping any field that raises a
 * JsonContractException, and then passes the builder to the constructor. The constructor turns
 * null builder values into absent Optionals. No field is required, so any JSON object, even an
 * empty one, yields a Biography.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Biography of an entity containing a short description and a see more link.
 */
public class Biography
{

    /**
     * A see more link.
     */
    public final Optional<Action> seeMore;

    /**
     * A short description of the entity.
     */
    public final Optional<String> shortDescription;

    /**
     * Holds raw nullable values and has no build method, so the Parser hands it straight to the
     * Biography constructor.
     */
    public static class Builder
    {
        public Action seeMore;
        public String shortDescription;
    }

    public Biography(@Nonnull final Builder builder)
    {
        // fromNullable maps a field that was missing, JSON null or failed to parse to
        // Optional.absent(), so the public fields themselves are never null.
        seeMore = Optional.<Action> fromNullable(builder.seeMore);
        shortDescription = Optional.<String> fromNullable(builder.shortDescription);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof Biography))
        {
            return false;
        }
        final Biography other = (Biography)obj;
        // Guava Optional compares by its contained value, so two biographies that both lack a
        // description and have equal actions are equal.
        return Objects.equal(seeMore, other.seeMore) &&
               Objects.equal(shortDescription, other.shortDescription);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(seeMore, shortDescription);
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("seeMore", seeMore);
        helper.add("shortDescription", shortDescription);
        return helper.toString();
    }

    /**
     * One Parser reuses its Action.Parser for seeMore and the shared string parser for
     * shortDescription across every call, and starts each call from a new Builder.
     */
    public static class Parser extends JacksonJsonParserBase<Biography>
    {
        private final Action.Parser mActionParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper mapper)
        {
            super(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mActionParser = new Action.Parser(mapper);
        }

        @Nonnull
        private Biography parseInternal(@Nonnull final JsonNode node) throws IOException,
            JsonContractException
        {
            JsonParsingUtils.throwIfNotObject(node, "Biography");
            final Biography.Builder instanceBuilder = new Biography.Builder();
            for (Iterator<String> iter = node.fieldNames(); iter.hasNext(); )
            {
                String field = iter.next();
                JsonNode currentNode = node.get(field);
                try
                {
                    // Only seeMore and shortDescription get an index. Any other name keeps -1, and
                    // because the next switch has no default, it is ignored on this tree path.
                    int switchIndex = -1;
                    switch (field)
                    {
                        case "seeMore":
                            switchIndex = 0;
                            break;
                        case "shortDescription":
                            switchIndex = 1;
                            break;
                    }
                    switch (switchIndex)
                    {
                        case 0: // "seeMore":
                            // An explicit JSON null stores null, which the constructor later turns
                            // into an absent Optional.
                            instanceBuilder.seeMore = currentNode.isNull()
                                                                          ? null
                                                                          : mActionParser.parse(currentNode);
                            break;
                        case 1: // "shortDescription":
                            instanceBuilder.shortDescription =
                                currentNode.isNull()
                                                    ? null
                                                    : mStringParser.parse(currentNode);
                            break;

                    }
                }
                catch (JsonContractException jce)
                {
                    // The failing field is reported and stays null in the builder, so it ends up
                    // absent instead of aborting the whole biography.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                                                             field +
                                                             " failed to parse when parsing Biography so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Nothing is checked before construction: for example, {} gives a Biography with both
            // fields absent.
            return new Biography(instanceBuilder);
        }

        @Override
        @Nonnull
        public Biography parse(@Nonnull final JsonParser parser) throws IOException,
            JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // "Biography:Parse" marks streaming parses, while tree parses use
            // "Biography:ParseTree". The finally block ends the trace even if parsing throws.
            final Object carborundumTrace = proxy.beginTrace("Biography:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                proxy.endTrace(carborundumTrace);
            }
        }

        @Override
        @Nonnull
        public Biography parse(@Nonnull final JsonNode node) throws IOException,
            JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object carborundumTrace = proxy.beginTrace("Biography:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                proxy.endTrace(carborundumTrace);
            }
        }

        @Nonnull
        private Biography parseInternal(@Nonnull final JsonParser parser) throws IOException,
            JsonParseException, JsonContractException
        {
            final Biography.Builder instanceBuilder = new Biography.Builder();
            // The parser must already be on START_OBJECT, or this check fails before any field is
            // read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Ends at this object's closing token, provided each value below was consumed up to
            // its last token.
            while (JsonValidator.isInsideObject(parser.nextToken()))
            {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME)
                {
                    final String field = parser.getCurrentName();
                    // Moves from the field name to its value before the value is inspected.
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try
                    {
                        int switchIndex = -1;
                        switch (field)
                        {
                            case "seeMore":
                                switchIndex = 0;
                                break;
                            case "shortDescription":
                                switchIndex = 1;
                                break;
                        }
                        switch (switchIndex)
                        {
                            case 0: // "seeMore":
                                instanceBuilder.seeMore = token == JsonToken.VALUE_NULL
                                                                                       ? null
                                                                                       : mActionParser.parse(parser);
                                break;
                            case 1: // "shortDescription":
                                instanceBuilder.shortDescription =
                                    token == JsonToken.VALUE_NULL
                                                         ? null
                                                         : mStringParser.parse(parser);
                                break;
                            default:
                                // Skips a nested object or array under an unknown key, so the loop
                                // resumes at the next key. For {"x":[1,2],"shortDescription":"s"},
                                // the array is skipped up to its end and shortDescription becomes
                                // "s".
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException jce)
                    {
                        // Only JsonContractException is absorbed; IOException and
                        // JsonParseException still escape to the caller.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                                                                 field +
                                                                 " failed to parse when parsing Biography so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Returns whatever was collected, with absent Optionals for anything missing, null or
            // failed.
            return new Biography(instanceBuilder);
        }
    }
}
