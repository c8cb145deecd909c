/*
 * Models an error (a code and a message) returned by the PlaybackResourceServiceV2 service, parses
 * it from a Jackson tree or a token stream, and converts it to a PRSException. Both parser paths
 * fill a Builder with the "code" and "message" strings, ignore other keys, and report a field that
 * throws JsonContractException through ServiceTypesProxy instead of aborting. Unlike the other
 * response parsers here, neither path reads a "result" object.
 */
package com.amazon.avod.playbackresourcev2;

import android.annotation.SuppressLint;

import com.amazon.atvplaybackresource.PRSException;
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
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import java.io.IOException;
import java.util.Iterator;

/**
 * An Error describing an Error from the PlaybackResourceServiceV2 service.
 */
public class Prsv2Error {
    /**
     * Absent when the key was missing, JSON null, or failed to parse.
     */
    public final Optional<String> mCode;
    public final Optional<String> mMessage;

    /**
     * Public, unlike PlaybackSettings, so callers can build an error directly; null builder fields
     * become absent.
     */
    public Prsv2Error(final Builder builder) {
        mCode = Optional.fromNullable(builder.mCode);
        mMessage = Optional.fromNullable(builder.mMessage);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("code", mCode)
                .add("message", mMessage)
                .toString();
    }

    /**
     * Absent code or message becomes null on the PRSException builder; a null prsv2Error throws
     * NullPointerException at the first field access.
     */
    @SuppressLint("VisibleForTests")
    @Nonnull
    public static PRSException transformToPRSException(final Prsv2Error prsv2Error) {
        final PRSException.Builder builder = new PRSException.Builder();
        builder.errorCode = prsv2Error.mCode.orNull();
        builder.message = prsv2Error.mMessage.orNull();
        return new PRSException(builder);
    }

    /**
     * Helper class that transiently stores Error's setting and other attributes for the purpose of
     * incrementally constructing a Prsv2Error instance.
     */
    public static class Builder {
        public String mCode;
        public String mMessage;
    }

    /**
     * Parses data from a JSON string into an instance of Error.
     */
    public static class Parser extends PlaybackResourcesParserBase<Prsv2Error> {
        /**
         * Both fields are strings, so one shared string parser serves them.
         */
        @Nonnull
        private final SimpleParsers.StringParser mStringParser;

        /**
         * Creates a new instance that will parse data from JSON strings into Prsv2Error instances.
         *
         * @param objectMapper - the object mapper to use to parse inner nested types from
         */
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            // The mapper goes only to the base parser, since no nested object types are parsed
            // here.
            super(objectMapper, Prsv2Error.class);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public Prsv2Error parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a non-object node before reading fields.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Prsv2Error");

            final Builder builder = new Builder();

            // Last write wins if the same key is reached twice; unknown keys fall through to
            // default.
            for (final Iterator<String> fieldNamesIter = jsonNode.fieldNames(); fieldNamesIter.hasNext();) {
                final String fieldName = fieldNamesIter.next();
                final JsonNode fieldValue = jsonNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case CODE_FIELD_NAME:
                            // JSON null stores null rather than calling the string parser.
                            builder.mCode = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        case MESSAGE_FIELD_NAME:
                            builder.mMessage = fieldValue.isNull() ? null : mStringParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jsonx) {
                    // A failing field keeps its earlier value (null by default) and parsing
                    // carries on; IOException is not caught.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonx, fieldName + " failed to parse when parsing Prsv2Error so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            return new Prsv2Error(builder);
        }

        @Override
        public Prsv2Error parseInternal(@Nonnull final JsonParser jsonParser) throws IOException {
            // A fresh builder each call, since there is no "result" recursion to share one.
            final Builder builder = new Builder();
            // The parser must already sit on this object's START_OBJECT.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Loops until JsonValidator.isInsideObject says the object has ended, acting only on
            // field-name tokens.
            for (JsonToken nextToken = jsonParser.nextToken(); JsonValidator.isInsideObject(nextToken); nextToken = jsonParser.nextToken()) {
                if (nextToken == JsonToken.FIELD_NAME) {
                    final String fieldName = jsonParser.getCurrentName();
                    // Advances to the value token before the null test and parsing.
                    jsonParser.nextToken();
                    final JsonToken fieldValueToken = jsonParser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case CODE_FIELD_NAME:
                                builder.mCode = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
                                break;
                            case MESSAGE_FIELD_NAME:
                                builder.mMessage = (fieldValueToken == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jsonParser);
                                break;
                            default:
                                // Skips an unknown object or array whole so the loop picks up at
                                // the next field.
                                jsonParser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jsonx) {
                        // Same per-field recovery as the tree path.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jsonx, fieldName + " failed to parse when parsing Prsv2Error so we may drop this from the response (if field was required). "
                                + "Will try to continue parsing.");
                    }
                }
            }
            // Either field may be absent, for example for an empty object.
            return new Prsv2Error(builder);
        }

        // PRS Field names for parser
        private static final String CODE_FIELD_NAME = "code";
        /**
         * Case-sensitive JSON keys used as switch labels.
         */
        private static final String MESSAGE_FIELD_NAME = "message";
    }
}
