/*
 * Holds the data needed to resume playback of one asset as four optional values, and reads them
 * from JSON. Parser fills a mutable Builder in one of two ways: by streaming tokens from a
 * JsonParser or by walking a JsonNode tree. The private constructor then wraps each builder field
 * with Optional.fromNullable. So a missing key, a JSON null and a value whose parse threw a
 * JsonContractException all end up as an absent Optional. equals, hashCode and toString each cover
 * the same four fields.
 */
package com.amazon.avtitleactionaggregationservice.model.detailpage.playback;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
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
import java.util.Date;
import java.util.Iterator;

/**
 * Class containing information required to resume playback in an asset.
 */
public class Bookmark {

    /**
     * Absent when the key was missing, was JSON null, or its value failed to parse; these cases
     * cannot be told apart once the Bookmark is built.
     */
    public final Optional<Long> totalLength;
    public final Optional<Date> startPosEpoch;
    public final Optional<Long> startPos;
    public final Optional<Date> updateTime;

    /**
     * Reachable only through Parser, which passes a filled Builder; fromNullable turns each null
     * builder field into an absent Optional instead of failing.
     */
    private Bookmark(Builder builder) {
        this.totalLength = Optional.fromNullable(builder.totalLength);
        this.startPosEpoch = Optional.fromNullable(builder.startPosEpoch);
        this.startPos = Optional.fromNullable(builder.startPos);
        this.updateTime = Optional.fromNullable(builder.updateTime);
    }

    /**
     * Parse Bookmark from a JsonParser.
     */
    public static class Parser extends JacksonJsonParserBase<Bookmark> {
        /**
         * Both are shared INSTANCE objects: startPosEpoch and updateTime go through
         * mDateTimeParser, while totalLength and startPos go through mTimeSecondsParser.
         */
        private final SimpleParsers.DateParser mDateTimeParser;
        private final SimpleParsers.LongParser mTimeSecondsParser;
        /**
         * Creates a new instance of the Parser.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mDateTimeParser = SimpleParsers.DateParser.INSTANCE;
            mTimeSecondsParser = SimpleParsers.LongParser.INSTANCE;
        }

        /**
         * Brackets the streaming parse in a trace; endTrace sits in finally, so the trace is
         * closed even when parseInternal throws.
         */
        @Override
        public Bookmark parse( final JsonParser jp )
                throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy logger = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = logger.beginTrace( "Bookmark:Parse" );
            try {
                return parseInternal( jp );
            } finally {
                logger.endTrace( traceHandle );
            }
        }

        /**
         * Same tracing as the streaming overload, under its own trace name for the tree path.
         */
        @Override
        public Bookmark parse( JsonNode jn )
                throws IOException, JsonContractException {
            final ServiceTypesProxy logger = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceHandle = logger.beginTrace( "Bookmark:ParseTree" );
            try {
                return parseInternal( jn );
            } finally {
                logger.endTrace( traceHandle );
            }
        }

