/*
 * Holds an optional binary certificate read from a JSON object, parsed either from a streaming
 * JsonParser or from a JsonNode tree. Each public parse method opens a trace on the shared
 * ServiceTypesProxy singleton around its parseInternal. Both internal routines fill a Builder
 * whose one field stays null when the key is absent, JSON null, or fails in the blob parser, in
 * which case the error is logged and parsing continues. The constructor wraps the value with
 * Optional.fromNullable, so any of those cases gives an absent Optional instead of an error.
 * equals, hashCode and toString use only that field.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FairPlayApplicationCertificate {
    @Nonnull
    public final Optional<ByteBuffer> encodedApplicationCertificate;


    public static class Builder {
        /**
         * Null unless a non-null value parsed; there is no required check on it.
         */
        public ByteBuffer encodedApplicationCertificate;

    }

    public static class Parser extends JacksonJsonParserBase<FairPlayApplicationCertificate> {
        /**
         * Shared singleton parser that turns the JSON value into a ByteBuffer.
         */
        private final SimpleParsers.BlobParser byteBufferParser = SimpleParsers.BlobParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming entry point; the trace is closed in finally even if parsing throws.
         */
        @Nonnull
        @Override
        public FairPlayApplicationCertificate parse(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceState = proxy.beginTrace("FairPlayApplicationCertificate:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(traceState);
            }
        }

        /**
         * Tree entry point; same flow with a different trace label.
         */
        @Nonnull
        @Override
        public FairPlayApplicationCertificate parse(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceState = proxy.beginTrace("FairPlayApplicationCertificate:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceState);
            }
        }

        @Nonnull
        private FairPlayApplicationCertificate parseInternal(@Nonnull final JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "FairPlayApplicationCertificate");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIter = jsonNode.fieldNames();
            while (fieldNameIter.hasNext()) {
                final String fieldName = fieldNameIter.next();
                JsonNode field = jsonNode.get(fieldName);
                try {
                    switch (fieldName) {
                        case "encodedApplicationCertificate": {
                            // JSON null is stored as null, which the constructor turns into an
                            // absent Optional.
                            builder.encodedApplicationCertificate = field.isNull() ? null : byteBufferParser.parse(field);
                            break;
                        }
                        // Other keys are ignored; the tree is already fully read, so nothing needs
                        // skipping.
                        default: {
                        }
                    }
                } catch (JsonContractException e) {
                    // A value the blob parser rejects is logged, the field stays null, and the
                    // result is still built with an absent certificate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing FairPlayApplicationCertificate so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new FairPlayApplicationCertificate(builder);
        }

        @Nonnull
        private FairPlayApplicationCertificate parseInternal(@Nonnull final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The caller must have placed the parser on the object's START_OBJECT token
            // beforehand.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                final JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                if (token == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    // Moves onto the value token so the null test and the blob parser read the
                    // value, not the name.
                    parser.nextToken();

                    final JsonToken fieldToken = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "encodedApplicationCertificate": {
                                builder.encodedApplicationCertificate = (fieldToken == JsonToken.VALUE_NULL) ? null : byteBufferParser.parse(parser);
                                break;
                            }
                            default: {
                                // Steps over an unknown field's nested object or array so the loop
                                // resumes at the next field name; scalars need nothing.
                                parser.skipChildren();
                                break;
                            }
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing FairPlayApplicationCertificate so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            return new FairPlayApplicationCertificate(builder);
        }
    }

    protected FairPlayApplicationCertificate(@Nonnull final FairPlayApplicationCertificate.Builder builder) {
        // fromNullable maps a null builder value to Optional.absent(), so construction never fails
        // on this field.
        this.encodedApplicationCertificate = Optional.fromNullable(builder.encodedApplicationCertificate);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof FairPlayApplicationCertificate)) {
            return false;
        } else {
            final FairPlayApplicationCertificate other = (FairPlayApplicationCertificate)obj;
            // Two instances are equal when both are absent, or both present with equal buffers.
            return Objects.equal(this.encodedApplicationCertificate, other.encodedApplicationCertificate);
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same Optional that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[] {this.encodedApplicationCertificate});
    }

    @Nonnull
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("encodedApplicationCertificate", this.encodedApplicationCertificate);
        return toStringHelper.toString();
    }

}
