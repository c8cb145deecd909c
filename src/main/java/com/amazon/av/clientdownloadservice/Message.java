/*
 * Holds an immutable message with an optional location, body, action list and title, and builds it
 * from JSON. The nested Parser accepts either a streaming JsonParser or an already built JsonNode
 * tree. Both paths fill a mutable Builder field by field and then hand it to the private
 * constructor, which wraps each value in a Guava Optional. A JSON null, a missing key and a value
 * that fails its contract check all end up as an absent Optional, so callers cannot tell them
 * apart. Unknown keys are ignored, and a failing field is reported through ServiceTypesProxy
 * instead of aborting the whole object.
 */
package com.amazon.av.clientdownloadservice;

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

public class Message {

    /**
     * Each value is absent when its key was missing, held JSON null or failed to parse; a present
     * value is never a null reference, since fromNullable turns null into absent.
     */
    public final Optional<String> location;
    public final Optional<String> body;
    public final Optional<ImmutableList<String>> actions;
    public final Optional<String> title;

    /**
     * Private, so only code inside Message, such as Parser, can turn a Builder into a Message; the
     * builder is read once here, and later changes to it do not reach the built object.
     */
    private Message(Builder builder) {
        this.location = Optional.fromNullable(builder.location);
        this.body = Optional.fromNullable(builder.body);
        this.actions = Optional.fromNullable(builder.actions);
        this.title = Optional.fromNullable(builder.title);
    }

    @Override
    public boolean equals(final Object target) {
        if (target == this) {
            return true;
        }
        if (!(target instanceof Message)) {
            return false;
        }
        final Message that = (Message)target;
        return
                Objects.equal(this.location, that.location) &&
Objects.equal(this.body, that.body) &&
Objects.equal(this.actions, that.actions) &&
Objects.equal(this.title, that.title);
      }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.location, this.body, this.actions, this.title});
    }

    @Override
    public String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
		toStringHelper.add("location", location);
		toStringHelper.add("body", body);
		toStringHelper.add("actions", actions);
		toStringHelper.add("title", title);
        return toStringHelper.toString();
    }


    /**
     * Builder object to construct immutable Message object.
     */
    public static class Builder {
        /**
         * Mutable fields where null means unset; the parser assigns each one as its key arrives,
         * so a repeated key overwrites the earlier value, and a later JSON null clears it.
         */
        public String location;
        public String body;
        public ImmutableList<String> actions;
        public String title;
    }

    /**
     * Parser for building immutable Message objects from JSON.
     */
    public static class Parser extends JacksonJsonParserBase<Message> {
        
        
        /**
         * Applies mstringTypeParser to each element of an actions array; the constructor builds it
         * from that parser, so the string parser has to be assigned first.
         */
        private final ListParser<String> mStringListParser;
        private final SimpleParsers.StringParser mstringTypeParser;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mstringTypeParser = SimpleParsers.StringParser.INSTANCE;
            mStringListParser = ListParser.newParser(mstringTypeParser);
        }

        @Override
        public Message parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        	// The trace is closed in finally, so it ends whether parseInternal returns or throws;
        	// the tree overload below does the same under its own name.
        	ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("Message:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public Message parse(final JsonNode rootNode) throws IOException, JsonContractException {
        	ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("Message:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Requires the parser to sit on START_OBJECT, which checkEqual verifies before any token
         * is read. On each FIELD_NAME the parser steps once more onto the value before
         * dispatching. For {"title":"Hi","x":{"a":1}} the title is stored, the object under x is
         * skipped, and the result has title Hi and three absent fields.
         */
        private Message parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
             
                final Builder builder = new Builder();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                while (JsonValidator.isInsideObject(parser.nextToken())) {
                    if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        parser.nextToken();
                        final JsonToken currentToken = parser.getCurrentToken();
                        
                        try {
                        

                        switch (fieldName) {
                        
                            case "location":
                            
                                builder.location = currentToken == JsonToken.VALUE_NULL ? null : this.mstringTypeParser.parse(parser);
                                break;
                        
                            case "body":
                            
                                builder.body = currentToken == JsonToken.VALUE_NULL ? null : this.mstringTypeParser.parse(parser);
                                break;
                        
                            case "actions":
                            
                                builder.actions = currentToken == JsonToken.VALUE_NULL ? null : this.mStringListParser.parse(parser);
                                break;
                        
                            case "title":
                            
                                builder.title = currentToken == JsonToken.VALUE_NULL ? null : this.mstringTypeParser.parse(parser);
                                break;
                        
                            default:
                                
                                // skipChildren passes over a nested object or array and does
                                // nothing on a scalar, so the loop's next nextToken lands on the
                                // following key either way.
                                parser.skipChildren();
                        }
                        } catch (JsonContractException e) {
                        	// Only a contract error is caught, and only for this field: the field
                        	// keeps its previous builder value, usually null, and parsing
                        	// continues with the next key; IOException and JsonParseException
                        	// still reach the caller.
                        	ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Message so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }
                return new Message(builder);
            
        }

        /**
         * The whole object is already in memory, so each field node goes straight to its parser;
         * keys without a case fall through the switch unread and need no skip. The root is checked
         * with throwIfNotObject before the builder is created.
         */
        private Message parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
             
                JsonParsingUtils.throwIfNotObject(rootNode, "Message");
                final Builder builder = new Builder();
                for (final Iterator<String> iterator = rootNode.fieldNames(); iterator.hasNext(); ) {
                    final String fieldName = iterator.next();
                    final JsonNode fieldNode = rootNode.get(fieldName);
                    
                    try {
                    
                    switch (fieldName) {
                    
                        case "location":
                        
                            builder.location = fieldNode.isNull() ? null
                                        : this.mstringTypeParser.parse(fieldNode);
                            break;
                        
                        case "body":
                        
                            builder.body = fieldNode.isNull() ? null
                                        : this.mstringTypeParser.parse(fieldNode);
                            break;
                        
                        case "actions":
                        
                            builder.actions = fieldNode.isNull() ? null
                                        : this.mStringListParser.parse(fieldNode);
                            break;
                        
                        case "title":
                        
                            builder.title = fieldNode.isNull() ? null
                                        : this.mstringTypeParser.parse(fieldNode);
                            break;
                        
                    }
                    } catch (JsonContractException e) {
                    	ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Message so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                return new Message(builder);
            
        }
    }

}
