/*
 * Holds one parsed X-Ray actions collection: a reference id, a map of next-document URLs, the list
 * of actions, two polling intervals, and three deprecated paging and polling fields. The nested
 * Parser builds it from either a streaming JsonParser or a JsonNode tree. Both paths fill a
 * mutable Builder field by field, log and skip a field that breaks its contract, and require
 * actionsList. They then hand the Builder to the private constructor, which wraps nullable
 * references in Optional. Each public parse opens a trace on the shared ServiceTypesProxy
 * singleton and closes it in a finally block, so the trace also ends when parsing throws.
 */
package com.amazon.avod.xray;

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
 * {@link java.lang.Object} representation of X-Ray Actions collection
 */
public class XRayActionsCollection {

    /**
     * Absent when the JSON omits the field, sends null, or the value fails to parse.
     */
    public final Optional<String> uniqueReferenceId;
    /**
     * String-to-string map taken from the JSON object as a whole; absent under the same conditions
     * as uniqueReferenceId.
     */
    public final Optional<ImmutableMap<String, String>> nextDocumentUrlMap;
    /**
     * Never null, because the constructor rejects a Builder whose actionsList is null; it can
     * still be an empty list.
     */
    public final ImmutableList<XRayActions> actionsList;
    /**
     * Stays 0 when the field is missing or rejected, since that is the default of the Builder's
     * long field.
     */
    public final long activePollingIntervalMillis;
    public final long passivePollingIntervalMillis;

    @Deprecated
    public final Optional<String> nextPath;
    @Deprecated
    public final Optional<String> nextUrl;
    @Deprecated
    public final long pollingIntervalMillis;

    /**
     * Copies Builder fields as references, wrapping the four nullable ones with
     * Optional.fromNullable. Preconditions.checkNotNull throws NullPointerException with the given
     * message when actionsList is null.
     */
    private XRayActionsCollection (final Builder builder) {
        this.nextUrl = Optional.fromNullable(builder.nextUrl);
        this.uniqueReferenceId = Optional.fromNullable(builder.uniqueReferenceId);
        this.nextDocumentUrlMap = Optional.fromNullable(builder.nextDocumentUrlMap);
        this.actionsList = Preconditions.checkNotNull(builder.actionsList, "Unexpected null field: actionsList");
        this.activePollingIntervalMillis = builder.activePollingIntervalMillis;
        this.passivePollingIntervalMillis = builder.passivePollingIntervalMillis;
        this.nextPath = Optional.fromNullable(builder.nextPath);
        this.pollingIntervalMillis = builder.pollingIntervalMillis;
    }

    /**
     * Compares the same eight fields that hashCode and toString use. The Optional fields make an
     * absent value differ from a present one, and the long fields are autoboxed for Objects.equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XRayActionsCollection)) {
            return false;
        }

        final XRayActionsCollection that = (XRayActionsCollection)obj;
        return Objects.equal(this.nextUrl, that.nextUrl)
                && Objects.equal(this.uniqueReferenceId, that.uniqueReferenceId)
                && Objects.equal(this.nextDocumentUrlMap, that.nextDocumentUrlMap)
                && Objects.equal(this.actionsList, that.actionsList)
                && Objects.equal(this.activePollingIntervalMillis, that.activePollingIntervalMillis)
                && Objects.equal(this.passivePollingIntervalMillis, that.passivePollingIntervalMillis)
                && Objects.equal(this.nextPath, that.nextPath)
                && Objects.equal(this.pollingIntervalMillis, that.pollingIntervalMillis);
    }

    @Override
    public int hashCode() {
        // Boxes the longs into the array so the hash covers exactly the fields equals compares,
        // keeping the two consistent.
        return Arrays.hashCode(new Object[] { nextUrl, uniqueReferenceId, nextDocumentUrlMap, actionsList,
                activePollingIntervalMillis, passivePollingIntervalMillis, nextPath, pollingIntervalMillis });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("nextUrl", nextUrl)
                .add("uniqueReferenceId", uniqueReferenceId)
                .add("nextDocumentUrlMap", nextDocumentUrlMap)
                .add("actionsList", actionsList)
                .add("activePollingIntervalMillis", activePollingIntervalMillis)
                .add("passivePollingIntervalMillis", passivePollingIntervalMillis)
                .add("nextPath", nextPath)
                .add("pollingIntervalMillis", pollingIntervalMillis)
                .toString();
    }

    /** Builder for this class */
    public static class Builder {
        /**
         * Builder is a bag of public mutable fields with no build method; only the private
         * constructor consumes it, so only code inside this class can turn one into an instance.
         */
        @Deprecated
        public String nextUrl;
        public String uniqueReferenceId;
        public ImmutableMap<String, String> nextDocumentUrlMap;
        public ImmutableList<XRayActions> actionsList;
        public long activePollingIntervalMillis;
        public long passivePollingIntervalMillis;

        @Deprecated
        public String nextPath;
        @Deprecated
        public long pollingIntervalMillis;
    }

    /**
     * Stateless after construction apart from its three sub-parsers, so one Parser can be reused
     * across documents.
     */
    public static class Parser extends JacksonJsonParserBase<XRayActionsCollection> {
        private final ListParser<XRayActions> mActionsListParser;
        private final MapParser<String, String> mSimpleStringMapParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            // Each element of actionsList is delegated to XRayActions.Parser, which shares this
            // ObjectMapper.
            this.mActionsListParser = ListParser.newParser(new XRayActions.Parser(objectMapper));
            mStringParser = SimpleParsers.StringParser.INSTANCE;
            mSimpleStringMapParser = MapParser.newParser(mStringParser, mStringParser);
        }

