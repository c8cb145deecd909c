/*
 * Holds a URL-vending error payload as an immutable value of seven optional fields and reads it
 * from JSON. The nested Parser walks either a streaming JsonParser or a JsonNode tree and writes
 * each recognised key into the public fields of a mutable Builder. It then passes that builder to
 * the constructor, which wraps each field in Optional so that a missing key and an explicit JSON
 * null both end up absent. Nested values go to sub-parsers built once per Parser instance from the
 * same ObjectMapper. A field that breaks its contract is logged through the ServiceTypesProxy
 * singleton and dropped while the other fields are still read.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.ErrorCode;
import com.amazon.urlvending.types.ExecutedStep;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Extends nothing and is not a Throwable: it is a plain value object compared and hashed by its
 * seven fields.
 */
public class UrlVendingException {
    /**
     * Each field is final and set once in the constructor; absent means the key was missing, was
     * JSON null or failed to parse.
     */
    public final Optional<ErrorCode> errorCode;
    public final Optional<ImmutableMap<String, ImmutableList<FirstFilterWithEmptyResult>>> firstFilterWithEmptyResultMap;
    public final Optional<HoldbacksDiagnostics> holdbacksDiagnostics;
    public final Optional<ImmutableMap<String, ImmutableList<ExecutedStep>>> longestChainOfExecutedSteps;
    public final Optional<ImmutableMap<String, ImmutableList<DebStep>>> debInfo;
    public final Optional<ImmutableMap<String, String>> holdbacks;
    public final Optional<String> message;

