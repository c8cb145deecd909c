/*
 * Streams a capabilities JSON response through Jackson into a DCAPSResponse that carries either a
 * capabilitySetId or error data. Parser walks the top-level object and hands the "success" value
 * to SuccessDataParser and the "error" value to ErrorDataParser. Each nested parser reads field
 * tokens until isInsideObject reports that its object has closed, so the outer loop resumes at the
 * next top-level field. Parser and SuccessDataParser expect the JsonParser to sit on the object's
 * START_OBJECT token when called. ErrorDataParser does not check the current token and advances
 * immediately. Parser then requires exactly one of the two parts.
 */
package com.amazon.avod.capabilities.dcaps;

import static com.amazon.avod.util.json.JsonValidator.checkEqual;
import static com.amazon.avod.util.json.JsonValidator.isInsideObject;
import static com.fasterxml.jackson.core.JsonToken.FIELD_NAME;
import static com.fasterxml.jackson.core.JsonToken.START_OBJECT;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.JacksonJsonStreamParser;
import com.amazon.avod.util.json.JsonContractException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class DCAPSResponse {

    /**
     * Exactly one of these two fields is present, because each constructor sets one and leaves the
     * other absent.
     */
    protected final Optional<String> mCapabilitySetId;
    protected final Optional<ErrorData> mError;

    public DCAPSResponse(@Nonnull String capabilitySetId) {
        mCapabilitySetId = Optional.of(capabilitySetId);
        mError = Optional.absent();
    }

    public DCAPSResponse(@Nonnull ErrorData error) {
        mError = Optional.of(error);
        mCapabilitySetId = Optional.absent();
    }

    /**
     * Holds the raw error fields; any of them is null when the response omitted it or gave a value
     * that could not be read.
     */
    public static class ErrorData {

        @Nullable
        private final String mCode;
        @Nullable
        private final String mMessage;
        @Nullable
        private final JSONObject mDetails;

        public ErrorData(@Nullable final String code, @Nullable final String message, @Nullable final JSONObject details) {
            mCode = code;
            mMessage = message;
            mDetails = details;
        }
    }

    /** A {@link JacksonJsonStreamParser} implementation for the success part of a {@link DCAPSResponse}. */
    public static class SuccessDataParser implements JacksonJsonStreamParser<String> {
        /**
         * Parses valid {@link String} (aka capabilitySetId) from Caps response.
         * @param parser Reference to the {@link JsonParser} for the response.
         * @return {@link String} that corresponds to the capabilitySetId, or an empty string if absent.
         * @throws JsonContractException when the response does not match the format expected by the contract.
         */
        @Override
        public String parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            // Rejects input whose current token is not START_OBJECT, so a "success" value that is
            // a string or array fails the contract.
            checkEqual(
                    START_OBJECT,
                    parser.getCurrentToken(),
                    parser
            );

            // Defaults to "" rather than null, so {"success":{}} still yields a non-null id and
            // Parser treats it as a success with an empty capabilitySetId.
            String capabilitySetId = "";
            for (JsonToken token = parser.nextToken(); isInsideObject(token); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    // Moves onto the value token so that getValueAsString reads the value, or
                    // skipChildren can jump over a nested value.
                    parser.nextToken();
                    switch (fieldName) {
                        case "capabilitySetId":
                            // A JSON null here yields the "" default, and other scalars are
                            // converted to text as Jackson defines.
                            capabilitySetId = parser.getValueAsString("");
                            break;
                        default:
                            // Skips nested objects or arrays whole, so their inner FIELD_NAME
                            // tokens are not taken for fields of this object. For scalars it does
                            // nothing.
                            parser.skipChildren();
                    }
                }
            }

            return capabilitySetId;
        }
    }

    /** A {@link JacksonJsonStreamParser} implementation for {@link com.amazon.avod.capabilities.dcaps.DCAPSResponse.ErrorData}. */
    public static class ErrorDataParser implements JacksonJsonStreamParser<ErrorData> {
        /**
         * Every field starts as null and stays null if its key never appears.
         */
        @Override
        public ErrorData parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            String code = null;
            String message = null;
            JSONObject details = null;

            for (JsonToken token = parser.nextToken(); isInsideObject(token); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    switch (fieldName) {
                        case "code":
                            code = parser.getValueAsString();
                            break;
                        case "message":
                            message = parser.getValueAsString();
                            break;
                        case "details":
                            // Details are expected as a string holding JSON text, not as a nested
                            // object. For example, "details":"{\"a\":1}" becomes a JSONObject with
                            // a=1.
                            final String detailsString = parser.getValueAsString();
                            try {
                                if (detailsString != null) {
                                    details = new JSONObject(detailsString);
                                }
                            } catch (JSONException e) {
                                // A malformed details string is only logged, and details stays
                                // null, so it never fails the whole response.
                                DLog.warnf("Could not parse error details: %s", parser.getValueAsString());
                            }
                            break;
                        default:
                            parser.skipChildren();
                    }
                }
            }

            return new ErrorData(code, message, details);
        }
    }

    /** A {@link JacksonJsonStreamParser} implementation for {@link DCAPSResponse} */
    public static class Parser implements JacksonJsonStreamParser<DCAPSResponse> {

        /**
         * Both sub-parsers keep no state, so one instance is reused for every response.
         */
        public final SuccessDataParser mSuccessDataParser;
        public final ErrorDataParser mErrorDataParser;

        public Parser() {
            mSuccessDataParser = new SuccessDataParser();
            mErrorDataParser = new ErrorDataParser();
        }

        @Override
        public DCAPSResponse parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
            checkEqual(
                    START_OBJECT,
                    parser.getCurrentToken(),
                    parser
            );

            // Null means the field was not seen, which is distinct from a success that carries an
            // empty id.
            String capabilitySetId = null;
            ErrorData error = null;

            for (JsonToken token = parser.nextToken(); isInsideObject(token); token = parser.nextToken()) {
                if (token == FIELD_NAME) {
                    String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    switch (fieldName) {
                        case "success":
                            // The parser is on the success value's START_OBJECT here. If a key
                            // repeats, the last occurrence wins.
                            capabilitySetId = mSuccessDataParser.parse(parser);
                            break;
                        case "error":
                            error = mErrorDataParser.parse(parser);
                            break;
                        default:
                            parser.skipChildren();
                    }
                }
            }

            // The exactly-one rule: {"success":{...},"error":{...}} throws "both", and {} throws
            // "neither".
            if (capabilitySetId == null && error == null) {
                throw new JsonContractException("Received neither success nor failure in response", parser.getCurrentLocation());
            } else if (capabilitySetId != null && error != null) {
                throw new JsonContractException("Received both success and failure in response", parser.getCurrentLocation());
            } else {
                if (capabilitySetId != null) {
                    return new DCAPSResponse(capabilitySetId);
                } else {
                    return new DCAPSResponse(error);
                }
            }
        }
    }
}
