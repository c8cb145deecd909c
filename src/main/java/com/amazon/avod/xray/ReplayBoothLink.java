/*
 * Holds one Replay Booth link as an immutable value and reads it from JSON. The nested Parser
 * takes either a streaming JsonParser positioned on an object's start or a JsonNode tree that is
 * already built. Both routes wrap the work in a named trace, copy the string fields they recognise
 * into a Builder, and check the four required fields. Only then does the private constructor build
 * the value. A field whose value fails to parse is reported through ServiceTypesProxy and left
 * unset, so one bad field does not stop the others being read.
 */
package com.amazon.avod.xray;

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
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Link to a Replay Booth video: its id, title, header and video URL map, plus the optional
 * mini X-Ray URL map, mini X-Ray tab id and next-up image URL.
 */
public class ReplayBoothLink {
    /**
     * Required and never null after construction; like title, header and videoUrlMap it is taken
     * from the builder through Preconditions.checkNotNull.
     */
    public final String id;
    /**
     * Absent when the builder field was null, whether the JSON key was missing, held null, or
     * failed to parse.
     */
    public final Optional<String> miniXrayUrlMap;
    public final Optional<String> miniXrayTabId;
    public final String title;
    /**
     * Optional like the two mini X-Ray fields; equals compares it by content, so two absent values
     * count as equal.
     */
    public final Optional<String> nextUpImageUrl;
    public final String header;
    public final String videoUrlMap;


    /**
     * @param builder builder used to create a {@link ReplayBoothLink}.
     */
    private ReplayBoothLink(final Builder builder) {
        // Within this class only the Parser's two parseInternal methods call this constructor. A
        // null required field throws NullPointerException with a message naming it, so an instance
        // never carries a null id, title, header or videoUrlMap.
        this.id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        // Optional.fromNullable maps null to Optional.absent(), so an optional field that was
        // missing or null in the JSON ends up absent, never null.
        this.miniXrayUrlMap = Optional.fromNullable(builder.miniXrayUrlMap);
        this.miniXrayTabId = Optional.fromNullable(builder.miniXrayTabId);
        this.title = Preconditions.checkNotNull(builder.title, "Unexpected null field: title");
        this.nextUpImageUrl = Optional.fromNullable(builder.nextUpImageUrl);
        this.header = Preconditions.checkNotNull(builder.header, "Unexpected null field: header");
        this.videoUrlMap = Preconditions.checkNotNull(builder.videoUrlMap, "Unexpected null field: videoUrlMap");
    }

    /**
     * Compares all seven fields, including the Optional wrappers, which match when both are absent
     * or both hold equal strings; a link whose nextUpImageUrl is absent therefore differs from an
     * otherwise identical one holding any URL.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReplayBoothLink)) {
            return false;
        }
        final ReplayBoothLink other = (ReplayBoothLink) o;
        return Objects.equal(this.id, other.id)
                && Objects.equal(this.miniXrayUrlMap, other.miniXrayUrlMap)
                && Objects.equal(this.miniXrayTabId, other.miniXrayTabId)
                && Objects.equal(this.title, other.title)
                && Objects.equal(this.nextUpImageUrl, other.nextUpImageUrl)
                && Objects.equal(this.header, other.header)
                && Objects.equal(this.videoUrlMap, other.videoUrlMap);
    }

    /**
     * Hashes the same seven fields that equals compares, so equal links give equal hash codes; a
     * field added to one of the two methods must be added to the other.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
                id,
                miniXrayUrlMap,
                miniXrayTabId,
                title,
                nextUpImageUrl,
                header,
                videoUrlMap
        });
    }

    /**
     * Prints every field by name; optional fields print through Optional's own toString, so an
     * absent value shows as Optional.absent().
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("miniXrayUrlMap", miniXrayUrlMap)
                .add("miniXrayTabId", miniXrayTabId)
                .add("title", title)
                .add("nextUpImageUrl", nextUpImageUrl)
                .add("header", header)
                .add("videoUrlMap", videoUrlMap)
                .toString();
    }

    /**
     * Builder used to create a {@link ReplayBoothLink}.
     */
    public static class Builder {
        /**
         * Plain mutable fields filled in by the Parser, where null means not set. A null left in
         * id, title, header or videoUrlMap makes construction fail, while a null in the other
         * three becomes absent.
         */
        public String id;
        public String miniXrayUrlMap;
        public String miniXrayTabId;
        public String title;
        public String nextUpImageUrl;
        public String header;
        public String videoUrlMap;
    }

