/*
 * Models a discovery section that carries widgets, an optional blueprint and optional page content
 * traits on top of the fields its base builder holds, and reads it from JSON. The nested Parser
 * accepts either a Jackson token stream or an already built JsonNode tree. Both paths fill a
 * mutable Builder one field at a time, log and step past any field whose sub-parser raises
 * JsonContractException, check that widgets and cache were set, and then hand the builder to the
 * constructor. The constructor rejects a null widgets and wraps the optional values in Guava
 * Optional, so the public fields are final once built.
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

public class SectionV2 extends SectionBase {

    /**
     * Holds one sub-parser per structured field, built once from the given ObjectMapper and reused
     * by every parse call; the JSON key each one handles is the matching case label below.
     */
    public static class Parser extends JacksonJsonParserBase<SectionV2> {
        private final Widgets.Parser mWidgetsParser;
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        private final ListParser<ContentTrait> mContentTraitsParser;
        private final Analytics.Parser mAnalyticsParser;
        private final SimpleParsers.StringParser mStringParser;
        private final Blueprint.Parser mBlueprintParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            mWidgetsParser = new Widgets.Parser(mapper);
            mCacheControlPolicyParser = new CacheControlPolicy.Parser(mapper);
            // Traits arrive as a JSON array of enum names; EnumParser maps each element to a
            // ContentTrait and ListParser collects them into the ImmutableList the builder stores.
            mContentTraitsParser = ListParser.newParser(new EnumParser<>(ContentTrait.class));
            mAnalyticsParser = new Analytics.Parser(mapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mBlueprintParser = new Blueprint.Parser(mapper);
        }

        /**
         * Tree-based path: it walks the object's field names, so key order in the JSON does not
         * matter and keys without a case are ignored; a JSON null leaves the matching builder
         * field null instead of calling a sub-parser.
         */
        private SectionV2 parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "SectionV2");
            SectionV2.Builder builder = new SectionV2.Builder();
            Iterator<String> iter = node.fieldNames();
            while (iter.hasNext()) {
                String name = iter.next();
                JsonNode tempNode = node.get(name);
                // The try covers a single field, so a contract failure in one value is logged by
                // the catch below and the loop moves on to the next key instead of abandoning the
                // whole section.
                try {
                    switch (name) {
                    case "widgets":
                        builder.widgets = tempNode.isNull() ? null : mWidgetsParser.parse(tempNode);
                        break;
                    // analytics, text, subtext and cache are not declared in this Builder, so they
                    // come from SectionBase.Builder and reach the base class through
                    // super(builder).
                    case "analytics":
                        builder.analytics = tempNode.isNull() ? null : mAnalyticsParser.parse(tempNode);
                        break;
                    case "blueprint":
                        builder.blueprint = tempNode.isNull() ? null : mBlueprintParser.parse(tempNode);
                        break;
                    case "version":
                        // version is stored as a primitive int, so null cannot be kept; the
                        // exception thrown here is caught by the same catch, which means
                        // {"version": null} is only logged and version keeps the builder's
                        // existing value.
                        if (!tempNode.isNull()) {
                            builder.version = SimpleParsers.parsePrimitiveInt(tempNode);
                        } else {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        break;
                    case "pageContentTraits":
                        builder.pageContentTraits = tempNode.isNull() ? null : mContentTraitsParser.parse(tempNode);
                        break;
                    case "text":
                        builder.text = tempNode.isNull() ? null : mStringParser.parse(tempNode);
                        break;
                    case "subtext":
                        builder.subtext = tempNode.isNull() ? null : mStringParser.parse(tempNode);
                        break;
                    case "cache":
                        builder.cache = tempNode.isNull() ? null : mCacheControlPolicyParser.parse(tempNode);
                        break;
                    default:
                        break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing SectionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Required-field checks run only after every key has been seen, because fields can
            // appear in any order; a section that lacks widgets or cache, or whose value failed to
            // parse above, reaches these checks with null.
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            return new SectionV2(builder);
        }

        /**
         * Wraps the streaming path in a trace span named for this type; the finally block ends the
         * span whether parsing returns or throws.
         */
        @Override
        public SectionV2 parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SectionV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Same tracing as the streaming overload, with a distinct span name so tree parses can be
         * told apart from stream parses.
         */
        @Override
        public SectionV2 parse(JsonNode node) throws IOException, JsonContractException {
            Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SectionV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
            }
        }

        /**
         * Streaming path: expects the parser to sit on the object's START_OBJECT token, then reads
         * tokens until JsonValidator.isInsideObject reports that the object has ended.
         */
        private SectionV2 parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            SectionV2.Builder builder = new SectionV2.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (true) {
                JsonToken token = parser.nextToken();
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                } else if (token != JsonToken.FIELD_NAME) {
                    continue;
                } else {
                    String name = parser.getCurrentName();
                    // Advances onto the value so the VALUE_NULL test below inspects it and each
                    // sub-parser starts on the first token of its value.
                    token = parser.nextToken();
                    try {
                        switch (name) {
                        case "widgets":
                            builder.widgets = token == JsonToken.VALUE_NULL ? null : mWidgetsParser.parse(parser);
                            break;
                        case "analytics":
                            builder.analytics = token == JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(parser);
                            break;
                        case "blueprint":
                            builder.blueprint = token == JsonToken.VALUE_NULL ? null : mBlueprintParser.parse(parser);
                            break;
                        case "version":
                            if (token != JsonToken.VALUE_NULL) {
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                            } else {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            break;
                        case "pageContentTraits":
                            builder.pageContentTraits = token == JsonToken.VALUE_NULL ? null : mContentTraitsParser.parse(parser);
                            break;
                        case "text":
                            builder.text = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "subtext":
                            builder.subtext = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(parser);
                            break;
                        case "cache":
                            builder.cache = token == JsonToken.VALUE_NULL ? null : mCacheControlPolicyParser.parse(parser);
                            break;
                        default:
                            // An unknown key may hold a whole object or array; skipChildren moves
                            // past it so the next nextToken lands on the following field name
                            // rather than inside the skipped value, and for a scalar it does
                            // nothing.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing SectionV2 so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            return new SectionV2(builder);
        }
    }

    public final Widgets widgets;
    public final Optional<Blueprint> blueprint;
    public final Optional<ImmutableList<ContentTrait>> pageContentTraits;

    /**
     * Builder is public, so this check also covers builders filled by hand without the Parser; a
     * null widgets throws NullPointerException with the message below, while a null blueprint or
     * trait list becomes Optional.absent().
     */
    protected SectionV2(SectionV2.Builder builder) {
        super(builder);
        Widgets tmpwidgets = builder.widgets;
        Preconditions.checkNotNull(tmpwidgets, "Unexpected null field: widgets");
        this.widgets = tmpwidgets;
        this.blueprint = Optional.fromNullable(builder.blueprint);
        this.pageContentTraits = Optional.fromNullable(builder.pageContentTraits);
    }

    /**
     * Compares base-class state first through super.equals, then widgets, blueprint and traits;
     * the nested conditionals return false at the first field that differs.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof SectionV2)) {
            return false;
        } else {
            SectionV2 other = (SectionV2) obj;
            return !super.equals(obj) ? false :
                (!Objects.equal(this.widgets, other.widgets) ? false :
                    (!Objects.equal(this.blueprint, other.blueprint) ? false :
                        (!Objects.equal(this.pageContentTraits, other.pageContentTraits) ? false :
                            true
                        )
                    )
                );
        }
    }

    /**
     * Mixes the base hash with the same three fields that equals compares, so equal sections get
     * equal hashes.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            this.widgets,
            this.blueprint,
            this.pageContentTraits,
        });
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("widgets", this.widgets);
        helper.add("blueprint", this.blueprint);
        helper.add("pageContentTraits", this.pageContentTraits);
        return helper.toString();
    }

    /**
     * Mutable staging object filled by Parser; its own fields start null and the constructor
     * decides which nulls are allowed.
     */
    public static class Builder extends SectionBase.Builder {

        public Widgets widgets;
        public Blueprint blueprint;
        public ImmutableList<ContentTrait> pageContentTraits;

        public Builder() {
            super();
        }
    }
}
