/*
 * Holds the capabilities advertised for one video definition and builds them from JSON. The nested
 * Parser reads either a streaming token stream or an already-built tree. Each recognised key is
 * handed to a per-field sub-parser and the result is stored in a mutable Builder, which the
 * private constructor turns into an immutable instance. Inside either read loop, a
 * JsonContractException for a single field is only reported to ServiceTypesProxy, and reading
 * carries on with the next key. Both public parse methods wrap the work in a begin/end trace pair.
 */
package com.amazon.urlvending;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.urlvending.types.Encode;
import com.amazon.urlvending.types.FrameRateFeature;
import com.amazon.urlvending.types.VideoQuality;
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

/** Contains information about a particular video definition for this streaming technology. */
public class StreamingTechnologyVideoDefinitionInfoV2 {
    /**
     * Absent when the key was missing from the JSON or held null; the same rule holds for every
     * Optional field below.
     */
    public final Optional<DynamicRangeCapabilitiesV2> dynamicRange;
    public final Optional<FrameRateCapabilitiesV2> frameRates;
    public final Optional<ImmutableList<FrameRateFeature>> frameRateFeatures;
    public final Optional<VideoQuality> videoDefinition;
    /**
     * Stays a plain boolean rather than an Optional, so "not given" and "given as false" cannot be
     * told apart; both leave it false.
     */
    public final boolean hdrAndHfrIncompatible;
    public final Optional<ImmutableList<EncodingMajorVersionCapability>> encodingMajorVersions;
        public final Optional<ImmutableList<Encode>> codecs;

            /**
             * Only way to build an instance. Optional.fromNullable turns each null Builder field
             * into Optional.absent(), so callers never see a null reference in the Optional
             * fields.
             */
            private StreamingTechnologyVideoDefinitionInfoV2(final Builder builder) {
                dynamicRange = Optional.fromNullable(builder.dynamicRange);
                frameRates = Optional.fromNullable(builder.frameRates);
                frameRateFeatures = Optional.fromNullable(builder.frameRateFeatures);
                videoDefinition = Optional.fromNullable(builder.videoDefinition);
                hdrAndHfrIncompatible = builder.hdrAndHfrIncompatible;
                encodingMajorVersions = Optional.fromNullable(builder.encodingMajorVersions);
                codecs = Optional.fromNullable(builder.codecs);
            }

                     /**
                      * Two instances are equal only when all seven fields match. Guava Optional
                      * equality compares the wrapped values, and two absent values count as equal.
                      */
                     @Override
                     public boolean equals(final Object o) {
                         if (o == this) {
                             return true;
                         }
                         if (!(o instanceof StreamingTechnologyVideoDefinitionInfoV2)) {
                             return false;
                         }
                         final StreamingTechnologyVideoDefinitionInfoV2 other = (StreamingTechnologyVideoDefinitionInfoV2)o;
                         // The boolean field is autoboxed for Objects.equal, so this is an
                         // ordinary true/false value comparison.
                         return Objects.equal(dynamicRange, other.dynamicRange) &&
                                Objects.equal(frameRates, other.frameRates) &&
                                Objects.equal(frameRateFeatures, other.frameRateFeatures) &&
                                Objects.equal(videoDefinition, other.videoDefinition) &&
                                Objects.equal(hdrAndHfrIncompatible, other.hdrAndHfrIncompatible) &&
                                Objects.equal(encodingMajorVersions, other.encodingMajorVersions) &&
                                Objects.equal(codecs, other.codecs);
                     }

                     /**
                      * Hashes the same seven fields that equals compares, keeping equal instances
                      * at equal hash codes; the boolean is boxed into the array.
                      */
                     @Override
                     public int hashCode() {
                         return Arrays.hashCode(new Object[] {
                             dynamicRange, frameRates, frameRateFeatures, videoDefinition, hdrAndHfrIncompatible, encodingMajorVersions, codecs
                         });
                     }

                     /**
                      * Prints every field, including absent ones, so a dump shows
                      * Optional.absent() rather than leaving the key out.
                      */
                     @SuppressWarnings("ConstantConditions")
                     @Override
                     public String toString() {
                         final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
                         helper.add("dynamicRange", dynamicRange);
                         helper.add("frameRates", frameRates);
                         helper.add("frameRateFeatures", frameRateFeatures);
                         helper.add("videoDefinition", videoDefinition);
                         helper.add("hdrAndHfrIncompatible", hdrAndHfrIncompatible);
                         helper.add("encodingMajorVersions", encodingMajorVersions);
                         helper.add("codecs", codecs);
                         
                         return helper.toString();
                     }

    
    /**
     * Builds each sub-parser once in its constructor and reuses it for every call. Both the
     * streaming entry point and the tree entry point share the same sub-parser instances.
     */
    public static class Parser extends JacksonJsonParserBase<StreamingTechnologyVideoDefinitionInfoV2> {
        private final DynamicRangeCapabilitiesV2.Parser mDynamicRangeCapabilitiesV2Parser;
    private final FrameRateCapabilitiesV2.Parser mFrameRateCapabilitiesV2Parser;
    private final ListParser<FrameRateFeature> mFrameRateFeaturesParser;
    private final EnumParser<VideoQuality> mVideoQualitySupportedParser;
    private final ListParser<EncodingMajorVersionCapability> mEncodingMajorVersionCapabilitiesParser;
        private final ListParser<Encode> mEncodesParser;
        
