/*
 * Holds the optional title and message texts, their ids and argument maps, and the required
 * handler for an error action, and reads them from JSON. Each of the nested Parser's two parse
 * methods, one for a streaming token parser and one for an already built tree, fills a Builder
 * field by field. It then checks that handler is set and passes the Builder to the private
 * constructor, which wraps the six nullable fields in Optional. Equality, hashing and the string
 * form all cover the same seven fields.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.ErrorActionHandler;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

/**
 * Contains the details of any additional actions to be performed when there is an error.
 */
public class ErrorAction {
    /**
     * Each Optional field is absent when the JSON omitted the key, gave an explicit null, or held
     * a value that failed to parse and was logged.
     */
    public final Optional<String> formattedMessage;

    public final Optional<String> formattedTitle;

    public final Optional<String> titleId;

    public final Optional<String> messageId;

    public final Optional<ImmutableMap<String, String>> titleArgs;

    /**
     * The one required field: the constructor and both parse methods reject a null handler, so it
     * is never null on a built instance.
     */
    public final ErrorActionHandler handler;

    public final Optional<ImmutableMap<String, String>> messageArgs;

    /**
     * Reached only from the nested Parser, since Builder has no build method; the builder's fields
     * are read once and not kept.
     */
    private ErrorAction( final Builder builder_ ) {
        this.formattedMessage = Optional.fromNullable( builder_.formattedMessage );
        this.formattedTitle = Optional.fromNullable( builder_.formattedTitle );
        this.titleId = Optional.fromNullable( builder_.titleId );
        this.messageId = Optional.fromNullable( builder_.messageId );
        this.titleArgs = Optional.fromNullable( builder_.titleArgs );
        // Guava's checkNotNull throws NullPointerException with this message if the handler is
        // null, backing up the check the parsers make before calling here.
        this.handler = com.google.common.base.Preconditions.checkNotNull( builder_.handler,
                "Unexpected null field: handler" );
        this.messageArgs = Optional.fromNullable( builder_.messageArgs );
    }

    @Override
    public boolean equals( final Object other_ ) {
        if ( other_ == this ) {
            return true;
        }
        if ( !(other_ instanceof ErrorAction) ) {
            return false;
        }
        final ErrorAction rhs = (ErrorAction) other_;
        // Objects.equal is null-safe and Optional compares its contents, so two actions built
        // separately from the same texts, ids, maps and handler are equal; the trailing true only
        // closes the chain.
        return Objects.equal( this.formattedMessage, rhs.formattedMessage ) &&
                Objects.equal( this.formattedTitle, rhs.formattedTitle ) &&
                Objects.equal( this.titleId, rhs.titleId ) &&
                Objects.equal( this.messageId, rhs.messageId ) &&
                Objects.equal( this.titleArgs, rhs.titleArgs ) &&
                Objects.equal( this.handler, rhs.handler ) &&
                Objects.equal( this.messageArgs, rhs.messageArgs ) &&
                true;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal instances always get equal
        // hash codes.
        return Arrays.hashCode( new Object[] {
                this.formattedMessage,
                this.formattedTitle,
                this.titleId,
                this.messageId,
                this.titleArgs,
                this.handler,
                this.messageArgs,
        } );
    }

    @Override
    public String toString() {
        // Lists every field under its own name, including absent Optionals, so the printed form
        // shows which parts the JSON left out.
        final com.google.common.base.MoreObjects.ToStringHelper helper = com.google.common.base.MoreObjects
                .toStringHelper( this );
        helper.add( "formattedMessage", this.formattedMessage );
        helper.add( "formattedTitle", this.formattedTitle );
        helper.add( "titleId", this.titleId );
        helper.add( "messageId", this.messageId );
        helper.add( "titleArgs", this.titleArgs );
        helper.add( "handler", this.handler );
        helper.add( "messageArgs", this.messageArgs );
        return helper.toString();
    }