        private Bookmark parseInternal( final JsonParser jp )
                throws IOException, JsonParseException, JsonContractException {
            final Bookmark.Builder b = new Bookmark.Builder();
            // The caller must leave the parser on the object's opening token; this check runs
            // before any field is read.
            JsonValidator.checkEqual( JsonToken.START_OBJECT, jp.getCurrentToken(), jp );
            while( JsonValidator.isInsideObject( jp.nextToken() ) ) {
                // Only a field name starts a key/value pair, so any other token at this level is
                // passed over.
                if( jp.getCurrentToken() != JsonToken.FIELD_NAME ) { continue; }
                final String name = jp.getCurrentName();
                // Moves onto the value, so the null test and the value parsers below start on the
                // value's first token.
                jp.nextToken();
                final JsonToken curr = jp.getCurrentToken();
                try {
                    // Example: {"startPos":120,"extra":{"a":1},"updateTime":null} sets startPos
                    // from the long parser's result and skips the whole extra object. It leaves
                    // updateTime and totalLength null, so both become absent. A key seen twice
                    // keeps its last value that parsed without error.
                    switch( name ) {
                        case "totalLength":
                            b.totalLength = curr == JsonToken.VALUE_NULL ? null : mTimeSecondsParser.parse( jp );
                            break;
                        case "startPosEpoch":
                            b.startPosEpoch = curr == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse( jp );
                            break;
                        case "startPos":
                            b.startPos = curr == JsonToken.VALUE_NULL ? null : mTimeSecondsParser.parse( jp );
                            break;
                        case "updateTime":
                            b.updateTime = curr == JsonToken.VALUE_NULL ? null : mDateTimeParser.parse( jp );
                            break;
                        default:
                            // skipChildren moves past a nested object or array under an unknown
                            // key and does nothing for a scalar, so the next loop step lands on
                            // the following field name.
                            jp.skipChildren();
                    }
                } catch( final JsonContractException ex ) {
                    // A contract failure affects only this key. It is logged, the builder field
                    // keeps its earlier value (null unless a duplicate key already set it), and
                    // parsing goes on with the next key.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( ex, ( "" + name ) + " " +
                            "failed to parse when parsing Bookmark so we may drop this from the response (if field " +
                            "was required). Will try to continue parsing." );
                }
            }
            return new Bookmark(b);
        }

        private Bookmark parseInternal( final JsonNode jn )
                throws IOException, JsonContractException {
            // Rejects non-object nodes before iterating; fieldNames on them would otherwise yield
            // nothing and an empty Bookmark would come back.
            JsonParsingUtils.throwIfNotObject( jn, "Bookmark" );
            final Bookmark.Builder b = new Bookmark.Builder();
            final Iterator<String> iter = jn.fieldNames();
            while( iter.hasNext() ) {
                final String name = iter.next();
                final JsonNode field = jn.get( name );
                try {
                    switch( name ) {
                        case "totalLength":
                            b.totalLength = field.isNull() ? null : mTimeSecondsParser.parse( field );
                            break;
                        case "startPosEpoch":
                            b.startPosEpoch = field.isNull() ? null : mDateTimeParser.parse( field );
                            break;
                        case "startPos":
                            b.startPos = field.isNull() ? null : mTimeSecondsParser.parse( field );
                            break;
                        case "updateTime":
                            b.updateTime = field.isNull() ? null : mDateTimeParser.parse( field );
                            break;
                        default:
                            // Unknown keys need no skipping here because each value is already its
                            // own node.
                            break;
                        // Skip unknown
                    }
                } catch( final JsonContractException ex ) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception( ex, ( "" + name ) + " " +
                            "failed to parse when parsing Bookmark so we may drop this from the response (if field " +
                            "was required). Will try to continue parsing." );
                }
            }
            return new Bookmark(b);
        }

    }

    /** Builder. */
    public static class Builder  {
        /**
         * Public mutable holders written directly by Parser; null means unset and becomes absent
         * in the Bookmark.
         */
        public Long totalLength;
        public Date startPosEpoch;
        public Long startPos;
        public Date updateTime;

    }

    @Override
    public boolean equals( final Object other ) {
        if(other == this ) { return true; }
        if( !( other instanceof Bookmark ) ) { return false; }
        final Bookmark o = (Bookmark)other;
        // Optional equality compares the wrapped values, so two absent fields match, and a present
        // field never equals an absent one.
        return Objects.equal( totalLength, o.totalLength ) &&
                Objects.equal( startPosEpoch, o.startPosEpoch ) &&
                Objects.equal( startPos, o.startPos ) &&
                Objects.equal( updateTime, o.updateTime ) &&
                true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four Optionals that equals compares, so equal Bookmarks get equal hash
        // codes.
        return Arrays.hashCode( new Object[] {
                totalLength,
                startPosEpoch,
                startPos,
                updateTime,
        } );
    }

    @Override
    public String toString() {
        // Each field prints as its Optional, so unset values show as Optional.absent().
        final MoreObjects.ToStringHelper b = MoreObjects.toStringHelper( this );
        b.add("totalLength", totalLength);
        b.add("startPosEpoch", startPosEpoch);
        b.add("startPos", startPos);
        b.add("updateTime", updateTime);
        return b.toString();
    }

}
