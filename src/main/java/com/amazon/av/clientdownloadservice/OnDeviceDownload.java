/*
 * Holds an immutable record of nine optional values about a download on a device, and converts it
 * to and from JSON. These are five values read with EnumParser, a watched flag, two Long values
 * and a title identifier. The Parser reads either a streaming JsonParser or a JsonNode tree into a
 * mutable Builder and then builds the object, wrapping each value in a Guava Optional. The
 * Generator goes the other way and writes only present values. Missing keys, JSON nulls and values
 * that fail their contract check all come out absent, and unknown keys are ignored on read.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.EnumGenerator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.JacksonJsonGenerator;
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

public class OnDeviceDownload {

    /**
     * None of these is ever a null reference; absent means the key was missing, held JSON null or
     * could not be parsed, and the Generator leaves absent ones out of its output entirely.
     */
    public final Optional<OwnerApplicationType> ownerApplication;
    public final Optional<DownloadState> downloadState;
    public final Optional<DownloadInitiation> downloadInitiation;
    public final Optional<Boolean> watched;
    public final Optional<Long> viewingEndTime;
    public final Optional<String> titleId;
    public final Optional<Long> lastRefreshTime;
    public final Optional<TitleState> titleState;
    public final Optional<PlaybackEvent> playbackEvent;

    /**
     * Private, so only code inside OnDeviceDownload, here the Parser, can build one; each builder
     * field is read once and wrapped, with null becoming Optional.absent().
     */
    private OnDeviceDownload(Builder builder) {
        this.ownerApplication = Optional.fromNullable(builder.ownerApplication);
        this.downloadState = Optional.fromNullable(builder.downloadState);
        this.downloadInitiation = Optional.fromNullable(builder.downloadInitiation);
        this.watched = Optional.fromNullable(builder.watched);
        this.viewingEndTime = Optional.fromNullable(builder.viewingEndTime);
        this.titleId = Optional.fromNullable(builder.titleId);
        this.lastRefreshTime = Optional.fromNullable(builder.lastRefreshTime);
        this.titleState = Optional.fromNullable(builder.titleState);
        this.playbackEvent = Optional.fromNullable(builder.playbackEvent);
    }

    @Override
    public boolean equals(final Object target) {
        if (target == this) {
            return true;
        }
        if (!(target instanceof OnDeviceDownload)) {
            return false;
        }
        final OnDeviceDownload that = (OnDeviceDownload)target;
        return
                Objects.equal(this.ownerApplication, that.ownerApplication) &&
Objects.equal(this.downloadState, that.downloadState) &&
Objects.equal(this.downloadInitiation, that.downloadInitiation) &&
Objects.equal(this.watched, that.watched) &&
Objects.equal(this.viewingEndTime, that.viewingEndTime) &&
Objects.equal(this.titleId, that.titleId) &&
Objects.equal(this.lastRefreshTime, that.lastRefreshTime) &&
Objects.equal(this.titleState, that.titleState) &&
Objects.equal(this.playbackEvent, that.playbackEvent);
      }

    @Override
    public int hashCode() {
        // Uses the same nine fields in the same order as equals, so equal objects always share a
        // hash code.
        return Arrays.hashCode(new Object[]{this.ownerApplication, this.downloadState, this.downloadInitiation, this.watched, this.viewingEndTime, this.titleId, this.lastRefreshTime, this.titleState, this.playbackEvent});
    }

    @Override
    public String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
		toStringHelper.add("ownerApplication", ownerApplication);
		toStringHelper.add("downloadState", downloadState);
		toStringHelper.add("downloadInitiation", downloadInitiation);
		toStringHelper.add("watched", watched);
		toStringHelper.add("viewingEndTime", viewingEndTime);
		toStringHelper.add("titleId", titleId);
		toStringHelper.add("lastRefreshTime", lastRefreshTime);
		toStringHelper.add("titleState", titleState);
		toStringHelper.add("playbackEvent", playbackEvent);
        return toStringHelper.toString();
    }


    /**
     * Builder object to construct immutable OnDeviceDownload object.
     */
    public static class Builder {
        /**
         * Null means unset. The parser assigns each field as its key arrives, so with a repeated
         * key the last occurrence wins, and an explicit null after a real value clears it again.
         */
        public OwnerApplicationType ownerApplication;
        public DownloadState downloadState;
        public DownloadInitiation downloadInitiation;
        public Boolean watched;
        public Long viewingEndTime;
        public String titleId;
        public Long lastRefreshTime;
        public TitleState titleState;
        public PlaybackEvent playbackEvent;
    }

    /**
     * Parser for building immutable OnDeviceDownload objects from JSON.
     */
    public static class Parser extends JacksonJsonParserBase<OnDeviceDownload> {
        
        
        
        
        
        /**
         * One parser per value type. mlongTypeParser serves both viewingEndTime and
         * lastRefreshTime, and mtitleIdentifierTypeParser is an ordinary string parser used for
         * titleId.
         */
        private final SimpleParsers.BooleanParser mboolTypeParser;
        private final EnumParser<OwnerApplicationType> mownerApplicationTypeParser;
        private final SimpleParsers.LongParser mlongTypeParser;
        private final EnumParser<DownloadInitiation> mdownloadInitiationParser;
        private final EnumParser<TitleState> mtitleStateParser;
        private final SimpleParsers.StringParser mtitleIdentifierTypeParser;
        private final EnumParser<PlaybackEvent> mplaybackEventParser;
        private final EnumParser<DownloadState> mdownloadStateParser;
        
        /**
         * Each EnumParser is bound to its enum class here, while the simple parsers are shared
         * INSTANCE singletons, so a new Parser object creates fresh enum parsers only.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mownerApplicationTypeParser = new EnumParser<>(OwnerApplicationType.class);
            mdownloadStateParser = new EnumParser<>(DownloadState.class);
            mdownloadInitiationParser = new EnumParser<>(DownloadInitiation.class);
            mboolTypeParser = SimpleParsers.BooleanParser.INSTANCE;
            mlongTypeParser = SimpleParsers.LongParser.INSTANCE;
            mtitleStateParser = new EnumParser<>(TitleState.class);
            mtitleIdentifierTypeParser = SimpleParsers.StringParser.INSTANCE;
            mplaybackEventParser = new EnumParser<>(PlaybackEvent.class);
        }

        @Override
        public OnDeviceDownload parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
        	// The trace is ended in finally, so it closes even when parsing throws; its name
        	// differs from the tree overload so the two paths can be told apart.
        	ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("OnDeviceDownload:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public OnDeviceDownload parse(final JsonNode rootNode) throws IOException, JsonContractException {
        	ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("OnDeviceDownload:ParseTree");
            try {
                return parseInternal(rootNode);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Requires the parser to sit on START_OBJECT, checked by checkEqual before anything is
         * consumed. Each loop step reads one token, and on a FIELD_NAME steps once more onto its
         * value. For {"watched":true,"downloadState":null,"extra":[1,2]} the boolean parser fills
         * watched, downloadState stays absent because of the null check, the extra array is
         * skipped by the default case, and the other seven fields stay absent.
         */
        private OnDeviceDownload parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
             
                final Builder builder = new Builder();
                JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
                while (JsonValidator.isInsideObject(parser.nextToken())) {
                    if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                        final String fieldName = parser.getCurrentName();
                        parser.nextToken();
                        final JsonToken currentToken = parser.getCurrentToken();
                        
                        try {
                        

                        switch (fieldName) {
                        
                            case "ownerApplication":
                            
                                // VALUE_NULL is tested before the enum parser is called, so a JSON
                                // null never reaches it and just leaves the field unset; every
                                // case below follows this same pattern.
                                builder.ownerApplication = currentToken == JsonToken.VALUE_NULL ? null : this.mownerApplicationTypeParser.parse(parser);
                                break;
                        
                            case "downloadState":
                            
                                builder.downloadState = currentToken == JsonToken.VALUE_NULL ? null : this.mdownloadStateParser.parse(parser);
                                break;
                        
                            case "downloadInitiation":
                            
                                builder.downloadInitiation = currentToken == JsonToken.VALUE_NULL ? null : this.mdownloadInitiationParser.parse(parser);
                                break;
                        
                            case "watched":
                            
                                builder.watched = currentToken == JsonToken.VALUE_NULL ? null : this.mboolTypeParser.parse(parser);
                                break;
                        
                            case "viewingEndTime":
                            
                                builder.viewingEndTime = currentToken == JsonToken.VALUE_NULL ? null : this.mlongTypeParser.parse(parser);
                                break;
                        
                            case "titleId":
                            
                                builder.titleId = currentToken == JsonToken.VALUE_NULL ? null : this.mtitleIdentifierTypeParser.parse(parser);
                                break;
                        
                            case "lastRefreshTime":
                            
                                builder.lastRefreshTime = currentToken == JsonToken.VALUE_NULL ? null : this.mlongTypeParser.parse(parser);
                                break;
                        
                            case "titleState":
                            
                                builder.titleState = currentToken == JsonToken.VALUE_NULL ? null : this.mtitleStateParser.parse(parser);
                                break;
                        
                            case "playbackEvent":
                            
                                builder.playbackEvent = currentToken == JsonToken.VALUE_NULL ? null : this.mplaybackEventParser.parse(parser);
                                break;
                        
                            default:
                                
                                // skipChildren jumps past a nested object or array and does
                                // nothing on a scalar, so the next nextToken always lands on the
                                // following key or the end of this object.
                                parser.skipChildren();
                        }
                        } catch (JsonContractException e) {
                        	// Only a contract error is caught, and only for this field: the field
                        	// keeps its earlier builder value, usually null, and the loop
                        	// continues with the next key. IOException and JsonParseException
                        	// still propagate and end the parse.
                        	ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing OnDeviceDownload so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                    }
                }
                return new OnDeviceDownload(builder);
            
        }

        /**
         * The whole object is already in memory, so each field node is handed straight to its
         * parser and nothing needs skipping. The root is checked with throwIfNotObject, labelled
         * with the type name, before any field is read.
         */
        private OnDeviceDownload parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
             
                JsonParsingUtils.throwIfNotObject(rootNode, "OnDeviceDownload");
                final Builder builder = new Builder();
                // Walks the object's field names and looks each value up by name; the switch has
                // no default, so unknown keys are passed over without any call.
                for (final Iterator<String> iterator = rootNode.fieldNames(); iterator.hasNext(); ) {
                    final String fieldName = iterator.next();
                    final JsonNode fieldNode = rootNode.get(fieldName);
                    
                    try {
                    
                    switch (fieldName) {
                    
                        case "ownerApplication":
                        
                            // isNull is true only for an explicit JSON null node; a key that is
                            // missing never reaches this loop at all, and both cases leave the
                            // field absent.
                            builder.ownerApplication = fieldNode.isNull() ? null
                                        : this.mownerApplicationTypeParser.parse(fieldNode);
                            break;
                        
                        case "downloadState":
                        
                            builder.downloadState = fieldNode.isNull() ? null
                                        : this.mdownloadStateParser.parse(fieldNode);
                            break;
                        
                        case "downloadInitiation":
                        
                            builder.downloadInitiation = fieldNode.isNull() ? null
                                        : this.mdownloadInitiationParser.parse(fieldNode);
                            break;
                        
                        case "watched":
                        
                            builder.watched = fieldNode.isNull() ? null
                                        : this.mboolTypeParser.parse(fieldNode);
                            break;
                        
                        case "viewingEndTime":
                        
                            builder.viewingEndTime = fieldNode.isNull() ? null
                                        : this.mlongTypeParser.parse(fieldNode);
                            break;
                        
                        case "titleId":
                        
                            builder.titleId = fieldNode.isNull() ? null
                                        : this.mtitleIdentifierTypeParser.parse(fieldNode);
                            break;
                        
                        case "lastRefreshTime":
                        
                            builder.lastRefreshTime = fieldNode.isNull() ? null
                                        : this.mlongTypeParser.parse(fieldNode);
                            break;
                        
                        case "titleState":
                        
                            builder.titleState = fieldNode.isNull() ? null
                                        : this.mtitleStateParser.parse(fieldNode);
                            break;
                        
                        case "playbackEvent":
                        
                            builder.playbackEvent = fieldNode.isNull() ? null
                                        : this.mplaybackEventParser.parse(fieldNode);
                            break;
                        
                    }
                    } catch (JsonContractException e) {
                    	ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing OnDeviceDownload so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
                return new OnDeviceDownload(builder);
            
        }
    }

    /**
     * Writes the object as JSON; absent values are skipped, not written as null.
     */
    public static class Generator implements JacksonJsonGenerator {
        /**
         * One reusable generator per enum type, created together with the Generator object; they
         * are public final, so they can be read but not replaced.
         */
        public final EnumGenerator<OwnerApplicationType> mOwnerApplicationTypeGenerator = EnumGenerator.newGenerator();

        public final EnumGenerator<DownloadState> mDownloadStateGenerator = EnumGenerator.newGenerator();

        public final EnumGenerator<DownloadInitiation> mDownloadInitiationGenerator = EnumGenerator.newGenerator();

        public final EnumGenerator<TitleState> mTitleStateGenerator = EnumGenerator.newGenerator();

        public final EnumGenerator<PlaybackEvent> mPlaybackEventGenerator = EnumGenerator.newGenerator();

        @Override
        public void generate(final Object obj, final JsonGenerator jsonGenerator) throws IOException {
            // The cast throws ClassCastException for anything that is not an OnDeviceDownload, so
            // callers must pass only this type.
            final OnDeviceDownload onDeviceDownload = (OnDeviceDownload) obj;
            // Fields are written in this fixed order, whatever order they were parsed in. For an
            // object with only titleId and watched present, the output is an object holding
            // watched first, then titleId, and nothing else.
            jsonGenerator.writeStartObject();
            // The field name is written only inside the presence check, because a name written
            // without a following value would leave a dangling key in the JSON object.
            if (onDeviceDownload.ownerApplication.isPresent()) {
                jsonGenerator.writeFieldName("ownerApplication");
                mOwnerApplicationTypeGenerator.generate(onDeviceDownload.ownerApplication.get(), jsonGenerator);
            }
            if (onDeviceDownload.downloadState.isPresent()) {
                jsonGenerator.writeFieldName("downloadState");
                mDownloadStateGenerator.generate(onDeviceDownload.downloadState.get(), jsonGenerator);
            }
            if (onDeviceDownload.downloadInitiation.isPresent()) {
                jsonGenerator.writeFieldName("downloadInitiation");
                mDownloadInitiationGenerator.generate(onDeviceDownload.downloadInitiation.get(), jsonGenerator);
            }
            if (onDeviceDownload.watched.isPresent()) {
                jsonGenerator.writeFieldName("watched");
                SimpleGenerators.BooleanGenerator.INSTANCE.generate(onDeviceDownload.watched.get(), jsonGenerator);
            }
            if (onDeviceDownload.viewingEndTime.isPresent()) {
                jsonGenerator.writeFieldName("viewingEndTime");
                // Both Long values go through generatePrimitiveLong; get() hands over a non-null
                // Long here, since an Optional never holds null and presence was just checked.
                SimpleGenerators.generatePrimitiveLong(onDeviceDownload.viewingEndTime.get(), jsonGenerator);
            }
            if (onDeviceDownload.titleId.isPresent()) {
                jsonGenerator.writeFieldName("titleId");
                SimpleGenerators.StringGenerator.INSTANCE.generate(onDeviceDownload.titleId.get(), jsonGenerator);
            }
            if (onDeviceDownload.lastRefreshTime.isPresent()) {
                jsonGenerator.writeFieldName("lastRefreshTime");
                SimpleGenerators.generatePrimitiveLong(onDeviceDownload.lastRefreshTime.get(), jsonGenerator);
            }
            if (onDeviceDownload.titleState.isPresent()) {
                jsonGenerator.writeFieldName("titleState");
                mTitleStateGenerator.generate(onDeviceDownload.titleState.get(), jsonGenerator);
            }
            if (onDeviceDownload.playbackEvent.isPresent()) {
                jsonGenerator.writeFieldName("playbackEvent");
                mPlaybackEventGenerator.generate(onDeviceDownload.playbackEvent.get(), jsonGenerator);
            }
            // Closes the object even when no field is present, giving an empty JSON object for an
            // OnDeviceDownload whose values are all absent.
            jsonGenerator.writeEndObject();
        }
    }
}