        @Override
        public XRayActionsCollection parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace must be ended even when parseInternal throws, hence the finally block
            // below.
            final Object trace = proxy.beginTrace("XRayActionsCollection:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public XRayActionsCollection parse(JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("XRayActionsCollection:ParseTree");
            try {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private XRayActionsCollection parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();

            // Precondition: the caller has already advanced the parser onto the object's opening
            // brace; any other current token fails here.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            // Reads tokens while JsonValidator.isInsideObject reports them as part of this object.
            for (JsonToken token; JsonValidator.isInsideObject(token = parser.nextToken());) {
                // Each case below consumes its whole value, and the default case skips nested
                // ones, so the next nextToken lands on the following field name or on the end of
                // the object.
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Advance to the token after the corresponding field name
                    token = parser.nextToken();
                    try {
                        // A repeated field name is handled twice, so the later value overwrites
                        // the earlier one in the Builder.
                        switch (fieldName) {
                            case "nextUrl":
                                // A JSON null is stored as null and becomes an absent Optional in
                                // the constructor.
                                builder.nextUrl = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "uniqueReferenceId":
                                builder.uniqueReferenceId = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "nextDocumentUrlMap":
                                builder.nextDocumentUrlMap = (token == JsonToken.VALUE_NULL) ? null : mSimpleStringMapParser.parse(parser);
                                break;
                            case "actionsList":
                                builder.actionsList = (token == JsonToken.VALUE_NULL) ? null : mActionsListParser.parse(parser);
                                break;
                            case "activePollingIntervalMillis":
                                // A primitive long has no null, so the field is rejected. The
                                // catch below logs it and the field keeps the Builder default of
                                // 0.
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field activePollingIntervalMillis can't be null");
                                }
                                builder.activePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            case "passivePollingIntervalMillis":
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field passivePollingIntervalMillis can't be null");
                                }
                                builder.passivePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            case "nextPath":
                                builder.nextPath = (token == JsonToken.VALUE_NULL) ? null : mStringParser.parse(parser);
                                break;
                            case "pollingIntervalMillis":
                                if (token == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field pollingIntervalMillis can't be null");
                                }
                                builder.pollingIntervalMillis = SimpleParsers.parsePrimitiveLong(parser);
                                break;
                            default:
                                // For an unknown field holding an object or array, skipChildren
                                // moves past the whole nested value. For a scalar it does nothing,
                                // and the next nextToken moves on.
                                parser.skipChildren();
                                break;
                        }
                    } catch (final JsonContractException jce) {
                        // A failure in one field is logged and parsing continues with the next
                        // field, leaving this one at its Builder default. For example, with
                        // {"actionsList":[],"activePollingIntervalMillis":null,"passivePollingIntervalMillis":30000},
                        // active is logged and stays 0, passive is 30000, and the Optionals are
                        // absent.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing XRayActionsCollection so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // actionsList is the only required field. Whether it was missing, null, or logged
            // above after failing to parse, it is caught here before the constructor's own null
            // check.
            JsonParsingUtils.checkNotNull(builder.actionsList, this, "actionsList");

            return new XRayActionsCollection(builder);
        }

        private XRayActionsCollection parseInternal(JsonNode tree) throws IOException, JsonContractException {
            // The tree must be a JSON object; anything else is rejected before any field is read.
            JsonParsingUtils.throwIfNotObject(tree, "XRayActionsCollection");

            Builder builder = new Builder();
            // Walks the tree's field names; each value is already fully read, so no token
            // positioning is needed here.
            for (Iterator<String> iter = tree.fieldNames(); iter.hasNext();) {
                final String fieldName = iter.next();
                final JsonNode node = tree.get(fieldName);
                try {
                    switch (fieldName) {
                        case "nextUrl":
                            // Same null-to-absent rule as the streaming path.
                            builder.nextUrl = (node.isNull()) ? null : mStringParser.parse(node);
                            break;
                        case "uniqueReferenceId":
                            builder.uniqueReferenceId = (node.isNull()) ? null : mStringParser.parse(node);
                            break;
                        case "nextDocumentUrlMap":
                            builder.nextDocumentUrlMap = (node.isNull()) ? null : mSimpleStringMapParser.parse(node);
                            break;
                        case "actionsList":
                            builder.actionsList = (node.isNull()) ? null : mActionsListParser.parse(node);
                            break;
                        case "activePollingIntervalMillis":
                            // Mirrors the streaming path: a null is rejected, logged by the catch
                            // below, and the field keeps 0.
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field activePollingIntervalMillis can't be null");
                            }
                            builder.activePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(node);
                            break;
                        case "passivePollingIntervalMillis":
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field passivePollingIntervalMillis can't be null");
                            }
                            builder.passivePollingIntervalMillis = SimpleParsers.parsePrimitiveLong(node);
                            break;
                        case "nextPath":
                            builder.nextPath = node.isNull() ? null : mStringParser.parse(node);
                            break;
                        case "pollingIntervalMillis":
                            if (node.isNull()) {
                                throw new JsonContractException("primitive field pollingIntervalMillis can't be null");
                            }
                            builder.pollingIntervalMillis = SimpleParsers.parsePrimitiveLong(node);
                            break;
                        // Nothing to skip for unknown fields, since the tree holds the whole
                        // document in memory.
                        default:
                            // Ignore fields we don't recognize
                    }
                } catch (final JsonContractException jce) {
                    // Same log-and-continue policy as the streaming path, so both inputs yield
                    // equal objects for the same JSON.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing XRayActionsCollection so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // The same required-field check as the streaming path, applied after every field has
            // been visited.
            JsonParsingUtils.checkNotNull(builder.actionsList, this, "actionsList");

            return new XRayActionsCollection(builder);
        }
    }
}
