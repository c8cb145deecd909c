/*
 * Holds an optional list of CuepointFulfillmentAsset values and builds it from JSON. The input can
 * be a streaming Jackson JsonParser or a JsonNode tree. Each Parser entry point wraps its private
 * parseInternal in a ServiceTypesProxy trace, fills a Builder key by key, and passes the Builder
 * to the private constructor, which wraps the list in an Optional. A ListParser over
 * CuepointFulfillmentAsset.Parser reads the list itself. Unknown keys are ignored, and a
 * JsonContractException on a key is logged while parsing carries on.
 */
package com.amazon.atv.cuepoint;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Contract class for cuepoint fulfillment metadata.
 */
public class CuepointFulfillmentMetadata {
    /**
     * Absent when the key is missing, when its last value is JSON null, or when no occurrence of
     * it parsed without a JsonContractException.
     */
    @Nonnull
    public final Optional<ImmutableList<CuepointFulfillmentAsset>> cuepointFulfillmentAssetList;


    private CuepointFulfillmentMetadata(@Nonnull final Builder builder) {
        // fromNullable maps the Builder's null to absent instead of throwing.
        this.cuepointFulfillmentAssetList = Optional.fromNullable(builder.cuepointFulfillmentAssetList);
    }


    @Override
    public boolean equals(final Object object) {
        if(object == this) {
            return true;
        }

        if(!(object instanceof CuepointFulfillmentMetadata)) {
            return false;
        }

        CuepointFulfillmentMetadata one = (CuepointFulfillmentMetadata)object;

        // Optional compares contents: two absent lists are equal, and two present ones compare by
        // List equality, element by element.
        return Objects.equal(this.cuepointFulfillmentAssetList, one.cuepointFulfillmentAssetList);
    }


    @Override
    public int hashCode() {
        // The hash of a one-element array is 31 plus the Optional's hash, so it tracks the one
        // field that equals uses.
        return Arrays.hashCode(new Object[]{this.cuepointFulfillmentAssetList});
    }


    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = com.google.common.base.MoreObjects.toStringHelper(this);
        helper.add("cuepointFulfillmentAssetList", this.cuepointFulfillmentAssetList);
        return helper.toString();
    }


    /**
     * Builder for {@link CuepointFulfillmentMetadata}.
     */
    public static class Builder {
        public ImmutableList<CuepointFulfillmentAsset> cuepointFulfillmentAssetList;
    }


    /**
     * Parser for {@link CuepointFulfillmentMetadata}.
     */
    public static class Parser extends JacksonJsonParserBase<CuepointFulfillmentMetadata> {
        private final ListParser<CuepointFulfillmentAsset> mCuepointFulfillmentAssetListParser;


        public Parser(@Nonnull ObjectMapper objectMapper) {
            super(objectMapper);
            // Built once per Parser with an element parser that shares this ObjectMapper, and
            // reused by both parse paths.
            this.mCuepointFulfillmentAssetListParser = ListParser.newParser(new CuepointFulfillmentAsset.Parser(objectMapper));
        }


        @Override
        public CuepointFulfillmentMetadata parse(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace opened here is ended in the finally block, so it closes even when parsing
            // throws.
            Object traceToken = serviceTypesProxy.beginTrace("CuepointFulfillmentMetadata:Parse");

            CuepointFulfillmentMetadata result;
            try {
                result = this.parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }

            return result;
        }


        @Override
        public CuepointFulfillmentMetadata parse(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object traceToken = serviceTypesProxy.beginTrace("CuepointFulfillmentMetadata:ParseTree");

            CuepointFulfillmentMetadata result;
            try {
                result = this.parseInternal(jn);
            } finally {
                serviceTypesProxy.endTrace(traceToken);
            }

            return result;
        }


        private CuepointFulfillmentMetadata parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Precondition: jp already sits on this object's START_OBJECT, where a parent parser
            // leaves it after advancing onto the value.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (true) {

                JsonToken jsonToken;
                do {
                    // Advance to the next field name, or finish at the end of the object.
                    do {
                        jsonToken = jp.nextToken();

                        // When isInsideObject rejects the token, the object is finished and the
                        // value is returned. The outer loop never repeats, so this return or a
                        // thrown exception is the only exit.
                        if (!JsonValidator.isInsideObject(jsonToken)) {
                            return new CuepointFulfillmentMetadata(builder);
                        }
                    } while (jsonToken != JsonToken.FIELD_NAME);

                    String currentName = jp.getCurrentName();
                    // Steps from the field name onto the value's first token, where the null test,
                    // the list parser and skipChildren expect jp to be.
                    jp.nextToken();
                    JsonToken currentToken = jp.getCurrentToken();

                    try {
                        switch (currentName) {
                            case "cuepointFulfillmentAssetList": {
                                if (currentToken == JsonToken.VALUE_NULL) {
                                    // A later duplicate key overwrites an earlier one, so
                                    // {"cuepointFulfillmentAssetList": [...],
                                    // "cuepointFulfillmentAssetList": null} ends with an absent
                                    // list.
                                    builder.cuepointFulfillmentAssetList = null;
                                } else {
                                    builder.cuepointFulfillmentAssetList = this.mCuepointFulfillmentAssetListParser.parse(jp);
                                }
                            }
                            break;
                            default: {
                                // For an unknown key, skipChildren jumps to the matching end of an
                                // object or array and leaves a scalar in place, so the next
                                // nextToken moves past the value.
                                jp.skipChildren();
                            }
                        }
                    } catch (JsonContractException e) {
                        // Only JsonContractException is absorbed here. It is reported with the key
                        // name, the Builder field keeps its earlier value, and the loop moves to
                        // the next key; IOException and JsonParseException reach the caller.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName
                                + " failed to parse when parsing CuepointFulfillmentMetadata so we may drop this from the response "
                                + "(if field was required). Will try to continue parsing.");
                    }
                } while (true);
            }
        }


        private CuepointFulfillmentMetadata parseInternal(@Nonnull final JsonNode jn) throws IOException, JsonContractException {
            // Tree counterpart of the START_OBJECT check: the node must be a JSON object.
            JsonParsingUtils.throwIfNotObject(jn, "CuepointFulfillmentMetadata");
            final Builder builder = new Builder();
            Iterator<String> fieldNameIterator = jn.fieldNames();

            while (fieldNameIterator.hasNext()) {

                String fieldName = fieldNameIterator.next();
                // The name comes from fieldNames, so a node is found; JSON null arrives as a node
                // whose isNull is true.
                JsonNode valueNode = jn.get(fieldName);

                try {
                    switch (fieldName) {
                        case "cuepointFulfillmentAssetList": {
                            if (valueNode.isNull()) {
                                builder.cuepointFulfillmentAssetList = null;
                            } else {
                                builder.cuepointFulfillmentAssetList = this.mCuepointFulfillmentAssetListParser.parse(valueNode);
                            }
                        }
                        break;
                        default: {

                        }
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing CuepointFulfillmentMetadata so we may drop this from the response "
                            + "(if field was required). Will try to continue parsing.");
                }
            }

            // An empty object lands here too and gives an absent list.
            return new CuepointFulfillmentMetadata(builder);
        }
    }
}
