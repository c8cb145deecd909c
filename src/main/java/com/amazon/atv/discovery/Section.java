/*
 * Models one section of a response and builds it from JSON. Section.Parser reads a JSON object
 * either as a streaming token sequence or as a tree that is already built. It sends each known
 * field name to a sub-parser or an int reader and fills a mutable Builder. After all fields are
 * read, it checks the required fields and calls the private constructor, which copies the
 * builder's values into final fields and leaves the shared ones to SectionBase. A field that
 * breaks its contract is logged and skipped, so parsing goes on with that builder field left at
 * its default.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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

public class Section extends SectionBase {

    /**
     * Read from the JSON int of the same name. It stays 0 when the field is absent or fails to
     * parse, since the builder field is a primitive.
     */
    public final int initialPageSize;
    public final Collections collections;
    /**
     * Defaults the same way as initialPageSize: 0 when the field is missing, null or unparsable.
     */
    public final int totalCollections;

    /**
     * Only used by {@link Parser}.
     */
    private Section(final Section.Builder builder) {
        super(builder);
        this.initialPageSize = builder.initialPageSize;
        // Throws NullPointerException when the builder still holds no collections, for example
        // after a JSON null or a failed sub-parse, so no Section exists without one.
        this.collections = Preconditions.checkNotNull(builder.collections, "Unexpected null field: collections");
        this.totalCollections = builder.totalCollections;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Section)) {
            return false;
        }
        final Section o = (Section)other;
        // Compares inherited fields first through SectionBase.equals, which also rejects objects
        // that are not a SectionBase. The ints are autoboxed for Objects.equal, and this list must
        // stay in step with hashCode.
        return super.equals(o)
                && Objects.equal(this.initialPageSize, o.initialPageSize)
                && Objects.equal(this.collections, o.collections)
                && Objects.equal(this.totalCollections, o.totalCollections);
    }

    @Override
    public int hashCode() {
        // Folds the parent's hash in with this class's three fields, so Sections that are equal
        // under equals also hash alike.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                this.initialPageSize, this.collections,
                this.totalCollections
        });
    }

    @Override
    public String toString() {
        // Prints only the three fields declared here. Inherited ones such as version and cache
        // don't appear, because super.toString() is not called.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("initialPageSize", this.initialPageSize);
        helper.add("collections", this.collections);
        helper.add("totalCollections", this.totalCollections);
        return helper.toString();
    }

    /**
     * Builds its sub-parsers once in the constructor and reuses them on every parse. Both entry
     * points apply the same per-field rules, one to a token stream and one to a tree.
     */
    public static class Parser extends JacksonJsonParserBase<Section> {
        private final CacheControlPolicy.Parser mCacheControlPolicyParser;
        private final Analytics.Parser mAnalyticsParser;
        private final Collections.Parser mCollectionsParser;
        private final SimpleParsers.StringParser mStringParser;
    
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mCacheControlPolicyParser = new CacheControlPolicy.Parser(objectMapper);
            mAnalyticsParser = new Analytics.Parser(objectMapper);
            mCollectionsParser = new Collections.Parser(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }
    
        @Override
        public Section parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Opens a trace labelled for the streaming path. The finally block closes it whether
            // parseInternal returns or throws, so each beginTrace has a matching endTrace.
            final Object traceToken = proxy.beginTrace("Section:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    
        @Override
        public Section parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Traces the same way as the streaming entry point, under its own label so tree parses
            // can be told apart.
            final Object traceToken = proxy.beginTrace("Section:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                proxy.endTrace(traceToken);
            }
        }
    
        private Section parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not an object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "Section");
    
            Section.Builder builder = new Section.Builder();
    
            //for each entry in the first object
            for (Iterator<String> fieldNameItr = jsonNode.fieldNames(); fieldNameItr.hasNext();)
            {
                // Field order in the node doesn't matter: each name is handled on its own, and
                // required fields are checked only after the loop.
                final String n = fieldNameItr.next();
                final JsonNode v = jsonNode.get(n);
                try {
                    // Names that match no case fall through and are ignored. The streaming path
                    // needs an explicit skip for these instead.
                    switch (n) {
                        case "initialPageSize" :
                            // A JSON null for an int field raises a contract error, which the
                            // catch below logs, so the builder keeps 0. Example:
                            // {"initialPageSize": null} leaves initialPageSize at 0, and parsing
                            // moves on to the next field.
                            if (v.isNull()) {
                                throw new JsonContractException("primitive field " +n+" can't be null");
                            }
                            final int initialPageSize = SimpleParsers.parsePrimitiveInt(v);
                            builder.initialPageSize = initialPageSize;
                            break;
                        case "collections" :
                            // Nullable object fields turn JSON null into a Java null without
                            // calling the sub-parser. A null collections or cache cannot end up in
                            // a built Section, because the constructors reject it.
                            final Collections collections = v.isNull() ? null :mCollectionsParser.parse(v);
                            builder.collections = collections;
                            break;
                        case "totalCollections" :
                            if (v.isNull()) {
                                throw new JsonContractException("primitive field " +n+" can't be null");
                            }
                            final int totalCollections = SimpleParsers.parsePrimitiveInt(v);
                            builder.totalCollections = totalCollections;
                            break;
                        case "analytics" :
                            final Analytics analytics = v.isNull() ? null :mAnalyticsParser.parse(v);
                            builder.analytics = analytics;
                            break;
                        case "version" :
                            if (v.isNull()) {
                                throw new JsonContractException("primitive field " +n+" can't be null");
                            }
                            final int version = SimpleParsers.parsePrimitiveInt(v);
                            builder.version = version;
                            break;
                        case "text" :
                            final String text = v.isNull() ? null :mStringParser.parse(v);
                            builder.text = text;
                            break;
                        case "subtext" :
                            final String subtext = v.isNull() ? null :mStringParser.parse(v);
                            builder.subtext = subtext;
                            break;
                        case "cache" :
                            final CacheControlPolicy cache = v.isNull() ? null :mCacheControlPolicyParser.parse(v);
                            builder.cache = cache;
                            break;
                    }
                } catch (final JsonContractException exception) {
                    // Only JsonContractException is caught per field, so the loop goes on to the
                    // next name. IOException and other exceptions still end the parse.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, n + " failed to parse when parsing Section so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Runs after every field has been seen, so a required field counts as present wherever
            // it appeared in the object.
            JsonParsingUtils.checkNotNull(builder.initialPageSize, this, "initialPageSize");
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");
            JsonParsingUtils.checkNotNull(builder.totalCollections, this, "totalCollections");
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            return new Section(builder);
    
        }
    
        /**
         * Expects jp to be on the object's opening token. It loops for as long as JsonValidator
         * reports the current token is still inside that object.
         */
        private Section parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Section.Builder builder = new Section.Builder();
            JsonToken currentToken = jp.getCurrentToken();
            // Fails unless the parser is on START_OBJECT, so callers must move jp onto the object
            // before calling parse.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, currentToken, jp);
            while (JsonValidator.isInsideObject(currentToken = jp.nextToken())) {
                if (currentToken == JsonToken.FIELD_NAME) {
                    final String n = jp.getCurrentName();
                    // Moves to the value's first token. Each case reads from this position, and
                    // sub-parsers receive jp already on their value.
                    currentToken = jp.nextToken();
                    try {
                        switch (n) {
                            case "initialPageSize" :
                                // Follows the same null rule as the tree path: the contract error
                                // is logged below and the field stays 0.
                                if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " +n+" can't be null");
                                }
                                final int initialPageSize = SimpleParsers.parsePrimitiveInt(jp);
                                builder.initialPageSize = initialPageSize;
                                break;
                            case "collections" :
                                final Collections collections = (currentToken == JsonToken.VALUE_NULL) ? null :mCollectionsParser.parse(jp);
                                builder.collections = collections;
                                break;
                            case "totalCollections" :
                                if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " +n+" can't be null");
                                }
                                final int totalCollections = SimpleParsers.parsePrimitiveInt(jp);
                                builder.totalCollections = totalCollections;
                                break;
                            case "analytics" :
                                final Analytics analytics = (currentToken == JsonToken.VALUE_NULL) ? null :mAnalyticsParser.parse(jp);
                                builder.analytics = analytics;
                                break;
                            case "version" :
                                if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field " +n+" can't be null");
                                }
                                final int version = SimpleParsers.parsePrimitiveInt(jp);
                                builder.version = version;
                                break;
                            case "text" :
                                final String text = (currentToken == JsonToken.VALUE_NULL) ? null :mStringParser.parse(jp);
                                builder.text = text;
                                break;
                            case "subtext" :
                                final String subtext = (currentToken == JsonToken.VALUE_NULL) ? null :mStringParser.parse(jp);
                                builder.subtext = subtext;
                                break;
                            case "cache" :
                                final CacheControlPolicy cache = (currentToken == JsonToken.VALUE_NULL) ? null :mCacheControlPolicyParser.parse(jp);
                                builder.cache = cache;
                                break;
                            default:
                                // Unknown fields must still be consumed. skipChildren jumps past a
                                // nested object or array, and for a scalar the next nextToken call
                                // moves beyond it, so the loop stays aligned on field names.
                                jp.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException exception) {
                        // Logs with the same message as the tree path, so failures read alike
                        // whichever input form was parsed.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, n + " failed to parse when parsing Section so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            JsonParsingUtils.checkNotNull(builder.initialPageSize, this, "initialPageSize");
            JsonParsingUtils.checkNotNull(builder.collections, this, "collections");
            JsonParsingUtils.checkNotNull(builder.totalCollections, this, "totalCollections");
            JsonParsingUtils.checkNotNull(builder.cache, this, "cache");
            return new Section(builder);
        }
    }

    /**
     * Builder for {@link Section}.
     */
    public static class Builder extends SectionBase.Builder {

        /**
         * These public mutable fields are filled one by one by Parser. The ints default to 0 and
         * the object fields to null until they are set.
         */
        public int initialPageSize;
        public Collections collections;
        public int totalCollections;

    }
}
