/*
 * Holds a response made of an optional list of AuditPingV2 entries and an optional Prsv2Error,
 * read from JSON as a tree or as a stream. The Parser hands each list element to
 * AuditPingV2.Parser through a ListParser and the error object to Prsv2Error.Parser. It collects
 * the results in a mutable Builder before the constructor wraps each null in an absent Optional.
 * The streaming path also accepts the same fields nested inside a "result" object, recursing with
 * one shared builder so outer and nested fields merge into a single response.
 */
package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import java.io.IOException;
import java.util.Iterator;

public class AuditPingsResponseV2
{

    /**
     * Absent when the key was missing, null, or failed to parse as a list.
     */
    public final Optional<ImmutableList<AuditPingV2>> mAuditPings;
    public final Optional<Prsv2Error> mError;

    public AuditPingsResponseV2(@Nonnull final Builder builder)
    {
        Preconditions.checkNotNull(builder, "builder");

        this.mAuditPings = Optional.fromNullable(builder.mAuditPings);
        this.mError = Optional.fromNullable(builder.mError);
    }

    @Override
    public String toString()
    {
        final ToStringHelper stringHelper = MoreObjects.toStringHelper(this);

        stringHelper.add("auditPings", mAuditPings);
        stringHelper.add("error", mError);

        return stringHelper.toString();
    }

    public static class Builder
    {
        public ImmutableList<AuditPingV2> mAuditPings;
        public Prsv2Error mError;
    }

    public static class Parser extends PlaybackResourcesParserBase<AuditPingsResponseV2>
    {
        private final ListParser<AuditPingV2> mAuditPingsListParser;
        private final Prsv2Error.Parser mErrorParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper, AuditPingsResponseV2.class);
            // Each array element is handed to an AuditPingV2 parser built on the same object
            // mapper.
            this.mAuditPingsListParser = ListParser.newParser(new AuditPingV2.Parser(objectMapper));
            this.mErrorParser = new Prsv2Error.Parser(objectMapper);
        }

        @Nonnull
        @Override
        public AuditPingsResponseV2 parseInternal(@Nonnull final JsonNode readTree) throws IOException, JsonContractException
        {
            // Fails the whole parse for a non-object tree; only per-field failures below are
            // caught.
            JsonParsingUtils.throwIfNotObject(readTree, "AuditPingsResponseV2");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNamesIter = readTree.fieldNames(); fieldNamesIter.hasNext();)
            {
                final String fieldName = fieldNamesIter.next();
                final JsonNode node = readTree.get(fieldName);
                try
                {
                    // The tree path has no "result" case, so a wrapped payload falls to the
                    // default branch and its contents are not read here.
                    switch (fieldName)
                    {
                        case "auditPings":
                        {
                            builder.mAuditPings = node.isNull() ? null : mAuditPingsListParser.parse(node);
                            break;
                        }
                        case "error":
                        {
                            builder.mError = node.isNull() ? null : mErrorParser.parse(node);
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
                    // The failing field stays null and becomes absent; the remaining fields are
                    // still parsed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName
                        + " failed to parse when parsing AuditPingsResponseV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AuditPingsResponseV2(builder);
        }

        @Override
        public AuditPingsResponseV2 parseInternal(@Nonnull JsonParser parser) throws IOException
        {
            // Starts the recursive parse with a fresh builder that the whole object, including any
            // nested "result", writes into.
            return parseInternal(parser, new AuditPingsResponseV2.Builder());
        }

        /**
         * Reads one object's fields into the given builder; only the outermost call's return value
         * is used, since nested calls share and mutate the same builder.
         */
        public AuditPingsResponseV2 parseInternal(@Nonnull JsonParser parser, @Nonnull final AuditPingsResponseV2.Builder builder) throws IOException
        {
            // Both the top-level call and each recursive call for "result" start on an opening
            // brace, because the caller has already advanced onto the value token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try
                {
                    switch (fieldName)
                    {
                        // The recursion consumes tokens up to the nested object's end, so the next
                        // loop step continues with the outer object's next field. Fields are
                        // assigned in document order, so for
                        // {"error":{...},"result":{"error":{...}}} the nested error overwrites the
                        // outer one.
                        case "result":
                        {
                            // Fields wrapped in a nested "result" object go into the same builder
                            parseInternal(parser, builder);
                            break;
                        }
                        case "auditPings":
                        {
                            builder.mAuditPings = currentToken == JsonToken.VALUE_NULL ? null : mAuditPingsListParser.parse(parser);
                            break;
                        }
                        case "error":
                        {
                            builder.mError = currentToken == JsonToken.VALUE_NULL ? null : mErrorParser.parse(parser);
                            break;
                        }
                        default:
                        {
                            // Skips nested structures of unknown fields so the outer loop stays
                            // aligned on field names.
                            parser.skipChildren();
                            break;
                        }
                    }
                }
                catch (final JsonContractException ex)
                {
                    // A failed field stays null and becomes absent, while the loop goes on reading
                    // the remaining fields.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName
                            + " failed to parse when parsing AuditPingsResponseV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new AuditPingsResponseV2(builder);
        }
    }
}
