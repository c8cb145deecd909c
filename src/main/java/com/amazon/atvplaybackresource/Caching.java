/*
 * Holds a single optional cache lifetime in milliseconds and reads it from JSON. The nested Parser
 * takes either a streaming JsonParser or a JsonNode tree, stores the timeToLiveMillis value in a
 * mutable Builder, and the private constructor wraps it with Optional.fromNullable. A missing key,
 * a JSON null or a value that the long parser rejects with JsonContractException all leave the
 * field absent, while other keys are ignored or skipped.
 */
package com.amazon.atvplaybackresource;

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

public class Caching
{
    public final Optional<Long> timeToLiveMillis;

    /**
     * Reads the Builder once and turns null into Optional.absent(), so {"timeToLiveMillis":60000}
     * yields Optional.of(60000L) and {} yields an absent value.
     */
    private Caching(@Nonnull Builder builder)
    {
        timeToLiveMillis = Optional.fromNullable(builder.timeToLiveMillis);
    }

    /**
     * Staging holder filled by the parser; the boxed Long lets null mean that no value was read.
     */
    public static class Builder
    {
        public Long timeToLiveMillis;
    }    

    public static class Parser extends JacksonJsonParserBase<Caching>
    {
        private final SimpleParsers.LongParser mlongTargetParser;

        public Parser(@Nonnull ObjectMapper mapper)
        {
            super(mapper);
            mlongTargetParser = SimpleParsers.LongParser.INSTANCE;
        }

        /**
         * Traced under Caching:Parse; endTrace runs in the finally block, so the trace closes even
         * when parsing throws.
         */
        @Override
        @Nonnull
        public Caching parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("Caching:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        @Nonnull
        public Caching parse(@Nonnull final JsonNode root) throws IOException, JsonContractException
        {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("Caching:ParseTree");
            try
            {
                return parseInternal(root);
            }
            finally
            {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Nonnull
        private Caching parseInternal(@Nonnull final JsonNode root) throws IOException, JsonContractException
        {
            // A non-object root fails the whole parse here, outside the per-field try block.
            JsonParsingUtils.throwIfNotObject(root, "Caching");

            final Builder builder = new Builder();

            Iterator<String> itr = root.fieldNames();
            while (itr.hasNext()) {
                String fieldName = itr.next();
                JsonNode node = root.get(fieldName);
                final Object fieldToken;
                try {
                    switch (fieldName) {
                        case "timeToLiveMillis":
                            fieldToken = "timeToLiveMillis";
                        break;
                        default:
                            fieldToken = null;
                            break;
                    }

                    // Only timeToLiveMillis has a case; any other key gives the token default,
                    // which matches nothing and is ignored.
                    switch (fieldToken == null ? "default" : fieldToken.toString()) {
                        case "timeToLiveMillis":
                                // A JSON null skips the long parser and leaves the field null,
                                // which the constructor turns into an absent Optional.
                                builder.timeToLiveMillis = (Long)  ((node.isNull()) ? null : mlongTargetParser.parse(node));
                    }
                } catch (final JsonContractException jce) {
                    // A JsonContractException from the long parser is reported through
                    // ServiceTypesProxy and swallowed, so the field stays absent and a Caching is
                    // still built; IOException is not caught and still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Caching so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new Caching(builder);
        }

        @Nonnull
        private Caching parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final Builder builder = new Builder();

            // The caller must leave jp on this object's START_OBJECT token; the loop then walks
            // field-name tokens until isInsideObject rejects the token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            for (JsonToken token = jp.nextToken(); JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Moves onto the value so the VALUE_NULL check and the long parser both see
                    // the value token, not the name.
                    jp.nextToken();

                    JsonToken currentToken = jp.getCurrentToken();
                    final Object fieldToken;

                    try {
                        switch (fieldName) {
                            case "timeToLiveMillis":
                                fieldToken = "timeToLiveMillis";
                            break;
                            default:
                                fieldToken = null;
                                break;
                        }

                        switch (fieldToken == null ? "default" : fieldToken.toString()) {
                            case "timeToLiveMillis":
                                    builder.timeToLiveMillis = (Long)  ((currentToken == JsonToken.VALUE_NULL) ? null : mlongTargetParser.parse(jp));
                            break;
                            // skipChildren jumps over the nested object or array of an unknown key
                            // and does nothing for a scalar, so the next nextToken lands on the
                            // following field name or the closing brace;
                            // {"a":[1,2],"timeToLiveMillis":5} skips the array and stores 5L.
                            default:
                                jp.skipChildren();
                                break;
                        }


                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing Caching so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
             }

            return new Caching(builder);
        }

    }

    /**
     * Equal only to another Caching whose Optional holds an equal value or is absent as well;
     * hashCode below hashes the same single field, so the two stay consistent.
     */
    @Override
    public boolean equals(final Object other)
    {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Caching)) {
            return false;
        }
        final Caching obj = (Caching) other;
        if (!Objects.equal(this.timeToLiveMillis, obj.timeToLiveMillis)) { return false; }
        return true;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {
            this.timeToLiveMillis
        });
    }

    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("timeToLiveMillis", timeToLiveMillis);
        return helper.toString();
    }

}
