/*
 * Holds the optional list of MessageContext entries read from a JSON object and gives it value
 * equality, hashing and a readable toString. Parser is the way in. It takes either a Jackson tree
 * node or a streaming parser that sits on the object's opening brace, and fills a mutable Builder.
 * It then passes the Builder to the private constructor, which wraps the list in an Optional.
 * Unknown fields are ignored. An explicit JSON null counts the same as a missing field. A field
 * that breaks its contract is reported and left unset, and parsing carries on.
 */
package com.amazon.avtitleactionaggregationservice.model.metadata;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TitleMetadata {
    
    /**
     * Set of messages defining the access state of the entity.
     */
    @Nonnull
    public final Optional<ImmutableList<MessageContext>> accessMessaging;
    
    /**
     * Optional.fromNullable turns a Builder field that was never set, came from a JSON null, or
     * stayed null after a failed parse into an absent Optional, so readers test isPresent() rather
     * than null.
     */
    private TitleMetadata(@Nonnull final Builder builder) {
        this.accessMessaging = Optional.fromNullable(builder.accessMessaging);
    }
    
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
    
        if (!(other instanceof TitleMetadata)) {
            return false;
        }
    
        final TitleMetadata that = (TitleMetadata) other;
        // The leading true only anchors the && chain. Equality is the Optional comparison, so {}
        // and {"accessMessaging": null} parse to equal objects because both hold absent.
        final boolean result = true
                && Objects.equal( this.accessMessaging, that.accessMessaging )
                ;
    
        return result;
    }
    
    @Override
    public int hashCode() {
        // For a one-element array Arrays.hashCode is 31 * 1 + accessMessaging.hashCode(), so the
        // hash depends on exactly the field that equals compares.
        return Arrays.hashCode( new Object[] { accessMessaging } );
    }
    
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper( this );
        helper.add( "accessMessaging", accessMessaging );
        return helper.toString();
    }
    
    /**
     * Both public parse overloads open a trace, delegate to the matching parseInternal and close
     * the trace. The list parser is built once in the constructor and reused for every call.
     */
    public static class Parser extends JacksonJsonParserBase<TitleMetadata> {
        private final ListParser<MessageContext> mAccessMessagingParser;
    
        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super( objectMapper );
            mAccessMessagingParser =
                    ListParser.newParser( new MessageContext.Parser( objectMapper ) );
        }
    
        private TitleMetadata parseInternal(@Nonnull final JsonNode in) throws
                                                                        IOException,
                                                                        JsonContractException {
            // The node must be a JSON object before its field names are walked.
            JsonParsingUtils.throwIfNotObject( in, "TitleMetadata" );
            final Builder builder = new Builder();
            @Nonnull final Iterator<String> it = in.fieldNames();
            while (it.hasNext()) {
                final String fieldName = it.next();
                @Nonnull final JsonNode field = in.get( fieldName );
                try {
                    switch (fieldName) {
                        case "accessMessaging":
                            // A JSON null stores null, which the constructor turns into absent.
                            // Any other value goes to the list parser, so an array of two message
                            // objects gives a two-element list.
                            builder.accessMessaging =
                                    field.isNull() ? null : mAccessMessagingParser.parse( field );
                            break;
                        default:
                            break;
                    }
                } catch (final JsonContractException jce) {
                    // A contract failure in one field is reported with that field's name and then
                    // swallowed. The Builder keeps what it held for the field, which is null
                    // unless set earlier, and the loop moves on.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( jce,
                            fieldName
                                    + " failed to parse when parsing TitleMetadata so we " +
                                    "may drop this from the response (if field was required). " +
                                    "Will try to continue parsing." );
                }
            }
            return new TitleMetadata( builder );
        }
    
        @Override
        @Nonnull
        public TitleMetadata parse(@Nonnull final JsonParser parser) throws
                                                                     IOException,
                                                                     JsonParseException,
                                                                     JsonContractException {
            // The object from beginTrace is only a handle for endTrace. The finally block closes
            // the trace even when parsing throws.
            final Object __ignored__ =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace( "TitleMetadata:Parse" );
            try {
                return parseInternal( parser );
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace( __ignored__ );
            }
        }
    
        @Override
        @Nonnull
        public TitleMetadata parse(@Nonnull final JsonNode node) throws
                                                                   IOException,
                                                                   JsonContractException {
            final Object __ignored__ =
                    ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace( "TitleMetadata:ParseTree" );
            try {
                return parseInternal( node );
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace( __ignored__ );
            }
        }
    
        private TitleMetadata parseInternal(@Nonnull final JsonParser parser) throws
                                                                              IOException,
                                                                              JsonParseException,
                                                                              JsonContractException {
            final Builder builder = new Builder();
            // Precondition: the caller must already have moved the parser onto START_OBJECT,
            // because the loop starts by reading the token after it.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, parser.getCurrentToken(), parser );
            while (true) {
                final JsonToken token = parser.nextToken();
                // The loop ends once the token falls outside this object. Tokens at this level
                // that are not field names are passed over.
                if (!JsonValidator.isInsideObject( token )) {
                    break;
                } else if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = parser.getCurrentName();
                // Moves from the name onto its value, so t is the value's first token, for example
                // VALUE_NULL or START_ARRAY.
                parser.nextToken();
                final JsonToken t = parser.getCurrentToken();
                try {
                    switch (fieldName) {
                        case "accessMessaging":
                            // Each occurrence of the key reassigns the Builder field, so a
                            // repeated accessMessaging key in the stream leaves the last one that
                            // parsed.
                            builder.accessMessaging =
                                    ( t == JsonToken.VALUE_NULL )
                                            ? null
                                            : mAccessMessagingParser.parse( parser );
                            break;
                        default:
                            // For an unknown field holding an object or array, skipChildren jumps
                            // to the matching end token, so the next nextToken lands on the
                            // following field name. Without it the nested tokens would be read as
                            // fields of this object. On a scalar value it does nothing.
                            parser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException jce) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( jce,
                            fieldName
                                    + " failed to parse when parsing TitleMetadata so we " +
                                    "may drop this from the response (if field was required). " +
                                    "Will try to continue parsing." );
                }
            }
            return new TitleMetadata( builder );
        }
    }
    
    /**
     * Its fields start as null, and any field still null when the constructor runs becomes absent.
     */
    public static class Builder {
        @Nullable
        public ImmutableList<MessageContext> accessMessaging;
    }
}
