/*
 * Converts download settings between JSON and an immutable value: two booleans, autoDownloads and
 * deleteWatchedDownloads, and an integer autoDownloadsCount, each held as a Guava Optional. Parser
 * reads either a Jackson token stream or a JsonNode tree, each through a traced private
 * parseInternal, into a mutable Builder that the private constructor wraps in Optionals. A field
 * that breaks its contract is reported through ServiceTypesProxy and left absent while the other
 * fields are still read. Generator goes the other way and writes only the present fields, in a
 * fixed order.
 */
package com.amazon.av.clientdownloadservice;

import com.fasterxml.jackson.core.JsonGenerator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.JacksonJsonGenerator;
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

public class DownloadsSettings {
    /**
     * Absent when the key was missing, held JSON null or failed to parse; never null itself.
     */
    public final Optional<Boolean> autoDownloads;
    public final Optional<Integer> autoDownloadsCount;
    public final Optional<Boolean> deleteWatchedDownloads;

    /**
     * Mutable slots filled during parsing; null means absent.
     */
    public static class Builder {
        public Boolean autoDownloads;
        public Integer autoDownloadsCount;
        public Boolean deleteWatchedDownloads;
    }

    public static class Parser extends JacksonJsonParserBase<DownloadsSettings> {
        /**
         * Both parsers are shared singleton instances taken from SimpleParsers rather than created
         * per Parser.
         */
        private final SimpleParsers.BooleanParser boolParser = SimpleParsers.BooleanParser.INSTANCE;
        private final SimpleParsers.IntegerParser intParser = SimpleParsers.IntegerParser.INSTANCE;

