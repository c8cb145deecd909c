/*
 * Models a filter that carries one FilterValue on top of the fields inherited from Filter, and
 * builds it from JSON. The nested Parser reads either a streaming JsonParser or an already built
 * JsonNode tree. Both paths fill a mutable Builder field by field, check the required fields, then
 * pass the Builder to the private constructor, which rejects a null filterValue. Equality and
 * hashing combine the superclass result with filterValue, so two instances match only when both
 * parts match.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SingleFilter extends Filter {
    /**
     * Never null once constructed, because the constructor enforces it for every instance,
     * including ones built outside the Parser.
     */
    public final FilterValue filterValue;

    private SingleFilter(final Builder builder) {
        super(builder);
        // super(builder) copies the inherited fields first; Preconditions.checkNotNull then throws
        // NullPointerException with this message if the Builder's filterValue is still null.
        this.filterValue = Preconditions.checkNotNull(builder.filterValue, "Unexpected null field: filterValue");

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof also admits subclasses of SingleFilter and returns false for null.
        if (!(obj instanceof SingleFilter)) {
            return false;
        }
        final SingleFilter other_ = (SingleFilter)obj;
        // The inherited comparison runs first and short-circuits; Objects.equal would treat two
        // null values as equal, though the constructor keeps the field non-null.
        return super.equals(obj) && Objects.equal(this.filterValue,
                                                  other_.filterValue);
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash together with filterValue, the same two parts equals
        // compares, so equal objects give equal hashes.
        return Arrays.hashCode(new Object[] {super.hashCode(),
                                             filterValue});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper ts = MoreObjects.toStringHelper(this);
        // Only filterValue is added here; the inherited fields do not appear in the string.
        ts.add("filterValue", filterValue);
        return ts.toString();
    }

    /** A builder for SingleFilter. */
    public static class Builder extends Filter.Builder {
        /**
         * Left null until assigned; the private constructor throws if it is still null.
         */
        public FilterValue filterValue;
    }

    /**
     * Each Parser instance creates its sub-parsers once and reuses them for every call.
     */
    public static class Parser extends JacksonJsonParserBase<SingleFilter> {
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
        private final EnumParser<FilterType> mFilterTypeParser = new
                EnumParser<FilterType>(FilterType.class);
        /**
         * Built from the same ObjectMapper passed to this parser, so nested filter values are read
         * with that mapper.
         */
        private final FilterValue.Parser mFilterValueParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            mFilterValueParser = new FilterValue.Parser(mapper);
        }

        @Override
        public SingleFilter parse(JsonParser p) throws
                IOException,
                JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace opened here is closed in the finally block, so it ends whether parsing
            // returns or throws.
            final Object traceKey_ = proxy_.beginTrace("SingleFilter:Parse");

            try {
                return parseInternal(p);
            } finally {
                proxy_.endTrace(traceKey_);
            }
        }

        @Override
        public SingleFilter parse(JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same tracing as the streaming entry point, under a separate trace name for the tree
            // path.
            final Object traceKey_ = proxy_.beginTrace("SingleFilter:ParseTree");

            try {
                return parseInternal(root);
            } finally {
                proxy_.endTrace(traceKey_);
            }
        }

        private SingleFilter parseInternal(JsonNode root) throws IOException, JsonContractException {
            // Rejects anything other than a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "SingleFilter");
            final SingleFilter.Builder builder = new SingleFilter.Builder();

            Iterator<String> its_ = root.fieldNames();
            while (its_.hasNext()) {
                String cname_ = its_.next();
                // Each field is dispatched by name; an explicit JSON null stores null in the
                // builder instead of calling a sub-parser, and names not listed below are ignored.
                JsonNode cval_ = root.get(cname_);
                try {
                    switch (cname_) {
                    case "text":
                        builder.text = cval_.isNull()? null : mStringParser.parse(cval_);
                        break;
                    case "type":
                        builder.type = cval_.isNull()? null : mFilterTypeParser.parse(cval_);
                        break;
                    case "filterValue":
                        builder.filterValue = cval_.isNull()? null : mFilterValueParser.parse(cval_);
                        break;
                    case "filterKey":
                        builder.filterKey = cval_.isNull()? null : mStringParser.parse(cval_);
                        break;
                    case "debugAttribute":
                        builder.debugAttribute = cval_.isNull()? null : mStringParser.parse(cval_);
                        break;
                    case "version":
                        builder.version = cval_.isNull()? null : mStringParser.parse(cval_);
                        break;
                    default:
                        break;
                    } // end switch-case on field name
                } catch (JsonContractException ex_) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex_, cname_ + " failed to parse when parsing SingleFilter so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            } // end while it has next
            // Required fields are checked only after every field is read: text, type, filterValue,
            // filterKey and version; debugAttribute is not checked and may stay null. For example,
            // an object with text, type, filterValue and version but no filterKey passes the first
            // three checks and reaches the filterKey check with null.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterValue, this, "filterValue");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new SingleFilter(builder);
        }

        private SingleFilter parseInternal(JsonParser p) throws
                IOException,
                JsonParseException,
                JsonContractException {
            final SingleFilter.Builder builder = new SingleFilter.Builder();

            // Precondition: the parser must already sit on the object's START_OBJECT token; the
            // loop advances from there until the object ends.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            while (JsonValidator.isInsideObject(p.nextToken())) {
                // Only field names start an entry; any other token inside the object is passed
                // over.
                if (p.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String cname_ = p.getCurrentName();
                // Moves from the field name onto its value, so cval_ and each sub-parser see the
                // value token.
                p.nextToken();

                JsonToken cval_ = p.getCurrentToken();
                try {
                    switch (cname_) {
                    case "text":
                        builder.text = cval_ == JsonToken.VALUE_NULL? null : mStringParser.parse(p);
                        break;
                    case "type":
                        builder.type = cval_ == JsonToken.VALUE_NULL? null : mFilterTypeParser.parse(p);
                        break;
                    case "filterValue":
                        builder.filterValue = cval_ == JsonToken.VALUE_NULL? null : mFilterValueParser.parse(p);
                        break;
                    case "filterKey":
                        builder.filterKey = cval_ == JsonToken.VALUE_NULL? null : mStringParser.parse(p);
                        break;
                    case "debugAttribute":
                        builder.debugAttribute = cval_ == JsonToken.VALUE_NULL? null : mStringParser.parse(p);
                        break;
                    case "version":
                        builder.version = cval_ == JsonToken.VALUE_NULL? null : mStringParser.parse(p);
                        break;
                    default:
                        // Unknown fields are skipped whole: for an object or array value
                        // skipChildren jumps to its matching end token, so the next nextToken
                        // lands on the following field name; for a scalar it does nothing.
                        p.skipChildren();
                        break;
                    } // end switch-case on field name
                } catch (JsonContractException ex_) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex_, cname_ + " failed to parse when parsing SingleFilter so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            } // end while it has next
            // Same required-field checks as the tree path, run once the object's closing token
            // ends the loop.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.filterValue, this, "filterValue");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            return new SingleFilter(builder);
        }
    }
}