    /**
     * Parser used to create a {@link ReplayBoothLink}.
     */
    public static class Parser extends JacksonJsonParserBase<ReplayBoothLink> {
        /**
         * One string parser serves all seven fields, since each of them is a JSON string.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;


        /**
         * Hands the ObjectMapper to JacksonJsonParserBase; apart from the string parser this
         * parser keeps no per-instance state.
         */
        public Parser(final ObjectMapper codec) {
            super(codec);
        }

        /**
         * Tree route: the node must be a JSON object, which is checked first. Each field name is
         * looked up; a JSON null stores null in the builder, any other value goes through the
         * string parser, and names not listed are ignored. For example, {"id":"a","title":null}
         * leaves title null, so title counts as missing in the required-field checks below.
         */
        private ReplayBoothLink parseInternal(final JsonNode tree)
                throws IOException, JsonContractException {

            JsonParsingUtils.throwIfNotObject(tree, "ReplayBoothLink");

            Builder builder = new Builder();
            Iterator<String> iter = tree.fieldNames();
            while (iter.hasNext()) {
                final String field = iter.next();
                JsonNode value = tree.get(field);

                // A JsonContractException is caught per field, so the loop moves on to the next
                // name and the failed field stays null in the builder.
                try {
                    switch(field) {
                        case "id":
                            builder.id =
                                    value.isNull() ?
                                            null
                                            :
                                            mStringParser.parse(value)
                                    ;
                            break;
                        case "miniXrayUrlMap":
                            builder.miniXrayUrlMap =
                                    value.isNull() ?
                                            null
                                            :
                                            mStringParser.parse(value)
                            ;
                            break;
                        case "miniXrayTabId":
                            builder.miniXrayTabId =
                                    value.isNull() ?
                                            null
                                            :
                                            mStringParser.parse(value)
                            ;
                            break;
                        case "title":
                            builder.title =
                                    value.isNull() ?
                                            null
                                            :
                                            mStringParser.parse(value)
                                    ;
                            break;
                        case "nextUpImageUrl":
                            builder.nextUpImageUrl =
                                    value.isNull() ?
                                            null
                                            :
                                            mStringParser.parse(value)
                            ;
                            break;
                        case "header":
                            builder.header =
                                    value.isNull() ?
                                            null
                                            :
                                            mStringParser.parse(value)
                            ;
                            break;
                        case "videoUrlMap":
                            builder.videoUrlMap =
                                    value.isNull() ?
                                            null
                                            :
                                            mStringParser.parse(value)
                            ;
                            break;
                        // Unknown names are ignored; the tree already holds their whole value, so
                        // nothing has to be skipped, unlike the streaming route.
                        default:
                            break;
                    }
                }
                catch (final JsonContractException ex) {
                    // Reports the failure with the field name and carries on. A failure in an
                    // optional field only leaves it absent, while one in a required field leaves
                    // it null for the checks below.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                            ex,
                            field + " failed to parse when parsing ReplayBoothLink so we may drop this from the response (if field was required). Will try to continue parsing."
                            );
                }
            }

            // Required fields are checked only after every key has been read, so keys may come in
            // any order; only the four fields the constructor also checks are listed here.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.title, this, "title");
            JsonParsingUtils.checkNotNull(builder.header, this, "header");
            JsonParsingUtils.checkNotNull(builder.videoUrlMap, this, "videoUrlMap");

