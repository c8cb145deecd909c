/*
 * Reads a response that may carry a playReadyLicense object, a widevineLicense object, and
 * top-level message and code strings, from a JSON tree or a stream. Both parse paths fill a
 * mutable Builder. The constructor then wraps each license in an Optional and folds the loose
 * message and code strings into one Prsv2Error. License objects go to their own parsers and the
 * strings to a shared string parser. A field that is null, missing or fails to parse leaves its
 * builder slot null, and unknown fields are ignored.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import java.io.IOException;
import java.util.Iterator;

/**
 * This class is a POJO representation of the PRSv2 DRM License response model.
 */
public class DrmLicenseResourcesResponse
{
    /**
     * Absent unless the response carried a non-null playReadyLicense that parsed.
     */
    public final Optional<PlayReadyLicenseV2> mPlayReadyLicense;
    public final Optional<WidevineLicenseV2> mWidevineLicense;
    /**
     * Built in the constructor from the message and code fields rather than parsed from a nested
     * error object.
     */
    public final Optional<Prsv2Error> mError;

    public DrmLicenseResourcesResponse(@Nonnull final Builder builder)
    {
        // Rejects a null builder before any field is read.
        Preconditions.checkNotNull(builder, "builder");
        this.mPlayReadyLicense = Optional.fromNullable(builder.mPlayReadyLicenseV2);
        this.mWidevineLicense = Optional.fromNullable(builder.mWidevineLicense);

        // An error is present when either a message or a code was parsed
        if (builder.mMessage == null && builder.mCode == null)
        {
            mError = Optional.absent();
        }
        else
        {
            // Either part may still be null: {"code":"X"} with no message gives an error whose
            // code is X and whose message is null.
            final Prsv2Error.Builder errorBuilder = new Prsv2Error.Builder();
            errorBuilder.mCode = builder.mCode;
            errorBuilder.mMessage = builder.mMessage;
            this.mError = Optional.of(new Prsv2Error(errorBuilder));
        }
    }


    /**
     * Filled by the Parser; the two error strings are kept separately and only combined into a
     * Prsv2Error by the constructor.
     */
    public static class Builder
    {
        // Error fields
        public String mMessage;
        public String mCode;
    
    
        public PlayReadyLicenseV2 mPlayReadyLicenseV2;
        public WidevineLicenseV2 mWidevineLicense;
    }

    public static class Parser extends PlaybackResourcesParserBase<DrmLicenseResourcesResponse>
    {
        /**
         * The nested license parsers share the caller's object mapper.
         */
        private final PlayReadyLicenseV2.Parser mPlayReadyLicenseParser;
        private final WidevineLicenseV2.Parser mWidevineLicenseResourceParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper)
        {
            super(objectMapper, DrmLicenseResourcesResponse.class);
            this.mPlayReadyLicenseParser = new PlayReadyLicenseV2.Parser(objectMapper);
            this.mWidevineLicenseResourceParser = new WidevineLicenseV2.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Nonnull
        @Override
        public DrmLicenseResourcesResponse parseInternal(@Nonnull final JsonNode readTree) throws IOException, JsonContractException
        {
            // A non-object tree fails the whole parse; it is not caught below.
            JsonParsingUtils.throwIfNotObject(readTree, "DrmLicenseResourcesResponse");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNamesIter = readTree.fieldNames(); fieldNamesIter.hasNext();)
            {
                final String fieldName = fieldNamesIter.next();
                final JsonNode node = readTree.get(fieldName);
                try
                {
                    // Keys are matched exactly, so differently cased names fall through to the
                    // default branch and are ignored.
                    switch (fieldName)
                    {
                        case "playReadyLicense":
                        {
                            builder.mPlayReadyLicenseV2 = node.isNull() ? null : mPlayReadyLicenseParser.parse(node);
                            break;
                        }
                        case "widevineLicense":
                        {
                            builder.mWidevineLicense = node.isNull() ? null : mWidevineLicenseResourceParser.parse(node);
                            break;
                        }
                        case "message":
                        {
                            // An explicit null leaves the message unset, so an error appears only
                            // if code is non-null.
                            builder.mMessage = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        }
                        case "code":
                        {
                            builder.mCode = node.isNull() ? null : mStringParser.parse(node);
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
                    // Reports the failure and keeps going, so one bad license or string does not
                    // discard the others.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName
                        + " failed to parse when parsing DrmLicenseResourcesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DrmLicenseResourcesResponse(builder);
        }

        @Override
        public DrmLicenseResourcesResponse parseInternal(@Nonnull JsonParser parser) throws IOException
        {
            final DrmLicenseResourcesResponse.Builder builder = new DrmLicenseResourcesResponse.Builder();
            // The stream must be on the object's opening brace; the loop reads until its matching
            // end.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Advances from the field name to its value so the null check and nested parsers
                // start on the value token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try
                {
                    // Same cases as the tree path in a different order. The order does not matter
                    // because each key writes its own builder slot, and a repeated key keeps its
                    // last value.
                    switch (fieldName)
                    {
                        case "widevineLicense":
                        {
                            builder.mWidevineLicense = currentToken == JsonToken.VALUE_NULL ? null : mWidevineLicenseResourceParser.parse(parser);
                            break;
                        }
                        case "playReadyLicense":
                        {
                            builder.mPlayReadyLicenseV2 = currentToken == JsonToken.VALUE_NULL ? null : mPlayReadyLicenseParser.parse(parser);
                            break;
                        }
                        case "message":
                        {
                            builder.mMessage = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        }
                        case "code":
                        {
                            builder.mCode = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        }
                        default:
                        {
                            // Skips an unknown field's whole nested object or array so the next
                            // token read is the next field name.
                            parser.skipChildren();
                            break;
                        }
                    }
                }
                catch (final JsonContractException ex)
                {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName
                            + " failed to parse when parsing DrmLicenseResourcesResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DrmLicenseResourcesResponse(builder);
        }
    }
}
