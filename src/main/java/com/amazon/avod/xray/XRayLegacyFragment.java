/*
 * Models a legacy X-Ray fragment identified by a URL string on top of the base fragment fields,
 * and reads it from JSON as either a token stream or a tree. Each public parse method wraps a
 * matching parseInternal in a trace that is closed in a finally block. Both paths fill a Builder
 * with version, read as a FragmentVersion enum constant, and url, and log and continue past any
 * field whose value breaks the contract. After the loop they check that url and version were set
 * before constructing the fragment, whose constructor rejects a null url.
 */
package com.amazon.avod.xray;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A legacy X-Ray fragment referenced by URL
 */
public class XRayLegacyFragment
        extends XRayFragmentBase
{
    /**
     * URL of the fragment
     */
    public final String url;

    /**
     * Package-private; the base constructor reads its fields from the same Builder, and a null url
     * fails here with a NullPointerException from Preconditions.
     */
    XRayLegacyFragment(@Nonnull final XRayLegacyFragment.Builder builder) {
        super(builder);
        this.url = Preconditions.checkNotNull(builder.url, "Unexpected null field: url");
    }

    /**
     * Equality is determined by the following fields: {super}, url.
     */
    @Override
    public boolean equals(Object otherObj)
    {
        if (otherObj == this)
        {
            return true;
        }

        if (!(otherObj instanceof XRayLegacyFragment))
        {
            return false;
        }

        final XRayLegacyFragment other = (XRayLegacyFragment) otherObj;

        // Requires equal inherited fields and an equal url, and subclasses pass the instanceof
        // check above.
        return (super.equals(otherObj)
                && Objects.equal(this.url, other.url));
    }

    /**
     * Hash code is determined by the following fields: {super}, url.
     */
    @Override
    public int hashCode()
    {
        // Mixes the base hash with url's so that equal fragments hash alike.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                this.url });
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        // Only url is printed, so inherited fields do not appear in the output.
        helper.add("url", this.url);

        return helper.toString();
    }

    /**
     * Public fields let the parsers assign values directly, and url is the only field this
     * subclass adds.
     */
    public static class Builder
            extends XRayFragmentBase.Builder
    {
        public String url;
    }

    public static class Parser
            extends JacksonJsonParserBase<XRayLegacyFragment>
    {
        private final SimpleParsers.StringParser mStringParser;
        /**
         * Maps the version value to a FragmentVersion constant; unlike the int version in item
         * targets, a JSON null version here is simply left unset.
         */
        private final EnumParser<FragmentVersion> mFragmentVersionParser;

        public Parser(ObjectMapper mapper)
        {
            super(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mFragmentVersionParser = new EnumParser<>(FragmentVersion.class);
        }

        /**
         * Parses a {@link XRayLegacyFragment} from a {@link JsonParser}.
         *
         * @throws IOException Thrown if there is a general error while parsing the stream
         * @throws JsonParseException Thrown if the stream is malformed
         * @throws JsonContractException Thrown if the {@link JsonParser} does not conform to the
         * required contract (e.g. invalid or umet requirements of the resource json schema)
         */
        @Override
        public XRayLegacyFragment parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace token must be returned to endTrace, which the finally block does even when
            // parsing throws.
            final Object traceToken = proxy.beginTrace("XRayLegacyFragment:Parse");
            try
            {
                return this.parseInternal(jp);
            }
            finally
            {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Parses a {@link XRayLegacyFragment} from a {@link JsonNode}.
         *
         * @throws IOException Thrown if there is a general error while parsing the node
         * @throws JsonContractException Thrown if the {@link JsonNode} does not conform to the
         * required contract (e.g. invalid or umet requirements of the resource json schema)
         */
        @Override
        public XRayLegacyFragment parse(@Nonnull JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceToken = proxy.beginTrace("XRayLegacyFragment:ParseTree");
            try
            {
                return this.parseInternal(node);
            }
            finally
            {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private XRayLegacyFragment parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final XRayLegacyFragment.Builder builder = new XRayLegacyFragment.Builder();

            // The stream must be positioned on this object's START_OBJECT token when parse is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            String fieldName;
            while (JsonValidator.isInsideObject((token = jp.nextToken())))
            {
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                fieldName = jp.getCurrentName();
                // Moves from the field name to its value token, which the handler below reads.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();

                // A JsonContractException from one field is reported through the proxy, and
                // parsing continues with the next field.
                try {
                    switch (fieldName)
                    {
                        case "version":
                            // A null version is accepted in the loop and left null, so it is
                            // caught only by the required check after the loop.
                            builder.version = currentToken != JsonToken.VALUE_NULL ? this.mFragmentVersionParser.parse(jp) : null;
                            break;

                        case "url":
                            builder.url = currentToken != JsonToken.VALUE_NULL ? this.mStringParser.parse(jp) : null;
                            break;

                        default:
                            // skipChildren passes over an unknown nested object or array whole, so
                            // the next loop token is the following field name.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    // Catch JsonContractException so we don't stop parsing.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing XRayLegacyFragment so we may drop this from the response" +
                            " (if field was required). Will try to continue parsing.");
                }
            }

            // For {"url":null,"version":...}, url stays null in the loop and is reported by this
            // check rather than by the field handler.
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new XRayLegacyFragment(builder);
        }

        @Nonnull
        private XRayLegacyFragment parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // Non-object input is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(node, "XRayLegacyFragment");

            String fieldName;
            JsonNode fieldNode;
            final XRayLegacyFragment.Builder builder = new XRayLegacyFragment.Builder();

            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext())
            {
                fieldName = iterator.next();
                fieldNode = node.get(fieldName);

                try {
                    switch (fieldName)
                    {
                        case "version":
                            builder.version = !fieldNode.isNull() ? this.mFragmentVersionParser.parse(fieldNode) : null;
                            break;

                        case "url":
                            builder.url = !fieldNode.isNull() ? this.mStringParser.parse(fieldNode) : null;
                            break;

                        default:
                            // Unknown fields are ignored, and the tree needs no skipping.
                            break;
                    }
                } catch (JsonContractException jce) {
                    // Catch JsonContractException so we don't stop parsing.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing XRayLegacyFragment so we may drop this from the response" +
                            " (if field was required). Will try to continue parsing.");
                }
            }

            // These are the same required checks as the stream path, run once all fields have been
            // tried.
            JsonParsingUtils.checkNotNull(builder.url, this, "url");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new XRayLegacyFragment(builder);
        }
    }
}
