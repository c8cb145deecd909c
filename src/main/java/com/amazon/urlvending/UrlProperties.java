/*
 * Holds an optional URL name and an optional integer bit rate read from JSON, and parses them
 * either from a Jackson token stream or from an already built JsonNode tree. Both parse paths fill
 * a mutable Builder one field at a time and then hand it to the constructor, which wraps each
 * value in an Optional, so a missing or JSON-null field reads back as absent. A field whose value
 * breaks its contract is reported through ServiceTypesProxy and left unset, and parsing moves on
 * to the next field instead of failing the whole object.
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
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UrlProperties {
    public final Optional<String> urlName;
    public final Optional<Integer> bitRate;

    /**
     * Takes the builder's values as they stand at this call; a later reassignment of a builder
     * field does not reach this object. A builder field left null becomes Optional.absent(), so a
     * bitRate that was never seen reads back as absent.
     */
    public UrlProperties(@Nonnull final Builder builder) {
        this.urlName = Optional.fromNullable(builder.urlName);
        this.bitRate = Optional.fromNullable(builder.bitRate);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof UrlProperties == false) {
            return false;
        }
        final UrlProperties other = (UrlProperties) obj;
        // Optional equality compares the wrapped values, so two instances with equal names and bit
        // rates are equal, and so are two with both fields absent.
        return Objects.equal(this.urlName, other.urlName) &&
               Objects.equal(this.bitRate, other.bitRate);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, which keeps equal instances hashing
        // alike.
        return Objects.hashCode(this.urlName,
                               this.bitRate);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("urlName", this.urlName);
        stringHelper.add("bitRate", this.bitRate);
        return stringHelper.toString();
    }

    /**
     * Mutable holder the parsers fill; both fields start null, meaning not seen, and stay null
     * when the JSON value is null or fails to parse.
     */
    public static class Builder {
        @Nullable
        public String urlName;

        @Nullable
        public Integer bitRate;
    }

    public static class Parser extends JacksonJsonParserBase<UrlProperties> {
        private final SimpleParsers.IntegerParser mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Tree path: the node must be an object, then each of its field names is visited and
         * dispatched on by name.
         */
        private UrlProperties parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "UrlProperties");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode objectNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "urlName":
                            // A JSON null leaves the field null, so it ends up absent, instead of
                            // passing a null node to the string parser.
                            builder.urlName = objectNode.isNull() ? null :
                                mStringParser.parse(objectNode);
                            break;
                        case "bitRate":
                            builder.bitRate = objectNode.isNull() ? null :
                                mIntegerParser.parse(objectNode);
                            break;
                        // Nothing needs skipping here because the whole tree has already been
                        // read.
                        default:
                            // Ignore fields not defined in this type
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reporting and swallowing the contract failure keeps this field null and lets
                    // the remaining fields still be read; an IOException is not caught and still
                    // ends the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing UrlProperties " +
                                   "so we may drop this from the response (if field was " +
                                   "required). Will try to continue parsing.");
                }
            }
            return new UrlProperties(builder);
        }

        @Override
        public UrlProperties parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in finally so the handle is closed even when parsing throws; the
            // label tells the streaming path apart from the tree path.
            final Object handle = proxy.beginTrace("UrlProperties:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        public UrlProperties parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object handle = proxy.beginTrace("UrlProperties:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(handle);
            }
        }

        private UrlProperties parseInternal(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already sit on this object's START_OBJECT token when this is called;
            // from there the loop advances one token at a time.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Only field-name tokens start a field; each value token is consumed inside the
                // switch below.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                jp.nextToken();         //next token will be the field value
                try {
                    switch (fieldName) {
                        case "urlName":
                            builder.urlName = jp.getCurrentToken()
                                    == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "bitRate":
                            builder.bitRate = jp.getCurrentToken()
                                    == JsonToken.VALUE_NULL ? null : mIntegerParser.parse(jp);
                            break;
                        default:
                            // Skip fields not defined in this type
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing UrlProperties " +
                                   "so we may drop this from the response (if field was " +
                                   "required). Will try to continue parsing.");
                }
            }
            // Fields that never appeared stay null in the builder; an empty object {} gives both
            // fields absent.
            return new UrlProperties(builder);
        }
    }
}
