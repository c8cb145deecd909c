/*
 * Holds one parsed section of the response and builds it from JSON. Each Parser creates one
 * sub-parser per nested type in its constructor and offers two entry points: one walks a Jackson
 * JsonNode tree and the other reads a streaming JsonParser. Both entry points run inside a trace
 * and fill a SectionV2.Builder one field at a time, setting both the inherited fields and the ones
 * declared here. The private constructor then copies the builder into final fields. A value that
 * breaks its contract is reported and skipped so the rest of the object still parses, and the
 * required cache and widgets are checked only after every field has been read.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.atv.discovery.CacheControlPolicy;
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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Version 2 of a section, holding its widgets.
 */
public class SectionV2 extends SectionBase {

    /**
     * Absent when the JSON had no pageContentTraits key or had it as null; blueprint below follows
     * the same rule.
     */
    public final Optional<ImmutableList<ContentTrait>> pageContentTraits;
    public final Optional<Blueprint> blueprint;
    public final Widgets widgets;

    /**
     * The base constructor takes the inherited fields (text, subtext, cache, version, analytics).
     * A null optional field becomes Optional.absent(), while a null widgets throws
     * NullPointerException, so any builder passed here must have widgets set.
     */
    private SectionV2(Builder builder) {
        super(builder);
        this.pageContentTraits = Optional.fromNullable(builder.pageContentTraits);
        this.blueprint = Optional.fromNullable(builder.blueprint);

        this.widgets = Preconditions.checkNotNull(builder.widgets, "Unexpected null field: widgets");

    }

    /**
     * Equal only when the base class's equals holds and the three fields declared here match
     * pairwise by Objects.equals, so an absent Optional equals only another absent one.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof SectionV2)) {
            return false;
        }

        SectionV2 that = (SectionV2) obj;
        return super.equals(obj)
                && java.util.Objects.equals(pageContentTraits, that.pageContentTraits)
                && java.util.Objects.equals(blueprint, that.blueprint)
                && java.util.Objects.equals(widgets, that.widgets);
    }

    /**
     * Mixes the base hash with the same three fields that equals compares, so sections that are
     * equal also hash alike.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                pageContentTraits,
                blueprint,
                widgets,
            });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper ts = MoreObjects.toStringHelper(this);
        ts.add("pageContentTraits", pageContentTraits);
        ts.add("blueprint", blueprint);
        ts.add("widgets", widgets);
        return ts.toString();
    }

    /**
     * Builder for SectionV2
     */
    public static class Builder extends SectionBase.Builder {

        /**
         * pageContentTraits to use for the section (optional)
         */
        public ImmutableList<ContentTrait> pageContentTraits;
        /**
         * the blueprint of this SectionV2 (optional)
         */
        public Blueprint blueprint;
        /**
         * widgets in this SectionV2
         */
        public Widgets widgets;

    }

    /**
     * Keeps only sub-parsers set in the constructor and no state between calls; each parse creates
     * its own Builder, so one call's fields never leak into another.
     */
    public static class Parser extends JacksonJsonParserBase<SectionV2> {

        private final SimpleParsers.StringParser mStringParser;

        private final CacheControlPolicy.Parser mCacheControlPolicyParser;

        private final Widgets.Parser mWidgetsParser;

        private final ListParser<ContentTrait> mContentTraitsParser;

        private final Analytics.Parser mAnalyticsParser;

