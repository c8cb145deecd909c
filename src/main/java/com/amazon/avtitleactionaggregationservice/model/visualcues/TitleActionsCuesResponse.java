/*
 * Turns a JSON object into an immutable holder of five optional parts: title metadata, a list of
 * aggregation exceptions, acquisition, entitlement and title attributes. The nested Parser accepts
 * either a Jackson tree node or a streaming JsonParser. Each path fills a mutable Builder one
 * known key at a time, handing each value to a sub-parser, then passes the Builder to the private
 * constructor, which wraps every field in Optional. A field that fails its contract is reported
 * through ServiceTypesProxy and left unset rather than failing the whole parse, so any field of
 * the result may be absent.
 */
package com.amazon.avtitleactionaggregationservice.model.visualcues;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avtitleactionaggregationservice.model.TitleActionAggregationException;
import com.amazon.avtitleactionaggregationservice.model.visualcues.acquisition.Acquisition;
import com.amazon.avtitleactionaggregationservice.model.visualcues.entitlement.Entitlement;
import com.amazon.avtitleactionaggregationservice.model.visualcues.metadata.TitleMetadata;
import com.amazon.avtitleactionaggregationservice.model.visualcues.titleattributes.TitleAttributes;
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

public class TitleActionsCuesResponse
{
    /**
     * Each field is absent when its key was missing, held JSON null, or failed to parse; these
     * three cases cannot be told apart once the object is built.
     */
    public final Optional<TitleMetadata> titleMetadata;
    public final Optional<ImmutableList<TitleActionAggregationException>> exceptions;
    public final Optional<Acquisition> acquisition;
    public final Optional<Entitlement> entitlement;
    public final Optional<TitleAttributes> titleAttributes;

    /**
     * Only code inside this class can call this private constructor, and in the shown code that is
     * the Parser. Optional.fromNullable turns every unset Builder field into absent, so none of
     * the public fields is ever null.
     */
    private TitleActionsCuesResponse(Builder builder) {
        this.titleMetadata = Optional.fromNullable(builder.titleMetadata);
        this.exceptions = Optional.fromNullable(builder.exceptions);
        this.acquisition = Optional.fromNullable(builder.acquisition);
        this.entitlement = Optional.fromNullable(builder.entitlement);
        this.titleAttributes = Optional.fromNullable(builder.titleAttributes);
    }

    /**
     * Compares all five Optionals. Two absent values are equal, so two responses parsed from an
     * empty object are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TitleActionsCuesResponse)) return false;
        TitleActionsCuesResponse other = (TitleActionsCuesResponse) o;
        return Objects.equal(titleMetadata, other.titleMetadata) && Objects.equal(exceptions, other.exceptions) && Objects.equal(acquisition, other.acquisition) && Objects.equal(entitlement, other.entitlement) && Objects.equal(titleAttributes, other.titleAttributes);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five fields that equals compares, so equal objects get equal hash
        // codes.
        return Arrays.hashCode(
                new Object[] {
                        titleMetadata, exceptions, acquisition, entitlement, titleAttributes
                }
        );
    }

    @Override
    public String toString() {
        // Each Optional is printed as it is, so absent fields appear as Optional.absent() instead
        // of being left out.
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("titleMetadata", titleMetadata);
        stringHelper.add("exceptions", exceptions);
        stringHelper.add("acquisition", acquisition);
        stringHelper.add("entitlement", entitlement);
        stringHelper.add("titleAttributes", titleAttributes);
        return stringHelper.toString();
    }

    /**
     * Mutable staging area with no checks, where null means not set. The private constructor
     * copies the references into Optionals, so reassigning a Builder field afterwards does not
     * change an object already built.
     */
    public static class Builder
    {
        public TitleMetadata titleMetadata;
        public ImmutableList<TitleActionAggregationException> exceptions;
        public Acquisition acquisition;
        public Entitlement entitlement;
        public TitleAttributes titleAttributes;
    }

    public static class Parser extends JacksonJsonParserBase<TitleActionsCuesResponse>
    {
        /**
         * Sub-parsers are built once per Parser from the same ObjectMapper and are reused by both
         * parse paths and by every call.
         */
        private final Acquisition.Parser mAcquisitionParser;
        private final TitleMetadata.Parser mTitleMetadataParser;
        private final ListParser<TitleActionAggregationException> mExceptionListParser;
        private final Entitlement.Parser mEntitlementParser;
        private final TitleAttributes.Parser mTitleAttributesParser;

        public Parser(ObjectMapper parser) {
            super(parser);
            mAcquisitionParser = new Acquisition.Parser(parser);
            mTitleMetadataParser = new TitleMetadata.Parser(parser);
            // Reads the exceptions value as a list, with each element handled by the
            // single-exception parser.
            mExceptionListParser = ListParser.newParser(new TitleActionAggregationException.Parser(parser));
            mEntitlementParser = new Entitlement.Parser(parser);
            mTitleAttributesParser = new TitleAttributes.Parser(parser);
        }

