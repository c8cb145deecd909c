/*
 * Holds one Widevine license HDCP setting, plus an optional pixel resolution at which it is
 * enforced, and reads both from JSON. The nested Parser fills a mutable Builder one field at a
 * time, from either a streaming JsonParser or an already-read JsonNode tree. It then passes the
 * Builder to the constructor, which wraps the nullable resolution in an Optional and rejects a
 * null hdcp. Both parse entry points run inside a trace span. A field that fails to parse is
 * reported and left unset, so only a missing hdcp stops the parse.
 */
package com.amazon.atvplaybackresource.widevine;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
 * Represents the HDCP configuration that is applied to an individual Widevine license.
 */
public class WidevineLicenseHdcpConstraint {
    /**
     * The HDCP setting that this constraint applies to.
     */
    public final Hdcp hdcp;

    /**
     * The resolution in pixels at which the HDCP constraint is enforced, if any.
     */
    public final Optional<Integer> hdcpEnforcementResolutionPixels;

    /**
     * Copies the builder's values at call time, so later changes to the builder do not affect this
     * instance. A null hdcp makes Preconditions throw NullPointerException; a null resolution
     * becomes Optional.absent().
     */
    public WidevineLicenseHdcpConstraint(final Builder builder) {
        this.hdcp = Preconditions.checkNotNull(builder.hdcp, "Unexpected null field: hdcp");
        this.hdcpEnforcementResolutionPixels = Optional.fromNullable(builder.hdcpEnforcementResolutionPixels);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof WidevineLicenseHdcpConstraint)) {
            return false;
        }
        final WidevineLicenseHdcpConstraint other = (WidevineLicenseHdcpConstraint)o;
        // Optional compares by contents: two absent resolutions are equal, and two present ones
        // are equal only when the Integers inside are equal.
        return Objects.equal(hdcp, other.hdcp)
               && Objects.equal(hdcpEnforcementResolutionPixels, other.hdcpEnforcementResolutionPixels)
                ;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always give equal
        // hash codes.
        return Arrays.hashCode(new Object[] {
            hdcp
            , hdcpEnforcementResolutionPixels
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("hdcp", hdcp);
        helper.add("hdcpEnforcementResolutionPixels", hdcpEnforcementResolutionPixels);
        return helper.toString();
    }

    /**
     * Both fields start null, and the constructor reads null as missing: hdcp must be set before
     * construction, while the resolution may stay null.
     */
    public static class Builder {
        public Hdcp hdcp;
        public Integer hdcpEnforcementResolutionPixels;
    }

    /**
     * Parses the JSON representation of {@link WidevineLicenseHdcpConstraint}.
     */
    public static class Parser extends JacksonJsonParserBase<WidevineLicenseHdcpConstraint> {

        /**
         * {@link Parser} for the <code>hdcpEnforcementResolutionPixels</code> field.
         */
        private final SimpleParsers.IntegerParser mHdcpEnforcementResolutionPixelsParser = SimpleParsers.IntegerParser.INSTANCE;

        /**
         * {@link Parser} for the <code>hdcp</code> field.
         */
        private final EnumParser<Hdcp> mHdcpParser;

        /**
         * Each Parser builds its own enum parser for Hdcp, but shares the integer parser singleton
         * with other code.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mHdcpParser = new EnumParser<>(Hdcp.class);
        }

        /**
         * Tree variant: walks every field name of the object node. Unknown names fall to the
         * default branch and are ignored; with no token stream, there is nothing to skip.
         */
        private WidevineLicenseHdcpConstraint parseInternal(final JsonNode objectNode) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(objectNode, "WidevineLicenseHdcpConstraint");
            final Builder builder = new Builder();

            for (Iterator<String> it = objectNode.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldValueNode = objectNode.get(fieldName);

                try {
                    switch (fieldName) {
                    case "hdcp":
                        // An explicit JSON null leaves hdcp null, and the check after the loop
                        // rejects that just as if the field were absent.
                        builder.hdcp = fieldValueNode.isNull() ? null : mHdcpParser.parse(fieldValueNode);
                        break;
                    case "hdcpEnforcementResolutionPixels":
                        // An explicit null and an absent field both end up as Optional.absent() in
                        // the built instance.
                        builder.hdcpEnforcementResolutionPixels = fieldValueNode.isNull() ? null : mHdcpEnforcementResolutionPixelsParser.parse(fieldValueNode);
                        break;
                    default:
                        break;
                    }

                } catch (final JsonContractException e) {
                    // A per-field failure is reported and swallowed. The builder field keeps
                    // whatever it held before, and the loop moves on to the next field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing WidevineLicenseHdcpConstraint so we may drop this from the "
                                + "response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs only after every field has been read, so a missing, null or unparsable hdcp is
            // caught here before the constructor's Preconditions check is reached.
            JsonParsingUtils.checkNotNull(builder.hdcp, this, "hdcp");

            return new WidevineLicenseHdcpConstraint(builder);
        }

        @Override
        public WidevineLicenseHdcpConstraint parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException
        {
            // The finally block closes the trace span both on success and when parseInternal
            // throws.
            Object tr = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("WidevineLicenseHdcpConstraint:Parse");
            try
            {
                return parseInternal(parser);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tr);
            }
        }

        /**
         * @see #parse(JsonParser)
         */
        @Override
        public WidevineLicenseHdcpConstraint parse(final JsonNode objectNode) throws IOException, JsonContractException
        {
            Object tr = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("WidevineLicenseHdcpConstraint:ParseTree");
            try
            {
                return parseInternal(objectNode);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(tr);
            }
        }

        /**
         * Streaming variant: the parser must already sit on START_OBJECT. Tokens are then read
         * until isInsideObject reports that the object has ended.
         */
        private WidevineLicenseHdcpConstraint parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // We will never be invoked except on start of the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
                if (token != JsonToken.FIELD_NAME) {
                    // Only field names are handled here; anything else is skipped
                    continue;
                }

                final String fieldName = parser.getCurrentName();
                parser.nextToken(); // Advance to the field value
                token = parser.getCurrentToken();

                try {
                    switch (fieldName) {
                    case "hdcp":
                        builder.hdcp = token == JsonToken.VALUE_NULL ? null : mHdcpParser.parse(parser);
                        break;
                    case "hdcpEnforcementResolutionPixels":
                        builder.hdcpEnforcementResolutionPixels = token == JsonToken.VALUE_NULL ? null : mHdcpEnforcementResolutionPixelsParser.parse(parser);
                        break;
                    default:
                        // For an unknown field, skipChildren moves past a nested object or array,
                        // so the next nextToken lands on the following field name. For a scalar
                        // value it does nothing.
                        parser.skipChildren();
                        break;
                    }

                } catch (final JsonContractException e) {
                    // A repeated key overwrites the earlier value when it parses. If the repeat
                    // fails here, the earlier value stays in the builder.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName
                            + " failed to parse when parsing WidevineLicenseHdcpConstraint so we may drop this from the "
                                + "response (if field was required). Will try to continue parsing.");
                }
            }

            // Same requirement as the tree variant: hdcp must have been set by some field by the
            // end of the object.
            JsonParsingUtils.checkNotNull(builder.hdcp, this, "hdcp");

            return new WidevineLicenseHdcpConstraint(builder);
        }
    }
}
