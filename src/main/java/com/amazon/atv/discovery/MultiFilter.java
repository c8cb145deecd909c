/*
 * Holds a filter with a list of selectable values and an optional selection mode, and builds it
 * from JSON. The nested Parser reads either a streaming JsonParser or an already built JsonNode
 * tree. Both paths fill the same public Builder field by field, check that the required fields are
 * set, and pass the Builder to the private constructor, which is the only way to make an instance.
 * The fields that come from Filter (text, type, filterKey, debugAttribute, version) are also set
 * on the Builder and passed up through super(builder). Each parse call is wrapped in begin and end
 * trace calls on the shared ServiceTypesProxy singleton.
 */
package com.amazon.atv.discovery;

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
 * Represents a Multi-option filter. Options can either be single select or multi-select,
 * represented in the enum: SelectionType.
 */
public class MultiFilter extends Filter {
    /**
     * Absent when the JSON had no selection key, had it as null, or failed to parse it; it is the
     * only field declared in this class that may be missing.
     */
    public final Optional<SelectionType> selection;
    public final ImmutableList<FilterValue> filterValueList;

    private MultiFilter(final Builder builder) {
        super(builder);
        this.selection = Optional.fromNullable(builder.selection);
        // The parsers check this field before they get here; a null that still reaches this line
        // makes Preconditions throw NullPointerException with the given message.
        this.filterValueList = Preconditions.checkNotNull(builder.filterValueList, "Unexpected null field: filterValueList");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof MultiFilter)) {
            return false;
        }

        final MultiFilter other = (MultiFilter) obj;

        // Equal only when the Filter part, the selection and the value lists all match; two absent
        // Optionals count as equal, and the lists compare element by element in order.
        return super.equals(obj) &&
            Objects.equal(this.selection, other.selection) &&
            Objects.equal(this.filterValueList, other.filterValueList);
    }

    @Override
    public int hashCode() {
        // Combines the Filter hash with the same two fields that equals compares, so equal objects
        // get equal hashes.
        return Arrays.hashCode(new Object[]{super.hashCode(), selection, filterValueList});
    }

    @Override
    public String toString() {
        // Prints only the two fields declared in this class; inherited ones such as text and
        // filterKey do not appear.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("selection", this.selection);
        helper.add("filterValueList", this.filterValueList);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<MultiFilter> {

        /**
         * Parses each array element with a FilterValue.Parser built on the same ObjectMapper.
         */
        private final ListParser<FilterValue> mFilterValueListParser;
        /**
         * One shared string parser serves text, filterKey, debugAttribute and version.
         */
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<FilterType> mFilterTypeParser;
        private final EnumParser<SelectionType> mSelectionTypeParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mFilterValueListParser = ListParser.<FilterValue> newParser(new FilterValue.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mFilterTypeParser = new EnumParser<>(FilterType.class);
            mSelectionTypeParser = new EnumParser<>(SelectionType.class);
        }

        @Override
        public MultiFilter parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The finally block ends the trace even when parsing throws, so every beginTrace is
            // paired with an endTrace.
            Object traceId = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("MultiFilter:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceId);
            }
        }

        @Override
        public MultiFilter parse(final JsonNode tree) throws IOException, JsonContractException {
            Object traceId = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("MultiFilter:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceId);
            }
        }

        private MultiFilter parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            // A tree that is not a JSON object is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "MultiFilter");
            MultiFilter.Builder builder = new MultiFilter.Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
                final String currentName = fieldNames.next();
                // Names not listed in the switch match no case and are ignored; a tree already
                // holds whole values, so no skipping is needed.
                JsonNode currentTree = tree.get(currentName);
                try {
                    switch (currentName) {
                        case "selection":
                            // An explicit JSON null leaves the field null, which is the same
                            // result as a missing key.
                            builder.selection = (currentTree.isNull()) ? null : mSelectionTypeParser.parse(currentTree);
                            break;
                        case "text":
                            builder.text = (currentTree.isNull()) ? null : mStringParser.parse(currentTree);
                            break;
                        case "type":
                            builder.type = (currentTree.isNull()) ? null : mFilterTypeParser.parse(currentTree);
                            break;
                        case "filterKey":
                            builder.filterKey = (currentTree.isNull()) ? null : mStringParser.parse(currentTree);
                            break;
                        case "debugAttribute":
                            builder.debugAttribute = (currentTree.isNull()) ? null : mStringParser.parse(currentTree);
                            break;
                        case "filterValueList":
                            builder.filterValueList = (currentTree.isNull()) ? null : mFilterValueListParser.parse(currentTree);
                            break;
                        case "version":
                            builder.version = (currentTree.isNull()) ? null : mStringParser.parse(currentTree);
                            break;
                    }
                } catch (JsonContractException softDependencyException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(softDependencyException,
                            currentName + " failed to parse when parsing MultiFilter so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // The required checks run after every field has been read, so they catch a field that
            // failed above, was null, or was absent. selection and debugAttribute are not checked
            // and may stay null.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            JsonParsingUtils.checkNotNull(builder.filterValueList, this, "filterValueList");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new MultiFilter(builder);
        }

        private MultiFilter parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final MultiFilter.Builder builder = new MultiFilter.Builder();
            
            // The caller must leave the parser on the object's START_OBJECT token; the loop below
            // begins by advancing past it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
    
            // Stops at the object's closing token; any token that is not a field name is passed
            // over.
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (JsonToken.FIELD_NAME != jp.getCurrentToken()) {
                    continue;
                }
                final String currentName = jp.getCurrentName();
                jp.nextToken();  // Point to the value

                JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (currentName) { 
                        case "selection":
                            // For a non-null value the sub-parser reads from the current token;
                            // for JSON null nothing more is consumed.
                            builder.selection = (JsonToken.VALUE_NULL == currentToken) ? null : mSelectionTypeParser.parse(jp);
                            break;
                        case "text":
                            builder.text = (JsonToken.VALUE_NULL == currentToken) ? null : mStringParser.parse(jp);
                            break;
                        case "type":
                            builder.type = (JsonToken.VALUE_NULL == currentToken) ? null : mFilterTypeParser.parse(jp);
                            break;
                        case "filterKey":
                            builder.filterKey = (JsonToken.VALUE_NULL == currentToken) ? null : mStringParser.parse(jp);
                            break;
                        case "debugAttribute":
                            builder.debugAttribute = (JsonToken.VALUE_NULL == currentToken) ? null : mStringParser.parse(jp);
                            break;
                        case "filterValueList":
                            builder.filterValueList = (JsonToken.VALUE_NULL == currentToken) ? null : mFilterValueListParser.parse(jp);
                            break;
                        case "version":
                            builder.version = (JsonToken.VALUE_NULL == currentToken) ? null : mStringParser.parse(jp);
                            break;
                        default:
                            // Skips a whole nested object or array under an unknown key, so its
                            // inner names are not read as this object's fields; for example,
                            // {"extra":{"text":"x"}} does not set text.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException softDependencyException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(softDependencyException,
                            currentName + " failed to parse when parsing MultiFilter so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // Uses the same required set as the tree path, so both kinds of input accept and
            // reject the same objects.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            JsonParsingUtils.checkNotNull(builder.filterValueList, this, "filterValueList");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
    
            return new MultiFilter(builder);
        }
    }

    /**
     * A mutable holder that the parsers fill directly; the common filter data lives in the fields
     * inherited from Filter.Builder.
     */
    public static class Builder extends Filter.Builder {
        /**
         * A null left here becomes Optional.absent() in the constructor.
         */
        public SelectionType selection;
        public ImmutableList<FilterValue> filterValueList;
    }
}
