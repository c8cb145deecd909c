/*
 * Holds one page of widgets: the parsed list, an optional pagination action, a maximum count and a
 * version, and builds it from JSON. The constructor copies a Widgets.Builder into final fields,
 * turning a null pagination link into an absent Optional and refusing a null list. Its Parser has
 * a tree path over JsonNode and a streaming path over JsonParser. Each path fills a Builder, logs
 * and skips fields that break the contract, then checks the required values. Each list element is
 * parsed by Widget.Parser through a ListParser.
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Widgets is a paginated list of Widget data transfer objects
 */
public class Widgets {
    /** Optional actions for pagination. */
    @Nonnull public final Optional<PaginationActionBase> paginationLink;
    /** Maximum number of Widgets. */
    public final int maxWidgets;
    /** Version number. */
    public final int version;
    /** A list of Widget related elements. */
    @Nonnull public final ImmutableList<Widget> widgetList;

    /**
     * Optional.fromNullable maps a missing paginationLink to Optional.absent(), so callers test
     * for presence instead of null. widgetList has no such fallback, and a null list throws
     * NullPointerException.
     */
    public Widgets(@Nonnull final Widgets.Builder builder) {
        this.paginationLink = Optional.fromNullable(builder.paginationLink);
        this.maxWidgets = builder.maxWidgets;
        this.version = builder.version;
        this.widgetList = (ImmutableList<Widget>)Preconditions.checkNotNull(builder.widgetList, "Unexpected null field: widgetList");
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Widgets)) {
            return false;
        }
        final Widgets other = (Widgets)obj;
        // All four fields take part. The two ints are boxed for Objects.equal and compare by
        // value, and two absent Optionals compare equal.
        return
            Objects.equal(this.paginationLink, other.paginationLink) &&
            Objects.equal(this.maxWidgets, other.maxWidgets) &&
            Objects.equal(this.version, other.version) &&
            Objects.equal(this.widgetList, other.widgetList);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, in a fixed order, so equal instances
        // get equal hashes.
        return Arrays.hashCode(new Object[] {
            this.paginationLink,
            this.maxWidgets,
            this.version,
            this.widgetList
        });
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("paginationLink", this.paginationLink);
        toStringHelper.add("maxWidgets", this.maxWidgets);
        toStringHelper.add("version", this.version);
        toStringHelper.add("widgetList", this.widgetList);
        return toStringHelper.toString();
    }

    /**
     * Staging object for the parser. maxWidgets and version default to 0 and the references
     * default to null until assigned.
     */
    public static class Builder {
        @Nullable public com.amazon.atv.discovery.PaginationActionBase paginationLink;
        public int maxWidgets;
        public int version;
        @Nullable public ImmutableList<Widget> widgetList;
    }

    public static class Parser extends JacksonJsonParserBase<Widgets> {
        private final com.amazon.avod.util.json.ListParser<Widget> mWidgetListParser;
        private final com.amazon.atv.discovery.PaginationActionBase.Parser mPaginationActionBaseParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            // Wraps Widget.Parser in a ListParser so each element of the widgetList array is
            // parsed as a Widget.
            this.mWidgetListParser = ListParser.newParser(new Widget.Parser(mapper));
            this.mPaginationActionBaseParser = new com.amazon.atv.discovery.PaginationActionBase.Parser(mapper);
        }

        /**
         * Tree path. It requires an object node, then reads fields in the node's own order, and
         * names missing from the switch are ignored.
         */
        private com.amazon.atv.discovery.Widgets parseInternal(final JsonNode parser) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(parser, "Widgets");

            final Builder builder = new Widgets.Builder();
            Iterator<String> it = parser.fieldNames();
            while (it.hasNext()) {
                final String fieldName = (String)it.next();
                final JsonNode value = parser.get(fieldName);
                try {
                    switch (fieldName) {
                    case "paginationLink":
                        builder.paginationLink = (value.isNull()) ? null : this.mPaginationActionBaseParser.parse(value);
                        break;
                    case "maxWidgets":
                        if (value.isNull()) {
                            // This throw is caught below. For example, with {"maxWidgets": null,
                            // "version": 2} the error is logged, maxWidgets stays at its default 0
                            // and version becomes 2.
                            throw new JsonContractException("primitive field maxWidgets can't be null");
                        }
                        builder.maxWidgets = SimpleParsers.parsePrimitiveInt(value);
                        break;
                    case "version":
                        if (value.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(value);
                        break;
                    case "widgetList":
                        builder.widgetList = (value.isNull()) ? null : this.mWidgetListParser.parse(value);
                        break;
                    }
                } catch (JsonContractException e) {
                    // Per-field failures are logged through ServiceTypesProxy and parsing moves to
                    // the next field. Inside the loop, only IOException and unchecked exceptions
                    // escape.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Widgets so we may drop this from the response (if field was required). Will try to continue parsing.");
                    continue;
                }
            }
            // These checks run after the loop. widgetList is null here if it was absent,
            // explicitly null or failed to parse.
            JsonParsingUtils.checkNotNull(builder.maxWidgets, this, "maxWidgets");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widgetList, this, "widgetList");

            return new Widgets(builder);
        }

        /**
         * Streaming path. It must start on START_OBJECT, then walks tokens until the object ends.
         * It acts only on FIELD_NAME tokens and steps onto the value before dispatching.
         */
        private com.amazon.atv.discovery.Widgets parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Widgets.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    final JsonToken token = parser.getCurrentToken();
                    try {
                        switch (fieldName) {
                        case "paginationLink":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.paginationLink = null;
                            } else {
                                builder.paginationLink = this.mPaginationActionBaseParser.parse(parser);
                            }
                            break;
                        case "maxWidgets":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field maxWidgets can't be null");
                            }
                            builder.maxWidgets = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "version":
                            if (token == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "widgetList":
                            if (token == JsonToken.VALUE_NULL) {
                                builder.widgetList = null;
                            } else {
                                // The result is cast to the raw ImmutableList type to fit the
                                // builder field. An explicit null above instead leaves widgetList
                                // null for the required check.
                                builder.widgetList = (com.google.common.collect.ImmutableList)this.mWidgetListParser.parse(parser);
                            }
                            break;
                        default:
                            // Unrecognised fields are stepped over with skipChildren, so their
                            // nested objects or arrays are not read as fields of this object.
                            parser.skipChildren();
                            break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Widgets so we may drop this from the response (if field was required). Will try to continue parsing.");
                        continue;
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.maxWidgets, this, "maxWidgets");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.widgetList, this, "widgetList");
            
            return new Widgets(builder);
        }

        @Override
        public com.amazon.atv.discovery.Widgets parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Trace span for the streaming path, closed in finally even when parsing throws.
            Object handle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Widgets:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(handle);
            }
        }

        @Override
        public com.amazon.atv.discovery.Widgets parse(final JsonNode parser) throws IOException, JsonContractException {
            // The tree path gets its own trace name and is likewise closed in finally.
            Object handle = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("Widgets:ParseTree");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(handle);
            }
        }
    }
}
