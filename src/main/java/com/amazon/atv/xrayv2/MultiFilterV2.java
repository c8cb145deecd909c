/*
 * Holds a filter offering a list of selectable values plus an optional selection type, and reads
 * it from JSON. The nested Builder collects field values, the private constructor wraps the
 * optional selection and requires a value list, and Parser fills a Builder from either a streaming
 * JsonParser or a JsonNode tree. Both parse paths run inside a trace span and map each known field
 * name to a typed sub-parser. They log and move past fields whose values break the contract, then
 * check the required fields before building. Equality and hashing also take in FilterBase state,
 * but toString prints only the two fields declared here.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Represents a filter which has multiple filterValues for users to select.
 */
public class MultiFilterV2 extends FilterBase {

    /**
     * Absent when the JSON omitted the field or gave null; it is the only field here that the
     * parser does not require.
     */
    public final Optional<SelectionType> selection;
    /**
     * Never null: the constructor throws rather than store a missing list.
     */
    public final ImmutableList<FilterValueBase> filterValueList;

    /**
     * The base constructor runs first and reads the inherited fields from the same builder.
     */
    private MultiFilterV2(final MultiFilterV2.Builder builder) {
        super(builder);
        // fromNullable maps a null builder value to Optional.absent(), so callers test presence
        // instead of null.
        selection = Optional.fromNullable(builder.selection);
        // Guava's checkNotNull throws NullPointerException with this message. Parser checks the
        // list earlier, but a Builder filled by hand meets only this check.
        filterValueList = Preconditions.checkNotNull(builder.filterValueList, "Unexpected null field: filterValueList");
    }

    /**
     * Two filters are equal only when the FilterBase parts match and both selection and
     * filterValueList match.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof MultiFilterV2)) {
            return false;
        } else {
            MultiFilterV2 _other = (MultiFilterV2)o;
            // The chain stops at the first mismatch, so a false from super.equals skips the field
            // comparisons.
            return !super.equals(o) ? false : (!Objects.equal(this.selection, _other.selection) ? false : Objects.equal(this.filterValueList, _other.filterValueList));
        }
    }

    public int hashCode() {
        // The base hash goes into the array beside the own fields, so objects that equals treats
        // as equal also hash alike.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.selection, this.filterValueList});
    }

    public String toString() {
        // Fields inherited from FilterBase are not added, so this output shows only selection and
        // filterValueList.
        MoreObjects.ToStringHelper _ts = MoreObjects.toStringHelper(this);
        _ts.add("selection", this.selection);
        _ts.add("filterValueList", this.filterValueList);
        return _ts.toString();
    }

    /**
     * Mutable holder that Parser fills field by field; text, type, version and filterKey come from
     * FilterBase.Builder.
     */
    public static class Builder extends FilterBase.Builder {

        /**
         * Left null when no selection was parsed, which the constructor turns into an absent
         * Optional.
         */
        public SelectionType selection;
        public ImmutableList<FilterValueBase> filterValueList;
    }

    public static class Parser extends JacksonJsonParserBase<MultiFilterV2> {

        /**
         * Each sub-parser is created once per Parser and reused for every object it reads.
         */
        private final EnumParser<SelectionType> mSelectionTypeParser;
        private final EnumParser<FilterType> mFilterTypeParser;
        private final ListParser<FilterValueBase> mFilterValueBaseListParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mSelectionTypeParser = new EnumParser(SelectionType.class);
            mFilterTypeParser = new EnumParser(FilterType.class);
            // Every list element goes through a FilterValueBase.Parser built on the same
            // ObjectMapper.
            mFilterValueBaseListParser =  ListParser.newParser(new FilterValueBase.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public MultiFilterV2 parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The trace ends in the finally block, so the span closes even when parsing throws.
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = service.beginTrace("MultiFilterV2:Parse");

            try {
                return this.parseInternal(jsonParser);
            } finally {
                service.endTrace(trace);
            }
        }

        /**
         * Tree variant with its own trace label, so streaming and tree parses can be told apart.
         */
        @Override
        public MultiFilterV2 parse(JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = service.beginTrace("MultiFilterV2:ParseTree");

            try {
                return this.parseInternal(jsonNode);
            } finally {
                service.endTrace(trace);
            }
        }

        /**
         * Requires an object node and then visits its field names. A name outside the six known
         * ones leaves the code at its sentinel and is ignored, because a tree needs no cursor
         * advanced past it.
         */
        private MultiFilterV2 parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(jsonNode, "MultiFilterV2");
            MultiFilterV2.Builder builder = new MultiFilterV2.Builder();
            Iterator iter = jsonNode.fieldNames();

