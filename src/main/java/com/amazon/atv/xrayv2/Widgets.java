/*
 * Holds one parsed X-Ray widget payload (a widget list together with maxWidgets, version and an
 * optional pagination link) and builds it from JSON. The nested Parser reads either a streaming
 * JsonParser or a JsonNode tree that is already built. Both routes fill a mutable Builder field by
 * field and then pass it to the private constructor, which is the only place a Widgets is made.
 * Each public parse call opens a telemetry trace on the shared ServiceTypesProxy singleton and
 * closes it in a finally block, so the trace ends even when parsing throws. A field that breaks
 * its contract is reported to the same proxy and skipped rather than aborting the whole object.
 */
package com.amazon.atv.xrayv2;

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
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>
 * Widgets object is a container object for ATV X-Ray
 * Widget Data.
 * </p>
 *
 * This class is immutable and thread-safe.
 */
public class Widgets {

    public final int maxWidgets;

    public final int version;

    /**
     * Absent when the JSON had no paginationLink, had it as null, or its parse failed, because the
     * constructor wraps the builder's possibly null value with Optional.fromNullable.
     */
    public final Optional<PaginationActionBase> paginationLink;

    
    public final ImmutableList<Widget> widgetList;

    /**
     * Reads the builder's public fields once. The ints stay 0 when the JSON never set them, while
     * a null widgetList fails Guava's Preconditions check with a NullPointerException.
     */
    private Widgets(final Builder builder) {
        this.maxWidgets = builder.maxWidgets;
        this.version = builder.version;
        this.paginationLink = Optional.fromNullable(builder.paginationLink);
        this.widgetList = Preconditions.checkNotNull(builder.widgetList,
                "Unexpected null field: widgetList");
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof Widgets)) {
            return false;
        }
        final Widgets otherCast = (Widgets) other;
        // Compares all four fields, with the ints boxed for Objects.equal; two absent pagination
        // links count as equal.
        return  Objects.equal(this.maxWidgets, otherCast.maxWidgets)
                && Objects.equal(this.version, otherCast.version)
                && Objects.equal(this.paginationLink, otherCast.paginationLink)
                && Objects.equal(this.widgetList, otherCast.widgetList) 
        ;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hash codes.
        return Arrays.hashCode(new Object[] {this.maxWidgets, this.version, this.paginationLink, this.widgetList});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("maxWidgets", maxWidgets);
        helper.add("version", version);
        helper.add("paginationLink", paginationLink);
        helper.add("widgetList", widgetList);
        return helper.toString();
    }

    
    /**
     * Mutable staging area for a parse: fields start at 0 or null, and nothing is checked until
     * the Widgets constructor runs.
     */
    public static class Builder {
        
        public int maxWidgets;
        public int version;
        public PaginationActionBase paginationLink;
        public ImmutableList<Widget> widgetList;
    }

    
    public static class Parser extends JacksonJsonParserBase<Widgets> {
        

        /**
         * Built once per Parser and reused on every call; each list element goes to a
         * Widget.Parser that shares this parser's ObjectMapper.
         */
        private final ListParser<Widget> mWidgetListParser;
        
        private final PaginationActionBase.Parser mPaginationActionBaseParser;
        
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mWidgetListParser = ListParser.newParser(new Widget.Parser(mapper));
            mPaginationActionBaseParser = new PaginationActionBase.Parser(mapper);
        }

        
        @Override
        public Widgets parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            // Only JsonContractException is handled inside parseInternal; IOException and
            // JsonParseException pass out to the caller after the finally block has closed the
            // trace.
            final ServiceTypesProxy telemetryProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object telemetryContext = telemetryProxy.beginTrace("Widgets:Parse");
            try {
                return parseInternal(jp);
            } finally {
                telemetryProxy.endTrace(telemetryContext);
            }
        }
        private Widgets parseInternal(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Widgets.Builder();

            // The caller must leave jp on the object's START_OBJECT token, because parsing checks
            // the current token rather than advancing to one.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Only field names start a step; any other token reached here is passed over.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // Moves onto the value so each case sees its first token, which lets a JSON null
                // be told apart before any value parser runs.
                final JsonToken firstTokenInValue = jp.nextToken();
                try {
                    switch(fieldName) {
                    case "maxWidgets":
                        if (firstTokenInValue == JsonToken.VALUE_NULL) {
                            // The exception is caught just below, so a null maxWidgets is only
                            // reported and the field keeps its default; for example
                            // {"maxWidgets":null,"version":2,...} yields maxWidgets 0 and version
                            // 2.
                            throw new JsonContractException("primitive field maxWidgets can't be null");
                        }
                        builder.maxWidgets = SimpleParsers.parsePrimitiveInt(jp);
                        break;
                    case "version":
                        if (firstTokenInValue == JsonToken.VALUE_NULL) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(jp);
                        break;
                    case "paginationLink":
                        builder.paginationLink =
                                firstTokenInValue != JsonToken.VALUE_NULL ? mPaginationActionBaseParser.parse(jp) : null;
                        break;
                    case "widgetList":
                        builder.widgetList =
                                firstTokenInValue != JsonToken.VALUE_NULL ? mWidgetListParser.parse(jp) : null;
                        break;
                    default: {
                        // Unknown fields are skipped whole, including any nested object or array,
                        // so the next nextToken lands after the value.
                        jp.skipChildren(); }
                    }
                } catch (JsonContractException e) {
                // Reporting and continuing means one bad field does not stop the loop; a field
                // seen twice is simply overwritten by its later value.
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Widgets so we may drop this from the response (if field was required). Will try to continue parsing.");}
            }

            // These run after the loop, so a required field that was missing, null or failed to
            // parse is noticed only here.
            JsonParsingUtils.checkNotNull(builder.maxWidgets, this, "maxWidgets");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widgetList, this, "widgetList");
            return new Widgets(builder);
        }
        
        @Override
        public Widgets parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy telemetryProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object telemetryContext = telemetryProxy.beginTrace("Widgets:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                telemetryProxy.endTrace(telemetryContext);
            }
        }
        
        private Widgets parseInternal(final JsonNode node) throws IOException,
                JsonContractException {
            // The tree route checks that the node is an object before reading fields, then walks
            // node.fieldNames() in the tree's own order.
            JsonParsingUtils.throwIfNotObject(node, "Widgets");
            final Builder builder = new Widgets.Builder();

            final Iterator<String> fieldNames = node.fieldNames();
            while(fieldNames.hasNext()) {
                final String fieldName = fieldNames.next();
                final JsonNode child = node.get(fieldName);
                try {
                    // Unlike the streaming route there is no default case: the tree is already
                    // fully read, so unknown fields need no skipping and are just ignored.
                    switch(fieldName) {
                    case "maxWidgets":
                        if (child.isNull()) {
                            throw new JsonContractException("primitive field maxWidgets can't be null");
                        }
                        builder.maxWidgets = SimpleParsers.parsePrimitiveInt(child);
                        break;
                    case "version":
                        if (child.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(child);
                        break;
                    case "paginationLink":
                        // A JSON null maps to a null builder field, which the constructor turns
                        // into an absent Optional.
                        builder.paginationLink =
                                !child.isNull() ? mPaginationActionBaseParser.parse(child) : null;
                        break;
                    case "widgetList":
                        builder.widgetList =
                                !child.isNull() ? mWidgetListParser.parse(child) : null;
                        break;
                    }
                } catch (JsonContractException e) {
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Widgets so we may drop this from the response (if field was required). Will try to continue parsing.");}
            }

            JsonParsingUtils.checkNotNull(builder.maxWidgets, this, "maxWidgets");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widgetList, this, "widgetList");
            return new Widgets(builder);
        }
    }
}
