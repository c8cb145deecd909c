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
 * Adds no fields of its own. Type, downstreamReason, errorCode and message all come from
 * PRSRightsAndPoliciesException.
 */
public class PRSGeoIpException extends PRSRightsAndPoliciesException
{
    
    /**
     * Private, so the only way to create one is Builder.build().
     */
    private PRSGeoIpException( final Builder builder ) {
        super( builder );
    }
    

    @Override
    public boolean equals( final Object other )
    {
        if (other == this) {
            return true;
        }
        if ( ! (other instanceof PRSGeoIpException) ) {
            return false;
        }
    
        final PRSGeoIpException that = ( PRSGeoIpException ) other;
    
        // Equality rests entirely on the inherited state, since this class declares nothing to
        // compare.
        return super.equals( other );
    }
    
    @Override
    public int hashCode()
    {
        // For example, a super.hashCode() of 7 becomes 31 * 1 + 7 = 38. Equal objects share the
        // inherited hash and so still hash alike.
        return Arrays.hashCode( new Object[]{ super.hashCode() } );
    }
    
    @Override
    public String toString()
    {
        // Yields just "PRSGeoIpException{}". Inherited field values are not included.
        return com.google.common.base.MoreObjects.toStringHelper( this ).toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<PRSGeoIpException>
    {
        
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mstringTargetParser =
        com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        /**
         * Shares the string parser instance, so message gets the same string handling as type and
         * errorCode.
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
        public PRSGeoIpException parse( final JsonParser parser ) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy $ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Tagged "Parse" so streaming work can be told apart from the "ParseTree" tree path.
            final Object $$ = $.beginTrace( "PRSGeoIpException:Parse" );
            try {
                return parseInternal( parser );
            } finally {
                // Placed in finally so a throwing parse still ends its trace.
                $.endTrace( $$ );
            }
        }
        
        /**
         * Parse the given JsonNode (which is presumed to be representative of a JSON Object) into its
         * corresponding typed POJO.
         * If, for some reason, any of the fields are found to not match what they should, they will not be set.
         */
        @Override
        public PRSGeoIpException parse( final JsonNode node ) throws IOException, JsonContractException {
            final ServiceTypesProxy $ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object $$ = $.beginTrace( "PRSGeoIpException:ParseTree" );
            try {
                return parseInternal( node );
            } finally {
                $.endTrace( $$ );
            }
        }
        
        private PRSGeoIpException parseInternal( final JsonParser parser ) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            

            // Precondition: the current token must be START_OBJECT, or the parse fails at once.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, parser.getCurrentToken(), parser );
            
            // Ends on this object's own END_OBJECT. Nested structures are consumed by
            // skipChildren, so their closing tokens never end the loop early.
            for ( JsonToken $ = parser.nextToken(); JsonValidator.isInsideObject($); $ = parser.nextToken() ) {
                if ( $ != JsonToken.FIELD_NAME ) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Steps onto the value. Every branch must leave the parser at the end of that
                // value.
                parser.nextToken(); //advance token
                final JsonToken currentToken = parser.getCurrentToken(); //get current token now that we have advanced
                // A JsonContractException for one field is logged and that field is left as
                // before. Stream or syntax errors are not caught and end the parse.
                try {
                    switch ( fieldName ) {
                        case "type":
                            // A JSON null becomes a null field and bypasses the string parser. For
                            // duplicate keys the later value replaces the earlier.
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
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( e, fieldName + " failed to parse when parsing PRSGeoIpException so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            
            // Fields absent from the JSON are simply never set on the Builder.
            return builder.build();
        }
        
        private PRSGeoIpException parseInternal( final JsonNode node ) throws IOException, JsonContractException {
            // A non-object node is rejected before anything is set.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject( node, "PRSGeoIpException" );
            final Builder builder = new Builder();
            
            final Iterator<String> fieldIterator = node.fieldNames();
            while( fieldIterator.hasNext() ) {
                final String fieldName = fieldIterator.next();
                // Always present, because the name was taken from this node's field list.
                final JsonNode currentNode = node.get( fieldName );
                try {
                    switch ( fieldName ) {
                        case "type":
                            // A JSON null maps to a null field, matching the streaming path.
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
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( e, fieldName + " failed to parse when parsing PRSGeoIpException so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            
            return builder.build();
        }
    }
    
    /**
     * No extra fields. It only makes build() return a PRSGeoIpException.
     */
    public static class Builder extends PRSRightsAndPoliciesException.Builder
    {
        
        public PRSGeoIpException build() {
            // Returns a fresh exception on every call, built from the Builder's current values.
            return new PRSGeoIpException(this);
        }
    }
}
