/*
 * Holds a rank, a session id, an Encode value, a map key type string and a two-level URL map read
 * from JSON, each optional. Parsing follows one pattern on two inputs: a Jackson token stream or a
 * JsonNode tree is walked field by field into a mutable Builder, whose values the constructor
 * wraps in Optionals so missing and JSON-null fields both read as absent. Each field is read by a
 * parser chosen by its name, and a field that breaks its contract is reported through
 * ServiceTypesProxy and left unset while the others still load. Both switch statements name the
 * same five fields, so a new field needs a case in each, plus entries in Builder, the constructor,
 * equals, hashCode and toString.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.UrlSetsMapKey;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UrlSet {
    public final Optional<String> rank;
    public final Optional<String> sessionId;
    public final Optional<Encode> encode;
    /**
     * Kept as a plain string; the outer keys of urlsMap are always parsed through the
     * UrlSetsMapKey enum parser whatever this field holds.
     */
    public final Optional<String> urlsMapKeyType;
    /**
     * Outer keys are UrlSetsMapKey constants and each value is a map from string to string; both
     * levels are ImmutableMap, so the parsed result cannot change after construction.
     */
    public final Optional<ImmutableMap<UrlSetsMapKey, ImmutableMap<String, String>>> urlsMap;

    /**
     * Each builder field is wrapped as it stands now; a null one becomes Optional.absent(), so a
     * set with no urlsMap has an absent map, not an empty one.
     */
    public UrlSet(@Nonnull final Builder builder) {
        this.rank = Optional.fromNullable(builder.rank);
        this.sessionId = Optional.fromNullable(builder.sessionId);
        this.encode = Optional.fromNullable(builder.encode);
        this.urlsMapKeyType = Optional.fromNullable(builder.urlsMapKeyType);
        this.urlsMap = Optional.fromNullable(builder.urlsMap);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof UrlSet == false) {
            return false;
        }
        final UrlSet other = (UrlSet) obj;
        // All five fields take part, and Optional equality compares wrapped values, so two sets
        // built from equal JSON compare equal including their nested maps.
        return Objects.equal(this.rank, other.rank) &&
               Objects.equal(this.sessionId, other.sessionId) &&
               Objects.equal(this.encode, other.encode) &&
               Objects.equal(this.urlsMapKeyType, other.urlsMapKeyType) &&
               Objects.equal(this.urlsMap, other.urlsMap);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping equal sets hashing alike.
        return Objects.hashCode(this.rank,
                               this.sessionId,
                               this.encode,
                               this.urlsMapKeyType,
                               this.urlsMap);
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("rank", this.rank);
        stringHelper.add("sessionId", this.sessionId);
        stringHelper.add("encode", this.encode);
        stringHelper.add("urlsMapKeyType", this.urlsMapKeyType);
        stringHelper.add("urlsMap", this.urlsMap);
        return stringHelper.toString();
    }

    /**
     * Mutable holder the parsers fill; every field starts null, meaning not seen, and stays null
     * when the JSON value is null or fails its contract.
     */
    public static class Builder {
        @Nullable
        public String rank;

        @Nullable
        public String sessionId;

        @Nullable
        public Encode encode;

        @Nullable
        public String urlsMapKeyType;

        @Nullable
        public ImmutableMap<UrlSetsMapKey, ImmutableMap<String, String>> urlsMap;
    }

    public static class Parser extends JacksonJsonParserBase<UrlSet> {
        /**
         * Assigned in the constructor, while the other parsers are assigned at declaration; in
         * both cases it is the shared StringParser instance.
         */
        private final SimpleParsers.StringParser mStringParser;
        /**
         * How a JSON value becomes an Encode constant is decided inside EnumParser; a value it
         * rejects surfaces as a contract failure for the encode field.
         */
        private final EnumParser<Encode> mEncodeParser = 
                new EnumParser<>(Encode.class);
        /**
         * Built once per Parser from two layers: an outer map parser whose keys go through an
         * EnumParser over UrlSetsMapKey and whose values are read by an inner map parser with
         * string keys and string values. For JSON shaped like {"K":{"a":"b"}}, K must parse as a
         * UrlSetsMapKey and {"a":"b"} becomes an inner map with one entry.
         */
        private final MapParser<UrlSetsMapKey, ImmutableMap<String, String>> mUrlsMapParser = 
                MapParser.newParser(new EnumParser<>(UrlSetsMapKey.class),
                MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE));

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree path: the node must be an object, then each field name it holds is visited once and
         * dispatched on by name.
         */
        private UrlSet parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "UrlSet");
            final Builder builder = new Builder();
            final Iterator<String> fieldNameIterator = node.fieldNames();
            while (fieldNameIterator.hasNext()) {
                final String fieldName = fieldNameIterator.next();
                final JsonNode objectNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "rank":
                            builder.rank = objectNode.isNull() ? null :
                                mStringParser.parse(objectNode);
                            break;
                        case "sessionId":
                            builder.sessionId = objectNode.isNull() ? null :
                                mStringParser.parse(objectNode);
                            break;
                        case "encode":
                            builder.encode = objectNode.isNull() ? null :
                                mEncodeParser.parse(objectNode);
                            break;
                        case "urlsMapKeyType":
                            builder.urlsMapKeyType = objectNode.isNull() ? null :
                                mStringParser.parse(objectNode);
                            break;
                        case "urlsMap":
                            // A JSON null gives no map at all, so urlsMap ends up absent; an empty
                            // object {} is passed to the map parser instead.
                            builder.urlsMap = objectNode.isNull() ? null :
                                mUrlsMapParser.parse(objectNode);
                            break;
                        default:
                            // Ignore fields not defined in this type
                            break;
                    }
                } catch (JsonContractException e) {
                    // The contract failure is reported and swallowed so one bad field, such as an
                    // unknown encode value, does not lose the rest of the set; IOException is not
                    // caught here.
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing UrlSet " +
                                   "so we may drop this from the response (if field was " +
                                   "required). Will try to continue parsing.");
                }
            }
            return new UrlSet(builder);
        }

        @Override
        public UrlSet parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ended in finally so the trace handle is closed on every exit, including a thrown
            // exception; the label separates this streaming path from the tree path.
            final Object handle = proxy.beginTrace("UrlSet:Parse");
            try {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(handle);
            }
        }

        @Override
        public UrlSet parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object handle = proxy.beginTrace("UrlSet:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(handle);
            }
        }

        private UrlSet parseInternal(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The stream must already be on this object's START_OBJECT token; the loop below reads
            // the object's contents one token at a time.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                // Tokens other than field names are passed over; each value is consumed by the
                // case that reads it.
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = jp.getCurrentName();
                // The null checks below rely on the value's first token being current after this
                // step.
                jp.nextToken();         //next token will be the field value
                try {
                    switch (fieldName) {
                        case "rank":
                            builder.rank = jp.getCurrentToken()
                                    == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "sessionId":
                            builder.sessionId = jp.getCurrentToken()
                                    == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "encode":
                            builder.encode = jp.getCurrentToken()
                                    == JsonToken.VALUE_NULL ? null : mEncodeParser.parse(jp);
                            break;
                        case "urlsMapKeyType":
                            builder.urlsMapKeyType = jp.getCurrentToken()
                                    == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "urlsMap":
                            // For a non-null value the map parser consumes the whole nested object
                            // from the stream, both levels included.
                            builder.urlsMap = jp.getCurrentToken()
                                    == JsonToken.VALUE_NULL ? null : mUrlsMapParser.parse(jp);
                            break;
                        default:
                            // Skip fields not defined in this type
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE
                        .exception(e, fieldName + " failed to parse when parsing UrlSet " +
                                   "so we may drop this from the response (if field was " +
                                   "required). Will try to continue parsing.");
                }
            }
            // Fields never seen remain null in the builder, so an empty object {} yields a UrlSet
            // with all five fields absent.
            return new UrlSet(builder);
        }
    }
}
