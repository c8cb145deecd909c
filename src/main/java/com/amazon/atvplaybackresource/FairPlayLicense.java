/*
 * Holds a license response read from JSON as one optional binary blob, and parses it from either a
 * streaming Jackson parser or an already-built JsonNode tree. Both paths copy the recognised field
 * into a mutable Builder and pass it to the private constructor, which wraps the value in a Guava
 * Optional. A JSON null and a missing field therefore both end up absent. A value that breaks its
 * contract is reported through the service proxy and left unset rather than aborting the parse,
 * while I/O and token errors still propagate to the caller.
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
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

/**
 * FairPlay license response
 */
public class FairPlayLicense {

    /**
     * Absent when the field was omitted, sent as null or rejected by the blob parser; otherwise
     * holds the buffer that parser produced.
     */
    public final Optional<ByteBuffer> encodedLicenseResponse;

    /**
     * Private, so the only way to get an instance is through the nested Parser after it has filled
     * a Builder.
     */
    private FairPlayLicense(final Builder builder) {
        encodedLicenseResponse = Optional.fromNullable(builder.encodedLicenseResponse);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FairPlayLicense)) {
            return false;
        }
        final FairPlayLicense rhs = (FairPlayLicense) obj;
        // Guava's null-safe equality on the Optionals, so two absent responses compare equal.
        return Objects.equal(encodedLicenseResponse, rhs.encodedLicenseResponse);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[]
        {
                encodedLicenseResponse,
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("encodedLicenseResponse", encodedLicenseResponse);
        return helper.toString();
    }

    /**
     * Mutable scratch holder for one parse; null here means "not seen or null in JSON" and turns
     * into absent when the object is built.
     */
    public static class Builder {
        public ByteBuffer encodedLicenseResponse;
    }

    public static class Parser extends JacksonJsonParserBase<FairPlayLicense> {

        /**
         * Holds the shared singleton blob converter, which both parse paths use for the one field.
         */
        private final SimpleParsers.BlobParser byteBufferLicenseResponseParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            byteBufferLicenseResponseParser = SimpleParsers.BlobParser.INSTANCE;
        }

        @Override
        public FairPlayLicense parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The begin and end calls are paired in finally so the trace closes even when parsing
            // throws; the "Parse" label marks the streaming path, and the tree path uses
            // "ParseTree".
            final Object token = serviceTypesProxy.beginTrace("FairPlayLicense:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public FairPlayLicense parse(final JsonNode root) throws IOException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("FairPlayLicense:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        private FairPlayLicense parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // Rejects a root that is not a JSON object before any field is read, so an array or
            // scalar fails the whole parse instead of yielding an empty license.
            JsonParsingUtils.throwIfNotObject(root, "FairPlayLicense");

            final Builder builder = new Builder();
            // Visits every field name of the object; anything other than the one recognised name
            // falls to default and is ignored.
            for (final Iterator<String> fields = root.fieldNames(); fields.hasNext();) {
                final String fieldName = fields.next();
                final JsonNode child = root.get(fieldName);

                try {
                    switch (fieldName) {
                        case "encodedLicenseResponse":
                            // Example: {"encodedLicenseResponse": null} leaves the builder field
                            // null, which becomes absent; any non-null node goes to the blob
                            // parser.
                            builder.encodedLicenseResponse =
                                    child.isNull() ? null : byteBufferLicenseResponseParser.parse(child);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException ex) {
                    // Only contract failures are caught, so the bad field stays unset and the loop
                    // moves on to the next name; IOException still escapes.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, fieldName + " failed to parse when parsing "
                            + "FairPlayLicense so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            return new FairPlayLicense(builder);
        }

        private FairPlayLicense parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the parser must already be on this object's opening brace, or the
            // check raises before anything is consumed.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;
            // Reads one token per pass and stops once the helper reports that the object has been
            // left, which for well-formed input is at its closing brace.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    // We are expecting field, so if we got something else, continue.
                    continue;
                }
                final String field = jp.getCurrentName();
                // Steps from the field name onto its value so the null test and the value parser
                // both see the value token.
                jp.nextToken();
                token = jp.getCurrentToken();

                try {
                    switch (field) {
                        case "encodedLicenseResponse":
                            builder.encodedLicenseResponse =
                                    token == JsonToken.VALUE_NULL ? null : byteBufferLicenseResponseParser.parse(jp);
                            break;
                        default:
                            // Skips an unknown value, including a whole nested object or array, so
                            // its inner names are not read as fields of this object.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException ex) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, field + " failed to parse when parsing "
                            + "FairPlayLicense so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }
            return new FairPlayLicense(builder);
        }
    }
}