            return new ReplayBoothLink(builder);
        }

        /**
         * Streaming entry: opens a trace named for this type, and the finally block ends it
         * whether parsing returns or throws, so each begin is matched by an end.
         */
        @Override
        public ReplayBoothLink parse(final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseToken = proxy.beginTrace("ReplayBoothLink:Parse");

            try {
                return parseInternal(parser);
            }
            finally {
                proxy.endTrace(parseToken);
            }
        }

        /**
         * Same as the streaming entry but with its own trace name, so the two routes show up
         * separately in traces.
         */
        @Override
        public ReplayBoothLink parse(final JsonNode tree)
                throws IOException, JsonContractException {

            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object parseToken = proxy.beginTrace("ReplayBoothLink:ParseTree");

            try {
                return parseInternal(tree);
            }
            finally {
                proxy.endTrace(parseToken);
            }
        }

        /**
         * Streaming route: the parser must already sit on START_OBJECT, which is checked first.
         * Each loop step advances one token, and only FIELD_NAME tokens start a field. The parser
         * is then moved onto the value, so the null test and the string parser both see that
         * value. The loop ends when JsonValidator.isInsideObject reports that the object has
         * closed.
         */
        private ReplayBoothLink parseInternal(final JsonParser jsonParser)
                throws IOException, JsonParseException, JsonContractException {

            Builder builder = new Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jsonParser.getCurrentToken(), jsonParser);

            while (JsonValidator.isInsideObject(jsonParser.nextToken())) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String field = jsonParser.getCurrentName();

                    jsonParser.nextToken(); // Move to value token
                    final JsonToken token = jsonParser.getCurrentToken();

                    try {
                        switch(field) {
                            // A key that appears twice overwrites the earlier value; if the later
                            // value fails to parse, the catch below leaves the earlier value in
                            // place.
                            case "id":
                                builder.id =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mStringParser.parse(jsonParser)
                                        ;
                                break;
                            case "miniXrayUrlMap":
                                builder.miniXrayUrlMap =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mStringParser.parse(jsonParser)
                                ;
                                break;
                            case "miniXrayTabId":
                                builder.miniXrayTabId =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mStringParser.parse(jsonParser)
                                ;
                                break;
                            case "title":
                                builder.title =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mStringParser.parse(jsonParser)
                                        ;
                                break;
                            case "nextUpImageUrl":
                                builder.nextUpImageUrl =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mStringParser.parse(jsonParser)
                                ;
                                break;
                            case "header":
                                builder.header =
                                        (token == JsonToken.VALUE_NULL) ?
                                                null
                                                :
                                                mStringParser.parse(jsonParser)
                                ;
                                break;
                            case "videoUrlMap":
                                builder.videoUrlMap =
                                    (token == JsonToken.VALUE_NULL)  ?
                                            null
                                            :
                                            mStringParser.parse(jsonParser)
                            ;
                            break;
                            default:
                                // skipChildren jumps past a nested object or array to its closing
                                // token, so the next nextToken lands on the following field name.
                                // For a scalar value it does nothing, and the next nextToken moves
                                // past that value anyway.
                                jsonParser.skipChildren();
                                break;
                        }
                    }
                    catch (final JsonContractException ex) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(
                                ex,
                                field + " failed to parse when parsing ReplayBoothLink so we may drop this from the response (if field was required). Will try to continue parsing."
                                );
                    }
                }
            }

            // The same four required-field checks as the tree route, run after the object's
            // closing token has been reached.
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            JsonParsingUtils.checkNotNull(builder.title, this, "title");
            JsonParsingUtils.checkNotNull(builder.header, this, "header");
            JsonParsingUtils.checkNotNull(builder.videoUrlMap, this, "videoUrlMap");

            return new ReplayBoothLink(builder);
        }
    }
}
