/*
 * Reads a biography, made of an optional short description and an optional see-more Action, from a
 * streaming JsonParser or a JsonNode tree. Both parse methods open a named trace and delegate to a
 * parseInternal that fills a public-field Builder. That builder is passed straight to the
 * package-private constructor, which wraps each value in a Guava Optional. No field is required,
 * so a field that is missing, null or fails to parse simply ends up absent.
 */
package com.amazon.atv.xrayv2;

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

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Represents the data of a biography: a short description and a see-more action
 */
public class Biography {
    /**
     * Compares the two Optionals, so two biographies whose fields are both absent are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Biography)) {
            return false;
        }
        final Biography cast = (Biography) obj;
        return
            Objects.equal(shortDescription, cast.shortDescription) &&
            Objects.equal(seeMore, cast.seeMore);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal biographies get equal hashes.
        return Arrays.hashCode(new Object[] {shortDescription, seeMore});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("shortDescription", shortDescription);
        helper.add("seeMore", seeMore);
        return helper.toString();
    }

    /**
     * Absent when the JSON omitted the key, sent null, or the value failed to parse.
     */
    @Nonnull
    public final Optional<String> shortDescription;

    @Nonnull
    public final Optional<Action> seeMore;

    /**
     * fromNullable turns the builder's null fields into Optional.absent(), so neither public field
     * is ever null.
     */
    Biography(@Nonnull final Builder builder) {
        this.shortDescription = Optional.fromNullable(builder.shortDescription);
        this.seeMore = Optional.fromNullable(builder.seeMore);
    }

    /**
     * A helper class to deserialize {@link Biography} objects
     */
    @NotThreadSafe
    public static class Parser extends JacksonJsonParserBase<Biography> {
        /**
         * Reused for every "seeMore" value this Parser reads.
         */
        private final Action.Parser mActionParser;

        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mActionParser = new Action.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Precondition: the stream must be on the biography's START_OBJECT, which checkEqual
         * enforces before the loop.
         */
        private Biography parseInternal(final JsonParser parser) throws IOException, JsonParseException,
                        JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            // Each pass handles one field name. Nested parsers leave the stream on their value's
            // last token, so nextToken then reaches the next name or the object's end.
            for (JsonToken jt = parser.nextToken(); JsonValidator.isInsideObject(jt); jt = parser.nextToken()) {
                if (jt == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Steps from the name onto its value so the null test and the value parsers
                    // see the value's first token.
                    parser.nextToken();
                    final JsonToken nextToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "shortDescription":
                                // An explicit null clears the field, and a repeated key is
                                // assigned again, so the last occurrence wins and a trailing null
                                // leaves it absent.
                                if (nextToken != JsonToken.VALUE_NULL) {
                                    builder.shortDescription = mStringParser.parse(parser);
                                } else {
                                    builder.shortDescription = null;
                                }
                                break;
                            case "seeMore":
                                if (nextToken != JsonToken.VALUE_NULL) {
                                    builder.seeMore = mActionParser.parse(parser);
                                } else {
                                    builder.seeMore = null;
                                }
                                break;
                            default:
                                // Jumps over an unknown nested object or array; on a scalar it
                                // does nothing, keeping the stream aligned.
                                parser.skipChildren();
                        }
                    } catch (final JsonContractException e) {
                        // A field failed to parse: report it and continue with the next field.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            e,
                            fieldName + " failed to parse when parsing Biography so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                    }
                }
            }
            // There are no required-field checks, so even {} yields a Biography with both fields
            // absent. The Builder has no build method, so the constructor is called directly.
            return new Biography(builder);
        }

        @CheckForNull
        @Override
        public Biography parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in finally, so the trace closes even if parsing throws; the handle may
            // be null and is passed through anyway.
            @Nullable
            final Object handle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Biography:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(handle);
            }
        }

        @CheckForNull
        @Override
        public Biography parse(final JsonNode node) throws IOException, JsonContractException {
            @Nullable
            final Object handle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Biography:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(handle);
            }
        }

        private Biography parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            // A non-object node is rejected before any builder work starts.
            JsonParsingUtils.throwIfNotObject(node, "Biography");
            final Builder builder = new Builder();
            for (final Iterator<String> it = node.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode nextNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "shortDescription":
                            if (!nextNode.isNull()) {
                                builder.shortDescription = mStringParser.parse(nextNode);
                            } else {
                                builder.shortDescription = null;
                            }
                            break;
                        case "seeMore":
                            if (!nextNode.isNull()) {
                                builder.seeMore = mActionParser.parse(nextNode);
                            } else {
                                builder.seeMore = null;
                            }
                            break;
                        // Unknown names need no skipping in a tree.
                        default:
                            // do nothing
                    }
                } catch (final JsonContractException e) {
                    /* A field failed to parse: report it and continue with the next field.
                     */
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                        e,
                        fieldName + " failed to parse when parsing Biography so we may drop this from the response (if field was required). " +
                        "Will try to continue parsing.");
                }
            }
            // As in the streaming path, the result always holds both fields, absent where nothing
            // usable was read.
            return new Biography(builder);
        }
    }

    /**
     * Builder for {@link Biography}
     */
    @NotThreadSafe
    public static class Builder {
        /**
         * Public and mutable; null until set, and the constructor turns any null that remains into
         * an absent Optional.
         */
        public String shortDescription;

        public Action seeMore;
    }
}
