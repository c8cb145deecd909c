/*
 * Turns one JSON object, read either as a stream of tokens or as a parsed tree, into an immutable
 * holder of polling intervals, next-document locations, a reference id and a required list of
 * XRayActions. Both parse paths fill a mutable Builder field by field and pass it to the private
 * constructor, which wraps the nullable references in Optional. A field whose value breaks its
 * contract is reported through ServiceTypesProxy and left at its Builder default, and parsing goes
 * on with the next field. Only actionsList must be present, and it is checked once the whole
 * object has been read.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Each instance is built only by passing a filled Builder to the private constructor, so every
 * field is final and set exactly once.
 */
public class XRayActionsCollection {

    @Deprecated
    public final Optional<String> nextPath;
    public final Optional<String> uniqueReferenceId;
    /**
     * Primitive intervals have no absent state: a field missing from the JSON, or one whose null
     * value was rejected, reads as 0 here.
     */
    public final long activePollingIntervalMillis;
    public final Optional<ImmutableMap<String, String>> nextDocumentUrlMap;
    @Deprecated
    public final Optional<String> nextUrl;
    public final ImmutableList<XRayActions> actionsList;

    @Deprecated
    public final long pollingIntervalMillis;
    public final long passivePollingIntervalMillis;

    /**
     * A null reference in the builder becomes Optional.absent(), while a null actionsList makes
     * checkNotNull throw a NullPointerException carrying the given message.
     */
    private XRayActionsCollection(final Builder builder) {
        this.nextPath = Optional.fromNullable(builder.nextPath);
        this.uniqueReferenceId = Optional.fromNullable(builder.uniqueReferenceId);
        this.activePollingIntervalMillis = builder.activePollingIntervalMillis;
        this.nextDocumentUrlMap = Optional.fromNullable(builder.nextDocumentUrlMap);
        this.nextUrl = Optional.fromNullable(builder.nextUrl);
        this.actionsList = Preconditions.checkNotNull(builder.actionsList, "Unexpected null field: actionsList");
        this.pollingIntervalMillis = builder.pollingIntervalMillis;
        this.passivePollingIntervalMillis = builder.passivePollingIntervalMillis;
    }

    /**
     * Public mutable fields that the parsers assign as fields arrive, so for a name that occurs
     * twice in one object the later value wins; the three long fields start at 0.
     */
    public static class Builder {
        @Deprecated
        public String nextPath;
        public String uniqueReferenceId;
        public long activePollingIntervalMillis;
        public ImmutableMap<String, String> nextDocumentUrlMap;
        @Deprecated
        public String nextUrl;
        public ImmutableList<XRayActions> actionsList;
        @Deprecated
        public long pollingIntervalMillis;
        public long passivePollingIntervalMillis;
    }

    /**
     * Compares all eight fields, including the ones marked deprecated; the long fields are boxed
     * by Objects.equal and compared by value.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XRayActionsCollection)) {
            return false;
        }
        final XRayActionsCollection that_ = (XRayActionsCollection)obj;
        return Objects.equal(this.nextPath, that_.nextPath)
                && Objects.equal(this.uniqueReferenceId, that_.uniqueReferenceId)
                && Objects.equal(this.activePollingIntervalMillis, that_.activePollingIntervalMillis)
                && Objects.equal(this.nextDocumentUrlMap, that_.nextDocumentUrlMap)
                && Objects.equal(this.nextUrl, that_.nextUrl)
                && Objects.equal(this.actionsList, that_.actionsList)
                && Objects.equal(this.pollingIntervalMillis, that_.pollingIntervalMillis)
                && Objects.equal(this.passivePollingIntervalMillis, that_.passivePollingIntervalMillis);
    }

    /**
     * Hashes the same eight fields, in the same order, that equals compares, so equal instances
     * get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {this.nextPath, this.uniqueReferenceId, this.activePollingIntervalMillis, this.nextDocumentUrlMap, this.nextUrl, this.actionsList, this.pollingIntervalMillis, this.passivePollingIntervalMillis});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("nextPath", this.nextPath)
                .add("uniqueReferenceId", this.uniqueReferenceId)
                .add("activePollingIntervalMillis", this.activePollingIntervalMillis)
                .add("nextDocumentUrlMap", this.nextDocumentUrlMap)
                .add("nextUrl", this.nextUrl)
                .add("actionsList", this.actionsList)
                .add("pollingIntervalMillis", this.pollingIntervalMillis)
                .add("passivePollingIntervalMillis", this.passivePollingIntervalMillis)
                .toString();
    }

    /**
     * Reads XRayActionsCollection from either a Jackson token stream or a JsonNode tree; the two
     * paths handle each field alike and differ only in how they walk the input.
     */
    public static class Parser extends JacksonJsonParserBase<XRayActionsCollection> {
        private final SimpleParsers.StringParser mStringParser;
        private final ListParser<XRayActions> mActionsListParser;
        /**
         * Parses nextDocumentUrlMap, with the string parser for both keys and values.
         */
        private final MapParser<String, String> mSimpleStringMapParser;