        private final Blueprint.Parser mBlueprintParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mCacheControlPolicyParser = new CacheControlPolicy.Parser(objectMapper);
            mWidgetsParser = new Widgets.Parser(objectMapper);
            // pageContentTraits is a JSON array whose elements EnumParser maps one by one to
            // ContentTrait constants, wrapped by ListParser into an ImmutableList.
            mContentTraitsParser = ListParser.newParser(
                    new EnumParser<>(ContentTrait.class));
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mBlueprintParser = new Blueprint.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Visits the object's fields in node order. Keys the switch does not name fall to the
         * default case and are ignored.
         */
        private SectionV2 parseInternal(final JsonNode node) throws IOException, JsonContractException {

            // Rejects an array or scalar node before any field is read, so the loop below only
            // ever sees object fields.
            JsonParsingUtils.throwIfNotObject(node, "SectionV2");
            SectionV2.Builder builder = new SectionV2.Builder();

            for (Iterator<String> fieldsIt = node.fieldNames(); fieldsIt.hasNext(); ) {
                final String fieldName = fieldsIt.next();
                final JsonNode fieldNode = node.get(fieldName);
                // Each field parses inside its own try, so a JsonContractException from one value
                // affects only that field and the loop moves on to the next key.
                try {
                    switch (fieldName) {
                        case "text": {
                            String value = null;
                            // An explicit JSON null leaves the builder field null, exactly as a
                            // missing key would.
                            if (!fieldNode.isNull()) {
                                value = mStringParser.parse(fieldNode);
                            }
                            builder.text = value;
                            break;
                        }

                        case "subtext": {
                            String value = null;
                            if (!fieldNode.isNull()) {
                                value = mStringParser.parse(fieldNode);
                            }
                            builder.subtext = value;
                            break;
                        }

                        case "cache": {
                            CacheControlPolicy value = null;
                            if (!fieldNode.isNull()) {
                                value = mCacheControlPolicyParser.parse(fieldNode);
                            }
                            builder.cache = value;
                            break;
                        }

                        case "widgets": {
                            Widgets value = null;
                            if (!fieldNode.isNull()) {
                                value = mWidgetsParser.parse(fieldNode);
                            }
                            builder.widgets = value;
                            break;
                        }

                        case "version": {
                            int value;
                            // version is a primitive int and can't hold null, so a null value is
                            // thrown as a contract break. The catch below reports it, and the
                            // builder's version is left untouched.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            value = SimpleParsers.parsePrimitiveInt(fieldNode);
                            builder.version = value;
                            break;
                        }

                        case "pageContentTraits": {
                            ImmutableList<ContentTrait> value = null;
                            if (!fieldNode.isNull()) {
                                value = mContentTraitsParser.parse(fieldNode);
                            }
                            builder.pageContentTraits = value;
                            break;
                        }

                        case "analytics": {
                            Analytics value = null;
                            if (!fieldNode.isNull()) {
                                value = mAnalyticsParser.parse(fieldNode);
                            }
                            builder.analytics = value;
                            break;
                        }

                        case "blueprint": {
                            Blueprint value = null;
                            if (!fieldNode.isNull()) {
                                value = mBlueprintParser.parse(fieldNode);
                            }
                            builder.blueprint = value;
                            break;
                        }

                        default:
                            break;
                    }
                } catch (JsonContractException e) {
                    // Reports the failure and continues instead of rethrowing. If the failed field
                    // was cache or widgets it stays null, and the checks after the loop deal with
                    // it.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SectionV2 so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            // The required fields are checked only after the loop because keys may arrive in any
            // order. For example, input holding widgets but no cache key passes the loop and fails
            // here, at the first check.
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");

            return new SectionV2(builder);
        }

        /**
         * Streaming entry point. The trace is ended in finally, so it closes even when parsing
         * throws.
         */
        @Override
        public SectionV2 parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("SectionV2:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }
        }

        /**
         * Tree entry point, traced under a name separate from the streaming path's.
         */
        @Override
        public SectionV2 parse(final JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = serviceTypesProxy.beginTrace("SectionV2:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(trace);
            }

        }

        /**
         * Requires the parser to be positioned on START_OBJECT. Each loop step advances one token
         * and acts only on FIELD_NAME tokens, moving on to the value token before dispatching to a
         * sub-parser.
         */
        private SectionV2 parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            SectionV2.Builder builder = new SectionV2.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            while (JsonValidator.isInsideObject(parser.nextToken())) {

                JsonToken token = parser.getCurrentToken();

                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                // Steps from the field name onto its value, so that valueToken and the sub-parsers
                // see the value itself and not the name.
                parser.nextToken();
                final JsonToken valueToken = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "text": {
                            String value = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                value = mStringParser.parse(parser);
                            }
                            builder.text = value;
                            break;
                        }

                        case "subtext": {
                            String value = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                value = mStringParser.parse(parser);
                            }
                            builder.subtext = value;
                            break;
                        }

                        case "cache": {
                            CacheControlPolicy value = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                value = mCacheControlPolicyParser.parse(parser);
                            }
                            builder.cache = value;
                            break;
                        }

                        case "widgets": {
                            Widgets value = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                value = mWidgetsParser.parse(parser);
                            }
                            builder.widgets = value;
                            break;
                        }

                        case "version": {
                            int value;
                            // Same rule as the tree path: a null version is thrown, reported by
                            // the catch, and the field is left unset.
                            if (valueToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            value = SimpleParsers.parsePrimitiveInt(parser);
                            builder.version = value;
                            break;
                        }

                        case "pageContentTraits": {
                            ImmutableList<ContentTrait> value = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                value = mContentTraitsParser.parse(parser);
                            }
                            builder.pageContentTraits = value;
                            break;
                        }

                        case "analytics": {
                            Analytics value = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                value = mAnalyticsParser.parse(parser);
                            }
                            builder.analytics = value;
                            break;
                        }

                        case "blueprint": {
                            Blueprint value = null;
                            if (valueToken != JsonToken.VALUE_NULL) {
                                value = mBlueprintParser.parse(parser);
                            }
                            builder.blueprint = value;
                            break;
                        }

                        default:
                            // An unknown field's value is consumed whole by skipChildren when it
                            // is an object or array, so its inner FIELD_NAME tokens are not read
                            // as fields of this section. For a scalar value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SectionV2 so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }

            // These checks mirror the tree path, so a missing or failed cache or widgets is
            // handled the same way on both entry points.
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            JsonParsingUtils.checkNotNull(builder.widgets, this, "widgets");

            return new SectionV2(builder);
        }

    }
}