        /**
         * The same ObjectMapper is handed to the nested object parsers. Enum-valued lists are
         * built by wrapping an EnumParser in a ListParser, so each array element goes through the
         * enum parser.
         */
        public Parser(final ObjectMapper mapper) {
            super(mapper);
            mDynamicRangeCapabilitiesV2Parser = new DynamicRangeCapabilitiesV2.Parser(mapper);
        mFrameRateCapabilitiesV2Parser = new FrameRateCapabilitiesV2.Parser(mapper);
        mFrameRateFeaturesParser = ListParser.newParser(new EnumParser<>(FrameRateFeature.class));
        mVideoQualitySupportedParser = new EnumParser<>(VideoQuality.class);
        // Each element of the encodingMajorVersions array is read as a full
        // EncodingMajorVersionCapability object rather than as an enum.
        mEncodingMajorVersionCapabilitiesParser = ListParser.newParser(new EncodingMajorVersionCapability.Parser(mapper));
        mEncodesParser = ListParser.newParser(new EnumParser<>(Encode.class));
        }

            /**
             * Streaming read. The caller must leave the parser on the object's START_OBJECT token,
             * and the first check enforces this. On return, the parser has been advanced through
             * the object by the loop.
             */
            @SuppressWarnings({"unchecked", "rawtypes"})
            private StreamingTechnologyVideoDefinitionInfoV2 parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
                final Builder builder = new Builder();
                
        
                // Rejects input that is not an object before any field is touched, so a bare array
                // or scalar never reaches the field loop.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
                
