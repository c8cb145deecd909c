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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Unlike the other types, the single field is a primitive, so it can't be absent. A missing, null
 * or unparseable supportsTrickplay reads as false.
 */
public class TrickplaySettings {
    public final boolean supportsTrickplay;

    /** Don't use directly: use {@link Builder} */
    private TrickplaySettings(Builder builder) {
        // A builder field that was never assigned keeps Java's default of false.
        this.supportsTrickplay = builder.supportsTrickplay;
    }

    public static class Builder {
        public boolean supportsTrickplay;
    }

    public static class Parser extends JacksonJsonParserBase<TrickplaySettings> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        private TrickplaySettings parseInternal(final JsonNode rootNode)
            throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(rootNode, "TrickplaySettings");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case "supportsTrickplay":
                        // Null is rejected rather than mapped to absent because a primitive has no
                        // absent state. The throw is caught below and logged, and the field keeps
                        // false, or an earlier valid value if the key was repeated.
                        if (fieldNode.isNull()) throw new JsonContractException("primitive field supportsTrickplay can't be null");
                        builder.supportsTrickplay = SimpleParsers.parsePrimitiveBoolean(fieldNode);
                        break;
                    default:
                        // just ignore unknown fields
                    }
                } catch (final JsonContractException e) {
                    // catch exceptions for each field so that we can still construct some form of the object if a single field type does
                    // not match its schema (if it's required, things will be messed up anyway but we don't want to fail the whole parsing
                    // process because of one error).
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed " +
                            "to parse when parsing TrickplaySettings so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            return new TrickplaySettings(builder);
        }

        @Override
        public TrickplaySettings parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TrickplaySettings:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        public TrickplaySettings parse(final JsonNode rootNode) throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("TrickplaySettings:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        /**
         * Precondition: the current token is this object's START_OBJECT. A repeated key lets the
         * last successfully parsed value win.
         */
        private TrickplaySettings parseInternal(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken inToken; JsonValidator.isInsideObject(inToken = jp.nextToken());) {
                if (inToken != JsonToken.FIELD_NAME) {
                    continue; // not a field name, this is not expected since we're handling one struct
                }
                final String fieldName = jp.getCurrentName();
                jp.nextToken(); // field name consumed
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "supportsTrickplay":
                        // Same null rule as the tree path. The parser stays on the single null
                        // token, so the loop's next nextToken moves on to the following field.
                        if (currentToken == JsonToken.VALUE_NULL) throw new JsonContractException("primitive field supportsTrickplay can't be null");
                        builder.supportsTrickplay = SimpleParsers.parsePrimitiveBoolean(jp);
                        break;
                    default:
                        // just ignore unknown fields
                        jp.skipChildren();
                    }
                }  catch (final JsonContractException e) {
                    // catch exceptions for each field so that we can still construct some form of the object if a single field type does
                    // not match its schema (if it's required, things will be messed up anyway but we don't want to fail the whole parsing
                    // process because of one error).
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed " +
                            "to parse when parsing TrickplaySettings so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            return new TrickplaySettings(builder);
        }
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
            .add("supportsTrickplay", supportsTrickplay);
        return helper.toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof TrickplaySettings)) {
            return false;
        }
        final TrickplaySettings that = (TrickplaySettings)object;
        // Objects.equal boxes both booleans, which gives the same result as comparing them with
        // ==.
        return Objects.equal(this.supportsTrickplay, that.supportsTrickplay);
    }

    @Override
    public int hashCode() {
        // Boxes the one field so the hash depends on exactly what equals compares.
        return Arrays.hashCode(new Object[] {
                supportsTrickplay
            });
    }
}
