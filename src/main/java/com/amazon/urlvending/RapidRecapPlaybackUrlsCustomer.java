/*
 * Holds customer context as four optional strings: preferred language, identity context, ip and
 * geo token. Parser builds it from JSON through either a JsonNode tree or a streaming JsonParser;
 * both routes fill a Builder and pass it to the private constructor. Every field is read by the
 * same shared string parser, including ip, which has its own field name that points to that same
 * instance. A field that breaks its contract is logged and left out, while the other fields are
 * still parsed.
 */
package com.amazon.urlvending;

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
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * <p>contains information relating to the customer. contains identity context and preferred language.
 * </p>
 */
public class RapidRecapPlaybackUrlsCustomer
{
    /**
     * <p>The customer's preferred language.
     * </p>
     */
    public final Optional<String> preferredLanguage;

    /**
     * <p>The identity context.
     * </p>
     */
    public final Optional<String> identityContext;

    /**
     * <p>The ip.
     * </p>
     */
    public final Optional<String> ip;

    /**
     * <p>The geoToken.
     * </p>
     */
    public final Optional<String> geoToken;

    /**
     * Wraps each Builder value with Optional.fromNullable. For example, a Builder with only
     * preferredLanguage = "en-US" yields that value present and the other three fields absent.
     */
    private RapidRecapPlaybackUrlsCustomer(@Nonnull final Builder builder)
    {
        this.preferredLanguage = Optional.fromNullable(builder.preferredLanguage);
        this.identityContext = Optional.fromNullable(builder.identityContext);
        this.ip = Optional.fromNullable(builder.ip);
        this.geoToken = Optional.fromNullable(builder.geoToken);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof RapidRecapPlaybackUrlsCustomer))
        {
            return false;
        }
        final RapidRecapPlaybackUrlsCustomer lhs = (RapidRecapPlaybackUrlsCustomer) o;
        // Chained conditionals act as a logical AND over the four fields in declaration order. The
        // first mismatch decides the result, and the remaining fields are not compared.
        return !Objects.equal(this.preferredLanguage, lhs.preferredLanguage) ? false :
            !Objects.equal(this.identityContext, lhs.identityContext) ? false :
            !Objects.equal(this.ip, lhs.ip) ? false :
            Objects.equal(this.geoToken, lhs.geoToken);
    }

    @Override
    public int hashCode()
    {
        // Covers the same four fields as equals, so the equals/hashCode contract holds only while
        // both methods list the same set.
        final Object[] values = { this.preferredLanguage, this.identityContext, this.ip, this.geoToken };
        return Arrays.hashCode(values);
    }

    @Override
    public String toString()
    {
        // All four values, ip and geoToken included, go into the output exactly as held.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("preferredLanguage", this.preferredLanguage);
        helper.add("identityContext", this.identityContext);
        helper.add("ip", this.ip);
        helper.add("geoToken", this.geoToken);
        return helper.toString();
    }

    /**
     * Parser for {@link RapidRecapPlaybackUrlsCustomer}
     */
    public static class Parser extends JacksonJsonParserBase<RapidRecapPlaybackUrlsCustomer> {
        
        /**
         * The string parser is a shared singleton, so building many Parser instances does not
         * create new string parsers.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final SimpleParsers.StringParser mIpAddressParser;

        /**
         * Create a new Parser
         * 
         * @param objectMapper ObjectMapper from jackson lib
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            // ip is read by the very same StringParser instance as the other fields, so it gets no
            // extra format checking here. To parse ip differently, give this field a different
            // parser.
            mIpAddressParser = mStringParser;
        }
        
        @Override
        @Nonnull
        public RapidRecapPlaybackUrlsCustomer parse(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace in the finally block closes this trace on both normal return and exception.
            final Object traceObject = serviceTypesProxy.beginTrace("RapidRecapPlaybackUrlsCustomer:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        @Override
        @Nonnull
        public RapidRecapPlaybackUrlsCustomer parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException 
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The streaming path is traced the same way, under a separate label.
            final Object traceObject = serviceTypesProxy.beginTrace("RapidRecapPlaybackUrlsCustomer:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                serviceTypesProxy.endTrace(traceObject);
            }
        }

        private RapidRecapPlaybackUrlsCustomer parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // This check runs outside any per-field catch, so a failure here reaches the caller
            // instead of being logged and skipped.
            JsonParsingUtils.throwIfNotObject(node, "RapidRecapPlaybackUrlsCustomer");

            final Builder builder = new RapidRecapPlaybackUrlsCustomer.Builder();

            // Field order in the input does not matter, because each name maps to its own Builder
            // field. Names other than the four handled here are left untouched.
            for (final Iterator<String> it = node.fieldNames(); it.hasNext(); )
            {
                final String fieldName = it.next();
                final JsonNode fv = node.get(fieldName);

                // Only a JsonContractException from this one field is caught. The field stays at
                // its previous value, usually null, which later shows up as absent.
                try
                {
                    switch (fieldName)
                    {
                    case "geoToken":
                        // A JSON null skips the parser and stores null directly. For {"geoToken":
                        // null} the result has geoToken absent.
                        builder.geoToken = fv.isNull() ? null : mStringParser.parse(fv);
                        break;
                    case "identityContext":
                        builder.identityContext = fv.isNull() ? null : mStringParser.parse(fv);
                        break;
                    case "ip":
                        builder.ip = fv.isNull() ? null : mIpAddressParser.parse(fv);
                        break;
                    case "preferredLanguage":
                        builder.preferredLanguage = fv.isNull() ? null : mStringParser.parse(fv);
                        break;
                    default:
                        break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // Log a non-fatal exception string, and keep going.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing RapidRecapPlaybackUrlsCustomer so we may drop this from the response (if field was required)." +
                            " Will try to continue parsing.");
                }
            }

            return new RapidRecapPlaybackUrlsCustomer(builder);
        }
        
        private RapidRecapPlaybackUrlsCustomer parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new RapidRecapPlaybackUrlsCustomer.Builder();

            // Parsing starts from the current token, not the next one, so the caller must have
            // advanced the parser onto START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Runs until isInsideObject rejects a token. Any token that is not a field name is
            // passed over before the next field is handled.
            for (JsonToken t = parser.nextToken(); JsonValidator.isInsideObject(t); t = parser.nextToken())
            {
                if (t != JsonToken.FIELD_NAME)
                {
                    // We aren't at the begining of a new value yet so skip.
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Advances from the name to its value; the cases below branch on this value token,
                // nt.
                parser.nextToken();
                final JsonToken nt = parser.getCurrentToken();
                try
                {
                    switch (fieldName)
                    {
                    case "geoToken":
                        // A repeated field name overwrites the earlier value, so the last
                        // occurrence wins, even when that occurrence is null.
                        builder.geoToken = nt == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        break;
                    case "identityContext":
                        builder.identityContext = nt == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        break;
                    case "ip":
                        builder.ip = nt == JsonToken.VALUE_NULL ? null : mIpAddressParser.parse(parser);
                        break;
                    case "preferredLanguage":
                        builder.preferredLanguage = nt == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                        break;
                    default:
                        // For an unknown field holding a nested object or array, skipChildren
                        // consumes the whole structure so the loop resumes at the next sibling
                        // field. Scalars need nothing, because the next token already follows
                        // them.
                        parser.skipChildren();
                        break;
                    }
                }
                catch (final JsonContractException e)
                {
                    // Log a non-fatal exception string, and keep going.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            fieldName + " failed to parse when parsing RapidRecapPlaybackUrlsCustomer so we may drop this from the response (if field was required)." +
                            " Will try to continue parsing.");
                }
            }
            return new RapidRecapPlaybackUrlsCustomer(builder);
        }
    }

    /** An utility class for constructing RapidRecapPlaybackUrlsCustomer objects. */
    public static class Builder
    {
        /**
         * Public and mutable for use by Parser. Any field left null becomes Optional.absent() in
         * the built instance.
         */
        public String preferredLanguage;

        public String identityContext;

        public String ip;

        public String geoToken;
    }
}
