/*
 * Models one set of playback URLs, which is an optional Urls block, an optional string-keyed map
 * of Failover entries and an optional set id, and parses it from JSON. The nested Parser combines
 * the shared string parser with a Failover parser into a map parser and reuses it, along with a
 * Urls parser, on every call. Either public parse overload opens a trace span, delegates to a
 * parseInternal that fills a Builder, and closes the span. The private constructor then wraps each
 * builder field in an Optional. A null field, or one whose parse throws a contract exception, ends
 * up absent rather than failing the whole set.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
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
import java.util.Arrays;
import java.util.Iterator;

/**
 * Fields are final Optionals and never null, because instances come only from the private
 * constructor.
 */
public class PlaybackUrlSet {
    public final Optional<ImmutableMap<String, Failover>> failover;
    public final Optional<String> urlSetId;
    public final Optional<Urls> urls;

    private PlaybackUrlSet(Builder builder) {
        this.urls = Optional.fromNullable(builder.urls);
        this.failover = Optional.fromNullable(builder.failover);
        this.urlSetId = Optional.fromNullable(builder.urlSetId);
    }

    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof PlaybackUrlSet)) {
            return false;
        }
        PlaybackUrlSet playbackUrlSet = (PlaybackUrlSet) object;
        // All three fields take part in equality, and hashCode below hashes the same three, which
        // keeps the two consistent.
        if (!Objects.equal(this.urls, playbackUrlSet.urls) || !Objects.equal(this.failover, playbackUrlSet.failover) || !Objects.equal(this.urlSetId, playbackUrlSet.urlSetId)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.urls, this.failover, this.urlSetId});
    }

    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("urls", this.urls);
        stringHelper.add("failover", this.failover);
        stringHelper.add("urlSetId", this.urlSetId);
        return stringHelper.toString();
    }

    public static class Builder {
        /**
         * Stays null until a failover key is parsed; an explicit JSON null also leaves it null,
         * which the constructor turns into absent rather than an empty map.
         */
        public ImmutableMap<String, Failover> failover;
        public String urlSetId;
        public Urls urls;

        public Builder() {
        }
    }

    public static class Parser extends JacksonJsonParserBase<PlaybackUrlSet> {
        /**
         * Turns a JSON object into an ImmutableMap whose keys go through the string parser and
         * whose values go through a Failover parser.
         */
        private final MapParser<String, Failover> mFailoverMapParser;
        private final Urls.Parser mUrlsParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // The same StringParser singleton serves both as the map's key parser and as the
            // parser for urlSetId.
            SimpleParsers.StringParser stringParser = SimpleParsers.StringParser.INSTANCE;
            this.mFailoverMapParser = MapParser.newParser(stringParser, new Failover.Parser(objectMapper));
            this.mUrlsParser = new Urls.Parser(objectMapper);
            this.mStringParser = stringParser;
        }

        public PlaybackUrlSet parse(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            // The finally block ends this span even when parsing throws, so every beginTrace is
            // paired with an endTrace.
            Object beginTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlaybackUrlSet:Parse");
            try {
                PlaybackUrlSet parseInternal = parseInternal(jsonParser);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(beginTrace);
            }
        }

        public PlaybackUrlSet parse(JsonNode jsonNode) throws IOException, JsonContractException {
            Object beginTrace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("PlaybackUrlSet:ParseTree");
            try {
                PlaybackUrlSet parseInternal = parseInternal(jsonNode);
                return parseInternal;
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(beginTrace);
            }
        }

        private PlaybackUrlSet parseInternal(JsonNode jsonNode) throws IOException, JsonContractException {
            // A node that is not an object is rejected with a contract exception before any field
            // is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "PlaybackUrlSet");
            Builder builder = new Builder();
            Iterator<String> fieldNames = jsonNode.fieldNames();
            while (fieldNames.hasNext()) {
                String str = fieldNames.next();
                JsonNode jsonNode2 = jsonNode.get(str);
                try {
                    // 65535 marks no match, and 0, 1 and 2 pick urls, failover and urlSetId. Each
                    // hash check only filters before the exact equals, so the key "urls" reaches c
                    // = 0 only when both its hash and its text match.
                    char c = 65535;
                    int hashCode = str.hashCode();
                    if (hashCode != -981693202) {
                        if (hashCode != 3598564) {
                            if (hashCode == 675763442 && str.equals("failover")) {
                                c = 1;
                            }
                        } else if (str.equals("urls")) {
                            c = 0;
                        }
                    } else if (str.equals("urlSetId")) {
                        c = 2;
                    }
                    // Keys that match none of the three leave c at the marker and are ignored,
                    // since the tree needs no skipping.
                    if (c == 0) {
                        builder.urls = jsonNode2.isNull() ? null : this.mUrlsParser.parse(jsonNode2);
                    } else if (c == 1) {
                        builder.failover = jsonNode2.isNull() ? null : this.mFailoverMapParser.parse(jsonNode2);
                    } else if (c == 2) {
                        builder.urlSetId = jsonNode2.isNull() ? null : this.mStringParser.parse(jsonNode2);
                    }
                } catch (JsonContractException e) {
                    // The failing field is logged and left at its previous builder value, which is
                    // null on first sight. Parsing then continues with the next key, so one bad
                    // field does not drop the whole set.
                    ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypesProxy.exception(e, str + " failed to parse when parsing PlaybackUrlSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new PlaybackUrlSet(builder);
        }

        private PlaybackUrlSet parseInternal(JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            // The caller must leave the stream on this object's START_OBJECT token, or this check
            // fails.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);
            while (true) {
                // The loop returns as soon as the validator reports a token outside this object,
                // so the stream is left at the object's end for the caller.
                JsonToken nextToken = jsonParser.nextToken();
                if (JsonValidator.isInsideObject(nextToken)) {
                    JsonToken jsonToken = nextToken;
                    if (jsonToken == JsonToken.FIELD_NAME) {
                        String currentName = jsonParser.getCurrentName();
                        // Moves onto the value so that the VALUE_NULL test and the child parsers
                        // start from the value token, not the name.
                        jsonParser.nextToken();
                        JsonToken currentToken = jsonParser.getCurrentToken();
                        try {
                            char c = 65535;
                            int hashCode = currentName.hashCode();
                            if (hashCode != -981693202) {
                                if (hashCode != 3598564) {
                                    if (hashCode == 675763442 && currentName.equals("failover")) {
                                        c = 1;
                                    }
                                } else if (currentName.equals("urls")) {
                                    c = 0;
                                }
                            } else if (currentName.equals("urlSetId")) {
                                c = 2;
                            }
                            if (c == 0) {
                                builder.urls = currentToken == JsonToken.VALUE_NULL ? null : this.mUrlsParser.parse(jsonParser);
                            } else if (c == 1) {
                                builder.failover = currentToken == JsonToken.VALUE_NULL ? null : this.mFailoverMapParser.parse(jsonParser);
                            } else if (c != 2) {
                                // Unknown keys have their whole value skipped, nested structures
                                // included, so the next token read is the following field name.
                                jsonParser.skipChildren();
                            } else {
                                builder.urlSetId = currentToken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jsonParser);
                            }
                        } catch (JsonContractException e) {
                            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                            // Same recovery as the tree path: log, keep the builder's previous
                            // value, and read on from wherever the child parser left the stream.
                            serviceTypesProxy.exception(e, currentName + " failed to parse when parsing PlaybackUrlSet so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                } else {
                    // If a key repeats, its last value wins because each match overwrites the
                    // builder field before the set is built here.
                    return new PlaybackUrlSet(builder);
                }
            }
        }
    }
}
