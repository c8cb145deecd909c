/*
 * Models a JSON object with three optional values, a status string, a notification string and an
 * ErrorCodeType, and parses it from JSON. The nested Parser has two entry points, one over a
 * streaming JsonParser and one over a JsonNode tree. Each wraps its work in a trace, fills the
 * public Builder field by field, and passes the Builder to the private constructor, which turns
 * nulls into absent Optionals. A field that breaks its contract is reported and left unset while
 * parsing goes on, so a result can come back with some values absent.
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
import java.util.Arrays;
import java.util.Iterator;

/**
 * Fields are final and are absent Optionals rather than null when a value is missing, and only the
 * nested Parser can build instances because the constructor is private.
 */
public class DownloadRefreshStatus {

    /**
     * Absent when the key is missing, when it holds JSON null, or when its value failed to parse;
     * the same holds for the other two fields.
     */
    public final Optional<String> status;
    
    public final Optional<String> notification;
    
    public final Optional<ErrorCodeType> errorCode;
    

    /**
     * Optional.fromNullable maps each unset Builder field to an absent Optional, so none of the
     * public fields is ever null.
     */
    private DownloadRefreshStatus(final Builder builder) {
        this.status = Optional.fromNullable(builder.status);
        this.notification = Optional.fromNullable(builder.notification);
        this.errorCode = Optional.fromNullable(builder.errorCode);
         
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof DownloadRefreshStatus)) {
            return false;
        }

        final DownloadRefreshStatus that = (DownloadRefreshStatus) obj;

        // Compares the Optionals themselves, so two absent values match and a present value never
        // equals an absent one.
        return (Objects.equal(this.status, that.status) &&
                Objects.equal(this.notification, that.notification) &&
                Objects.equal(this.errorCode, that.errorCode));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps hashCode consistent with
        // equals.
        return Arrays.hashCode(new Object[] { 
           this.status, 
           this.notification, 
           this.errorCode 
        });
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("status", this.status)
            .add("notification", this.notification)
            .add("errorCode", this.errorCode)
            .toString();
    }

    
    /**
     * A builder for {@code DownloadRefreshStatus} instances.
     */
    public static class Builder {
              
        
        /**
         * Mutable holders with no validation, where null means not seen or explicitly null; Parser
         * writes them directly, and a later write for the same key replaces an earlier one.
         */
        public String status;
        public String notification;
        public ErrorCodeType errorCode;
    }
    
/**
     * Stateless parser, reusable.
     */
    public static class Parser extends JacksonJsonParserBase<DownloadRefreshStatus> {

        
        /**
         * Built once in the constructor and reused for every parse call on this Parser.
         */
        private final EnumParser<ErrorCodeType> errorCodeTypeParser;
        private final SimpleParsers.StringParser stringTypeParser;

         public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            errorCodeTypeParser = new EnumParser<ErrorCodeType>(ErrorCodeType.class);
            stringTypeParser = SimpleParsers.StringParser.INSTANCE;
         }
        
        /**
         * Parses a new DownloadRefreshStatus instance from a JsonNode.
         *
         * @param node the JsonNode to parse
         * @return the parsed DownloadRefreshStatus.
         * @throws IOException if any JSON stream parsing error occurs.
         * @throws JsonContractException if the JSON is not in the expected format.
         */
        @Override
        public DownloadRefreshStatus parse(final JsonNode node) throws IOException, JsonContractException {
               // The trace is named ParseTree here and Parse in the stream overload so the two
               // paths can be told apart, and the finally block ends it even when parseInternal
               // throws.
               ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
               Object tracer = serviceTypesProxy.beginTrace("DownloadRefreshStatus:ParseTree");
               try {
                   return this.parseInternal(node);
                } finally {
                    serviceTypesProxy.endTrace(tracer);
                }
        }
        
        /**
         * Parses a new DownloadRefreshStatus instance from a JsonParser.
         *
         * @param p the JsonParser to parse.
         * @return the parsed DownloadRefreshStatus.
         * @throws IOException if any JSON stream parsing error occurs.
         * @throws JsonParseException if any JSON parsing error occurs.
         * @throws JsonContractException if the JSON is not in the expected format.
         */
        @Override
        public DownloadRefreshStatus parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
              ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
              Object tracer = serviceTypesProxy.beginTrace("DownloadRefreshStatus:Parse");
              try {
                  return this.parseInternal(p);
              } finally {
                  serviceTypesProxy.endTrace(tracer);
              }
        }

        /**
         * Internal parse method for JsonParser
         */
        private DownloadRefreshStatus parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Requires the caller to have positioned the parser on the object's START_OBJECT token
            // before calling parse; reading starts from the token after it.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);

            // Advances one token per pass while isInsideObject accepts it; each field's name is
            // consumed here and its value in the switch, so the next pass lands on the following
            // name.
            while (JsonValidator.isInsideObject(p.nextToken())) {
                // Passes over any token that is not a field name, so only name/value pairs reach
                // the switch.
                if (p.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = p.getCurrentName();

                // Moves onto the value, so currentToken is the value's first token, which is how
                // JSON null is detected before any value parser runs.
                p.nextToken();

                final JsonToken currentToken = p.getCurrentToken();
                try {
                    switch (fieldName) {
                    
                    case "status":
                        // A JSON null sets the field back to null, which also clears a value taken
                        // from an earlier duplicate key.
                        builder.status = (currentToken == JsonToken.VALUE_NULL) ? null : stringTypeParser.parse(p);
                        break;
                    
                    case "notification":
                        builder.notification = (currentToken == JsonToken.VALUE_NULL) ? null : stringTypeParser.parse(p);
                        break;
                    
                    case "errorCode":
                        builder.errorCode = (currentToken == JsonToken.VALUE_NULL) ? null : errorCodeTypeParser.parse(p);
                        break;
                    

                 // Unknown keys are skipped with skipChildren so that a nested object or array is
                 // passed over whole and its inner names are not mistaken for top-level keys; on a
                 // scalar value the parser stays where it is.
                 default:
                     p.skipChildren();
                     break;
                    }
                } catch (JsonContractException exception) {
                   ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                   serviceTypesProxy.exception(exception, fieldName + " failed to parse when parsing DownloadRefreshStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // For example, {"status":"s","x":[1,2],"errorCode":null} yields status present as "s",
            // x skipped, and notification and errorCode absent.
            return new DownloadRefreshStatus(builder);
        }
        
        /**
         * Internal parse method for JsonNode
         */
        private DownloadRefreshStatus parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Non-object nodes are rejected before any builder exists, matching the START_OBJECT
            // check of the stream path.
            JsonParsingUtils.throwIfNotObject(node, "DownloadRefreshStatus");

            final Builder builder = new Builder();

            // Walks the node's own field names; there is no default branch here, so unknown keys
            // are ignored without touching the builder.
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode childNode = node.get(fieldName);
                
                try {
                    switch (fieldName) {
                    
                    case "status":
                        // The name came from this node, so get returns its child, and isNull tests
                        // for a JSON null value.
                        builder.status = childNode.isNull() ? null : stringTypeParser.parse(childNode);
                        break;
                    
                    case "notification":
                        builder.notification = childNode.isNull() ? null : stringTypeParser.parse(childNode);
                        break;
                    
                    case "errorCode":
                        builder.errorCode = childNode.isNull() ? null : errorCodeTypeParser.parse(childNode);
                        break;
                    }
                } catch (JsonContractException exception) {
                   ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                   serviceTypesProxy.exception(exception, fieldName + " failed to parse when parsing DownloadRefreshStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DownloadRefreshStatus(builder);
          }
        
    }
}