        @Override
        public TitleActionsCuesResponse parse(JsonNode json) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The finally block ends the trace even when parseInternal throws. The name ParseTree
            // keeps this path apart from the streaming one in traces.
            final Object trace = serviceTypesProxy.beginTrace("TitleActionsCuesResponse:ParseTree");

            try {
                return parseInternal(json);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        private TitleActionsCuesResponse parseInternal(JsonNode json) throws IOException, JsonContractException {
            // The object check sits outside the per-field catch, so a non-object input ends the
            // whole parse instead of being logged and skipped.
            JsonParsingUtils.throwIfNotObject(json, "TitleActionsCuesResponse");

            TitleActionsCuesResponse.Builder builder = new TitleActionsCuesResponse.Builder();
            Iterator<String> fieldIterator = json.fieldNames();

            while (fieldIterator.hasNext()) {
                String fieldName = fieldIterator.next();
                JsonNode node = json.get(fieldName);

                try {
                    // Keys that match no case are ignored. A JSON null sets the field to null
                    // without calling the sub-parser, and the constructor turns that null into
                    // absent.
                    switch (fieldName) {
                        case "titleMetadata":
                            builder.titleMetadata = (node.isNull()) ? null : mTitleMetadataParser.parse(node);
                            break;
                        case "exceptions":
                            builder.exceptions = (node.isNull()) ? null : mExceptionListParser.parse(node);
                            break;
                        case "acquisition":
                            builder.acquisition = (node.isNull()) ? null : mAcquisitionParser.parse(node);
                            break;
                        case "entitlement":
                            builder.entitlement = (node.isNull()) ? null : mEntitlementParser.parse(node);
                            break;
                        case "titleAttributes":
                            builder.titleAttributes = (node.isNull()) ? null : mTitleAttributesParser.parse(node);
                            break;
                    }
                } catch (JsonContractException jsonContractException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(
                                    jsonContractException,
                                    fieldName + " failed to parse when parsing TitleActionsCuesResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                            );
                }
            }

            // Example: {"entitlement": null, "acquisition": {...}, "extra": 1} gives absent
            // entitlement and ignores extra. Acquisition is present if its sub-parser succeeds,
            // and the other three fields are absent.
            return new TitleActionsCuesResponse(builder);
        }

        @Override
        public TitleActionsCuesResponse parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceTypesProxy.beginTrace("TitleActionsCuesResponse:Parse");

            try {
                return parseInternal(jsonParser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        private TitleActionsCuesResponse parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final TitleActionsCuesResponse.Builder builder = new TitleActionsCuesResponse.Builder();
            String fieldName;

            // Precondition: the caller has already moved the parser onto the object's START_OBJECT
            // token. This check is also outside the per-field catch.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            // Each pass advances one token, and non-key tokens fall through the if below. The loop
            // relies on every sub-parser and skipChildren leaving the parser on the last token of
            // its value, so the next call lands on the next key or on the end of the object.
            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    fieldName = jsonParser.getCurrentName();
                    // Moves onto the first token of the value, which is where the null test and
                    // every sub-parser expect the parser to be.
                    jsonParser.nextToken();
                    JsonToken token = jsonParser.getCurrentToken();
                    try {
                        // If a key repeats, its later value overwrites the earlier one in the
                        // Builder.
                        switch (fieldName) {
                            case "titleMetadata":
                                builder.titleMetadata = (token == JsonToken.VALUE_NULL) ? null : mTitleMetadataParser.parse(jsonParser);
                                break;
                            case "exceptions":
                                builder.exceptions = (token == JsonToken.VALUE_NULL) ? null : mExceptionListParser.parse(jsonParser);
                                break;
                            case "acquisition":
                                builder.acquisition = (token == JsonToken.VALUE_NULL) ? null : mAcquisitionParser.parse(jsonParser);
                                break;
                            case "entitlement":
                                builder.entitlement = (token == JsonToken.VALUE_NULL) ? null : mEntitlementParser.parse(jsonParser);
                                break;
                            case "titleAttributes":
                                builder.titleAttributes = (token == JsonToken.VALUE_NULL) ? null : mTitleAttributesParser.parse(jsonParser);
                                break;
                            default:
                                // Skips an unknown nested object or array as a whole. For a scalar
                                // value skipChildren does nothing, because the parser already sits
                                // on that single token.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE
                                .exception(
                                        e,
                                        fieldName + " failed to parse when parsing TitleActionsCuesResponse so we may drop this from the response (if field was required). Will try to continue parsing."
                                );
                    }
                }
            }

            return new TitleActionsCuesResponse(builder);
        }
    }
}
