/*
 * Couples an optional CSSException with an optional station id and builds that pair from a JSON
 * object, through either a streaming JsonParser or a JsonNode tree. The Parser keeps one
 * CSSException.Parser for the nested error value and a shared string parser for stationId. Each
 * entry point opens a trace on the shared ServiceTypesProxy and closes it in a finally block.
 * Between those calls, it fills a mutable Builder one key at a time and passes it to the
 * constructor, where null fields become absent Optionals. A value that breaks its contract is
 * reported and left unset while the remaining keys are still read.
 */
package com.amazon.atv.schedule.distribution;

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

public class GetAiringsForLinearStationsError {
    /**
     * Absent if the error key is missing, is JSON null, or holds something that is not an object.
     */
    public final Optional<CSSException> error;
    /**
     * Absent when stationId is missing or null, and also when the string parser rejects its value.
     */
    public final Optional<String> stationId;

    public GetAiringsForLinearStationsError(Builder builder) {
        this.error = Optional.fromNullable(builder.error);
        this.stationId = Optional.fromNullable(builder.stationId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetAiringsForLinearStationsError)) {
            return false;
        }
        GetAiringsForLinearStationsError that = (GetAiringsForLinearStationsError)obj;
        // Two instances are equal only when both the nested error and the station id match.
        return  Objects.equal(this.error, that.error)
            &&  Objects.equal(this.stationId, that.stationId);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over two elements gives 31*(31 + h(error)) + h(stationId). With hashes 2
        // and 3, that is 31*33 + 3 = 1026.
        return Arrays.hashCode(new Object[] {
                error,
                stationId
        });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        // Each field is printed through its Optional's toString, so the output shows whether a
        // value is absent or present.
        toStringHelper.add("error", this.error);
        toStringHelper.add("stationId", this.stationId);
        return toStringHelper.toString();
    }


    /**
     * Public mutable fields let both parse paths assign values directly, and each parse call
     * creates a fresh builder.
     */
    public static class Builder {
        public CSSException error;
        public String stationId;
    }

    public static class Parser extends JacksonJsonParserBase<GetAiringsForLinearStationsError> {

        private final CSSException.Parser mCSSExceptionParser;
        private final SimpleParsers.StringParser mStationIdParser;

        public Parser(ObjectMapper objectMapper) {
            super(objectMapper);
            mCSSExceptionParser = new CSSException.Parser(objectMapper);
            mStationIdParser = SimpleParsers.StringParser.INSTANCE;
        }

        private com.amazon.atv.schedule.distribution.GetAiringsForLinearStationsError parseInternal(
                JsonNode node) throws IOException, JsonContractException {
            // A non-object node throws here, labelled with this type's name, before the per-field
            // catch applies, so the caller receives the exception.
            JsonParsingUtils.throwIfNotObject(node, "GetAiringsForLinearStationsError");
            final com.amazon.atv.schedule.distribution.GetAiringsForLinearStationsError.Builder builder;
            builder = new com.amazon.atv.schedule.distribution.GetAiringsForLinearStationsError.Builder();
            for (final Iterator<String> iterator = node.fieldNames(); iterator.hasNext(); ) {
                final String fieldName = iterator.next();
                final JsonNode fieldValue = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "error":
                            // A JSON null short-circuits to null. Any other value, such as a
                            // string or a number, goes to the nested parser, which rejects
                            // non-objects with a contract exception that the catch below reports.
                            builder.error = fieldValue.isNull() ? null
                                    : mCSSExceptionParser.parse(fieldValue);
                            break;
                        case "stationId":
                            builder.stationId = fieldValue.isNull() ? null
                                    : mStationIdParser.parse(fieldValue);
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException e) {
                    // After this report, the loop continues with the next key, and the failed
                    // field keeps its earlier value.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetAiringsForLinearStationsError so we may drop this from the response (if field was required). Will try to continue parsing.");
                }

            }
            return new com.amazon.atv.schedule.distribution.GetAiringsForLinearStationsError(builder);
        }

        @Override
        public com.amazon.atv.schedule.distribution.GetAiringsForLinearStationsError parse(
                JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The Parse label marks the streaming path; the tree path uses ParseTree. The finally
            // block closes the trace on every outcome.
            Object trace = proxy.beginTrace("GetAiringsForLinearStationsError:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public com.amazon.atv.schedule.distribution.GetAiringsForLinearStationsError parse(JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("GetAiringsForLinearStationsError:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private com.amazon.atv.schedule.distribution.GetAiringsForLinearStationsError parseInternal(
                JsonParser parser) throws IOException, JsonParseException,
                JsonContractException {
            final com.amazon.atv.schedule.distribution.GetAiringsForLinearStationsError.Builder builder;
            builder = new com.amazon.atv.schedule.distribution.GetAiringsForLinearStationsError.Builder();

            // Precondition: the current token must be this object's START_OBJECT. The nested error
            // parser checks the same condition on its own object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            boolean atObject = true;

            while (atObject) {
                JsonToken event = parser.nextToken();

                // Check if we've reached the end of our object
                if (!JsonValidator.isInsideObject(event)) {
                    atObject = false;
                    break;
                }

                switch (event) {
                    case FIELD_NAME :
                        final String fieldName = parser.getCurrentName();
                        // Advances from the key to its value so that the VALUE_NULL test and the
                        // value parsers see the value token.
                        parser.nextToken();
                        final JsonToken fieldValue = parser.getCurrentToken();
                        try {
                            switch (fieldName) {
                            case "error":
                                builder.error =
                                        fieldValue == JsonToken.VALUE_NULL ? null
                                                : mCSSExceptionParser.parse(parser);
                                break;
                            case "stationId":
                                builder.stationId =
                                        fieldValue == JsonToken.VALUE_NULL ? null
                                                : mStationIdParser.parse(parser);
                                break;
                            default:
                            // Skips an unknown value along with any children, so the token stream
                            // stays aligned on this object's keys.
                            parser.skipChildren();
                            break;
                            }
                        } catch (final JsonContractException e) {
                            ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetAiringsForLinearStationsError so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }

                        break;
                    default :
                        break;
                }
            }
            return new com.amazon.atv.schedule.distribution.GetAiringsForLinearStationsError(builder);
        }
    }
}