        public Parser(ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * Tree path: only names present in the object are visited, unknown names are ignored, and
         * a non-object root is rejected by throwIfNotObject before the builder is touched.
         */
        private DownloadsSettings parseInternal(JsonNode parseRoot) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(parseRoot, "DownloadsSettings");
            Builder builder = new Builder();
            Iterator<String> fieldNames = parseRoot.fieldNames();
            while (fieldNames.hasNext()) {
                String jsClassName = fieldNames.next();
                JsonNode jsClassNameNode = parseRoot.get(jsClassName);
                // flag and num start as null for every field, so a JSON null value stores null
                // into the builder slot.
                Boolean flag = null;
                try {
                    Integer num = null;
                    switch (jsClassName) {
                        case "autoDownloads":
                            if (!jsClassNameNode.isNull()) {
                                flag = this.boolParser.parse(jsClassNameNode);
                            }
                            builder.autoDownloads = flag;
                            break;
                        case "deleteWatchedDownloads":
                            if (!jsClassNameNode.isNull()) {
                                flag = this.boolParser.parse(jsClassNameNode);
                            }
                            builder.deleteWatchedDownloads = flag;
                            break;
                        case "autoDownloadsCount":
                            if (!jsClassNameNode.isNull()) {
                                num = this.intParser.parse(jsClassNameNode);
                            }
                            builder.autoDownloadsCount = num;
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException contractException) {
                    // The slot assignment follows the parse call, so a failing value leaves that
                    // slot as it was and the loop moves to the next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(contractException, jsClassName
                            + " failed to parse when parsing DownloadsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DownloadsSettings(builder);
        }

        @Override
        public DownloadsSettings parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace is in finally so the trace closes even when parsing throws; the label marks
            // the streaming path, ParseTree the tree path.
            Object beginTrace = serviceTypesProxy.beginTrace("DownloadsSettings:Parse");
            try {
                DownloadsSettings parseInternal = parseInternal(jp);
                return parseInternal;
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        @Override
        public DownloadsSettings parse(JsonNode parseRoot) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("DownloadsSettings:ParseTree");
            try {
                DownloadsSettings parseInternal = parseInternal(parseRoot);
                return parseInternal;
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Streaming path: requires the parser on START_OBJECT, checked by checkEqual, and returns
         * the built settings once isInsideObject is false for the next token.
         */
        private DownloadsSettings parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (true) {
                JsonToken nextToken = jp.nextToken();
                if (!JsonValidator.isInsideObject(nextToken)) {
                    return new DownloadsSettings(builder);
                }
                if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = jp.getCurrentName();
                    // Steps from the field name onto its value so the VALUE_NULL check and the
                    // parsers see the value token.
                    jp.nextToken();
                    JsonToken currentToken = jp.getCurrentToken();
                    try {
                        Boolean flag = null;
                        Integer num = null;
                        // A repeated key is decided by its last occurrence:
                        // {"autoDownloadsCount":3,"autoDownloadsCount":null} ends with
                        // autoDownloadsCount absent, but if the second value fails its contract
                        // the 3 is kept.
                        switch (currentName) {
                            case "autoDownloads":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    flag = this.boolParser.parse(jp);
                                }
                                builder.autoDownloads = flag;
                                break;
                            case "deleteWatchedDownloads":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    flag = this.boolParser.parse(jp);
                                }
                                builder.deleteWatchedDownloads = flag;
                                break;
                            case "autoDownloadsCount":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    num = this.intParser.parse(jp);
                                }
                                builder.autoDownloadsCount = num;
                                break;
                            default:
                                // Unknown fields may hold nested objects or arrays; skipChildren
                                // passes over them so their inner names are not taken as fields of
                                // this object.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName
                                + " failed to parse when parsing DownloadsSettings so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }
    }

    /**
     * Optional.fromNullable maps each null slot to Optional.absent().
     */
    private DownloadsSettings(Builder builder) {
        this.autoDownloads = Optional.fromNullable(builder.autoDownloads);
        this.deleteWatchedDownloads = Optional.fromNullable(builder.deleteWatchedDownloads);
        this.autoDownloadsCount = Optional.fromNullable(builder.autoDownloadsCount);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof DownloadsSettings) {
            DownloadsSettings downloadsSettings = (DownloadsSettings) obj;
            // Two settings are equal only when all three Optionals match, both absent or both
            // present with equal values.
            if (Objects.equal(this.autoDownloads, downloadsSettings.autoDownloads) && Objects.equal(this.deleteWatchedDownloads, downloadsSettings.deleteWatchedDownloads) && Objects.equal(this.autoDownloadsCount, downloadsSettings.autoDownloadsCount)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares.
        return Arrays.hashCode(new Object[]{this.autoDownloads, this.deleteWatchedDownloads, this.autoDownloadsCount});
    }

    @Override
    public String toString() {
        // Prints the Optionals themselves, so a missing value appears as Optional.absent().
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("autoDownloads", this.autoDownloads);
        stringHelper.add("deleteWatchedDownloads", this.deleteWatchedDownloads);
        stringHelper.add("autoDownloadsCount", this.autoDownloadsCount);
        return stringHelper.toString();
    }

    /**
     * Writes the object as JSON; absent values are skipped, not written as null.
     */
    public static class Generator implements JacksonJsonGenerator {

        @Override
        public void generate(final Object obj, final JsonGenerator jsonGenerator) throws IOException {
            // The cast throws ClassCastException when obj is not a DownloadsSettings.
            final DownloadsSettings downloadsSettings = (DownloadsSettings) obj;
            jsonGenerator.writeStartObject();
            // For example, settings with only autoDownloadsCount present produce an object with
            // just that field, and all-absent settings produce an empty object.
            if (downloadsSettings.autoDownloads.isPresent()) {
                jsonGenerator.writeFieldName("autoDownloads");
                SimpleGenerators.BooleanGenerator.INSTANCE.generate(downloadsSettings.autoDownloads.get(), jsonGenerator);
            }
            if (downloadsSettings.autoDownloadsCount.isPresent()) {
                jsonGenerator.writeFieldName("autoDownloadsCount");
                // get() returns an Integer that is unboxed into the int parameter; it cannot be
                // null here because a present Guava Optional never holds null.
                SimpleGenerators.generatePrimitiveInt(downloadsSettings.autoDownloadsCount.get(), jsonGenerator);
            }
            if (downloadsSettings.deleteWatchedDownloads.isPresent()) {
                jsonGenerator.writeFieldName("deleteWatchedDownloads");
                SimpleGenerators.BooleanGenerator.INSTANCE.generate(downloadsSettings.deleteWatchedDownloads.get(), jsonGenerator);
            }
            jsonGenerator.writeEndObject();
        }
    }
}
