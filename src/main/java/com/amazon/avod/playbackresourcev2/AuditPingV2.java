/*
 * Holds two optional strings, adReportingAgency and url, read from a JSON object either as a
 * parsed tree or from a streaming parser. Both parse paths fill a mutable Builder field by field
 * and then hand it to the constructor, which turns each null field into an absent Optional. A
 * field that is missing, holds JSON null, or fails to parse ends up absent. A parse failure is
 * reported and parsing moves on to the next field, so it does not fail the whole object.
 * Unrecognised field names are ignored.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import java.io.IOException;
import java.util.Iterator;

public class AuditPingV2
{
    /**
     * Absent when the JSON had no such key, had an explicit null, or its value failed to parse.
     */
    public final Optional<String> mAdReportingAgency;
    public final Optional<String> mUrl;

    public AuditPingV2(@Nonnull final AuditPingV2.Builder builder)
    {
        this.mAdReportingAgency = Optional.fromNullable(builder.mAdReportingAgency);
        this.mUrl = Optional.fromNullable(builder.mUrl);
    }

    @Override
    public String toString()
    {
        final ToStringHelper stringHelper = MoreObjects.toStringHelper(this);

        stringHelper.add("adReportingAgency", mAdReportingAgency);
        stringHelper.add("url", mUrl);

        return stringHelper.toString();
    }

    /**
     * Mutable scratch holder filled by the Parser; fields left null become absent in the built
     * object.
     */
    public static class Builder
    {
        public String mAdReportingAgency;
        public String mUrl;
    }

    public static class Parser extends PlaybackResourcesParserBase<AuditPingV2>
    {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper, AuditPingV2.class);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public AuditPingV2 parseInternal(@Nonnull final JsonNode readTree) throws IOException, JsonContractException
        {
            // Runs outside the per-field try, so a non-object tree fails the whole parse instead
            // of being logged and skipped.
            JsonParsingUtils.throwIfNotObject(readTree, "AuditPing");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNamesIter = readTree.fieldNames(); fieldNamesIter.hasNext();)
            {
                final String fieldName = fieldNamesIter.next();
                final JsonNode node = readTree.get(fieldName);
                try
                {
                    switch (fieldName)
                    {
                        case "adReportingAgency":
                        {
                            // An explicit JSON null is stored as null, so it becomes absent
                            // without the string parser being called.
                            builder.mAdReportingAgency = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        }
                        case "url":
                        {
                            builder.mUrl = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
                catch (final JsonContractException ex)
                {
                    // Only the failing field is lost: it stays null in the builder and the loop
                    // continues with the next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName
                        + " failed to parse when parsing AuditPing so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AuditPingV2(builder);
        }

        @Nonnull
        @Override
        public AuditPingV2 parseInternal(@Nonnull final JsonParser parser) throws IOException
        {
            final AuditPingV2.Builder builder = new AuditPingV2.Builder();
            // The stream must already be positioned on the object's opening brace; the loop below
            // consumes tokens up to the matching end.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value so the null check and the string parser
                // see the value token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try
                {
                    switch (fieldName)
                    {
                        case "adReportingAgency":
                        {
                            builder.mAdReportingAgency = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        }
                        case "url":
                        {
                            // With duplicate keys in the stream, each occurrence overwrites the
                            // previous one, so the last value wins.
                            builder.mUrl = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        }
                        default:
                        {
                            // Skips the whole nested object or array of an unknown field so the
                            // next loop step lands on the next field name; for a scalar value
                            // there is nothing to skip.
                            parser.skipChildren();
                            break;
                        }
                    }
                }
                catch (final JsonContractException ex)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName
                        + " failed to parse when parsing AuditPing so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AuditPingV2(builder);
        }
    }
}
