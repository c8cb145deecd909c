/*
 * Represents one component of a playlist as seven optional fields and reads it from JSON through
 * the nested Parser. Parser fills a mutable Builder, whose null fields become absent Optionals
 * when the private constructor wraps them. Both parse overloads, streaming tokens and JsonNode
 * tree, open a trace, map each known member name to an index, and pick the list, integer or string
 * sub-parser for it. A value that breaks its contract is reported and its field left absent while
 * the remaining members are still read. Unknown members are ignored in the tree path and skipped
 * past in the streaming path.
 */
package com.amazon.urlvending;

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
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Immutable once constructed. equals, hashCode and toString agree on the same seven fields, so
 * parsing identical JSON twice gives equal objects.
 */
public class PlaylistComponent {
    public final Optional<ImmutableList<LinearAsset>> linearAssets;
    /**
     * The only numeric field; it is read by the integer parser, and no range or ordering is
     * enforced on it here.
     */
    public final Optional<Integer> sequence;
    public final Optional<String> contentId;
    public final Optional<String> cuepointContentSubType;
    public final Optional<String> uuid;
    public final Optional<String> reportingId;
    public final Optional<String> cuepointContentType;

    /**
     * Private, so only nested code, here Parser, can create instances. Each field becomes absent
     * when the Builder left it null.
     */
    private PlaylistComponent(Builder builder) {
        this.linearAssets = Optional.fromNullable(builder.linearAssets);
        this.sequence = Optional.fromNullable(builder.sequence);
        this.contentId = Optional.fromNullable(builder.contentId);
        this.cuepointContentSubType = Optional.fromNullable(builder.cuepointContentSubType);
        this.uuid = Optional.fromNullable(builder.uuid);
        this.reportingId = Optional.fromNullable(builder.reportingId);
        this.cuepointContentType = Optional.fromNullable(builder.cuepointContentType);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof PlaylistComponent)) {
            return false;
        } else {
            PlaylistComponent otherObj = (PlaylistComponent)obj;
            // The nested conditionals stop at the first field that differs. This amounts to
            // requiring all seven Optionals to be equal, and two absent values count as equal.
            return !Objects.equal(this.linearAssets, otherObj.linearAssets) ? false : (!Objects.equal(this.sequence, otherObj.sequence) ? false : (!Objects.equal(this.contentId, otherObj.contentId) ? false : (!Objects.equal(this.cuepointContentSubType, otherObj.cuepointContentSubType) ? false : (!Objects.equal(this.uuid, otherObj.uuid) ? false : (!Objects.equal(this.reportingId, otherObj.reportingId) ? false : Objects.equal(this.cuepointContentType, otherObj.cuepointContentType))))));
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal components always share a hash code.
        return Arrays.hashCode(new Object[]{this.linearAssets, this.sequence, this.contentId, this.cuepointContentSubType, this.uuid, this.reportingId, this.cuepointContentType});
    }

    @Override
    public String toString() {
        // Fields print as their Optional wrappers, which makes absent fields visible in the
        // output.
        com.google.common.base.MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("linearAssets", this.linearAssets);
        toStringHelper.add("sequence", this.sequence);
        toStringHelper.add("contentId", this.contentId);
        toStringHelper.add("cuepointContentSubType", this.cuepointContentSubType);
        toStringHelper.add("uuid", this.uuid);
        toStringHelper.add("reportingId", this.reportingId);
        toStringHelper.add("cuepointContentType", this.cuepointContentType);
        return toStringHelper.toString();
    }


    /**
     * Its three sub-parsers are created once per Parser and shared by every call. The list parser
     * wraps LinearAsset.Parser, built with the same ObjectMapper.
     */
    public static class Parser extends JacksonJsonParserBase<PlaylistComponent> {
        private final ListParser<LinearAsset> mLinearAssetListParser;
        private final SimpleParsers.IntegerParser mIntegerParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            // Turns a JSON array into the ImmutableList kept in linearAssets, with each element
            // read by LinearAsset.Parser.
            this.mLinearAssetListParser = ListParser.newParser(new LinearAsset.Parser(mapper));
            this.mIntegerParser = SimpleParsers.IntegerParser.INSTANCE;
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public PlaylistComponent parse(JsonParser p) throws IOException, JsonParseException, JsonContractException {
            // Ending the trace in finally keeps begin and end paired even when parsing throws.
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("PlaylistComponent:Parse");

            PlaylistComponent result;
            try {
                result = this.parseInternal(p);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }

            return result;
        }

        @Override
        public PlaylistComponent parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("PlaylistComponent:ParseTree");

            PlaylistComponent result;
            try {
                result = this.parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }

            return result;
        }

        private PlaylistComponent parseInternal(JsonNode node) throws IOException, JsonContractException {
            // Failing this object check throws before any member is read. The per-field catch does
            // not cover it, so the whole parse fails.
            JsonParsingUtils.throwIfNotObject(node, "PlaylistComponent");
            PlaylistComponent.Builder builder = new PlaylistComponent.Builder();
            String fieldName;
            // Iterates member names in node order. A name that matches no case keeps fieldIndex at
            // -1 and falls through both switches, so the member is dropped.
            for(Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext(); ) {
                fieldName = fieldNames.next();
                JsonNode fieldValue = node.get(fieldName);

                try {
                    // Name-to-index mapping. For example, "sequence" maps to 1, so its value goes
                    // through mIntegerParser into builder.sequence.
                    byte fieldIndex = -1;
                    switch(fieldName) {
                    case "reportingId":
                        fieldIndex = 5;
                        break;
                    case "cuepointContentSubType":
                        fieldIndex = 3;
                        break;
                    case "cuepointContentType":
                        fieldIndex = 6;
                        break;
                    case "contentId":
                        fieldIndex = 2;
                        break;
                    case "uuid":
                        fieldIndex = 4;
                        break;
                    case "linearAssets":
                        fieldIndex = 0;
                        break;
                    case "sequence":
                        fieldIndex = 1;
                        break;
                    }

                    switch(fieldIndex) {
                    case 0:
                        builder.linearAssets = fieldValue.isNull() ? null : this.mLinearAssetListParser.parse(fieldValue);
                        continue;
                    case 1:
                        // JSON null becomes null and then absent. Any other value must satisfy the
                        // integer parser, or the catch below logs it and leaves sequence absent.
                        builder.sequence = fieldValue.isNull() ? null : this.mIntegerParser.parse(fieldValue);
                        continue;
                    case 2:
                        builder.contentId = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                        continue;
                    case 3:
                        builder.cuepointContentSubType = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                        continue;
                    case 4:
                        builder.uuid = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                        continue;
                    case 5:
                        builder.reportingId = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                        continue;
                    case 6:
                        builder.cuepointContentType = fieldValue.isNull() ? null : this.mStringParser.parse(fieldValue);
                        continue;
                    }
                } catch (JsonContractException e) {
                    // Catches contract failures only, so IOException still propagates. Since each
                    // name occurs once in an object node, the failed field stays null.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing PlaylistComponent so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new PlaylistComponent(builder);
        }

        /**
         * Expects the parser to be positioned on START_OBJECT. After checkEqual confirms this,
         * each loop pass reads the next token until isInsideObject rejects it.
         */
        private PlaylistComponent parseInternal(JsonParser p) throws IOException, JsonParseException, JsonContractException {
            PlaylistComponent.Builder builder = new PlaylistComponent.Builder();

            JsonToken firstToken;
            for(JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p); JsonValidator.isInsideObject(firstToken = p.nextToken()); ) {
                // Tokens other than FIELD_NAME are passed over. For a member, the following
                // nextToken places the parser on its value before a sub-parser is chosen.
                if (firstToken == JsonToken.FIELD_NAME) {
                    String firstFieldName = p.getCurrentName();
                    p.nextToken();
                    JsonToken fieldValueToken = p.getCurrentToken();

                    try {
                        byte fieldIndex = -1;
                        switch(firstFieldName) {
                        case "reportingId":
                            fieldIndex = 5;
                            break;
                        case "cuepointContentSubType":
                            fieldIndex = 3;
                            break;
                        case "cuepointContentType":
                            fieldIndex = 6;
                            break;
                        case "contentId":
                            fieldIndex = 2;
                            break;
                        case "uuid":
                            fieldIndex = 4;
                            break;
                        case "linearAssets":
                            fieldIndex = 0;
                            break;
                        case "sequence":
                            fieldIndex = 1;
                            break;
                        }

                        switch(fieldIndex) {
                        case 0:
                            // The list parser consumes the entire array, so the loop's next read
                            // starts at the following member.
                            builder.linearAssets = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mLinearAssetListParser.parse(p);
                            break;
                        case 1:
                            builder.sequence = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mIntegerParser.parse(p);
                            break;
                        case 2:
                            builder.contentId = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(p);
                            break;
                        case 3:
                            builder.cuepointContentSubType = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(p);
                            break;
                        case 4:
                            builder.uuid = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(p);
                            break;
                        case 5:
                            builder.reportingId = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(p);
                            break;
                        case 6:
                            builder.cuepointContentType = fieldValueToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(p);
                            break;
                        default:
                            // For an unrecognized member, skipChildren jumps over a nested object
                            // or array to its closing token. A scalar value needs no skipping
                            // because it is already the current token.
                            p.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // A repeated member name overwrites the earlier value in this path. If the
                        // later copy fails, the earlier value is kept.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, firstFieldName + " failed to parse when parsing PlaylistComponent so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Members that were absent or null leave their Builder fields null, so {} produces a
            // component with every field absent.
            return new PlaylistComponent(builder);
        }
    }


    /**
     * Mutable staging holder in which null means "not supplied". The parser assigns fields as
     * members arrive, and the constructor reads them once.
     */
    public static class Builder {
        public ImmutableList<LinearAsset> linearAssets;
        public Integer sequence;
        public String contentId;
        public String cuepointContentSubType;
        public String uuid;
        public String reportingId;
        public String cuepointContentType;
    }
}
