/*
 * Holds a latitude and a longitude as optional strings and parses them from JSON, either from a
 * streaming Jackson parser or from a JsonNode tree. Both paths fill a mutable Builder with
 * whatever the shared string parser returns, then build an immutable object whose fields are Guava
 * Optionals. The values are neither converted to numbers nor range-checked. A coordinate that is
 * missing, null or fails its contract ends up absent, while the other coordinate and the rest of
 * the parse carry on.
 */
package com.amazon.atvplaybackresource;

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

/**
 * A GeographicalCoordinate.
 */
public class GeographicalCoordinates {

    /**
     * Kept as the exact text returned by the string parser; for example "47.6" stays "47.6" and no
     * bounds are checked.
     */
    public final Optional<String> latitude;

    /**
     * Set independently of latitude, so one coordinate can be present while the other is absent.
     */
    public final Optional<String> longitude;

    /**
     * Private, so only the nested Parser builds instances, always from a Builder it has just
     * filled.
     */
    private GeographicalCoordinates(final Builder builder) {
        latitude = Optional.fromNullable(builder.latitude);
        longitude = Optional.fromNullable(builder.longitude);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GeographicalCoordinates)) {
            return false;
        }
        final GeographicalCoordinates rhs = (GeographicalCoordinates) obj;
        // Both coordinates must match, using Guava's null-safe equality on the Optionals.
        return Objects.equal(latitude, rhs.latitude) && Objects.equal(longitude, rhs.longitude);
    }

    @Override
    public int hashCode() {
        // Uses latitude then longitude, the same pair that equals compares, so equal objects
        // always hash alike.
        return Arrays.hashCode(new Object[]
        {
                latitude, longitude,
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("latitude", latitude);
        helper.add("longitude", longitude);
        return helper.toString();
    }

    /**
     * Null stands for a coordinate not yet seen, or sent as JSON null.
     */
    public static class Builder {
        public String latitude;
        public String longitude;
    }

    public static class Parser extends JacksonJsonParserBase<GeographicalCoordinates> {

        /**
         * One shared string parser instance serves both coordinates.
         */
        private final SimpleParsers.StringParser stringParser;

        public Parser(final ObjectMapper mapper) {
            super(mapper);
            stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public GeographicalCoordinates parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is closed in finally whether parsing returns or throws; "Parse" names the
            // streaming path and "ParseTree" names the tree path.
            final Object token = serviceTypesProxy.beginTrace("GeographicalCoordinates:Parse");
            try {
                return parseInternal(jp);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public GeographicalCoordinates parse(final JsonNode root) throws IOException, JsonContractException {

            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("GeographicalCoordinates:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        private GeographicalCoordinates parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // A root that is not an object fails the whole call here, before any field is read.
            JsonParsingUtils.throwIfNotObject(root, "GeographicalCoordinates");

            final Builder builder = new Builder();

            // Visits every field name of the object; names other than the two coordinates reach
            // default and are ignored.
            for (final Iterator<String> fields = root.fieldNames(); fields.hasNext();) {
                final String fieldName = fields.next();
                final JsonNode child = root.get(fieldName);

                try {
                    switch (fieldName) {
                        case "latitude":
                            // Example: {"latitude":"47.6","longitude":null} yields latitude "47.6"
                            // and an absent longitude.
                            builder.latitude = child.isNull() ? null : stringParser.parse(child);
                            break;
                        case "longitude":
                            builder.longitude = child.isNull() ? null : stringParser.parse(child);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // Only contract failures are caught, so a rejected coordinate stays null while
                    // the loop continues; IOException still propagates.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing "
                            + "GeographicalCoordinates so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            return new GeographicalCoordinates(builder);
        }

        private GeographicalCoordinates parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Precondition: the stream must already be on this object's opening brace, or the
            // check raises.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            // Each pass reads one token, and the loop ends once the helper says the object is
            // finished.
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token != JsonToken.FIELD_NAME) {
                    // We are expecting field, so if we got something else, continue.
                    continue;
                }
                final String field = jp.getCurrentName();
                // Steps from the name to its value so both the null test and the string parser see
                // the value token.
                jp.nextToken();
                token = jp.getCurrentToken();

                try {
                    switch (field) {
                        case "latitude":
                            // A repeated key overwrites the value stored from its earlier
                            // occurrence.
                            builder.latitude = token == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        case "longitude":
                            builder.longitude = token == JsonToken.VALUE_NULL ? null : stringParser.parse(jp);
                            break;
                        default:
                            // Skips an unknown value entirely, nested object or array included, so
                            // its inner names are not treated as coordinates.
                            jp.skipChildren();
                            break;
                    }
                } catch (final JsonContractException e) {
                    // The failing coordinate is logged and left as it was, and the loop resumes at
                    // the next token.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, field + " failed to parse when parsing "
                            + "GeographicalCoordinates so we may drop this from the response (if field was required). "
                            + "Will try to continue parsing.");
                }
            }

            // Coordinates never set stay null in the builder and become absent in the built
            // object.
            return new GeographicalCoordinates(builder);
        }
    }
}