                // Walks one token at a time until the object closes. Each value parser must
                // consume its whole value, so that the following nextToken lands on the next
                // FIELD_NAME or on END_OBJECT. Tokens that are not field names fall through the if
                // untouched.
                for (JsonToken nxt = jp.nextToken(); JsonValidator.isInsideObject(nxt); nxt = jp.nextToken()) {
                    if (nxt == JsonToken.FIELD_NAME) {
                        final String fieldName = jp.getCurrentName();
                        // Moves from the key onto the value's first token, which is where every
                        // sub-parser and the null check expect to start.
                        jp.nextToken();
                        final JsonToken valueToken = jp.getCurrentToken();
                        
                    try {
                        switch (fieldName) {
                            ///CLOVER:OFF
                            
                                                case "dynamicRange":
                                                    // A JSON null is a single token, so storing null
                                                    // here without calling a sub-parser still leaves the
                                                    // stream in the right place. Later, the constructor
                                                    // turns that null into Optional.absent().
                                                    if (valueToken != JsonToken.VALUE_NULL) {
                                                        final DynamicRangeCapabilitiesV2 dynamicRange = mDynamicRangeCapabilitiesV2Parser.parse(jp);
                                                        builder.dynamicRange = dynamicRange;
                                                    } else {
                                                        builder.dynamicRange = null;
                                                    }
                                                    break;
                                            
                                                case "frameRates":
                                                    if (valueToken != JsonToken.VALUE_NULL) {
                                                        // Hands the whole nested object to the frame-rate
                                                        // parser, which must finish on that object's closing
                                                        // token.
                                                        final FrameRateCapabilitiesV2 frameRates = mFrameRateCapabilitiesV2Parser.parse(jp);
                                                        builder.frameRates = frameRates;
                                                    } else {
                                                        builder.frameRates = null;
                                                    }
                                                    break;
                                            
                                                case "frameRateFeatures":
                                                    if (valueToken != JsonToken.VALUE_NULL) {
                                                        // The list parser reads the whole array. Each
                                                        // element goes through the FrameRateFeature enum
                                                        // parser.
                                                        final ImmutableList<FrameRateFeature> frameRateFeatures = mFrameRateFeaturesParser.parse(jp);
                                                        builder.frameRateFeatures = frameRateFeatures;
                                                    } else {
                                                        builder.frameRateFeatures = null;
                                                    }
                                                    break;
                                            
                                                case "videoDefinition":
                                                    if (valueToken != JsonToken.VALUE_NULL) {
                                                        // Reads one enum value into videoDefinition. An
                                                        // unrecognised value is left to the enum parser,
                                                        // which may throw a contract exception that the
                                                        // catch below reports.
                                                        final VideoQuality videoDefinition = mVideoQualitySupportedParser.parse(jp);
                                                        builder.videoDefinition = videoDefinition;
                                                    } else {
                                                        builder.videoDefinition = null;
                                                    }
                                                    break;
                                            
                                                case "hdrAndHfrIncompatible":
                                                    if (valueToken != JsonToken.VALUE_NULL) {
                                                        // A primitive cannot express absence, so JSON null
                                                        // is treated as a contract error here rather than as
                                                        // a missing value.
                                                        final boolean hdrAndHfrIncompatible = SimpleParsers.parsePrimitiveBoolean(jp);
                                                        builder.hdrAndHfrIncompatible = hdrAndHfrIncompatible;
                                                    } else {
                                                        // This throw is caught by the handler below the
                                                        // switch. A null therefore only gets logged, and the
                                                        // builder keeps false or any earlier value from a
                                                        // repeated key.
                                                        throw new JsonContractException("primitive field hdrAndHfrIncompatible can't be null");
                                                    }
                                                    break;
                                            
                                                case "encodingMajorVersions":
                                                    if (valueToken != JsonToken.VALUE_NULL) {
                                                        // Each array element is read as a complete nested
                                                        // object by the wrapped
                                                        // EncodingMajorVersionCapability parser.
                                                        final ImmutableList<EncodingMajorVersionCapability> encodingMajorVersions = mEncodingMajorVersionCapabilitiesParser.parse(jp);
                                                        builder.encodingMajorVersions = encodingMajorVersions;
                                                    } else {
                                                        builder.encodingMajorVersions = null;
                                                    }
                                                    break;
                                            
                                                case "codecs":
                                                    if (valueToken != JsonToken.VALUE_NULL) {
                                                        // The codecs array is read element by element, each
                                                        // element through the Encode enum parser.
                                                        final ImmutableList<Encode> codecs = mEncodesParser.parse(jp);
                                                        builder.codecs = codecs;
                                                    } else {
                                                        builder.codecs = null;
                                                    }
                                                    break;
                                            
                            // For an unrecognised key whose value is an object or array,
                            // skipChildren jumps to that value's closing token so that the loop
                            // resumes at the next sibling key. For a scalar value it does nothing,
                            // because the value is already a single token.
                            default:{
                                    jp.skipChildren();
                                }
                        }
                    } catch (JsonContractException e) {
                          // Only JsonContractException is handled, so IOException and
                          // JsonParseException still escape to the caller. After logging, the
                          // failing field keeps whatever the builder already held, which is null
                          // or false unless the key appeared earlier.
                          ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                                            fieldName + " failed to parse when parsing StreamingTechnologyVideoDefinitionInfoV2 so we may drop this from the response" +
                                                            " (if field was required). Will try to continue parsing.");
                    }
                        ///CLOVER:ON
                    }
                }			
                