    /**
     * JsonParser implementation for {@link com.amazon.atv.purchase.ErrorAction}.
     */
    public static class Parser extends JacksonJsonParserBase<ErrorAction> {
        /**
         * Sub-parsers are set up once per Parser and reused for every document it reads.
         */
        private final SimpleParsers.StringParser mFormattedErrorMessageParser;
        private final SimpleParsers.StringParser mErrorMessageIdParser;
        private final com.amazon.avod.util.json.MapParser<String, String> mErrorMessageArgsParser;
        private final EnumParser<com.amazon.atv.purchase.activity.ErrorActionHandler> mErrorActionHandlerParser;

        public Parser( final com.fasterxml.jackson.databind.ObjectMapper mapper ) {
            super(mapper);
            mErrorActionHandlerParser = new EnumParser<com.amazon.atv.purchase.activity.ErrorActionHandler>(
                    com.amazon.atv.purchase.activity.ErrorActionHandler.class );
            // One map parser with string keys and string values serves both titleArgs and
            // messageArgs.
            mErrorMessageArgsParser = com.amazon.avod.util.json.MapParser
                    .newParser( SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE );
            // All four string fields share the single StringParser instance; the id parser is the
            // same object under a second name.
            mFormattedErrorMessageParser = SimpleParsers.StringParser.INSTANCE;
            mErrorMessageIdParser = mFormattedErrorMessageParser;
        }

        @Override
        public ErrorAction parse( final com.fasterxml.jackson.core.JsonParser parser )
                throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Opens a trace around the whole parse; the finally block closes it even when
            // validation throws.
            final Object OUT_mFeature_ErrorAction_Parse_Internal = proxy.beginTrace( "ErrorAction:Parse" );
            try {
                final Builder builder = new Builder();
                final com.fasterxml.jackson.core.JsonToken currentToken = parser.getCurrentToken();
                // The parser must already sit on the object's opening brace when this method is
                // called.
                JsonValidator.checkEqual( com.fasterxml.jackson.core.JsonToken.START_OBJECT, currentToken, parser );
                // Each pass advances one token, and the loop ends when isInsideObject reports the
                // object has closed; any token other than a field name is passed over.
                while ( com.amazon.avod.util.json.JsonValidator.isInsideObject( parser.nextToken() ) ) {
                    final com.fasterxml.jackson.core.JsonToken token = parser.getCurrentToken();
                    if ( token != com.fasterxml.jackson.core.JsonToken.FIELD_NAME ) {
                        continue;
                    }
                    final String currentField = parser.getCurrentName();
                    // Moves from the field name onto its value, so the null test and the value
                    // parsers see the value token rather than the name.
                    parser.nextToken();
                    final com.fasterxml.jackson.core.JsonToken nextToken = parser.getCurrentToken();
                    try {
                        switch ( currentField ) {
                        case "formattedMessage":
                            // A JSON null leaves the field null without calling the string parser;
                            // a key repeated in the object overwrites the earlier value.
                            builder.formattedMessage = nextToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL
                                    ? mFormattedErrorMessageParser.parse( parser )
                                    : null;
                            break;
                        case "formattedTitle":
                            builder.formattedTitle = nextToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL
                                    ? mFormattedErrorMessageParser.parse( parser )
                                    : null;
                            break;
                        case "titleId":
                            builder.titleId = nextToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL
                                    ? mErrorMessageIdParser.parse( parser )
                                    : null;
                            break;
                        case "messageId":
                            builder.messageId = nextToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL
                                    ? mErrorMessageIdParser.parse( parser )
                                    : null;
                            break;
                        case "titleArgs":
                            builder.titleArgs = nextToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL
                                    ? mErrorMessageArgsParser.parse( parser )
                                    : null;
                            break;
                        case "handler":
                            builder.handler = nextToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL
                                    ? mErrorActionHandlerParser.parse( parser )
                                    : null;
                            break;
                        case "messageArgs":
                            builder.messageArgs = nextToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL
                                    ? mErrorMessageArgsParser.parse( parser )
                                    : null;
                            break;
                        default:
                            // Unknown keys are skipped; for an object or array value skipChildren
                            // jumps past its whole content, so "extra": [1, 2] is passed over as
                            // one value and the loop resumes at the next field.
                            parser.skipChildren();
                        }
                    } catch ( final JsonContractException ex ) {
                        // A value that breaks its contract is logged and the field keeps whatever
                        // it held, usually null, so one bad optional field does not stop the rest
                        // of the object from being read.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception( ex, currentField
                                + " failed to parse when parsing ErrorAction so we may drop this from the response (if field was required). Will try to continue parsing." );
                    }
                }

