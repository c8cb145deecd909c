/*
 * Holds a filter with a list of FilterValueBase entries and an optional selection mode, and builds
 * it from JSON. The nested Parser reads either a streaming JsonParser or a JsonNode tree into a
 * public Builder, checks the required fields, and passes the Builder to the private constructor to
 * make the immutable result. Unlike MultiFilter, version is read as a primitive int, an explicit
 * JSON null for it is rejected, and this parser reads no debugAttribute key. Each parse is wrapped
 * in a trace on the ServiceTypesProxy singleton.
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

public class MultiFilterV2 extends FilterBase {
    /**
     * Required: an absent or null list stops construction, either in the parser's checks or in the
     * constructor.
     */
    public final ImmutableList<FilterValueBase> filterValueList;
    /**
     * Absent when the selection key was missing, was null, or failed to parse.
     */
    public final Optional<SelectionType> selection;

    private MultiFilterV2(final Builder builder) {
        super(builder);
        // Preconditions throws NullPointerException with this message if a Builder reaches here
        // without a list.
        this.filterValueList = Preconditions.checkNotNull(builder.filterValueList, "Unexpected null field: filterValueList");
        this.selection = Optional.fromNullable(builder.selection);
    }

    public boolean equals(final Object obj) {
        if(obj == this) {
            return true;
        } else if(!(obj instanceof MultiFilterV2)) {
            return false;
        } else {
            MultiFilterV2 other = (MultiFilterV2)obj;
            // Compares the FilterBase part first, then the value list, then the selection; the
            // first mismatch returns false without checking the rest.
            return !super.equals(obj)?false:(!Objects.equal(this.filterValueList, other.filterValueList)?false:Objects.equal(this.selection, other.selection));
        }
    }

    public int hashCode() {
        // Uses the same three parts as equals, so equal objects hash alike.
        return Arrays.hashCode(new Object[]{Integer.valueOf(super.hashCode()), this.filterValueList, this.selection});
    }

    public String toString() {
        // Only the two fields declared in this class are printed.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("filterValueList", this.filterValueList);
        helper.add("selection", this.selection);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<MultiFilterV2> {
        /**
         * Each list element goes through a FilterValueBase.Parser that shares this ObjectMapper.
         */
        private final ListParser<FilterValueBase> mFilterValueBaseListParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<FilterType> mFilterTypeParser;
        private final EnumParser<SelectionType> mSelectionTypeParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mFilterValueBaseListParser = ListParser.newParser(new FilterValueBase.Parser(objectMapper));
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mFilterTypeParser = new EnumParser<>(FilterType.class);
            this.mSelectionTypeParser = new EnumParser<>(SelectionType.class);
        }

        public MultiFilterV2 parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in the finally block, so the trace is closed whether parseInternal
            // returns or throws.
            Object traceId = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("MultiFilterV2:Parse");

            MultiFilterV2 result;
            try {
                result = this.parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceId);
            }

            return result;
        }

        public MultiFilterV2 parse(JsonNode tree) throws IOException, JsonContractException {
            Object traceId = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("MultiFilterV2:ParseTree");

            MultiFilterV2 result;
            try {
                result = this.parseInternal(tree);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceId);
            }

            return result;
        }

        private MultiFilterV2 parseInternal(JsonNode tree) throws IOException, JsonContractException {
            // A tree that is not an object is rejected before the builder is filled.
            JsonParsingUtils.throwIfNotObject(tree, "MultiFilterV2");
            MultiFilterV2.Builder builder = new MultiFilterV2.Builder();
            Iterator<String> fieldNames = tree.fieldNames();

            while(fieldNames.hasNext()) {
                String currentName = fieldNames.next();
                JsonNode currentTree = tree.get(currentName);

                try {
                    // Keys that match no case are left alone, so unknown fields are ignored.
                    switch(currentName) {
                        case "filterValueList":
                            builder.filterValueList = currentTree.isNull()?null:this.mFilterValueBaseListParser.parse(currentTree);
                            break;
                        case "selection":
                            builder.selection = currentTree.isNull()?null:this.mSelectionTypeParser.parse(currentTree);
                            break;
                        case "text":
                            builder.text = currentTree.isNull()?null:this.mStringParser.parse(currentTree);
                            break;
                        case "type":
                            builder.type = currentTree.isNull()?null:this.mFilterTypeParser.parse(currentTree);
                            break;
                        case "version":
                            // version is an int, so null cannot mean "unset". The thrown
                            // JsonContractException is caught below like any other field error,
                            // and version then stays unset for the required check.
                            if(currentTree.isNull()) {
                                throw new JsonContractException("primitive field version can\'t be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(currentTree);
                            break;
                        case "filterKey":
                            builder.filterKey = currentTree.isNull()?null:this.mStringParser.parse(currentTree);
                    }
                } catch (JsonContractException softDependencyException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(softDependencyException, currentName + " failed to parse when parsing MultiFilterV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are filterValueList, text, type, version and filterKey; selection
            // may stay null. For example, "version": null throws in the switch, is logged, and
            // then fails the check on version here.
            JsonParsingUtils.checkNotNull(builder.filterValueList, this, "filterValueList");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            return new MultiFilterV2(builder);
        }

        private MultiFilterV2 parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // The parser must already sit on START_OBJECT when this is called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while(JsonValidator.isInsideObject(jp.nextToken())) {
                if(JsonToken.FIELD_NAME != jp.getCurrentToken()) {
                    continue;
                }

                String currentName = jp.getCurrentName();
                // Moves from the field name onto its value, so currentToken is the value's first
                // token.
                jp.nextToken();
                JsonToken currentToken = jp.getCurrentToken();

                try {
                    switch(currentName) {
                        case "filterValueList":
                            builder.filterValueList = currentToken == JsonToken.VALUE_NULL?null:this.mFilterValueBaseListParser.parse(jp);
                            break;
                        case "selection":
                            builder.selection = currentToken == JsonToken.VALUE_NULL?null:this.mSelectionTypeParser.parse(jp);
                            break;
                        case "text":
                            builder.text = currentToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(jp);
                            break;
                        case "type":
                            builder.type = currentToken == JsonToken.VALUE_NULL?null:this.mFilterTypeParser.parse(jp);
                            break;
                        case "version":
                            // Applies the same null rule for version as the tree path.
                            if(currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can\'t be null");
                            }

                            builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;
                        case "filterKey":
                            builder.filterKey = currentToken == JsonToken.VALUE_NULL?null:this.mStringParser.parse(jp);
                            break;
                        default:
                            // Skips the full subtree of any unknown key, including a
                            // debugAttribute key, so nested names are not taken for this object's
                            // fields.
                            jp.skipChildren();
                    }
                } catch (JsonContractException softDependencyException) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(softDependencyException, currentName + " failed to parse when parsing MultiFilterV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Uses the same required set and order as the tree path.
            JsonParsingUtils.checkNotNull(builder.filterValueList, this, "filterValueList");
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            return new MultiFilterV2(builder);
        }
    }

    /**
     * Public fields let the parsers set values directly; the Builder itself does no checking.
     */
    public static class Builder extends FilterBase.Builder {
        public ImmutableList<FilterValueBase> filterValueList;
        public SelectionType selection;
    }
}
