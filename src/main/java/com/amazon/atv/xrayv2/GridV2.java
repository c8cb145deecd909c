/*
 * Defines a grid-shaped collection that adds no state of its own and carries everything through
 * the CollectionV2 base, together with a Jackson parser that fills a CollectionV2 builder from
 * JSON. The parser reads either a streaming JsonParser positioned on an object's opening brace or
 * an already-built JsonNode tree. Both paths send each known field name to a sub-parser created
 * once in the constructor, log per-field contract failures and keep going, then check version and
 * type before building. Each public parse call is wrapped in a begin/end trace pair on the shared
 * ServiceTypesProxy singleton.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

import static com.amazon.avod.util.json.JsonParsingUtils.checkNotNull;
import static com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject;
import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;
import static com.fasterxml.jackson.core.JsonToken.VALUE_NULL;

public class GridV2 extends CollectionV2 {

    /**
     * Declares only build(), so every field the parsers assign (id, type, version, items and the
     * rest) is inherited from CollectionV2.Builder.
     */
    public static class Builder extends CollectionV2.Builder {

        public GridV2 build() {
            return new GridV2(this);
        }

    }

    /**
     * All state lives in the base class, so construction just hands the populated builder to
     * CollectionV2.
     */
    public GridV2(@Nonnull final Builder builder) {
        super(builder);
    }

    @Override
    public boolean equals(final Object other) {
        // Identity short-circuit; after the instanceof check, equality rests entirely on
        // CollectionV2.equals, since this class has no fields to compare.
        if (other == this) {
            return true;
        }
        if (!(other instanceof GridV2)) {
            return false;
        }

        final GridV2 that = (GridV2) other;
        return super.equals(other);
    }

    @Override
    public int hashCode() {
        // Wrapping the base hash in Objects.hash gives a different number than super.hashCode(),
        // but equal objects still hash equally because they share equal base hashes.
        return Objects.hash(
            super.hashCode());
    }

    @Override
    public String toString() {
        // With no fields added to the helper, Guava renders only the class name and empty braces,
        // so base-class values do not appear here.
        return MoreObjects.toStringHelper(this)
                .toString();
    }

    /**
     * A {@link JacksonJsonParserBase} to parse {@link GridV2} objects.
     */
    public static class Parser extends JacksonJsonParserBase<GridV2> {

        /**
         * This is a {@link MapParser} to help parse the itemTypeToActionMap field of
         * {@link GridV2}.
         */
        private final MapParser<String, ImmutableList<Action>> mItemTypeToActionMapParser;

        /**
         * This is a {@link MapParser} to help parse the collectionActions field of {@link
         * GridV2}.
         */
        private final MapParser<CollectionActionType, Action> mCollectionActionMapParser;

        /**
         * This is a {@link Analytics.Parser} to help parse {@link com.amazon.atv.discovery.Analytics} field of
         * {@link GridV2}.
         */
        private final Analytics.Parser mAnalyticsParser;

        /**
         * This is a {@link Blueprint.Parser} to help parse {@link com.amazon.atv.xrayv2.Blueprint} field of
         * {@link GridV2}.
         */
        private final Blueprint.Parser mBlueprintParser;

        /**
         * This is a {@link SimpleParsers.StringParser} to help parse the String fields of
         * {@link GridV2}.
         */
        private final SimpleParsers.StringParser mStringParser;

        /**
         * This is a {@link ItemsBase.Parser} to help parse the items field of
         * {@link GridV2}.
         */
        private final ItemsBase.Parser mItemsBaseParser;

        /**
         * Sub-parsers are built once per Parser and reused for every object. itemTypeToActionMap
         * uses string keys with lists of actions as values, while collectionActions keys are read
         * through an EnumParser into CollectionActionType; each map gets its own Action.Parser
         * instance.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mItemTypeToActionMapParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE,
                    ListParser.newParser(new Action.Parser(mapper)));
            mCollectionActionMapParser =
                    MapParser.newParser(new EnumParser<>(CollectionActionType.class),
                            new Action.Parser(mapper));

            mAnalyticsParser = new Analytics.Parser(mapper);
            mBlueprintParser = new Blueprint.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;

            mItemsBaseParser = new ItemsBase.Parser(mapper);
        }

        @Override
        @Nonnull
        public GridV2 parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // The token from beginTrace is handed back to endTrace in the finally block, so the
            // trace closes even when parsing throws.
            final Object self = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GridV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(self);
            }
        }

        @Nonnull
        private GridV2 parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must already have advanced the parser onto START_OBJECT; this check runs
            // before any token is consumed.
            JsonValidator.checkEqual(START_OBJECT, parser.getCurrentToken(), parser);
            // Loops while isInsideObject accepts the current token. Any token that is not a field
            // name is skipped, so only name/value pairs reach the switch.
            for (JsonToken token = parser.nextToken(); isInsideObject(token);
                    token = parser.nextToken()) {
                if (token != FIELD_NAME) {
                    continue;
                }

                // The name is captured before advancing, so the switch and the error message below
                // refer to the field whose value is about to be read.
                final String name = parser.getCurrentName();
                // field name. Advance to value
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();

                try {
                    // Each case checks for a JSON null first and stores null instead of calling
                    // the sub-parser. If a key appears twice, the later value overwrites the
                    // earlier one on the builder.
                    switch (name) {
                        case "debugAttributes":
                            builder.debugAttributes =
                                    (valueToken == VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "subtext":
                            builder.subtext =
                                    (valueToken == VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = (valueToken == VALUE_NULL) ? null :
                                    mAnalyticsParser.parse(parser);
                            break;
                        case "collectionActions":
                            builder.collectionActions = (valueToken == VALUE_NULL) ? null :
                                    mCollectionActionMapParser.parse(parser);
                            break;
                        case "id":
                            builder.id =
                                        (valueToken == VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "text":
                            builder.text =
                                    (valueToken == VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "blueprint":
                            builder.blueprint = (valueToken == VALUE_NULL) ? null :
                                    mBlueprintParser.parse(parser);
                            break;
                        case "version":
                            // Version is the only field that rejects an explicit null. The
                            // exception is caught just below, so version stays unassigned and is
                            // left for the checkNotNull call after the loop.
                            if (valueToken == VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = (valueToken == VALUE_NULL) ? null :
                                    mItemTypeToActionMapParser.parse(parser);
                            break;
                        case "type":
                            builder.type =
                                    (valueToken == VALUE_NULL) ? null : mStringParser.parse(parser);
                            break;
                        case "items":
                            builder.items = (valueToken == VALUE_NULL) ? null :
                                    mItemsBaseParser.parse(parser);
                            break;
                        default:
                            // Unknown fields are skipped whole. For example, in
                            // {"type":"grid","version":2,"extra":{"a":[1]}} skipChildren jumps
                            // from the nested START_OBJECT to its matching END_OBJECT, so the next
                            // nextToken sees the outer closing brace. For scalar values it does
                            // nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    // A contract failure in one field is reported with its name, and the loop
                    // moves on to the next field, so a single bad optional value does not discard
                    // the whole grid. IOException and JsonParseException are not caught here and
                    // still propagate.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing GridV2 " +
                            "so we may drop this from the response (if field was required). Will "
                            + "try to continue parsing.");
                }
            }

            // Runs only after every field has been read. version and type are the only fields
            // checked here; all other builder fields may stay null.
            checkNotNull(builder.version, this, "version");
            checkNotNull(builder.type, this, "type");

            return builder.build();
        }

        @Override
        @Nonnull
        public GridV2 parse(@Nonnull final JsonNode code) throws IOException, JsonContractException {
            // Mirrors the streaming entry point under a separate trace label, so tree and stream
            // parsing show up apart in traces.
            final Object self = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("GridV2:ParseTree");
            try {
                return parseInternal(code);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(self);
            }
        }

        @Nonnull
        private GridV2 parseInternal(@Nonnull final JsonNode code)
                throws IOException, JsonContractException {
            // Rejects non-object nodes before a builder is created, so field iteration below
            // always walks an object.
            throwIfNotObject(code, "GridV2");
            final Builder builder = new Builder();

            final Iterator<String> fieldNames = code.fieldNames();
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                // Looks each value up by the name just read from the iterator, so it is present
                // for every name visited and only an explicit JSON null reaches the isNull
                // branches.
                final JsonNode value = code.get(name);

                try {
                    // Same field mapping and null handling as the streaming switch, but every
                    // sub-parser takes a JsonNode subtree rather than the shared stream.
                    switch (name) {
                        case "debugAttributes":
                            builder.debugAttributes =
                                    (value.isNull()) ? null : mStringParser.parse(value);
                            break;
                        case "subtext":
                            builder.subtext =
                                    (value.isNull()) ? null : mStringParser.parse(value);
                            break;
                        case "analytics":
                            builder.analytics = (value.isNull()) ? null :
                                    mAnalyticsParser.parse(value);
                            break;
                        case "collectionActions":
                            builder.collectionActions = (value.isNull()) ? null :
                                    mCollectionActionMapParser.parse(value);
                            break;
                        case "id":
                            builder.id =
                                    (value.isNull()) ? null : mStringParser.parse(value);
                            break;
                        case "text":
                            builder.text =
                                    (value.isNull()) ? null : mStringParser.parse(value);
                            break;
                        case "blueprint":
                            builder.blueprint = (value.isNull()) ? null :
                                    mBlueprintParser.parse(value);
                            break;
                        case "version":
                            // As in the streaming path, a null version is caught below as a
                            // contract failure and then caught by the checkNotNull after the loop.
                            if (value.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(value);
                            break;
                        case "itemTypeToActionMap":
                            builder.itemTypeToActionMap = (value.isNull()) ? null :
                                    mItemTypeToActionMapParser.parse(value);
                            break;
                        case "type":
                            builder.type =
                                    (value.isNull()) ? null : mStringParser.parse(value);
                            break;
                        case "items":
                            builder.items = (value.isNull()) ? null :
                                    mItemsBaseParser.parse(value);
                            break;
                        default:
                            // The tree is already fully built, so an unknown field needs no
                            // skipping and is simply ignored.
                            break;
                    }

                } catch (JsonContractException e) {
                    // The same recover-and-continue reporting as the streaming path, keyed by the
                    // field name that failed.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing GridV2 " +
                            "so we may drop this from the response (if field was required). Will "
                            + "try to continue parsing.");
                }
            }

            // Same final requirement as the streaming path: version and type are checked here,
            // while every other field may be absent or null.
            checkNotNull(builder.version, this, "version");
            checkNotNull(builder.type, this, "type");

            return builder.build();
        }

    }

}
