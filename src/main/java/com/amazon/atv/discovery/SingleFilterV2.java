/*
 * Models a filter that holds one FilterValueBase on top of the fields inherited from FilterBase,
 * and parses it from JSON. The nested Parser reads a streaming JsonParser or a JsonNode tree; both
 * fill a mutable Builder, check required fields and then call the private constructor, which
 * throws if filterValue is still null. Unlike text, type and filterKey, version is read as a
 * primitive int, so an explicit null for it counts as a contract failure rather than being stored.
 * Equality and hashing combine the superclass result with filterValue.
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

public class SingleFilterV2 extends FilterBase {

    private SingleFilterV2(final Builder builder) {
        super(builder);
        // super(builder) copies the inherited fields first; Preconditions.checkNotNull then throws
        // NullPointerException with this message if the Builder's filterValue is null, so every
        // instance holds a non-null value.
        this.filterValue = Preconditions.checkNotNull(builder.filterValue, "Unexpected null field: filterValue");

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof also accepts subclasses and returns false for null.
        if (!(obj instanceof SingleFilterV2)) {
            return false;
        }
        final SingleFilterV2 other_ = (SingleFilterV2)obj;
        // Short-circuits on the inherited comparison before comparing filterValue with
        // Objects.equal.
        return super.equals(obj) && Objects.equal(filterValue, other_.filterValue);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with filterValue, the same two parts equals compares, so
        // equal instances hash alike.
        return Arrays.hashCode(new Object[] {super.hashCode(), filterValue});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper ts = MoreObjects.toStringHelper(this);
        // The string lists filterValue only; inherited fields are left out.
        ts.add("filterValue", filterValue);
        return ts.toString();
    }
    public static class Builder extends FilterBase.Builder {
        /**
         * Stays null until assigned; the constructor rejects a null value.
         */
        public FilterValueBase filterValue;
    }

    /**
     * Each Parser instance builds its sub-parsers once in the constructor and reuses them for
     * every call.
     */
    public static class Parser extends JacksonJsonParserBase<SingleFilterV2> {
        private final FilterValueBase.Parser mFilterValueBaseParser;
        private final SimpleParsers.StringParser mStringParser;
        private final EnumParser<FilterType> mFilterTypeParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            // Uses the same ObjectMapper given to this parser for nested filter values.
            mFilterValueBaseParser = new FilterValueBase.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mFilterTypeParser = new EnumParser<FilterType>(FilterType.class);
        }

        @Override
        public SingleFilterV2 parse(JsonParser p) throws
                IOException,
                JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Closed in the finally block below, so the trace ends even when parsing throws.
            final Object traceKey_ = proxy_.beginTrace(
                    "SingleFilterV2:Parse");

            try {
                return parseInternal(p);
            } finally {
                proxy_.endTrace(traceKey_);
            }
        }

        @Override
        public SingleFilterV2 parse(JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy_ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tree entry point, traced under its own name and closed in finally just as the
            // streaming path is.
            final Object traceKey_ = proxy_.beginTrace(
                    "SingleFilterV2:ParseTree");

            try {
                return parseInternal(root);
            } finally {
                proxy_.endTrace(traceKey_);
            }
        }

        private SingleFilterV2 parseInternal(JsonNode root) throws
                IOException,
                JsonContractException {
            // Fails before reading any field when the node is not a JSON object.
            JsonParsingUtils.throwIfNotObject(root, "SingleFilterV2");
            final SingleFilterV2.Builder builder = new SingleFilterV2.Builder();

            Iterator<String> its_ = root.fieldNames();
            while (its_.hasNext()) {
                String cname_ = its_.next();
                JsonNode cval_ = root.get(cname_);
                try {
                    switch (cname_) {
                    case "text":
                        builder.text = cval_.isNull()? null : mStringParser.parse(cval_);
                        break;
                    case "type":
                        builder.type = cval_.isNull()? null : mFilterTypeParser.parse(cval_);
                        break;
                    case "version":
                        // version is primitive, so null cannot be stored; the exception thrown
                        // here is caught by the handler below, reported, and parsing goes on with
                        // version left as the builder already had it.
                        if (cval_.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(cval_);
                        break;
                    case "filterValue":
                        builder.filterValue = cval_.isNull()? null : mFilterValueBaseParser.parse(cval_);
                        break;
                    case "filterKey":
                        builder.filterKey = cval_.isNull()? null : mStringParser.parse(cval_);
                        break;
                    // Names not listed, including debugAttribute, which SingleFilter does read,
                    // are ignored by this class.
                    default:
                        break;
                    } // end switch-case on field name
                } catch (JsonContractException ex_) {
                    // A field that breaks its contract is reported through the proxy and left
                    // unset, so the remaining fields still get read and the checks below see
                    // whatever value it kept.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex_, cname_ +
                                    " failed to parse when parsing SingleFilterV2 so we may drop " +
                                    "this from the response (if field was required). Will try to" +
                                            " " +
                                    "continue parsing.");
                }
            } // end while it has next
            // Required fields are checked only after the loop: text, type, version, filterValue
            // and filterKey. For example, input with "version":null is reported inside the loop
            // and then reaches the version check with whatever value the builder held.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterValue, this, "filterValue");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            return new SingleFilterV2(builder);
        }

        private SingleFilterV2 parseInternal(JsonParser p) throws
                IOException,
                JsonParseException,
                JsonContractException {
            final SingleFilterV2.Builder builder = new SingleFilterV2.Builder();

            // The caller must leave the parser on the object's START_OBJECT token; the loop
            // advances from it until the object ends.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);
            while (JsonValidator.isInsideObject(p.nextToken())) {
                if (p.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                String cname_ = p.getCurrentName();
                // Steps from the field name to its value token, which cval_ and the sub-parsers
                // then read.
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
                    case "version":
                        // Same primitive-null rule as the tree path; the throw is caught by the
                        // handler below, so later fields are still read.
                        if (cval_ == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(p);
                        break;
                    case "filterValue":
                        builder.filterValue = cval_ == JsonToken.VALUE_NULL? null : mFilterValueBaseParser.parse(p);
                        break;
                    case "filterKey":
                        builder.filterKey = cval_ == JsonToken.VALUE_NULL? null : mStringParser.parse(p);
                        break;
                    default:
                        // Skips an unknown object or array value to its matching end token, so the
                        // next nextToken reaches the following field; scalar values need no
                        // skipping.
                        p.skipChildren();
                        break;
                    } // end switch-case on field name
                } catch (JsonContractException ex_) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                            .exception(ex_, cname_ +
                                    " failed to parse when parsing SingleFilterV2 so we may drop " +
                                    "this from the response (if field was required). Will try to" +
                                            " " +
                                    "continue parsing.");
                }
            } // end while it has next
            // Same required-field checks as the tree path, run once the object's end token stops
            // the loop.
            JsonParsingUtils.checkNotNull(builder.text, this, "text");
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.filterValue, this, "filterValue");
            JsonParsingUtils.checkNotNull(builder.filterKey, this, "filterKey");
            return new SingleFilterV2(builder);
        }
    }
    /**
     * Assigned once in the constructor and non-null afterwards; it is declared after the nested
     * types but initialised like any other final field.
     */
    public final FilterValueBase filterValue;
}
