/*
 * Models a sort control read from JSON: a type string and an immutable list of SortOption entries,
 * on top of the text and version kept by SortBase. Sort.Parser builds instances from either a
 * streaming JsonParser or a JsonNode tree. Both paths walk the object's fields into a
 * Sort.Builder, report any field whose value breaks the contract and keep going, then check the
 * required fields and pass the builder to the private constructor. The constructor rejects a null
 * type, sortOptionList or text, so a constructed Sort always has all three set.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class Sort extends SortBase {
    public final String type;

    public final ImmutableList<SortOption> sortOptionList;

    /**
     * Runs SortBase's constructor first, so a missing text fails before type or sortOptionList are
     * checked; each check throws NullPointerException with the field name in its message.
     */
    private Sort(final Builder builder) {
        super(builder);
        this.type = Preconditions.checkNotNull(builder.type,
                "Unexpected null field: type");
        this.sortOptionList = Preconditions.checkNotNull(builder.sortOptionList,
                "Unexpected null field: sortOptionList");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Sort)) {
            return false;
        }
        final Sort other = (Sort) obj;
        // super.equals adds the version and text comparison, so equality needs all four fields to
        // match; the list comparison is element by element and order-sensitive.
        return super.equals(obj) &&
                Objects.equal(this.type, other.type)
                && Objects.equal(this.sortOptionList, other.sortOptionList);
    }

    @Override
    public int hashCode() {
        // Folds the SortBase hash in with type and the list, so hashCode spans the same four
        // fields that equals compares.
        return Arrays.hashCode(new Object[] {
                super.hashCode(), this.type, this.sortOptionList
        });
    }

    @Override
    public String toString() {
        // Only type and sortOptionList are printed; text and version from SortBase do not appear
        // in the output.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("type", this.type);
        helper.add("sortOptionList", this.sortOptionList);
        return helper.toString();
    }

    /**
     * Expected JSON format:
     * <pre>{@code <JSON Object> : {
     *     "sortOptionList" : <JSON Array (Elements of type "SortOption") , optional=false > //
     * } }</pre>
     */
    public static class Parser extends JacksonJsonParserBase<Sort> {
        /**
         * Parses each element of the sortOptionList array with a SortOption.Parser built on the
         * same ObjectMapper.
         */
        private final ListParser<SortOption> mSortOptionListParser;

        /**
         * The same string parser reads both the type and text values.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mSortOptionListParser = ListParser
                    .newParser(new SortOption.Parser(objectMapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public Sort parse(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Brackets the streaming parse with a trace; ending it in finally closes the trace
            // even when parsing throws.
            final Object trace = stp.beginTrace("Sort:Parse");
            try {
                return parseInternal(jp);
            } finally {
                stp.endTrace(trace);
            }
        }

        @Override
        public Sort parse(final JsonNode jn) throws IOException, JsonContractException {
            final ServiceTypesProxy stp = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming overload, under a separate label so tree parses can be
            // told apart.
            final Object trace = stp.beginTrace("Sort:ParseTree");
            try {
                return parseInternal(jn);
            } finally {
                stp.endTrace(trace);
            }
        }

        /**
         * Tree-based parse: fails up front unless the node is a JSON object, then visits every
         * field name present; unknown fields need no skipping because the whole tree is already in
         * memory.
         */
        private Sort parseInternal(final JsonNode jn) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jn, "Sort");
            final Sort.Builder builder = new Sort.Builder();
            final Iterator<String> iter = jn.fieldNames();
            while (iter.hasNext()) {
                final String field = iter.next();
                final JsonNode jv = jn.get(field);
                try {
                    // A JSON null stores null in the builder instead of calling a sub-parser, so
                    // an explicit null for a required field is caught by the not-null checks after
                    // the loop rather than here.
                    switch(field) {
                        case "sortOptionList":
                            builder.sortOptionList =
                                    jv.isNull() ? null : mSortOptionListParser.parse(jv);
                            break;
                        case "text":
                            builder.text = jv.isNull() ? null : mStringParser.parse(jv);
                            break;
                        case "type":
                            builder.type = jv.isNull() ? null : mStringParser.parse(jv);
                            break;
                        case "version":
                            // version is a primitive int, so null cannot be stored; the exception
                            // is caught below, leaving version at its earlier builder value, which
                            // is 0 if the field was not seen before. Example: an input with
                            // "version": null yields a Sort with version 0.
                            if (jv.isNull()) {
                                throw new JsonContractException(
                                        "primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jv);
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            field + " failed to parse when parsing Sort so we may drop this from "
                            + "the response (if field was required). Will try to continue parsing.");
                }
            }
            // These checks run only after every field is visited, so JSON field order does not
            // matter; if a null still gets past them, the constructor's Preconditions checks throw
            // NullPointerException.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.sortOptionList, this, "sortOptionList");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            return new Sort(builder);
        }

        private Sort parseInternal(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            // Streaming parse: the parser must already sit on the START_OBJECT token of the Sort,
            // and the loop consumes tokens through the end of that object.
            final Sort.Builder builder = new Sort.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            JsonToken token;
            // Each pass reads one token; anything that is not a field name is passed over, and
            // after the name the parser is advanced onto its value so each sub-parser starts on
            // the value's first token.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String field = jp.getCurrentName();
                token = jp.nextToken();
                try {
                    switch(field) {
                        case "sortOptionList":
                            // On VALUE_NULL no sub-parser runs; the null token is already
                            // consumed, so the next loop step moves on to the following field.
                            builder.sortOptionList =
                                    token == JsonToken.VALUE_NULL ? null : mSortOptionListParser.parse(jp);
                            break;
                        case "text":
                            builder.text = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "type":
                            builder.type = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "version":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException(
                                        "primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        default:
                            // Unknown fields must be consumed: skipChildren jumps over a nested
                            // object or array value, while a scalar needs no skipping. Without it
                            // the loop would read the nested value's field names as Sort fields.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce,
                            field + " failed to parse when parsing Sort so we may drop this from "
                            + "the response (if field was required). Will try to continue parsing.");
                }
            }
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.sortOptionList, this, "sortOptionList");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            return new Sort(builder);
        }
    }

    /**
     * Mutable holder the parser fills field by field; type and sortOptionList start null and must
     * be set, along with text from SortBase.Builder, before the Sort constructor is called.
     */
    public static class Builder extends SortBase.Builder {
        public String type;

        public ImmutableList<SortOption> sortOptionList;
    }
}
