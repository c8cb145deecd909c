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
 * Adds no fields of its own. Type, downstreamReason, errorCode and message are all held and
 * compared by PRSDependencyException.
 */
public class PRSFairPlayLicenseChallengeException extends PRSDependencyException
{
    
    /**
     * Private, so instances come only from Builder.build().
     */
    private PRSFairPlayLicenseChallengeException( final Builder builder ) {
        super( builder );
    }
    

    @Override
    public boolean equals( final Object other )
    {
        if (other == this) {
            return true;
        }
        if ( ! (other instanceof PRSFairPlayLicenseChallengeException) ) {
            return false;
        }
    
        final PRSFairPlayLicenseChallengeException that = ( PRSFairPlayLicenseChallengeException ) other;
    
        // With no fields of its own, equality rests wholly on the inherited state once the runtime
        // type check passes.
        return super.equals( other );
    }
    
    @Override
    public int hashCode()
    {
        // Wraps the single inherited hash. For example, a super.hashCode() of 5 gives 31 * 1 + 5 =
        // 36, so equal objects still hash alike.
        return Arrays.hashCode( new Object[]{ super.hashCode() } );
    }
    
    @Override
    public String toString()
    {
        // Prints only the class name, as "PRSFairPlayLicenseChallengeException{}". No inherited
        // field values appear.
        return com.google.common.base.MoreObjects.toStringHelper( this ).toString();
    }
    
    public static class Parser extends JacksonJsonParserBase<PRSFairPlayLicenseChallengeException>
    {
        
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mstringTargetParser =
        com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        /**
         * This is the same instance as the string parser, so message is parsed exactly like the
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
        public PRSFairPlayLicenseChallengeException parse( final JsonParser parser ) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy $ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The "Parse" tag separates streaming parses from "ParseTree" tree parses in the
            // trace.
            final Object $$ = $.beginTrace( "PRSFairPlayLicenseChallengeException:Parse" );
            try {
                return parseInternal( parser );
            } finally {
                // Ended in finally so the trace closes even when parsing throws.
                $.endTrace( $$ );
            }
        }
        
        /**
         * Parse the given JsonNode (which is presumed to be representative of a JSON Object) into its
         * corresponding typed POJO.
         * If, for some reason, any of the fields are found to not match what they should, they will not be set.
         */
        @Override
        public PRSFairPlayLicenseChallengeException parse( final JsonNode node ) throws IOException, JsonContractException {
            final ServiceTypesProxy $ = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object $$ = $.beginTrace( "PRSFairPlayLicenseChallengeException:ParseTree" );
            try {
                return parseInternal( node );
            } finally {
                $.endTrace( $$ );
            }
        }
        
        private PRSFairPlayLicenseChallengeException parseInternal( final JsonParser parser ) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            

            // The parser must already sit on START_OBJECT. Any other token fails before a field is
            // read.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, parser.getCurrentToken(), parser );
            
            // Runs until the END_OBJECT that closes this object. Nested values never reach the
            // loop because unknown ones are skipped whole.
            for ( JsonToken $ = parser.nextToken(); JsonValidator.isInsideObject($); $ = parser.nextToken() ) {
                if ( $ != JsonToken.FIELD_NAME ) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the field name onto its value, which the matching branch below must
                // consume.
                parser.nextToken(); //advance token
                final JsonToken currentToken = parser.getCurrentToken(); //get current token now that we have advanced
                // Only JsonContractException is caught, and only for one field. That field keeps
                // whatever it held before, while IOException or JsonParseException still aborts
                // the whole parse.
                try {
                    switch ( fieldName ) {
                        case "type":
                            // An explicit JSON null sets the field to null without calling the
                            // string parser. A repeated key overwrites, so the last one wins.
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
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( e, fieldName + " failed to parse when parsing PRSFairPlayLicenseChallengeException so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            
            // Fields missing from the input stay as the Builder left them.
            return builder.build();
        }
        
        private PRSFairPlayLicenseChallengeException parseInternal( final JsonNode node ) throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject( node, "PRSFairPlayLicenseChallengeException" );
            final Builder builder = new Builder();
            
            final Iterator<String> fieldIterator = node.fieldNames();
            while( fieldIterator.hasNext() ) {
                final String fieldName = fieldIterator.next();
                // Never null here, since the name came from this node's own field list.
                final JsonNode currentNode = node.get( fieldName );
                try {
                    switch ( fieldName ) {
                        case "type":
                            // A JSON null in the tree maps to a null field, the same as in the
                            // streaming path.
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
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( e, fieldName + " failed to parse when parsing PRSFairPlayLicenseChallengeException so we may drop this from the response (if field was required). Will try to continue parsing." );
                }
            }
            
            return builder.build();
        }
    }
    
    /**
     * Adds nothing to the inherited fields. It only fixes the type that build() returns.
     */
    public static class Builder extends PRSDependencyException.Builder
    {
        
        public PRSFairPlayLicenseChallengeException build() {
            // Each call makes a new exception from the Builder's current values.
            return new PRSFairPlayLicenseChallengeException(this);
        }
    }
}
