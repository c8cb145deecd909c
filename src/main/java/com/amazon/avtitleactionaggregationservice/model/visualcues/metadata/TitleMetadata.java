/*
 * Reads an optional list of MessageContext values under the key "accessMessaging" from a JSON
 * object, either from a streaming parser or from a tree node. Both public parse methods open a
 * trace, call the matching parseInternal, and close the trace in a finally block. parseInternal
 * fills a mutable Builder and passes it to the private constructor, which turns a null list into
 * an absent Optional. A list that fails to parse is reported and dropped instead of failing the
 * object, and other keys are skipped.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues.metadata;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Miscellaneous fields holding title metadata.
 */
public class TitleMetadata {

    /**
     * Absent when the key is missing, its value is JSON null, or the list parser threw
     * JsonContractException; otherwise it holds the whole parsed list.
     */
    public final Optional<ImmutableList<MessageContext>> accessMessaging;

    private TitleMetadata(final Builder builder) {
        // fromNullable maps a builder list left at null to absent.
        accessMessaging = Optional.fromNullable(builder.accessMessaging);
    }

    public static class Builder {
        public ImmutableList<MessageContext> accessMessaging;

    }

    public static class Parser extends JacksonJsonParserBase<TitleMetadata> {
        /**
         * Built once per Parser around a MessageContext.Parser using the same mapper, and reused
         * for every object this Parser reads.
         */
        private final ListParser<MessageContext> mAccessMessagingParser;

        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mAccessMessagingParser = ListParser.newParser(new MessageContext.Parser(mapper));
        }

        @Override
        @Nonnull
        public TitleMetadata parse(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the trace in finally keeps it closed even when parsing throws.
            final Object trace = proxy.beginTrace("TitleMetadata:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        @Nonnull
        public TitleMetadata parse(@Nonnull final JsonNode json)
                throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("TitleMetadata:ParseTree");
            try {
                return parseInternal(json);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Nonnull
        private TitleMetadata parseInternal(@Nonnull final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The current token must be the object's start; otherwise this fails before the
            // builder is used.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token = jp.nextToken();
            // The loop advances one token per pass and acts only on field names, stopping when
            // isInsideObject rejects the token.
            for (; JsonValidator.isInsideObject(token); token = jp.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Steps onto the value, so the list parser or skipChildren begins at the value
                // rather than at the key.
                jp.nextToken();
                final JsonToken fieldValToken = jp.getCurrentToken();
                final boolean isNullToken = fieldValToken == JsonToken.VALUE_NULL;

                // Catching only JsonContractException lets one bad list be reported while parsing
                // goes on; IOException still escapes to the caller.
                try {
                    switch (fieldName) {
                        case "accessMessaging":
                            // JSON null bypasses the list parser and leaves the field absent; a
                            // repeated key replaces the earlier list.
                            builder.accessMessaging = isNullToken ? null : mAccessMessagingParser.parse(jp);
                            break;
                        default:
                            // Skipping an unknown key's whole subtree stops the loop from reading
                            // nested field names as this object's own.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // Log and skip fields
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TitleMetadata"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TitleMetadata(builder);
        }

        @Nonnull
        private TitleMetadata parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Rejects a non-object node before any field is examined.
            JsonParsingUtils.throwIfNotObject(jsonNode, "TitleMetadata");

            final Builder builder = new Builder();

            for (final Iterator<String> it = jsonNode.fieldNames();
                 it.hasNext(); /* judiciously left blank */) {
                final String fieldName = it.next();
                // Non-null, because the name comes from this node's own field iterator.
                final JsonNode fieldVal = jsonNode.get(fieldName);
                final boolean isNullToken = fieldVal.isNull();

                try {
                    switch (fieldName) {
                        case "accessMessaging":
                            builder.accessMessaging = isNullToken ? null : mAccessMessagingParser.parse(fieldVal);
                            break;
                        default:
                            // Keys other than "accessMessaging" are ignored.
                            break;
                    }
                } catch (JsonContractException e) {
                    // Log and skip fields
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing TitleMetadata"
                            + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new TitleMetadata(builder);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TitleMetadata)) {
            return false;
        }
        final TitleMetadata o = (TitleMetadata) obj;
        // Equality rests on the single Optional, so two instances with absent lists are equal.
        return Objects.equal(accessMessaging, o.accessMessaging);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, keeping hash and equality consistent.
        return Arrays.hashCode(new Object[]{accessMessaging});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("accessMessaging", accessMessaging);
        return helper.toString();
    }
}
