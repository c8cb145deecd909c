package com.amazon.atvplaybackresource;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Invalid request exception
 */
public class PRSInvalidRequestException extends PRSException
{
    
    /**
     * Private, so callers must go through Builder. All state (type, downstreamReason, errorCode,
     * message) lives in PRSException.
     */
    private PRSInvalidRequestException( final Builder builder ) {
        super( builder );
    }
    

    @Override
    public boolean equals( final Object other )
    {
        if (other == this) {
            return true;
        }
        if ( ! (other instanceof PRSInvalidRequestException) ) {
            return false;
        }
    
        final PRSInvalidRequestException that = ( PRSInvalidRequestException ) other;
    
        // The class has no fields of its own, so once the runtime type matches, the inherited
        // comparison decides equality.
        return super.equals( other );
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the one inherited hash. For example, a super.hashCode() of 10 gives 31 * 1 + 10 =
        // 41, which stays consistent with equals.
        return Arrays.hashCode( new Object[]{ super.hashCode() } );
    }
    
    @Override
    public String toString()
    {
        // Produces only "PRSInvalidRequestException{}". No inherited field values are printed.
        return com.google.common.base.MoreObjects.toStringHelper( this ).toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<PRSInvalidRequestException>
    {
        
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mstringTargetParser =
        com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        /**
         * Refers to the same instance as the string parser, so message is parsed exactly like the
         * other string fields.
         */
        private final com.amazon.avod.util.json.SimpleParsers.StringParser merrorMessageParser = mstringTargetParser;
        

        public Parser( final ObjectMapper mapper ) {
            super(mapper);
        }
        
        /**
         * Parse the given JsonParser (which is presumed to be already pointing at a START_OBJECT) into its
         * corresponding typed POJO.
         * If, for some reason, any of the fields are found to not match what they should, they will be skipped
         * and we will continue with parsing the remaining fields.
         */
        @Override
        public PRSInvalidRequestException parse( final JsonParser parser ) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy $ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // "Parse" marks the streaming path in the trace, and "ParseTree" marks the tree path.
            final Object $$ = $.beginTrace( "PRSInvalidRequestException:Parse" );
            try {
                return parseInternal( parser );
            } finally {
                // In finally, so the trace is ended even when parsing throws.
                $.endTrace( $$ );
            }
        }
        
        /**
         * Parse the given JsonNode (which is presumed to be representative of a JSON Object) into its
         * corresponding typed POJO.
         * If, for some reason, any of the fields are found to not match what they should, they will not be set.
         */
        @Override
        public PRSInvalidRequestException parse( final JsonNode node ) throws IOException, JsonContractException {
            final ServiceTypesProxy $ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object $$ = $.beginTrace( "PRSInvalidRequestException:ParseTree" );
            try {
                return parseInternal( node );
            } finally {
                $.endTrace( $$ );
            }
        }
        
        private PRSInvalidRequestException parseInternal( final JsonParser parser ) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            

            // Requires the parser to be positioned on START_OBJECT. Anything else fails before
            // fields are read.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, parser.getCurrentToken(), parser );
            
            // Exits on the END_OBJECT closing this object. Non-field tokens at this level are
            // skipped by the check below.
            for ( JsonToken $ = parser.nextToken(); JsonValidator.isInsideObject($); $ = parser.nextToken() ) {
                if ( $ != JsonToken.FIELD_NAME ) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves onto the field's value. The branch that handles it must consume it fully.
                parser.nextToken(); //advance token
                final JsonToken currentToken = parser.getCurrentToken(); //get current token now that we have advanced
                // Catches JsonContractException per field: the failure is logged and the field
                // keeps its prior value. IOException and JsonParseException propagate and abort
                // the parse.
                try {
                    switch ( fieldName ) {
                        case "type":
                            // An explicit JSON null yields a null field without invoking the
                            // string parser. With repeated keys, the last value wins.
                            builder.type = currentToken == JsonToken.VALUE_NULL
                                           ? null
                                           : mstringTargetParser.parse( parser );

                            break;
                        case "downstreamReason":
                            builder.downstreamReason = currentToken == JsonToken.VALUE_NULL
                                           ? null
                                           : mstringTargetParser.parse( parser );

                            break;
                        case "errorCode":
                            builder.errorCode = currentToken == JsonToken.VALUE_NULL
                                           ? null
                                           : mstringTargetParser.parse( parser );

                            break;
                        case "message":
                            builder.message = currentToken == JsonToken.VALUE_NULL
                                           ? null
                                           : merrorMessageParser.parse( parser );

                            break;
                        default:
                            //we know we don't care about this field, just skip all its contents and move on
                            parser.skipChildren();
                            break;
                    }
                } catch ( final JsonContractException e ) {
                    //if this field is required, it will throw when we build the POJO instance and we will drop this error.
                    //In all cases, we will try to continue after logging
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( e, fieldName + " failed to parse when parsing PRSInvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            
            // Fields the input omitted are left untouched on the Builder.
            return builder.build();
        }
        
        private PRSInvalidRequestException parseInternal( final JsonNode node ) throws IOException, JsonContractException {
            // Fails fast if the node is not a JSON object.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject( node, "PRSInvalidRequestException" );
            final Builder builder = new Builder();
            
            final Iterator<String> fieldIterator = node.fieldNames();
            while( fieldIterator.hasNext() ) {
                final String fieldName = fieldIterator.next();
                // Cannot be null, because the name came from this node's own fields.
                final JsonNode currentNode = node.get( fieldName );
                try {
                    switch ( fieldName ) {
                        case "type":
                            // A JSON null maps to a null field, just as in the streaming path.
                            builder.type = currentNode.isNull()
                                           ? null
                                           : mstringTargetParser.parse( currentNode );

                            break;
                        case "downstreamReason":
                            builder.downstreamReason = currentNode.isNull()
                                           ? null
                                           : mstringTargetParser.parse( currentNode );

                            break;
                        case "errorCode":
                            builder.errorCode = currentNode.isNull()
                                           ? null
                                           : mstringTargetParser.parse( currentNode );

                            break;
                        case "message":
                            builder.message = currentNode.isNull()
                                           ? null
                                           : merrorMessageParser.parse( currentNode );

                            break;
                        default:
                            //we know we don't care about this field, just skip it and move on
                            break;
                    }
                } catch ( final JsonContractException e ) {
                    //if this field is required, it will throw when we build the POJO instance and we will drop this error.
                    //In all cases, we will try to continue after logging
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( e, fieldName + " failed to parse when parsing PRSInvalidRequestException so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            
            return builder.build();
        }
    }
    
    /**
     * Adds nothing to PRSException.Builder. It only makes build() produce this type.
     */
    public static class Builder extends PRSException.Builder
    {
        
        public PRSInvalidRequestException build() {
            // Creates a new exception each call, using the Builder's current values.
            return new PRSInvalidRequestException(this);
        }
    }
}
