/*
 * Reads a JSON object holding up to two string fields, mode and urlSetId, into an immutable
 * Failover value. Parser can start from a streaming JsonParser or from a JsonNode tree. Both paths
 * fill a Builder and pass it to the constructor, and both run inside a trace that is closed even
 * when parsing throws. A null value, a missing key or a field whose parse fails leaves that field
 * absent instead of failing the whole object.
 */
package com.amazon.urlvending;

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
import javax.annotation.Nullable;

/**
 * Immutable result; each field is an Optional that is never null itself.
 */
public class Failover  {
    public final Optional<String> mode;
    public final Optional<String> urlSetId;

    /**
     * Null builder fields become Optional.absent(), so a builder left untouched yields a Failover
     * with both fields absent.
     */
    public Failover(@Nonnull final Builder builder) {
        this.mode = Optional.fromNullable(builder.mode);
        this.urlSetId = Optional.fromNullable(builder.urlSetId);
    }

    /**
     * Plain mutable holder that the parse loops write into; null means the key was missing, was
     * JSON null, or failed to parse.
     */
    public static class Builder {
        public String mode;
        public String urlSetId;
    }

    /**
     * Equal only to another Failover whose mode and urlSetId Optionals are both equal; for
     * example, mode "x" with urlSetId absent matches only the same pair.
     */
    @Override
    public boolean equals(@Nullable final Object obj) {
        if(obj == this) {
            return true;
        }
        if(!(obj instanceof Failover)) {
            return false;
        }
        Failover other = (Failover) obj;
        return Objects.equal(this.mode, other.mode) &&
            Objects.equal(this.urlSetId, other.urlSetId);
    }

    /**
     * Built from the same two Optionals as equals, so equal objects share a hash code.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.mode, this.urlSetId});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("mode", this.mode)
            .add("urlSetId", this.urlSetId)
            .toString();
    }

    public static class Parser extends JacksonJsonParserBase<Failover> {
        private final SimpleParsers.StringParser mStringParser;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Works on an in-memory tree: it throws unless the node is an object, then reads each key
         * by name. Keys other than mode and urlSetId simply match no case.
         */
        private Failover parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "Failover");
            Builder builder = new Builder();
            Iterator<String> fieldNameIter = node.fieldNames();
            while(fieldNameIter.hasNext()) {
                String fieldName = fieldNameIter.next();
                JsonNode valueNode = node.get(fieldName);
                try {
                    switch(fieldName) {
                        case "mode": {
                            // A JSON null is caught here so it becomes absent rather than being
                            // handed to the string parser.
                            builder.mode = ((!valueNode.isNull()) ? mStringParser.parse(valueNode) : null);
                            break;
                        }
                        case "urlSetId": {
                            builder.urlSetId = ((!valueNode.isNull()) ? mStringParser.parse(valueNode) : null);
                            break;
                        }
                    }
                } catch (JsonContractException jce) {
                    // Reporting and continuing keeps one bad field from discarding the other; the
                    // failed field stays null.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, (fieldName + " failed to parse when parsing Failover so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }
            return new Failover(builder);
        }

        @Override
        public Failover parse(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // beginTrace returns a context that must be handed back to endTrace; the finally block
            // guarantees that pairing.
            Object tracingContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Failover:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tracingContext);
            }
        }

        @Override
        public Failover parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
            Object tracingContext = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Failover:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tracingContext);
            }
        }

        /**
         * Expects the parser positioned on START_OBJECT. After a FIELD_NAME, one extra nextToken()
         * moves onto the value, so each case reads the value and not the name.
         */
        private Failover parseInternal(@Nonnull final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while(JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if(jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String fieldName = jsonParser.getCurrentName();
                    jsonParser.nextToken();
                    JsonToken valueToken = jsonParser.getCurrentToken();
                    try {
                        switch(fieldName) {
                            case "mode": {
                                builder.mode = ((valueToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null);
                                break;
                            }
                            case "urlSetId": {
                                // A repeated urlSetId key overwrites the earlier value, so the
                                // last occurrence is kept.
                                builder.urlSetId = ((valueToken != JsonToken.VALUE_NULL) ? mStringParser.parse(jsonParser) : null);
                                break;
                            }
                            default: {
                                // skipChildren moves past the whole value of an unknown key when
                                // it is an object or array, so its inner field names are not read
                                // as mode or urlSetId; for a scalar it leaves the parser where it
                                // is.
                                jsonParser.skipChildren();
                                break;
                            }
                        }
                    } catch (JsonContractException jce) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, (fieldName + " failed to parse when parsing Failover so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }
            // Any field not seen, or set to null, is absent in the result.
            return new Failover(builder);
        }
    }
}