        /**
         * Element parsing of actionsList is delegated to an XRayActions.Parser built on the same
         * ObjectMapper.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mActionsListParser =
                    ListParser.newParser(new XRayActions.Parser(objectMapper));
            mSimpleStringMapParser
                = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Expects the parser to sit on the object's START_OBJECT token; on return it has consumed
         * tokens up to the matching END_OBJECT, unless the loop stopped early on a token that is
         * not found inside an object.
         */
        private XRayActionsCollection parseInternal(final JsonParser jp) throws IOException,
                JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Fails at once if the current token is not START_OBJECT, before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonToken.END_OBJECT != jp.nextToken()) {
                // Tokens that are not field names are stepped over, so the loop always branches on
                // a name whose value follows.
                if (!JsonValidator.isInsideObject(jp.getCurrentToken())) {
                    break;
                } else if (JsonToken.FIELD_NAME != jp.getCurrentToken()) {
                    continue;
                }
                final String fieldName_ = jp.getCurrentName();
                // Moves from the field name onto its value, so each case below starts with the
                // parser on that value.
                jp.nextToken();
                final JsonToken token_ = jp.getCurrentToken();
                try {
                    switch(fieldName_) {
                        case "nextPath": {
                            // A JSON null leaves the builder field null, which the constructor
                            // turns into Optional.absent(); any other token goes to the string
                            // parser.
                            builder.nextPath = (token_ == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;
                        }
                        case "uniqueReferenceId": {
                            builder.uniqueReferenceId = (token_ == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;
                        }
                        case "activePollingIntervalMillis": {
                            // A long field cannot hold null, so a null value throws here; the
                            // catch below reports it and the field keeps its default of 0. For
                            // example, "activePollingIntervalMillis": null beside
                            // "passivePollingIntervalMillis": 5000 yields 0 and 5000.
                            if (token_ == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field activePollingIntervalMillis can't be null");
                            }
                            builder.activePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(jp);
                            break;
                        }
                        case "nextDocumentUrlMap": {
                            builder.nextDocumentUrlMap
                                = (token_ == JsonToken.VALUE_NULL) ? null : mSimpleStringMapParser.parse(jp);
                            break;
                        }
                        case "nextUrl": {
                            builder.nextUrl = (token_ == JsonToken.VALUE_NULL) ? null : mStringParser.parse(jp);
                            break;
                        }
                        case "actionsList": {
                            // An explicit null here is allowed while parsing, but the actionsList
                            // check after the loop rejects it.
                            builder.actionsList = (token_ == JsonToken.VALUE_NULL) ? null : mActionsListParser.parse(jp);
                            break;
                        }
                        case "pollingIntervalMillis": {
                            if (token_ == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field pollingIntervalMillis can't be null");
                            }
                            builder.pollingIntervalMillis = SimpleParsers.parsePrimitiveLong(jp);
                            break;
                        }
                        case "passivePollingIntervalMillis": {
                            if (token_ == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field passivePollingIntervalMillis can't be null");
                            }
                            builder.passivePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(jp);
                            break;
                        }
                        default: {
                            // Skips the whole value of an unknown field, including any nested
                            // object or array, so the next nextToken lands on the following field
                            // name and not inside that value.
                            jp.skipChildren();
                        }
                    }
                } catch (final JsonContractException jce) {
                    final ServiceTypesProxy minervaService = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    minervaService.exception(jce, fieldName_ + " failed to parse when parsing "
                            + "XRayActionsCollection so we may drop this from the response (if field was "
                            + "required). Will try to continue parsing.");
                }
            }
            // Runs outside the per-field try, so whatever it raises for a missing or null
            // actionsList reaches the caller instead of being reported and ignored.
            JsonParsingUtils.checkNotNull(builder.actionsList, this, "actionsList");
            return new XRayActionsCollection(builder);
        }

        /**
         * Wraps the stream parse in a ServiceTypesProxy trace named XRayActionsCollection:Parse.
         */
        @Override
        public XRayActionsCollection parse(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final ServiceTypesProxy minervaService = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object minervaTrace = minervaService.beginTrace("XRayActionsCollection:Parse");
            try {
                return parseInternal(jp);
            } finally {
                minervaService.endTrace(minervaTrace);
            }
        }

        /**
         * Tree counterpart of the stream parse: the same field rules apply, but values are read
         * from child nodes, so no token positioning is involved.
         */
        private XRayActionsCollection parseInternal(final JsonNode jsonNode) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, "XRayActionsCollection");
            final Builder builder = new Builder();
            // Visits each field name that the node holds, and for each name reads the child node
            // stored under it.
            final Iterator<String> fieldNames = jsonNode.fieldNames();
            while(fieldNames.hasNext()) {
                final String fieldName_ = fieldNames.next();
                final JsonNode fieldNode = jsonNode.get(fieldName_);
                try {
                    switch(fieldName_) {
                        case "nextPath": {
                            // As in the stream path, a JSON null node leaves the field null, which
                            // the constructor wraps as absent.
                            builder.nextPath = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        }
                        case "uniqueReferenceId": {
                            builder.uniqueReferenceId = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        }
                        case "activePollingIntervalMillis": {
                            // A null node for a long field throws, and the catch below reports it
                            // and leaves the field at 0.
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field activePollingIntervalMillis can't be null");
                            }
                            builder.activePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(fieldNode);
                            break;
                        }
                        case "nextDocumentUrlMap": {
                            builder.nextDocumentUrlMap
                                = fieldNode.isNull() ? null : mSimpleStringMapParser.parse(fieldNode);
                            break;
                        }
                        case "nextUrl": {
                            builder.nextUrl = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        }
                        case "actionsList": {
                            builder.actionsList = fieldNode.isNull() ? null : mActionsListParser.parse(fieldNode);
                            break;
                        }
                        case "pollingIntervalMillis": {
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field pollingIntervalMillis can't be null");
                            }
                            builder.pollingIntervalMillis = SimpleParsers.parsePrimitiveLong(fieldNode);
                            break;
                        }
                        case "passivePollingIntervalMillis": {
                            if (fieldNode.isNull()) {
                                throw new JsonContractException("primitive field passivePollingIntervalMillis can't be null");
                            }
                            builder.passivePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(fieldNode);
                            break;
                        }
                        // Unknown fields need no skipping here, because each child node is taken
                        // by name.
                        default: {
                            // unknown fields are ignored
                        }
                    }
                } catch (final JsonContractException jce) {
                    final ServiceTypesProxy minervaService = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    minervaService.exception(jce, fieldName_ + " failed to parse when parsing "
                            + "XRayActionsCollection so we may drop this from the response (if field was "
                            + "required). Will try to continue parsing.");
                }
            }
            // Same final actionsList check as the stream path, again outside the per-field catch.
            JsonParsingUtils.checkNotNull(builder.actionsList, this, "actionsList");
            return new XRayActionsCollection(builder);
        }

        /**
         * Tree entry point, traced under the separate name XRayActionsCollection:ParseTree.
         */
        @Override
        public XRayActionsCollection parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            final ServiceTypesProxy minervaService = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object minervaTrace = minervaService.beginTrace("XRayActionsCollection:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                minervaService.endTrace(minervaTrace);
            }
        }
    }
}
