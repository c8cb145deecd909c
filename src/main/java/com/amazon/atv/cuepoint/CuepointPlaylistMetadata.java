/*
 * Holds one boolean flag, showCountdownTimer, which the nested Parser reads from a streaming
 * JsonParser or a JsonNode tree inside a ServiceTypesProxy trace. Both paths fill a Builder whose
 * flag starts false. A missing key, an explicit null or a JsonContractException from the boolean
 * parser leaves the flag at its earlier value, which is false if none was read. Contract errors
 * are logged per key, and parsing continues.
 */
package com.amazon.atv.cuepoint;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Contract class for cuepoint playlist additional metadata.
 */
public class CuepointPlaylistMetadata {
    /**
     * A primitive, so it always has a value; input without the key reads as false.
     */
    public final boolean showCountdownTimer;


    private CuepointPlaylistMetadata(@Nonnull final Builder builder) {
        this.showCountdownTimer = builder.showCountdownTimer;
    }


    @Override
    public boolean equals(final Object object) {
        if(object == this) {
            return true;
        }

        if(!(object instanceof CuepointPlaylistMetadata)) {
            return false;
        }

        CuepointPlaylistMetadata one = (CuepointPlaylistMetadata)object;

        // Objects.equal boxes both booleans, so this compares the two flags by value.
        return Objects.equal(this.showCountdownTimer, one.showCountdownTimer);
    }


    @Override
    public int hashCode() {
        // Arrays.hashCode on the boxed flag gives 31 plus Boolean.hashCode: 31 + 1231 = 1262 for
        // true and 31 + 1237 = 1268 for false.
        return Arrays.hashCode(new Object[]{this.showCountdownTimer});
    }


    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = com.google.common.base.MoreObjects.toStringHelper(this);
        helper.add("showCountdownTimer", this.showCountdownTimer);
        return helper.toString();
    }


    /**
     * Builder for {@link CuepointPlaylistMetadata}.
     */
    public static class Builder {
        /**
         * Java's default false is what the built object gets when parsing never sets the flag.
         */
        public boolean showCountdownTimer;


        public CuepointPlaylistMetadata build() {
            return new CuepointPlaylistMetadata(this);
        }
    }


    /**
     * Parser for {@link CuepointPlaylistMetadata}.
     */
    public static class Parser extends JacksonJsonParserBase<CuepointPlaylistMetadata> {
        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
        }


        @Override
        public CuepointPlaylistMetadata parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block below, even when parsing throws.
            Object traceToken = serviceTypesProxy.beginTrace("CuepointPlaylistMetadata:Parse");

            CuepointPlaylistMetadata result;
            try {
                result = this.parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }

            return result;
        }


        @Override
        public CuepointPlaylistMetadata parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = serviceTypesProxy.beginTrace("CuepointPlaylistMetadata:ParseTree");

            CuepointPlaylistMetadata result;
            try {
                result = this.parseInternal(jn);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }

            return result;
        }


        private CuepointPlaylistMetadata parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: jp is already on this object's START_OBJECT token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (true) {

                JsonToken jsonToken;
                do {
                    // Advance to the next field name, or finish at the end of the object.
                    do {
                        jsonToken = jp.nextToken();

                        if (!JsonValidator.isInsideObject(jsonToken)) {
                            // No required-field check is needed here, since the primitive flag
                            // always holds a value.
                            return builder.build();
                        }
                    } while (jsonToken != JsonToken.FIELD_NAME);

                    String currentName = jp.getCurrentName();
                    jp.nextToken();
                    JsonToken currentToken = jp.getCurrentToken();

                    try {
                        switch (currentName) {
                            case "showCountdownTimer": {
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    // This throw is caught by the catch just below, not by the
                                    // caller: it is logged and the flag keeps its earlier value,
                                    // so {"showCountdownTimer": true, "showCountdownTimer": null}
                                    // still yields true.
                                    throw new JsonContractException("primitive field showCountdownTimer can\'t be null");
                                }

                                // Reads the scalar value that jp reached with the advance above; a
                                // later duplicate key overwrites it.
                                builder.showCountdownTimer = SimpleParsers.parsePrimitiveBoolean(jp);
                            }
                            break;
                            default: {
                                // Unknown keys are skipped past any object or array value.
                                jp.skipChildren();
                            }
                        }
                    } catch (JsonContractException e) {
                        // Logs the key name and carries on with the next key, leaving the flag
                        // unchanged.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName
                                + " failed to parse when parsing CuepointPlaylistMetadata so we may drop this from the response "
                                + "(if field was required). Will try to continue parsing.");
                    }
                } while (true);
            }
        }


        private CuepointPlaylistMetadata parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // The tree must be a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jn, "CuepointPlaylistMetadata");
            final Builder builder = new Builder();
            Iterator<String> fieldNameIterator = jn.fieldNames();

            while (fieldNameIterator.hasNext()) {

                String fieldName = fieldNameIterator.next();
                JsonNode valueNode = jn.get(fieldName);

                try {
                    switch (fieldName) {
                        case "showCountdownTimer": {
                            if (valueNode.isNull()) {
                                // Same as the streaming path: the enclosing catch logs it and the
                                // flag stays unchanged.
                                throw new JsonContractException("primitive field showCountdownTimer can\'t be null");
                            }

                            builder.showCountdownTimer = SimpleParsers.parsePrimitiveBoolean(valueNode);
                        }
                        break;
                        default: {

                        }
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing CuepointPlaylistMetadata so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                }
            }

            // An empty object reaches this point too and produces a flag of false.
            return builder.build();
        }
    }
}
