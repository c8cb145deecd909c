/*
 * Holds a hash string paired with a question ID, both optional, and reads the pair from a JSON
 * object. A Builder with two public string fields feeds the constructor, which wraps each field in
 * an Optional. Parser offers a streaming route over a JsonParser and a tree route over a JsonNode.
 * Both routes read the fields "hash" and "questionId" with the shared string parser and ignore any
 * other field. Neither value is required, so an object with neither field still yields an instance
 * with both absent.
 */
package com.amazon.dv.xray.game.runtime.service.shared;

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

/**
 * <p>
 * Object that holds a hash and the ID of its question.
 * </p>
 */
public class QuestionHash {

    /**
     * Absent when the JSON omitted "hash", set it to null, or its value failed the string parser.
     */
    public final Optional<String> hash;

    public final Optional<String> questionId;

    /**
     * Optional.fromNullable turns a null builder field into Optional.absent() instead of throwing,
     * so no field of this type is mandatory.
     */
    public QuestionHash(@Nonnull final Builder builder) {
        this.hash = Optional.<String>fromNullable(builder.hash);
        this.questionId = Optional.<String>fromNullable(builder.questionId);
    }

    /**
     * Equality compares both Optionals by value; for example, two instances with the same
     * questionId but where only one has a hash are not equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof QuestionHash)) {
            return false;
        }
        QuestionHash val = (QuestionHash)obj;
        return Objects.equal(this.hash, val.hash)
            && Objects.equal(this.questionId, val.questionId);
    }

    /**
     * Built from the same two fields equals uses, keeping hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            this.hash, this.questionId
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("hash", this.hash);
        helper.add("questionId", this.questionId);
        return helper.toString();
    }

    /**
     * Plain mutable holder; it performs no validation, and a builder left empty produces an
     * instance with both fields absent.
     */
    public static class Builder {

        public String hash;

        public String questionId;

        public Builder() {
        }
    }

    /**
     * Decodes one QuestionHash object; PublishedUserState's map parser uses it for each value.
     */
    public static class Parser extends JacksonJsonParserBase<QuestionHash> {

        /**
         * A single shared string parser reads both fields, since they share the same JSON type.
         */
        private final SimpleParsers.StringParser mStringValueParser;

        public Parser(@Nonnull ObjectMapper objMapper) {
            super(objMapper);
            this.mStringValueParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * The trace is opened before parsing and closed in finally, so it is ended whether parsing
         * returns or throws.
         */
        @Override
        public QuestionHash parse(@Nonnull final JsonParser xpp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy STP = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object TH = STP.beginTrace("QuestionHash:Parse");
            try {
                return this.parseInternal(xpp);
            } finally {
                STP.endTrace(TH);
            }
        }

        @Override
        public QuestionHash parse(@Nonnull final JsonNode xpp) throws IOException, JsonContractException {
            ServiceTypesProxy STP = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object TH = STP.beginTrace("QuestionHash:ParseTree");
            try {
                return this.parseInternal(xpp);
            } finally {
                STP.endTrace(TH);
            }
        }

        /**
         * The caller must leave the parser on this object's START_OBJECT token; on return the
         * parser has consumed the object through its closing token.
         */
        private QuestionHash parseInternal(@Nonnull final JsonParser xpp) throws IOException, JsonParseException, JsonContractException {
            QuestionHash.Builder builder = new QuestionHash.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, xpp.getCurrentToken(), xpp);
            while (true) {
                JsonToken tok = xpp.nextToken();
                if (JsonValidator.isInsideObject(tok)) {
                    switch (tok) {
                        case FIELD_NAME:
                            String nm = xpp.getCurrentName();
                            // Moves to the value token so a JSON null can be detected before the
                            // string parser is called.
                            tok = xpp.nextToken();
                            try {
                                switch (nm) {
                                    case "hash":
                                        // A non-null value is handed to the string parser, which
                                        // decides what it accepts; a literal null leaves the field
                                        // null.
                                        builder.hash =
                                            tok == JsonToken.VALUE_NULL ? null : this.mStringValueParser.parse(xpp);
                                        break;
                                    case "questionId":
                                        builder.questionId =
                                            tok == JsonToken.VALUE_NULL ? null : this.mStringValueParser.parse(xpp);
                                        break;
                                    default:
                                        // An unrecognised field's value is skipped as a whole,
                                        // including any nested object or array, so its inner
                                        // tokens are not mistaken for field names of this object.
                                        xpp.skipChildren();
                                        break;
                                }
                            } catch (JsonContractException e) {
                                // Only JsonContractException is caught: the failing field keeps
                                // its earlier builder value and the remaining fields are still
                                // read.
                                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nm + " failed to parse when parsing QuestionHash so we may drop this from the response (if field was required). Will try to continue parsing.");
                            }
                    }
                } else {
                    return new QuestionHash(builder);
                }
            }
        }

        /**
         * Rejects a non-object node first, then reads fields directly from the tree; no stream
         * position has to be managed.
         */
        private QuestionHash parseInternal(@Nonnull final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "QuestionHash");
            QuestionHash.Builder builder = new QuestionHash.Builder();
            Iterator<String> fieldNameItr = tree.fieldNames();
            while (fieldNameItr.hasNext()) {
                String nm = fieldNameItr.next();
                JsonNode node = tree.get(nm);
                try {
                    switch (nm) {
                        case "hash":
                            builder.hash =
                                node.isNull() ? null : this.mStringValueParser.parse(node);
                            break;
                        case "questionId":
                            builder.questionId =
                                node.isNull() ? null : this.mStringValueParser.parse(node);
                            break;
                        default:
                            // Unknown names are ignored; unlike the streaming route, no skipping
                            // is needed.
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, nm + " failed to parse when parsing QuestionHash so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Returned once every field name has been visited, whatever subset of the two fields
            // was filled.
            return new QuestionHash(builder);
        }
    }
}
