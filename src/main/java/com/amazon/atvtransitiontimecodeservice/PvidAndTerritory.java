/*
 * Holds a pair of required strings, territory and pvid, and builds it from JSON with the nested
 * Parser, which reads either a tree node or a streaming token parser. Each parseInternal collects
 * values into a Builder by field name, ignores unknown names, and logs and moves past a field
 * whose parse fails. Only after all fields are read does it check that both values are set, and
 * the constructor then checks again with Guava's Preconditions. A PvidAndTerritory therefore never
 * holds a null field, whether it comes from the parser or straight from a Builder.
 */
package com.amazon.atvtransitiontimecodeservice;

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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable pair; the constructor's checks guarantee neither field is null.
 */
public class PvidAndTerritory {

    public final String territory;

    public final String pvid;

    /**
     * Preconditions.checkNotNull throws NullPointerException with the given message on a null
     * field; for example, a Builder with only territory set gets past this line and fails on pvid.
     */
    public PvidAndTerritory(final Builder builder) {
        this.territory = Preconditions.checkNotNull(builder.territory, "Unexpected null field: territory");
        this.pvid = Preconditions.checkNotNull(builder.pvid, "Unexpected null field: pvid");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PvidAndTerritory)) {
            return false;
        }

        final PvidAndTerritory other = (PvidAndTerritory)obj;
        // Compares both strings by content, and hashCode below hashes the same two fields, so
        // equal pairs hash alike.
        return Objects.equal(territory, other.territory)
                && Objects.equal(pvid, other.pvid);    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {territory, pvid});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("territory", territory);
        stringHelper.add("pvid", pvid);
        return stringHelper.toString();
    }

    /**
     * Plain mutable holder; nothing here checks for null, so the constructor's checks are what
     * enforce the required fields.
     */
    public static class Builder {

        public String territory;

        public String pvid;
    }

    public static class Parser extends JacksonJsonParserBase<PvidAndTerritory> {

        /**
         * Both fields refer to the same StringParser.INSTANCE, so no parser is created per Parser
         * instance.
         */
        private final SimpleParsers.StringParser mterritoryParser = SimpleParsers.StringParser.INSTANCE;
        private final SimpleParsers.StringParser mpvidParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public PvidAndTerritory parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in the finally block, so the trace ends even when a required field is
            // missing and the parse throws.
            Object traceData = proxy.beginTrace("PvidAndTerritory:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceData);
            }
        }

        @Override
        public PvidAndTerritory parse(final JsonNode rootNode) throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceData = proxy.beginTrace("PvidAndTerritory:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(traceData);
            }

        }

        private PvidAndTerritory parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // Checks that the root is a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(rootNode, "PvidAndTerritory");

            final Builder builder = new Builder();
            final Iterator<String> fieldNamesIterator = rootNode.fieldNames();
            while (fieldNamesIterator.hasNext()) {
                final String fieldName = fieldNamesIterator.next();
                final JsonNode subNode = rootNode.get(fieldName);

                try {
                    switch (fieldName) {
                        case "territory":
                            // A JSON null is stored as null here, and the required-field check
                            // after the loop then catches it.
                            builder.territory = subNode.isNull() ? null : mterritoryParser.parse(subNode);
                            break;
                        case "pvid":
                            builder.pvid = subNode.isNull() ? null : mpvidParser.parse(subNode);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PvidAndTerritory so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The checks come after the loop, so the order of the fields in the JSON does not
            // matter; for example, {"pvid": "p"} gets through the loop but cannot yield an object,
            // since territory is still null here.
            JsonParsingUtils.checkNotNull(builder.territory, this, "territory");
            JsonParsingUtils.checkNotNull(builder.pvid, this, "pvid");
            return new PvidAndTerritory(builder);
        }

        private PvidAndTerritory parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The streaming parser must already be on the opening token of the object when this is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {

                final JsonToken token = jp.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Steps from the field name to its value, so the null test and the string parser
                // both see the value.
                jp.nextToken();
                final JsonToken subToken = jp.getCurrentToken();

                try {
                    switch (fieldName) {
                        case "territory":
                            builder.territory = subToken == JsonToken.VALUE_NULL ? null : mterritoryParser.parse(jp);
                            break;
                        case "pvid":
                            builder.pvid = subToken == JsonToken.VALUE_NULL ? null : mpvidParser.parse(jp);
                            break;
                        default:
                            // skipChildren passes over a whole nested object or array under an
                            // unknown name, so its inner names are not mistaken for territory or
                            // pvid.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing PvidAndTerritory so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Same required-field checks as the tree path, so both entry points accept and reject
            // the same input.
            JsonParsingUtils.checkNotNull(builder.territory, this, "territory");
            JsonParsingUtils.checkNotNull(builder.pvid, this, "pvid");
            return new PvidAndTerritory(builder);
        }
    }
}
