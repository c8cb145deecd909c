/*
 * Turns a JSON object into an immutable autodownloadsResponseStatus carrying a status enum, an
 * error code enum and a text notification. Parser reads either a Jackson tree or a streaming
 * JsonParser and fills a mutable Builder one field at a time through enum and string child
 * parsers. The private constructor then wraps each Builder field in a Guava Optional. A missing
 * key, a JSON null and a value that fails its child parser's contract check all leave the field
 * absent; failures are reported through ServiceTypesProxy, and parsing goes on with the next key.
 */
package com.amazon.av.clientdownloadservice;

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

import java.io.IOException;
import java.util.Iterator;

public class autodownloadsResponseStatus {

    public static class Parser extends JacksonJsonParserBase<autodownloadsResponseStatus> {
        public Parser(ObjectMapper om) {
            super(om);
            // Each enum parser is bound to its enum class; a JsonContractException it throws for a
            // bad value is caught per field below, so only that field is lost.
            mresponseStatusTypeParser = new EnumParser<ResponseStatusType>(ResponseStatusType.class);
            merrorCodeTypeParser = new EnumParser<ErrorCodeType>(ErrorCodeType.class);
            // The string parser is the shared INSTANCE, not a new object per Parser.
            mstringTypeParser = SimpleParsers.StringParser.INSTANCE;
        }

        private final EnumParser<ResponseStatusType> mresponseStatusTypeParser;
        private final EnumParser<ErrorCodeType> merrorCodeTypeParser;
        private final SimpleParsers.StringParser mstringTypeParser;


        /**
         * The trace is ended in finally, so it is closed whether parseInternal returns or throws.
         */
        @Override
        public autodownloadsResponseStatus parse(final JsonNode root) throws IOException, JsonContractException {
            final ServiceTypesProxy tracing = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = tracing.beginTrace("autodownloadsResponseStatus:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                tracing.endTrace(token);
            }
        }

        @Override
        public autodownloadsResponseStatus parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy tracing = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = tracing.beginTrace("autodownloadsResponseStatus:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                tracing.endTrace(token);
            }
        }

        /**
         * Parse autodownloadsResponseStatus from a tree.
         */
        private autodownloadsResponseStatus parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // Fails before any field is read when root is not a JSON object.
            JsonParsingUtils.throwIfNotObject(root, "autodownloadsResponseStatus");
            autodownloadsResponseStatus.Builder result = new autodownloadsResponseStatus.Builder();

            // Unrecognised keys fall through the switch with no effect, matching the explicit skip
            // in the streaming path.
            Iterator<String> fieldNames = root.fieldNames();
            while (fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                JsonNode fieldData = root.get(fieldName);

                try {
            switch (fieldName) {
                case "errorCode":
                    // {"errorCode": null} leaves errorCode null, so it becomes absent exactly as
                    // if the key were omitted.
                    result.errorCode = fieldData.isNull() ? null : merrorCodeTypeParser.parse(fieldData);
                    break;
                case "notification":
                    result.notification = fieldData.isNull() ? null : mstringTypeParser.parse(fieldData);
                    break;
                case "status":
                    result.status = fieldData.isNull() ? null : mresponseStatusTypeParser.parse(fieldData);
                    break;
            }
            } catch (JsonContractException e) {
                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing autodownloadsResponseStatus so we may drop this from the " +
                "response (if field was required). Will try to continue parsing.");
            }
            }
            return new autodownloadsResponseStatus(result);
        }

        /**
         * Requires the current token to be START_OBJECT; checkEqual is called with jp before
         * anything is consumed.
         */
        private autodownloadsResponseStatus parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            autodownloadsResponseStatus.Builder result = new autodownloadsResponseStatus.Builder();

            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            while (JsonValidator.isInsideObject(token = jp.nextToken())) {
                if (token == JsonToken.FIELD_NAME) {
                    String fieldName = jp.getCurrentName();
                    // Steps from the field name to its value; the null check below tests this
                    // value token, and the child parsers read from it.
                    jp.nextToken();
                    JsonToken fieldToken = jp.getCurrentToken();

            try {
                        switch (fieldName) {
                            case "errorCode":
                                result.errorCode = fieldToken == JsonToken.VALUE_NULL ? null : merrorCodeTypeParser.parse(jp);
                                break;
                            case "notification":
                                result.notification = fieldToken == JsonToken.VALUE_NULL ? null : mstringTypeParser.parse(jp);
                                break;
                            case "status":
                                // A key that appears twice in the stream keeps only its last
                                // successfully parsed value.
                                result.status = fieldToken == JsonToken.VALUE_NULL ? null : mresponseStatusTypeParser.parse(jp);
                                break;
                            default:
                                // Skips the whole value of an unknown key, including any nested
                                // object or array, so the loop stays aligned on field names.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing autodownloadsResponseStatus so we may drop this from the " +
                                "response (if field was required). Will try to continue parsing.");
                    }
                }
            }

        return new autodownloadsResponseStatus(result);
        }
    }
    /**
     * Enumerated error code if the request resulted in an error.
     */

    public final Optional<ErrorCodeType> errorCode;
    /**
     * A text representation of the error.
     */

    public final Optional<String> notification;

    public final Optional<ResponseStatusType> status;
    /**
     * Populates fields with the values collected in the builder.
     */
    private autodownloadsResponseStatus(final Builder builder) {
        // Null Builder fields become absent Optionals, so callers test isPresent instead of
        // checking for null.
        errorCode = Optional.fromNullable(builder.errorCode);
        notification = Optional.fromNullable(builder.notification);
        status = Optional.fromNullable(builder.status);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof autodownloadsResponseStatus)) {
            return false;
        }
        autodownloadsResponseStatus other = (autodownloadsResponseStatus) obj;
        // Two instances are equal when all three Optionals are equal, which counts absent as equal
        // to absent.
        return Objects.equal(errorCode, other.errorCode)
            && Objects.equal(notification, other.notification)
            && Objects.equal(status, other.status);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping hashCode consistent with it.
        return Objects.hashCode(errorCode, notification, status);
    }
    

    @Override
    public String toString() {
        // Absent fields print as Optional.absent(), so a missing error code is visible in the
        // output.
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("errorCode", errorCode);
        helper.add("notification", notification);
        helper.add("status", status);
        return helper.toString();
    }

    /**
     * Mutable holder of the field values collected while parsing.
     */
    public static class Builder {
        /**
         * Left null unless the parser assigns a successfully parsed, non-null value.
         */
        public ErrorCodeType errorCode; 
        public String notification; 
        public ResponseStatusType status; 
    }
}