                // Runs after the loop so handler may appear anywhere in the object. For example
                // {"messageArgs": {"a": "b"}} fails here, while adding a valid handler gives an
                // action whose messageArgs maps a to b and whose other five optionals are absent.
                JsonParsingUtils.checkNotNull( builder.handler, this, "handler" );

                return new com.amazon.atv.purchase.ErrorAction( builder );
            } finally {
                proxy.endTrace( OUT_mFeature_ErrorAction_Parse_Internal );
            }
        }

        @Override
        public ErrorAction parse( final com.fasterxml.jackson.databind.JsonNode tree )
                throws java.io.IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object OUT_mFeature_ErrorAction_Parse_Tree = proxy.beginTrace( "ErrorAction:ParseTree" );
            try {
                // Rejects a node that is not a JSON object before any field is read.
                JsonParsingUtils.throwIfNotObject( tree, "ErrorAction" );
                final Builder builder = new Builder();
                // Fields are visited in the tree's own order, and each value is fetched by its
                // name.
                final java.util.Iterator<?> fieldIterator = tree.fieldNames();
                while ( fieldIterator.hasNext() ) {
                    final String key = (String) fieldIterator.next();
                    final com.fasterxml.jackson.databind.JsonNode value = tree.get( key );
                    try {
                        switch ( key ) {
                        case "formattedMessage":
                            // isNull is true only for an explicit JSON null; a key that is absent
                            // never reaches the switch at all.
                            builder.formattedMessage = value.isNull() ? null : mFormattedErrorMessageParser.parse( value );
                            break;
                        case "formattedTitle":
                            builder.formattedTitle = value.isNull() ? null : mFormattedErrorMessageParser.parse( value );
                            break;
                        case "titleId":
                            builder.titleId = value.isNull() ? null : mErrorMessageIdParser.parse( value );
                            break;
                        case "messageId":
                            builder.messageId = value.isNull() ? null : mErrorMessageIdParser.parse( value );
                            break;
                        case "titleArgs":
                            builder.titleArgs = value.isNull() ? null : mErrorMessageArgsParser.parse( value );
                            break;
                        case "handler":
                            builder.handler = value.isNull() ? null : mErrorActionHandlerParser.parse( value );
                            break;
                        case "messageArgs":
                            builder.messageArgs = value.isNull() ? null : mErrorMessageArgsParser.parse( value );
                            break;
                        // Unknown keys need no skipping here because the tree is already fully
                        // read into memory.
                        default:
                        }
                    } catch ( final JsonContractException ex ) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception( ex, key
                                + " failed to parse when parsing ErrorAction so we may drop this from the response (if field was required). Will try to continue parsing." );
                    }
                }

                // A missing, null or unparseable handler fails here exactly as in the streaming
                // path.
                JsonParsingUtils.checkNotNull( builder.handler, this, "handler" );

                return new com.amazon.atv.purchase.ErrorAction( builder );
            } finally {
                proxy.endTrace( OUT_mFeature_ErrorAction_Parse_Tree );
            }
        }
    }

    /**
     * Builder class for {@link com.amazon.atv.purchase.ErrorAction}.
     */
    public static class Builder {
        /**
         * Builder fields stay null until a parser assigns them, and each null becomes an absent
         * Optional in the built action.
         */
        public String formattedMessage;

        public String formattedTitle;

        public String titleId;

        public String messageId;

        public ImmutableMap<String, String> titleArgs;

        /**
         * Must be non-null by the time the constructor runs, or construction fails.
         */
        public ErrorActionHandler handler;

        public ImmutableMap<String, String> messageArgs;

        public Builder() {
        }
    }
}
