/*
 * Holds whether an asset is playable and the reasons it is not, each optional, and reads both from
 * JSON. Parser fills a Builder either from a streaming JsonParser or from a JsonNode tree. The
 * constructor wraps each builder field with Optional.fromNullable, so a missing key, a JSON null
 * or a failed value becomes absent. The reasons list is read by a ListParser built around
 * NonPlayableReason.Parser with the same ObjectMapper. equals, hashCode and toString cover both
 * fields.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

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

/**
 * Playback eligibility
 */
public class Eligibility {

    /**
     * The two fields are filled independently; nothing here requires reasons when isPlayable is
     * false or forbids them when it is true.
     */
    public final Optional<Boolean> isPlayable;
    public final Optional<ImmutableList<NonPlayableReason>> nonPlayableReasons;

    private Eligibility(Builder builder) {
        this.isPlayable = Optional.fromNullable(builder.isPlayable);
        this.nonPlayableReasons = Optional.fromNullable(builder.nonPlayableReasons);
    }

    /**
     * Parse Eligibility from a JsonParser.
     */
    public static class Parser extends JacksonJsonParserBase<Eligibility> {
        private final ListParser<NonPlayableReason> mNonPlayableReasonsParser;
        private final SimpleParsers.BooleanParser mBooleanParser;
        /**
         * Creates a new instance of the Parser.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            // Built once per Parser and reused for every parse; it wraps a
            // NonPlayableReason.Parser that shares this ObjectMapper.
            mNonPlayableReasonsParser = ListParser.newParser(new NonPlayableReason.Parser(objectMapper));
            mBooleanParser = SimpleParsers.BooleanParser.INSTANCE;
        }

        /**
         * Brackets the streaming parse in a trace that finally closes even when parseInternal
         * throws.
         */
        @Override
        public Eligibility parse( final JsonParser jp )
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy logger = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = logger.beginTrace( "Eligibility:Parse" );
            try {
                return parseInternal( jp );
            } finally {
                logger.endTrace( traceHandle );
            }
        }

        @Override
        public Eligibility parse( JsonNode jn )
                throws IOException, JsonContractException {
            final ServiceTypesProxy logger = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = logger.beginTrace( "Eligibility:ParseTree" );
            try {
                return parseInternal( jn );
            } finally {
                logger.endTrace( traceHandle );
            }
        }

        private Eligibility parseInternal( final JsonParser jp )
                throws IOException, JsonParseException, JsonContractException {
            final Eligibility.Builder b = new Eligibility.Builder();
            // The caller must leave the parser on the object's opening token before fields are
            // read.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jp.getCurrentToken(), jp );
            while( JsonValidator.isInsideObject( jp.nextToken() ) ) {
                if( jp.getCurrentToken() != JsonToken.FIELD_NAME ) { continue; }
                final String name = jp.getCurrentName();
                // Steps onto the value, so the null check and the value parsers start on the
                // value's first token.
                jp.nextToken();
                final JsonToken curr = jp.getCurrentToken();
                try {
                    // Example: {"isPlayable":false,"nonPlayableReasons":null,"other":[1,2]} sets
                    // isPlayable from the boolean parser's result. It leaves nonPlayableReasons
                    // null, so that field becomes absent, and skips the whole other array.
                    switch( name ) {
                        case "isPlayable":
                            b.isPlayable = curr == JsonToken.VALUE_NULL ? null : mBooleanParser.parse( jp );
                            break;
                        case "nonPlayableReasons":
                            // The list is assigned only after the list parser returns. If that
                            // parser throws a JsonContractException, the field keeps its earlier
                            // value rather than holding a partial list.
                            b.nonPlayableReasons = curr == JsonToken.VALUE_NULL ? null : mNonPlayableReasonsParser.parse( jp );
                            break;
                        default:
                            // Skips a nested object or array under an unknown key and is a no-op
                            // for scalars, keeping the loop on field names.
                            jp.skipChildren();
                    }
                } catch( final JsonContractException ex ) {
                    // The failure is logged and confined to this key, and the loop moves on to the
                    // next field.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( ex, ( "" + name ) + " " +
                            "failed to parse when parsing Eligibility so we may drop this from the response (if field " +
                            "was required). Will try to continue parsing." );
                }
            }
            return new Eligibility(b);
        }

        private Eligibility parseInternal( final JsonNode jn )
                throws IOException, JsonContractException {
            // Rejects non-object nodes before iterating, since fieldNames on them yields nothing
            // and an empty Eligibility would result.
            JsonParsingUtils.throwIfNotObject( jn, "Eligibility" );
            final Eligibility.Builder b = new Eligibility.Builder();
            final Iterator<String> iter = jn.fieldNames();
            while( iter.hasNext() ) {
                final String name = iter.next();
                final JsonNode field = jn.get( name );
                try {
                    switch( name ) {
                        case "isPlayable":
                            b.isPlayable = field.isNull() ? null : mBooleanParser.parse( field );
                            break;
                        case "nonPlayableReasons":
                            // As in the streaming path, a contract failure inside the list leaves
                            // this field unchanged instead of partly filled.
                            b.nonPlayableReasons = field.isNull() ? null : mNonPlayableReasonsParser.parse( field );
                            break;
                        default:
                            // Each value is its own node, so an unknown key needs no skipping.
                            break;
                        // Skip unknown
                    }
                } catch( final JsonContractException ex ) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( ex, ( "" + name ) + " " +
                            "failed to parse when parsing Eligibility so we may drop this from the response (if field " +
                            "was required). Will try to continue parsing." );
                }
            }
            return new Eligibility(b);
        }

    }

    /** Builder. */
    public static class Builder  {
        /**
         * Public mutable holders written directly by Parser; null means unset and becomes absent.
         */
        public Boolean isPlayable;
        public ImmutableList<NonPlayableReason> nonPlayableReasons;

    }

    @Override
    public boolean equals( final Object other ) {
        if(other == this ) { return true; }
        if( !( other instanceof Eligibility ) ) { return false; }
        final Eligibility o = (Eligibility)other;
        // Two absent fields compare equal, and lists compare through the wrapped ImmutableList.
        return Objects.equal( isPlayable, o.isPlayable ) &&
                Objects.equal( nonPlayableReasons, o.nonPlayableReasons ) &&
                true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping equal objects at equal hash codes.
        return Arrays.hashCode( new Object[] {
                isPlayable,
                nonPlayableReasons,
        } );
    }

    @Override
    public String toString() {
        // Fields print as Optionals, so unset values show as Optional.absent().
        final MoreObjects.ToStringHelper b = MoreObjects.toStringHelper( this );
        b.add("isPlayable", isPlayable);
        b.add("nonPlayableReasons", nonPlayableReasons);
        return b.toString();
    }

}