                // Fields never seen in the object are still null or false in the builder, and
                // become absent or false in the result.
                return new StreamingTechnologyVideoDefinitionInfoV2(builder);
            }

            /**
             * Public streaming entry point. The finally block closes the trace whether parsing
             * returns normally or throws.
             */
            @Override
            public StreamingTechnologyVideoDefinitionInfoV2 parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
                final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("StreamingTechnologyVideoDefinitionInfoV2:Parse");
                try {
                    return parseInternal(jp);
                } finally {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
                }
            }

            /**
             * Tree read of the same fields. There is no token cursor to keep in step, so each
             * value is read straight from its child node.
             */
            private StreamingTechnologyVideoDefinitionInfoV2 parseInternal(final JsonNode node) throws IOException, JsonContractException {
                StreamingTechnologyVideoDefinitionInfoV2.Builder builder = new StreamingTechnologyVideoDefinitionInfoV2.Builder();
                
                // Same object-only precondition as the streaming path, checked against the node's
                // type instead of the current token.
                JsonParsingUtils.throwIfNotObject(node, "StreamingTechnologyVideoDefinitionInfoV2");

                
                // Only keys actually present are visited, so a missing key never reaches the
                // switch. Its builder field stays null, or false for the boolean.
                final Iterator<String> fieldIter = node.fieldNames();
                while(fieldIter.hasNext()) {
                    final String fieldName = fieldIter.next();
                    // Fetching the child node by name gives the value for the key just read from
                    // the iterator.
                    final JsonNode valueNode = node.get(fieldName);
                    
                    try {
                        switch(fieldName) {
                            ///CLOVER:OFF
                            
                                                case "dynamicRange":
                                                    // A key written as JSON null yields a null node
                                                    // rather than a missing one, which is what this
                                                    // check detects.
                                                    if (!valueNode.isNull()) {
                                                        final DynamicRangeCapabilitiesV2 dynamicRange = mDynamicRangeCapabilitiesV2Parser.parse(valueNode);
                                                        builder.dynamicRange = dynamicRange;
                                                    } else {
                                                        builder.dynamicRange = null;
                                                    }
                                                    break;
                                            
                                                case "frameRates":
                                                    if (!valueNode.isNull()) {
                                                        final FrameRateCapabilitiesV2 frameRates = mFrameRateCapabilitiesV2Parser.parse(valueNode);
                                                        builder.frameRates = frameRates;
                                                    } else {
                                                        builder.frameRates = null;
                                                    }
                                                    break;
                                            
                                                case "frameRateFeatures":
                                                    if (!valueNode.isNull()) {
                                                        final ImmutableList<FrameRateFeature> frameRateFeatures = mFrameRateFeaturesParser.parse(valueNode);
                                                        builder.frameRateFeatures = frameRateFeatures;
                                                    } else {
                                                        builder.frameRateFeatures = null;
                                                    }
                                                    break;
                                            
                                                case "videoDefinition":
                                                    if (!valueNode.isNull()) {
                                                        final VideoQuality videoDefinition = mVideoQualitySupportedParser.parse(valueNode);
                                                        builder.videoDefinition = videoDefinition;
                                                    } else {
                                                        builder.videoDefinition = null;
                                                    }
                                                    break;
                                            
                                                case "hdrAndHfrIncompatible":
                                                    if (!valueNode.isNull()) {
                                                        // As in the streaming path, a null node for this key
                                                        // is a contract error, and the handler below turns
                                                        // it into a log entry.
                                                        final boolean hdrAndHfrIncompatible = SimpleParsers.parsePrimitiveBoolean(valueNode);
                                                        builder.hdrAndHfrIncompatible = hdrAndHfrIncompatible;
                                                    } else {
                                                        throw new JsonContractException("primitive field hdrAndHfrIncompatible can't be null");
                                                    }
                                                    break;
                                            
                                                // The list parser is given the array node itself,
                                                // and each element node is parsed as a nested
                                                // capability object.
                                                case "encodingMajorVersions":
                                                    if (!valueNode.isNull()) {
                                                        final ImmutableList<EncodingMajorVersionCapability> encodingMajorVersions = mEncodingMajorVersionCapabilitiesParser.parse(valueNode);
                                                        builder.encodingMajorVersions = encodingMajorVersions;
                                                    } else {
                                                        builder.encodingMajorVersions = null;
                                                    }
                                                    break;
                                            
                                                // No default branch is needed here, because with a
                                                // tree an unknown key leaves nothing to skip; it is
                                                // simply ignored.
                                                case "codecs":
                                                    if (!valueNode.isNull()) {
                                                        final ImmutableList<Encode> codecs = mEncodesParser.parse(valueNode);
                                                        builder.codecs = codecs;
                                                    } else {
                                                        builder.codecs = null;
                                                    }
                                                    break;
                                            
                            ///CLOVER:ON
                        }
                    } catch (JsonContractException e) {
                        // The same recover-and-continue policy as the streaming path: the failing
                        // field keeps its prior builder value, and the remaining keys are still
                        // read.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                                                          fieldName + " failed to parse when parsing StreamingTechnologyVideoDefinitionInfoV2 so we may drop this from the response (if" +
                                                          " field was required). Will try to continue parsing.");
                    }
                }
                
                // Builds the result exactly as the streaming path does, so the same JSON read
                // either way yields equal instances.
                return new StreamingTechnologyVideoDefinitionInfoV2(builder);
            }

            /**
             * Public tree entry point. It uses a different trace label from the streaming path so
             * the two can be told apart in traces.
             */
            @Override
            public StreamingTechnologyVideoDefinitionInfoV2 parse(final JsonNode node) throws IOException, JsonContractException {
                final Object trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("StreamingTechnologyVideoDefinitionInfoV2:ParseTree");
                try {
                    return parseInternal(node);
                } finally {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trace);
                }
            }

            
          }

        	/**
        	 * Mutable holder that the parsers fill before the instance is built. Its fields start
        	 * as null, or false for the boolean. Assigning a field again overwrites the earlier
        	 * value, so the last value read for a key wins.
        	 */
        	public static class Builder {
        	    public DynamicRangeCapabilitiesV2 dynamicRange;
        	    public FrameRateCapabilitiesV2 frameRates;
        	    public ImmutableList<FrameRateFeature> frameRateFeatures;
        	    public VideoQuality videoDefinition;
        	    /**
        	     * Default false is the value an instance carries when the key is missing, null, or
        	     * failed to parse.
        	     */
        	    public boolean hdrAndHfrIncompatible;
        	    public ImmutableList<EncodingMajorVersionCapability> encodingMajorVersions;
            	    public ImmutableList<Encode> codecs;
            	    


    	}

}