    /**
     * The Void parameter is never read, and the parsers pass null. Each builder field is read once
     * here, so later changes to the builder do not reach this object, and the maps and lists are
     * Guava immutable types.
     */
    public UrlVendingException(Builder builder, Void unused) {
        this.debInfo = Optional.fromNullable(builder.debInfo);
        this.holdbacks = Optional.fromNullable(builder.holdbacks);
        this.message = Optional.fromNullable(builder.message);
        this.firstFilterWithEmptyResultMap = Optional.fromNullable(builder.firstFilterWithEmptyResultMap);
        this.holdbacksDiagnostics = Optional.fromNullable(builder.holdbacksDiagnostics);
        this.longestChainOfExecutedSteps = Optional.fromNullable(builder.longestChainOfExecutedSteps);
        this.errorCode = Optional.fromNullable(builder.errorCode);
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof UrlVendingException)) {
            return false;
        }
        UrlVendingException other = (UrlVendingException) o;
        // Compares all seven fields with the null-safe Objects.equal, and two absent Optionals are
        // equal, so values parsed from {} and from {"message":null} are equal.
        return Objects.equal(this.debInfo, other.debInfo) && Objects.equal(this.holdbacks, other.holdbacks) && Objects.equal(this.message, other.message) && Objects.equal(this.firstFilterWithEmptyResultMap, other.firstFilterWithEmptyResultMap) && Objects.equal(this.holdbacksDiagnostics, other.holdbacksDiagnostics) && Objects.equal(this.longestChainOfExecutedSteps, other.longestChainOfExecutedSteps) && Objects.equal(this.errorCode, other.errorCode);
    }

    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal instances always get equal
        // hashes.
        return Arrays.hashCode(new Object[]{this.debInfo, this.holdbacks, this.message, this.firstFilterWithEmptyResultMap, this.holdbacksDiagnostics, this.longestChainOfExecutedSteps, this.errorCode});
    }

    public String toString() {
        // Adds every field, so absent values are still listed, printed as Optional.absent().
        MoreObjects.ToStringHelper h = MoreObjects.toStringHelper(this);
        h.add("debInfo", this.debInfo);
        h.add("holdbacks", this.holdbacks);
        h.add("message", this.message);
        h.add("firstFilterWithEmptyResultMap", this.firstFilterWithEmptyResultMap);
        h.add("holdbacksDiagnostics", this.holdbacksDiagnostics);
        h.add("longestChainOfExecutedSteps", this.longestChainOfExecutedSteps);
        h.add("errorCode", this.errorCode);
        return h.toString();
    }

    public static class Parser extends JacksonJsonParserBase<UrlVendingException> {
        /**
         * This and the other sub-parsers are created once in the constructor and reused for every
         * object this Parser reads.
         */
        private final HoldbacksDiagnostics.Parser mHoldbacksDiagnosticsParser;
        private final MapParser<String, ImmutableList<DebStep>> mDebInfoMapParser;
        /**
         * holdbacks is a flat object of string keys and string values, both read by the shared
         * StringParser.
         */
        private final MapParser<String, String> mHoldbacksMapParser;
        private final MapParser<String, ImmutableList<FirstFilterWithEmptyResult>> mFirstFilterWithEmptyResultMapParser;
        /**
         * Each list element is read by an EnumParser for ExecutedStep, so the values are enum
         * constants rather than raw strings.
         */
        private final MapParser<String, ImmutableList<ExecutedStep>> mLongestChainOfExecutedStepsParser;
        private final EnumParser<ErrorCode> mErrorCodeParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            this.mHoldbacksDiagnosticsParser = new HoldbacksDiagnostics.Parser(objectMapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
            this.mDebInfoMapParser = MapParser.newParser(this.mStringParser, ListParser.newParser(new DebStep.Parser(objectMapper)));
            this.mHoldbacksMapParser = MapParser.newParser(this.mStringParser, this.mStringParser);
            this.mFirstFilterWithEmptyResultMapParser = MapParser.newParser(this.mStringParser, ListParser.newParser(new FirstFilterWithEmptyResult.Parser(objectMapper)));
            // Every sub-parser that needs one gets the same ObjectMapper this Parser was built
            // with.
            this.mLongestChainOfExecutedStepsParser = MapParser.newParser(this.mStringParser, ListParser.newParser(new EnumParser<>(ExecutedStep.class)));
            this.mErrorCodeParser = new EnumParser<>(ErrorCode.class);
        }

        /**
         * Precondition: jp must sit on this object's START_OBJECT token, or checkEqual rejects it.
         * Example: {"message":"m","extra":[1,2],"errorCode":null} gives message Optional.of("m"),
         * skips extra and leaves errorCode absent.
         */
        public UrlVendingException parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy;
            StringBuilder sb;
            Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UrlVendingException:Parse");
            try {
                Builder mutable = new Builder();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
                while (JsonValidator.isInsideObject(jp.nextToken())) {
                    if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                        String fieldName = jp.getCurrentName();
                        // Moves from the key to its value, so each sub-parser starts on the first
                        // token of the value and the null test below sees the value token.
                        jp.nextToken();
                        JsonToken jtoken = jp.getCurrentToken();
                        try {
                            switch (fieldName) {
                                case "debInfo":
                                    // A repeated key is parsed again and its later value
                                    // overwrites the earlier one in the builder.
                                    mutable.debInfo = jtoken == JsonToken.VALUE_NULL ? null : this.mDebInfoMapParser.parse(jp);
                                    break;
                                case "holdbacks":
                                    mutable.holdbacks = jtoken == JsonToken.VALUE_NULL ? null : this.mHoldbacksMapParser.parse(jp);
                                    break;
                                case "message":
                                    mutable.message = jtoken == JsonToken.VALUE_NULL ? null : this.mStringParser.parse(jp);
                                    break;
                                case "firstFilterWithEmptyResultMap":
                                    mutable.firstFilterWithEmptyResultMap = jtoken == JsonToken.VALUE_NULL ? null : this.mFirstFilterWithEmptyResultMapParser.parse(jp);
                                    break;
                                case "holdbacksDiagnostics":
                                    mutable.holdbacksDiagnostics = jtoken == JsonToken.VALUE_NULL ? null : this.mHoldbacksDiagnosticsParser.parse(jp);
                                    break;
                                case "longestChainOfExecutedSteps":
                                    mutable.longestChainOfExecutedSteps = jtoken == JsonToken.VALUE_NULL ? null : this.mLongestChainOfExecutedStepsParser.parse(jp);
                                    break;
                                case "errorCode":
                                    mutable.errorCode = jtoken == JsonToken.VALUE_NULL ? null : this.mErrorCodeParser.parse(jp);
                                    break;
                                default:
                                    // skipChildren passes over a whole nested object or array; a
                                    // scalar is already fully read, so the next nextToken reaches
                                    // the following key.
                                    jp.skipChildren();
                                    break;
                            }
                        } catch (JsonContractException e) {
                            proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                            sb = new StringBuilder();
                            sb.append(fieldName);
                            sb.append(" failed to parse when parsing UrlVendingException so we may drop this from the response (if field was required). Will try to continue parsing.");
                            // Only JsonContractException is caught; the field keeps its previous
                            // value, and the loop goes on from wherever the sub-parser left the
                            // token stream. IOException and JsonParseException propagate and end
                            // the parse after the finally closes the trace.
                            proxy.exception(e, sb.toString());
                        }
                    }
                }
                UrlVendingException immutable = new UrlVendingException(mutable, null);
                return immutable;
            } finally {
                proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                // Runs on both the normal return and every thrown exception, so each beginTrace
                // above is matched by exactly one endTrace.
                proxy.endTrace(traceToken);
            }
        }

        public UrlVendingException parse(JsonNode node) throws IOException, JsonContractException {
            ServiceTypesProxy proxy;
            StringBuilder sb;
            Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("UrlVendingException:ParseTree");
            try {
                // Rejects a node that is not a JSON object before any field is read or the builder
                // is created.
                JsonParsingUtils.throwIfNotObject(node, "UrlVendingException");
                Builder mutable = new Builder();
                Iterator<String> it = node.fieldNames();
                while (it.hasNext()) {
                    String fieldName = it.next();
                    // A JSON null value arrives as a null node rather than a Java null, so isNull
                    // below tells it apart from real content.
                    JsonNode fieldNode = node.get(fieldName);
                    try {
                        switch (fieldName) {
                            case "debInfo":
                                mutable.debInfo = fieldNode.isNull() ? null : this.mDebInfoMapParser.parse(fieldNode);
                                break;
                            case "holdbacks":
                                mutable.holdbacks = fieldNode.isNull() ? null : this.mHoldbacksMapParser.parse(fieldNode);
                                break;
                            case "message":
                                mutable.message = fieldNode.isNull() ? null : this.mStringParser.parse(fieldNode);
                                break;
                            case "firstFilterWithEmptyResultMap":
                                mutable.firstFilterWithEmptyResultMap = fieldNode.isNull() ? null : this.mFirstFilterWithEmptyResultMapParser.parse(fieldNode);
                                break;
                            case "holdbacksDiagnostics":
                                mutable.holdbacksDiagnostics = fieldNode.isNull() ? null : this.mHoldbacksDiagnosticsParser.parse(fieldNode);
                                break;
                            case "longestChainOfExecutedSteps":
                                mutable.longestChainOfExecutedSteps = fieldNode.isNull() ? null : this.mLongestChainOfExecutedStepsParser.parse(fieldNode);
                                break;
                            case "errorCode":
                                mutable.errorCode = fieldNode.isNull() ? null : this.mErrorCodeParser.parse(fieldNode);
                                break;
                            default:
                                // Unknown keys are ignored; the tree is already fully built, so
                                // nothing needs to be skipped.
                                break;
                        }
                    } catch (JsonContractException je) {
                        proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                        sb = new StringBuilder();
                        sb.append(fieldName);
                        sb.append(" failed to parse when parsing UrlVendingException so we may drop this from the response (if field was required). Will try to continue parsing.");
                        // The failed field is left unset, and the loop continues with the next
                        // key; there is no stream position to repair in the tree path.
                        proxy.exception(je, sb.toString());
                    }
                }
                // Any builder field still null here becomes Optional.absent in the constructor.
                UrlVendingException immutable = new UrlVendingException(mutable, null);
                return immutable;
            } finally {
                proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                proxy.endTrace(traceToken);
            }
        }
    }

    /**
     * A mutable holder filled field by field in any order by the parsers; a field never assigned
     * stays null and becomes Optional.absent once the builder is passed to the constructor.
     */
    public static class Builder {
        public ImmutableMap<String, ImmutableList<DebStep>> debInfo;
        public ErrorCode errorCode;
        public ImmutableMap<String, ImmutableList<FirstFilterWithEmptyResult>> firstFilterWithEmptyResultMap;
        public ImmutableMap<String, String> holdbacks;
        public HoldbacksDiagnostics holdbacksDiagnostics;
        public ImmutableMap<String, ImmutableList<ExecutedStep>> longestChainOfExecutedSteps;
        public String message;
    }
}
