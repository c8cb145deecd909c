/*
 * Turns a JSON object into an immutable SyeUrls value holding six optional fields: two strings,
 * three longs and a list of SyeDomain entries. Parser reads either a Jackson tree node or a
 * streaming JsonParser, and both paths fill a mutable Builder field by field before handing it to
 * the private constructor, which wraps each value in Optional. A field whose parse throws
 * JsonContractException is reported through ServiceTypesProxy and left unset, so one bad field
 * does not stop the rest of the object from being built. Unknown keys are ignored, and equals,
 * hashCode and toString all cover the same six fields.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SyeUrls {
    /**
     * Each field is Optional.absent() when its key was missing, was JSON null, or failed to parse;
     * the value alone does not tell these cases apart.
     */
    public final Optional<Long> duration;
    public final Optional<String> startTime;
    public final Optional<ImmutableList<SyeDomain>> syeDomainList;
    public final Optional<Long> maxResolutionHeight;
    public final Optional<Long> maxBitrateBps;
    public final Optional<String> frameRate;

    /** Don't use directly: use {@link Builder} */
    private SyeUrls(Builder builder) {
        // Optional.fromNullable turns a null builder value into absent, so a Builder that was
        // never touched yields an instance with all six fields absent.
        this.duration = Optional.fromNullable(builder.duration);
        this.startTime = Optional.fromNullable(builder.startTime);
        this.syeDomainList = Optional.fromNullable(builder.syeDomainList);
        this.maxResolutionHeight = Optional.fromNullable(builder.maxResolutionHeight);
        this.maxBitrateBps = Optional.fromNullable(builder.maxBitrateBps);
        this.frameRate = Optional.fromNullable(builder.frameRate);
    }

    /**
     * Mutable staging area filled by Parser; each field starts as null, which becomes absent in
     * the constructor, and a later assignment for the same key overwrites an earlier one.
     */
    public static class Builder {
        public Long duration;
        public String startTime;
        public ImmutableList<SyeDomain> syeDomainList;
        public Long maxResolutionHeight;
        public Long maxBitrateBps;
        public String frameRate;
    }

    public static class Parser extends JacksonJsonParserBase<SyeUrls> {
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // The list parser, wrapping SyeDomain.Parser with the same ObjectMapper, is built once
            // per Parser instance and reused for every parse call.
            mSyeDomainListParser = ListParser.newParser(new SyeDomain.Parser(objectMapper));
            mLongParser = SimpleParsers.LongParser.INSTANCE;
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        private final ListParser<SyeDomain> mSyeDomainListParser;

        private final SimpleParsers.LongParser mLongParser;

        private final SimpleParsers.StringParser mStringParser;

        /**
         * Tree path: walks the object's field names and looks up each value node; unknown keys
         * need no skipping because the whole tree is already in memory.
         */
        private SyeUrls parseInternal(final JsonNode rootNode)
            throws IOException, JsonContractException {
            // A root that is not a JSON object fails the whole parse rather than one field,
            // because this check sits outside the per-field try block.
            JsonParsingUtils.throwIfNotObject(rootNode, "SyeUrls");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = rootNode.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldNode = rootNode.get(fieldName);
                try {
                    switch (fieldName) {
                    case "duration":
                        // JSON null is checked before calling the parser so it becomes absent; for
                        // example {"duration": null, "frameRate": "30"} ends with duration absent
                        // and frameRate present as "30".
                        builder.duration = fieldNode.isNull() ? null : mLongParser.parse(fieldNode);
                        break;
                    case "startTime":
                        builder.startTime = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    case "syeDomainList":
                        builder.syeDomainList = fieldNode.isNull() ? null : mSyeDomainListParser.parse(fieldNode);
                        break;
                    case "maxResolutionHeight":
                        builder.maxResolutionHeight = fieldNode.isNull() ? null : mLongParser.parse(fieldNode);
                        break;
                    case "maxBitrateBps":
                        builder.maxBitrateBps = fieldNode.isNull() ? null : mLongParser.parse(fieldNode);
                        break;
                    case "frameRate":
                        builder.frameRate = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                        break;
                    default:
                        // just ignore unknown fields
                    }
                } catch (final JsonContractException e) {
                    // catch exceptions for each field so that we can still construct some form of the object if a single field type does
                    // not match its schema (if it's required, things will be messed up anyway but we don't want to fail the whole parsing
                    // process because of one error).
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed " +
                            "to parse when parsing SyeUrls so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            // Reached even when some fields failed their parse, so the result can lack values that
            // were in the input.
            return new SyeUrls(builder);
        }

        @Override
        public SyeUrls parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The trace is closed in the finally block, so it ends on a normal return and on any
            // exception; this path is labelled "Parse", the tree path "ParseTree".
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SyeUrls:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        @Override
        public SyeUrls parse(final JsonNode rootNode) throws IOException, JsonContractException {
            final Object traceToken = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("SyeUrls:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceToken);
            }
        }

        /**
         * Streaming path: starts on the object's START_OBJECT token and reads tokens until
         * JsonValidator.isInsideObject reports the object has ended.
         */
        private SyeUrls parseInternal(final JsonParser jp) throws IOException, JsonParseException,
                JsonContractException {
            final Builder builder = new Builder();
            // Fails the whole parse before any field is read if the current token is not
            // START_OBJECT, so a nested caller must already have advanced onto the value token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            for (JsonToken inToken; JsonValidator.isInsideObject(inToken = jp.nextToken());) {
                // Only FIELD_NAME tokens start a field; any other token seen at this point is
                // passed over.
                if (inToken != JsonToken.FIELD_NAME) {
                    continue; // not a field name, this is not expected since we're handling one struct
                }
                final String fieldName = jp.getCurrentName();
                // Moves from the field name onto its value, so each field parser below starts on
                // the value's first token, for syeDomainList the START_ARRAY.
                jp.nextToken(); // field name consumed
                final JsonToken currentToken = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                    case "duration":
                        builder.duration = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                        break;
                    case "startTime":
                        builder.startTime = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                        break;
                    case "syeDomainList":
                        builder.syeDomainList = currentToken == JsonToken.VALUE_NULL ? null : mSyeDomainListParser.parse(jp);
                        break;
                    case "maxResolutionHeight":
                        builder.maxResolutionHeight = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                        break;
                    case "maxBitrateBps":
                        builder.maxBitrateBps = currentToken == JsonToken.VALUE_NULL ? null : mLongParser.parse(jp);
                        break;
                    case "frameRate":
                        builder.frameRate = currentToken == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                        break;
                    // skipChildren jumps past a nested object or array so its inner keys are not
                    // read as SyeUrls fields; for a scalar it does nothing, and the loop's next
                    // nextToken moves past it.
                    default:
                        // just ignore unknown fields
                        jp.skipChildren();
                    }
                }  catch (final JsonContractException e) {
                    // catch exceptions for each field so that we can still construct some form of the object if a single field type does
                    // not match its schema (if it's required, things will be messed up anyway but we don't want to fail the whole parsing
                    // process because of one error).
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed " +
                            "to parse when parsing SyeUrls so we may drop this from the response (if field was required). " +
                            "Will try to continue parsing.");
                }
            }
            return new SyeUrls(builder);
        }
    }

    @Override
    public String toString() {
        // Prints each field's Optional wrapper, so absent fields appear as absent rather than
        // being left out.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
            .add("duration", duration)
            .add("startTime", startTime)
            .add("syeDomainList", syeDomainList)
            .add("maxResolutionHeight", maxResolutionHeight)
            .add("maxBitrateBps", maxBitrateBps)
            .add("frameRate", frameRate);
        return helper.toString();
    }

    @Override
    public boolean equals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SyeUrls)) {
            return false;
        }
        final SyeUrls that = (SyeUrls)object;
        // Two instances are equal when all six Optionals are equal: absent matches absent, and
        // present values, including the SyeDomain list element by element, are compared with their
        // own equals.
        return Objects.equal(this.duration, that.duration) &&
                Objects.equal(this.startTime, that.startTime) &&
                Objects.equal(this.syeDomainList, that.syeDomainList) &&
                Objects.equal(this.maxResolutionHeight, that.maxResolutionHeight) &&
                Objects.equal(this.maxBitrateBps, that.maxBitrateBps) &&
                Objects.equal(this.frameRate, that.frameRate);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(new Object[] {
                duration,
                startTime,
                syeDomainList,
                maxResolutionHeight,
                maxBitrateBps,
                frameRate
            });
    }
}
