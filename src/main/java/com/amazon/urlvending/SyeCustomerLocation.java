/*
 * Holds a customer's location as four optional strings (longitude, latitude, IP address and geo
 * token) and builds it from JSON. The Parser reads either a tree node or a streaming JsonParser,
 * traces each call, and routes every recognised key through one shared string parser into a
 * mutable Builder; other keys are ignored. The private constructor wraps each builder field with
 * Optional.fromNullable, so a key that is missing, null or failed to parse becomes
 * Optional.absent(). SyeCustomer.Parser uses this parser for its nested "location" value.
 */
package com.amazon.urlvending;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class SyeCustomerLocation {

    /**
     * Coordinates are kept as the strings the string parser returns; this class does no numeric
     * conversion or range check.
     */
    public final Optional<String> longitude;
    public final Optional<String> latitude;
    public final Optional<String> ipAddress;
    public final Optional<String> geoToken;

    private SyeCustomerLocation(final Builder builder) {
        // Each field is wrapped on its own, so a location may carry any subset, for example an IP
        // address with the other three fields absent.
        longitude = Optional.fromNullable(builder.longitude);
        latitude = Optional.fromNullable(builder.latitude);
        ipAddress = Optional.fromNullable(builder.ipAddress);
        geoToken = Optional.fromNullable(builder.geoToken);
    }

    @Override
    public boolean equals(final Object otherObj) {
        if (otherObj == this) {
            return true;
        }
        if (!(otherObj instanceof SyeCustomerLocation)) {
            return false;
        }
        final SyeCustomerLocation other = (SyeCustomerLocation)otherObj;
        // All four Optionals must match by content; a location with every field absent equals any
        // other such location.
        return Objects.equal(longitude, other.longitude)
            && Objects.equal(latitude, other.latitude)
            && Objects.equal(ipAddress, other.ipAddress)
            && Objects.equal(geoToken, other.geoToken)
            ;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, in the same order, so equal locations
        // give equal hashes.
        return Arrays.hashCode(new Object[] { longitude, latitude, ipAddress, geoToken });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("longitude", longitude);
        helper.add("latitude", latitude);
        helper.add("ipAddress", ipAddress);
        helper.add("geoToken", geoToken);
        return helper.toString();
    }

    /**
     * Builder is used to construct instances of SyeCustomerLocation.
     */
    public static class Builder {
        /**
         * The four builder fields start null and are set only by the parser, then read once by the
         * constructor.
         */
        public String longitude;
        public String latitude;
        public String ipAddress;
        public String geoToken;
    }

    /**
     * Parser responsible for converting json into an instance of SyeCustomerLocation.
     */
    public static class Parser extends JacksonJsonParserBase<SyeCustomerLocation> {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        @Override
        public SyeCustomerLocation parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy sw = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace segment is ended in the finally block even when the root check or a field
            // parse throws.
            final Object segment = sw.beginTrace("SyeCustomerLocation:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                sw.endTrace(segment);
            }
        }

        private SyeCustomerLocation parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // The root must pass the object check before its fields are visited; names other than
            // the four known keys fall through to the default branch and are ignored.
            JsonParsingUtils.throwIfNotObject(root, "SyeCustomerLocation");
            final Builder builder = new Builder();

            for (Iterator<String> it = root.fieldNames(); it.hasNext();) {
                final String fieldName = it.next();
                final JsonNode fieldNode = root.get(fieldName);
                try {
                    switch (fieldName) {
                        case "longitude":
                            // All four keys share one parser; a JSON null sets the field to null
                            // without calling it, and the constructor then turns that null into
                            // absent.
                            builder.longitude = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "latitude":
                            builder.latitude = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "ipAddress":
                            builder.ipAddress = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        case "geoToken":
                            builder.geoToken = fieldNode.isNull() ? null : mStringParser.parse(fieldNode);
                            break;
                        default:
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // A field that fails its contract is logged and left at its prior value, so
                    // for example a bad geoToken still yields a location with the other three
                    // fields intact.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SyeCustomerLocation so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SyeCustomerLocation(builder);
        }

        @Override
        public SyeCustomerLocation parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy sw = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object segment = sw.beginTrace("SyeCustomerLocation:Parse");
            try {
                return parseInternal(jp);
            } finally {
                sw.endTrace(segment);
            }
        }

        private SyeCustomerLocation parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The nested location must start on its opening brace; SyeCustomer.Parser meets this
            // by advancing to the value before it calls in.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            while (JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Steps from the field name onto its value token, which both the null check and
                // the string parser read.
                jp.nextToken();
                final JsonToken token = jp.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "longitude":
                            builder.longitude = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "latitude":
                            builder.latitude = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "ipAddress":
                            builder.ipAddress = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        case "geoToken":
                            builder.geoToken = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
                            break;
                        default:
                            // Skips a nested object or array under an unknown key in full, so its
                            // inner names are not matched against the four known keys.
                            jp.skipChildren();
                            continue;
                    }
                } catch (final JsonContractException e) {
                    // With a duplicate key, the later value overwrites the earlier one; if the
                    // later value fails, the earlier one remains.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing SyeCustomerLocation so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new SyeCustomerLocation(builder);
        }

        /**
         * One shared string parser instance serves all four fields in both entry points.
         */
        private final SimpleParsers.StringParser mStringParser = SimpleParsers.StringParser.INSTANCE;
    }
}
