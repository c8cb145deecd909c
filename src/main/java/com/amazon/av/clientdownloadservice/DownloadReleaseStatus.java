/*
 * Models a JSON object with an optional ResponseStatusType status, an optional notification string
 * and an optional ErrorCodeType, and parses it from JSON. The nested Parser reads either a
 * streaming JsonParser or a JsonNode tree. Both paths trace the call, fill the public Builder one
 * key at a time, and hand it to the private constructor, which wraps each value in an Optional. A
 * value that fails its contract is reported and left absent while the remaining keys are still
 * read.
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
 * Instances are built only by the nested Parser through the private constructor, and every field
 * is final and never null.
 */
public class DownloadReleaseStatus {
    /**
     * Holds an enum value rather than a string and is parsed by responseStatusTypeParser; absent
     * when the key is missing, null, or failed to parse.
     */
    public final Optional<ResponseStatusType> status;
    
    public final Optional<String> notification;
    
    public final Optional<ErrorCodeType> errorCode;
    

    /**
     * Optional.fromNullable turns each null Builder field into an absent Optional, so callers test
     * isPresent instead of checking for null.
     */
    private DownloadReleaseStatus(final Builder builder) {
        this.status = Optional.fromNullable(builder.status);
        this.notification = Optional.fromNullable(builder.notification);
        this.errorCode = Optional.fromNullable(builder.errorCode);
         
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof DownloadReleaseStatus)) {
            return false;
        }

        final DownloadReleaseStatus that = (DownloadReleaseStatus) obj;

        // Equality is field by field on the Optionals, so instances that differ only in which
        // fields are absent are not equal.
        return (Objects.equal(this.status, that.status) &&
                Objects.equal(this.notification, that.notification) &&
                Objects.equal(this.errorCode, that.errorCode));
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping the two methods consistent for use in
        // hash-based collections.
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
     * A builder for {@code DownloadReleaseStatus} instances.
     */
    public static class Builder {
              
        
        /**
         * Written directly by Parser with no checks; null means the key was missing, JSON null, or
         * not parsed, and a repeated key overwrites the earlier value.
         */
        public ResponseStatusType status;
        public String notification;
        public ErrorCodeType errorCode;
    }
    
/**
     * Stateless parser, reusable.
     */
    public static class Parser extends JacksonJsonParserBase<DownloadReleaseStatus> {

        
        /**
         * The parsers are created once in the constructor and shared by every parse call on this
         * Parser.
         */
        private final EnumParser<ResponseStatusType> responseStatusTypeParser;
        private final EnumParser<ErrorCodeType> errorCodeTypeParser;
        private final SimpleParsers.StringParser stringTypeParser;

         public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            responseStatusTypeParser = new EnumParser<ResponseStatusType>(ResponseStatusType.class);
            errorCodeTypeParser = new EnumParser<ErrorCodeType>(ErrorCodeType.class);
            stringTypeParser = SimpleParsers.StringParser.INSTANCE;
         }
        
        /**
         * Parses a new DownloadReleaseStatus instance from a JsonNode.
         *
         * @param node the JsonNode to parse
         * @return the parsed DownloadReleaseStatus.
         * @throws IOException if any JSON stream parsing error occurs.
         * @throws JsonContractException if the JSON is not in the expected format.
         */
        @Override
        public DownloadReleaseStatus parse(final JsonNode node) throws IOException, JsonContractException {
               // The ParseTree trace name distinguishes this path from the stream path's Parse;
               // endTrace runs in finally so the trace is closed on both success and exception.
               ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
               Object tracer = serviceTypesProxy.beginTrace("DownloadReleaseStatus:ParseTree");
               try {
                   return this.parseInternal(node);
                } finally {
                    serviceTypesProxy.endTrace(tracer);
                }
        }
        
        /**
         * Parses a new DownloadReleaseStatus instance from a JsonParser.
         *
         * @param p the JsonParser to parse.
         * @return the parsed DownloadReleaseStatus.
         * @throws IOException if any JSON stream parsing error occurs.
         * @throws JsonParseException if any JSON parsing error occurs.
         * @throws JsonContractException if the JSON is not in the expected format.
         */
        @Override
        public DownloadReleaseStatus parse(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
              ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
              Object tracer = serviceTypesProxy.beginTrace("DownloadReleaseStatus:Parse");
              try {
                  return this.parseInternal(p);
              } finally {
                  serviceTypesProxy.endTrace(tracer);
              }
        }

        /**
         * Internal parse method for JsonParser
         */
        private DownloadReleaseStatus parseInternal(final JsonParser p) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // The caller must already have advanced the parser to START_OBJECT; the loop below
            // reads from the next token onward.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, p.getCurrentToken(), p);

            // Each pass reads one token while isInsideObject accepts it; a field's name is taken
            // here and its value inside the switch, leaving the next pass on the following name.
            while (JsonValidator.isInsideObject(p.nextToken())) {
                // Anything other than a field name is passed over, so the switch only sees
                // name/value pairs.
                if (p.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = p.getCurrentName();

                // Steps onto the value so currentToken can be compared with VALUE_NULL before a
                // value parser is chosen.
                p.nextToken();

                final JsonToken currentToken = p.getCurrentToken();
                try {
                    switch (fieldName) {
                    
                    case "status":
                        // A JSON null stores null without calling the enum parser, and a later key
                        // with the same name replaces whatever was stored before.
                        builder.status = (currentToken == JsonToken.VALUE_NULL) ? null : responseStatusTypeParser.parse(p);
                        break;
                    
                    case "notification":
                        builder.notification = (currentToken == JsonToken.VALUE_NULL) ? null : stringTypeParser.parse(p);
                        break;
                    
                    case "errorCode":
                        builder.errorCode = (currentToken == JsonToken.VALUE_NULL) ? null : errorCodeTypeParser.parse(p);
                        break;
                    

                 // skipChildren passes over a nested object or array of an unknown key in one step
                 // so its inner keys are not read as top-level fields; on a scalar value the
                 // parser does not move.
                 default:
                     p.skipChildren();
                     break;
                    }
                } catch (JsonContractException exception) {
                   ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
                   serviceTypesProxy.exception(exception, fieldName + " failed to parse when parsing DownloadReleaseStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // For example, {"notification":"n","other":{"k":1},"status":null} yields notification
            // present as "n", other skipped, and status and errorCode absent.
            return new DownloadReleaseStatus(builder);
        }
        
        /**
         * Internal parse method for JsonNode
         */
        private DownloadReleaseStatus parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // A non-object node is rejected up front, matching the START_OBJECT requirement of the
            // stream path.
            JsonParsingUtils.throwIfNotObject(node, "DownloadReleaseStatus");

            final Builder builder = new Builder();

            // Iterates the node's own keys; with no default branch, unrecognised keys are ignored
            // and never reach the builder.
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                // The key came from this node, so get returns its child value; a JSON null child
                // is caught by isNull below.
                final JsonNode childNode = node.get(fieldName);
                
                try {
                    switch (fieldName) {
                    
                    case "status":
                        builder.status = childNode.isNull() ? null : responseStatusTypeParser.parse(childNode);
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
                   serviceTypesProxy.exception(exception, fieldName + " failed to parse when parsing DownloadReleaseStatus so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DownloadReleaseStatus(builder);
          }
        
    }
}
