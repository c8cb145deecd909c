/*
 * Holds the result of an international title restrictions call: an optional list of restricted
 * titles, optional metadata and an optional list of invalid title identifiers. Parser builds it
 * from a JSON token stream or a JsonNode tree by filling a Builder, delegating each field's value
 * to a child parser, and passing the Builder to the constructor. Unlike the request, no field is
 * required. An empty object, or one whose values all fail to parse, still yields a response with
 * all three fields absent. A field that throws JsonContractException is handed to
 * ServiceTypesProxy and left unset while the rest are read.
 */
package com.amazon.atv.parentalcontrols;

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

public class GetIntlTitleRestrictionsResponse {
    /**
     * Absent when invalidTitles was missing, null or failed to parse; the same holds for the other
     * two fields.
     */
    public final Optional<ImmutableList<InvalidTitleIdentifier>> invalidTitles;
    public final Optional<GetIntlTitleRestrictionsResponseMetadata> metadata;
    public final Optional<ImmutableList<InternationalRestrictedTitle>> titles;

    /**
     * Each builder field is wrapped with Optional.fromNullable, so a null becomes
     * Optional.absent(). The second argument is never read; the parsers pass null. No field is
     * checked.
     */
    public GetIntlTitleRestrictionsResponse(
            Builder builder, Void unused) {
        this.titles = Optional.fromNullable(builder.titles);
        this.metadata = Optional.fromNullable(builder.metadata);
        this.invalidTitles = Optional.fromNullable(builder.invalidTitles);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetIntlTitleRestrictionsResponse)) {
            return false;
        }
        GetIntlTitleRestrictionsResponse that = (GetIntlTitleRestrictionsResponse) obj;
        // Compares the Optional wrappers, so an absent field equals only another absent field.
        return Objects.equal(this.titles, that.titles) && Objects.equal(this.metadata, that.metadata) && Objects.equal(this.invalidTitles, that.invalidTitles);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return Arrays.hashCode(new Object[]{this.titles, this.metadata, this.invalidTitles});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("titles", this.titles);
        helper.add("metadata", this.metadata);
        helper.add("invalidTitles", this.invalidTitles);
        return helper.toString();
    }

    /**
     * Mutable holder for the parsers; any field may stay null.
     */
    public static class Builder {
        public ImmutableList<InvalidTitleIdentifier> invalidTitles;
        public GetIntlTitleRestrictionsResponseMetadata metadata;
        public ImmutableList<InternationalRestrictedTitle> titles;
    }

    /**
     * Child parsers for the nested types are built once per Parser with the same ObjectMapper and
     * reused for every call.
     */
    public static class Parser extends JacksonJsonParserBase<GetIntlTitleRestrictionsResponse> {
        private final ListParser<InvalidTitleIdentifier> minvalidTitlesListParser;
        private final ListParser<com.amazon.atv.parentalcontrols.InternationalRestrictedTitle> minternationalRestrictedTitlesListParser;
        private final GetIntlTitleRestrictionsResponseMetadata.Parser mGetIntlTitleRestrictionsResponseMetadataParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mGetIntlTitleRestrictionsResponseMetadataParser = new GetIntlTitleRestrictionsResponseMetadata.Parser(objectMapper);
            // ListParser wraps the element parser so the titles value is read as a JSON array of
            // InternationalRestrictedTitle, each element going through that type's parser.
            this.minternationalRestrictedTitlesListParser = ListParser.newParser(
                    new InternationalRestrictedTitle.Parser(objectMapper));
            this.minvalidTitlesListParser = ListParser.newParser(new InvalidTitleIdentifier.Parser(objectMapper));
        }

        @Override
        public GetIntlTitleRestrictionsResponse parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // endTrace sits in finally so the trace is closed even when parsing throws.
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetIntlTitleRestrictionsResponse:Parse");
            try {
                GetIntlTitleRestrictionsResponse parseInternal = parseInternal(jsonParser);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * The parser must already sit on the response's START_OBJECT; tokens are read until
         * isInsideObject reports the object has ended, then the response is built with no
         * required-field check. Example: {"titles":null,"metadata":{...}} sets titles to null,
         * parses metadata and leaves invalidTitles null, giving absent titles and invalidTitles
         * with present metadata.
         */
        private GetIntlTitleRestrictionsResponse parseInternal(
                JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                JsonToken nextToken = jsonParser.nextToken();
                if (JsonValidator.isInsideObject(nextToken)) {
                    if (nextToken == JsonToken.FIELD_NAME) {
                        String currentName = jsonParser.getCurrentName();
                        // Advances from the name onto its value so the child parsers start on the
                        // value's first token.
                        jsonParser.nextToken();
                        JsonToken currentToken = jsonParser.getCurrentToken();
                        try {
                            int field = -1;
                            // Buckets by the name's hash code and then confirms with equals, so
                            // another name that shares a hash keeps field -1 and is skipped.
                            switch (currentName.hashCode()) {
                                case -1160809998:
                                    if (currentName.equals("invalidTitles")) {
                                        field = 2;
                                    }
                                    break;
                                case -450004177:
                                    if (currentName.equals("metadata")) {
                                        field = 1;
                                    }
                                    break;
                                case -873453285:
                                    if (currentName.equals("titles")) {
                                        field = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Declared outside the switch and assigned only in case 1.
                            GetIntlTitleRestrictionsResponseMetadata metadata;
                            switch (field) {
                                case 0:
                                    builder.titles = currentToken == JsonToken.VALUE_NULL ? null : this.minternationalRestrictedTitlesListParser.parse(jsonParser);
                                    break;
                                case 1:
                                    if (currentToken == JsonToken.VALUE_NULL) {
                                        metadata = null;
                                    } else {
                                        metadata = this.mGetIntlTitleRestrictionsResponseMetadataParser.parse(
                                                jsonParser);
                                    }
                                    builder.metadata = metadata;
                                    break;
                                case 2:
                                    builder.invalidTitles = currentToken == JsonToken.VALUE_NULL ? null : this.minvalidTitlesListParser.parse(jsonParser);
                                    break;
                                default:
                                    // For an unknown field holding an object or array, skips to
                                    // its closing token so the loop resumes at the next field
                                    // name; a scalar needs no skipping.
                                    jsonParser.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(currentName);
                            stringBuilder.append(" failed to parse when parsing GetIntlTitleRestrictionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, stringBuilder.toString());
                        }
                    }
                } else {
                    // Runs once the object has ended; since all three fields are optional, nothing
                    // is checked before construction.
                    return new GetIntlTitleRestrictionsResponse(builder, null);
                }
            }
        }

        @Override
        public GetIntlTitleRestrictionsResponse parse(
                JsonNode jsonNode) throws IOException, JsonContractException {
            Object token = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GetIntlTitleRestrictionsResponse:ParseTree");
            try {
                GetIntlTitleRestrictionsResponse parseInternal = parseInternal(jsonNode);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(token);
            }
        }

        /**
         * Tree form of the same parse: visits each field name of the object node, maps it with the
         * same hash-then-equals test, and ignores unknown names without any skipping.
         */
        private GetIntlTitleRestrictionsResponse parseInternal(
                JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "GetIntlTitleRestrictionsResponse");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldNode = jsonNode.get(fieldName);
                try {
                    int field = -1;
                    // Same bucketing as the streaming switch, written as nested ifs; a name whose
                    // hash matches but whose text differs keeps field -1.
                    int hashCode = fieldName.hashCode();
                    if (hashCode != -1160809998) {
                        if (hashCode != -873453285) {
                            if (hashCode == -450004177 && fieldName.equals("metadata")) {
                                field = 1;
                            }
                        } else if (fieldName.equals("titles")) {
                            field = 0;
                        }
                    } else if (fieldName.equals("invalidTitles")) {
                        field = 2;
                    }
                    GetIntlTitleRestrictionsResponseMetadata metadata;
                    // Dispatches the same numbers as the streaming switch; -1 falls through every
                    // branch and the field is dropped.
                    if (field != 0) {
                        if (field != 1) {
                            if (field == 2) {
                                builder.invalidTitles = fieldNode.isNull() ? null : this.minvalidTitlesListParser.parse(fieldNode);
                            }
                        } else {
                            // A JSON null node gives null metadata, which the constructor turns
                            // into Optional.absent().
                            if (fieldNode.isNull()) {
                                metadata = null;
                            } else {
                                metadata = this.mGetIntlTitleRestrictionsResponseMetadataParser.parse(fieldNode);
                            }
                            builder.metadata = metadata;
                        }
                    } else {
                        builder.titles = fieldNode.isNull() ? null : this.minternationalRestrictedTitlesListParser.parse(fieldNode);
                    }
                } catch (JsonContractException e) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(fieldName);
                    stringBuilder.append(" failed to parse when parsing GetIntlTitleRestrictionsResponse so we may drop this from the response (if field was required). Will try to continue parsing.");
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, stringBuilder.toString());
                }
            }
            // Built without checks; any field never seen, given as null or failing to parse comes
            // out absent.
            return new GetIntlTitleRestrictionsResponse(builder, null);
        }
    }
}