            while(iter.hasNext()) {
                String _fieldName = (String)iter.next();
                JsonNode _fieldJsonNode = jsonNode.get(_fieldName);

                try {
                    // 65535 matches no case in the second switch, so an unrecognised name assigns
                    // nothing.
                    char _c = 65535;
                    // First maps the name to a small code, then the second switch uses that code
                    // to pick the builder field and sub-parser.
                    switch(_fieldName) {
                        case "filterKey":
                            _c = 5;
                            break;
                        case "text":
                            _c = 0;
                            break;
                        case "type":
                            _c = 1;
                            break;
                        case "filterValueList":
                            _c = 3;
                            break;
                        case "selection":
                            _c = 2;
                            break;
                        case "version":
                            _c = 4;
                            break;
                    }

                    switch(_c) {
                        case 0:
                            // An explicit JSON null stores null, the same as an omitted field, so
                            // the required checks below treat both alike.
                            builder.text =  (_fieldJsonNode.isNull()) ? null : this.mStringParser.parse(_fieldJsonNode);
                            break;
                        case 1:
                            builder.type =  (_fieldJsonNode.isNull()) ? null : this.mFilterTypeParser.parse(_fieldJsonNode);
                            break;
                        case 2:
                            builder.selection =  (_fieldJsonNode.isNull()) ? null : this.mSelectionTypeParser.parse(_fieldJsonNode);
                            break;
                        case 3:
                            builder.filterValueList =  (_fieldJsonNode.isNull()) ? null : this.mFilterValueBaseListParser.parse(_fieldJsonNode);
                            break;
                        case 4:
                            // version is read as a primitive int and has no null form, so a null
                            // value is a contract failure. The catch below logs it and leaves
                            // version unset.
                            if (_fieldJsonNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            } else {
                                builder.version =  SimpleParsers.parsePrimitiveInt(_fieldJsonNode);
                                break;
                            }
                        case 5:
                            builder.filterKey =  (_fieldJsonNode.isNull()) ? null : this.mStringParser.parse(_fieldJsonNode);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    service.exception(e, (_fieldName + " failed to parse when parsing MultiFilterV2 so we may drop this from the response (if field was required). Will try to continue parsing."));
                }
            }

            // These run only after every field has been seen, because fields may arrive in any
            // order and a failed field stays unset. selection is not checked, so an object
            // carrying text, type, filterValueList, version and filterKey but no selection builds
            // with selection absent.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterValueList, this, "filterValueList");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            return new MultiFilterV2(builder);
        }

        /**
         * Streaming variant: the parser must already sit on START_OBJECT, and tokens are read
         * until the object closes.
         */
        private MultiFilterV2 parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            MultiFilterV2.Builder builder = new MultiFilterV2.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            String _fieldName;
            // Each pass advances one token, and the loop ends when the token leaves the object.
            while(JsonValidator.isInsideObject(jsonParser.nextToken())) {
                // Only field-name tokens start a field; any other token inside the object is
                // passed over.
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    _fieldName = jsonParser.getCurrentName();
                    // Steps onto the value so its first token can be tested for null before a
                    // sub-parser reads it.
                    jsonParser.nextToken();
                    JsonToken _fieldToken = jsonParser.getCurrentToken();

                    try {
                        char _c = 65535;
                        switch(_fieldName) {
                            case "filterKey":
                                _c = 5;
                                break;
                            case "text":
                                _c = 0;
                                break;
                            case "type":
                                _c = 1;
                                break;
                            case "filterValueList":
                                _c = 3;
                                break;
                            case "selection":
                                _c = 2;
                                break;
                            case "version":
                                _c = 4;
                                break;
                        }

                        switch(_c) {
                            case 0:
                                // Sub-parsers start reading at the current value token.
                                builder.text =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
                                break;
                            case 1:
                                builder.type =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mFilterTypeParser.parse(jsonParser);
                                break;
                            case 2:
                                builder.selection =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mSelectionTypeParser.parse(jsonParser);
                                break;
                            case 3:
                                // A repeated key overwrites the earlier value, because each
                                // occurrence assigns the builder field again.
                                builder.filterValueList =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mFilterValueBaseListParser.parse(jsonParser);
                                break;
                            case 4:
                                if (_fieldToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }

                                builder.version =  SimpleParsers.parsePrimitiveInt(jsonParser);
                                break;
                            case 5:
                                builder.filterKey =  (_fieldToken == JsonToken.VALUE_NULL) ? null : this.mStringParser.parse(jsonParser);
                                break;
                            default:
                                // For an unknown field, skipChildren moves past a nested object or
                                // array so the next nextToken lands on the following field name.
                                // On a scalar it does nothing, and the loop's own advance moves
                                // on.
                                jsonParser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy service = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        service.exception(e, (_fieldName + " failed to parse when parsing MultiFilterV2 so we may drop this from the response (if field was required). Will try to continue parsing."));
                    }
                }
            }

            // The same required-field checks as the tree path, so both inputs accept and reject
            // the same objects.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterValueList, this, "filterValueList");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            return new MultiFilterV2(builder);
        }
    }
}
