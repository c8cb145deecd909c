/*
 * Holds the clip count of a rapid recap playback and reads it from JSON. The nested Parser reads
 * numberOfClips into a Builder, either from a streaming JsonParser placed on an object's start or
 * from a JsonNode tree, and then passes the Builder to the private constructor. Both parse entry
 * points are wrapped in a trace through the ServiceTypesProxy singleton. Because the count is a
 * primitive int and not an Optional, a missing or null value leaves it at 0 rather than marking it
 * absent.
 */
package com.amazon.urlvending;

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

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Playback metadata for a rapid recap.
 */
public class RapidRecapPlaybackMetadata {

	/** Number of clips. */
    public final int numberOfClips;


    /**
     * Copies the count once into a final field, so later changes to the Builder do not affect the
     * built object.
     */
    private RapidRecapPlaybackMetadata(final Builder builder) {
        numberOfClips = builder.numberOfClips;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        
        if (!(o instanceof RapidRecapPlaybackMetadata)) {
            return false;
        }
        
        final RapidRecapPlaybackMetadata other = (RapidRecapPlaybackMetadata)o;
        // Objects.equal boxes both ints, which gives the same result here as comparing them with
        // ==.
        return Objects.equal(this.numberOfClips, other.numberOfClips);
    }

    @Override
    public int hashCode() {
        // Boxes the count into a one-element array, which matches the single field that equals
        // compares.
        return Arrays.hashCode(new Object[] { numberOfClips });
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this);
        tsh.add("numberOfClips", numberOfClips);
        return tsh.toString();
    }


    /**
     * numberOfClips defaults to 0, so an omitted field cannot be told apart from an explicit 0 in
     * the JSON.
     */
    public static class Builder {

        public int numberOfClips;
    }

    public static class Parser extends JacksonJsonParserBase<RapidRecapPlaybackMetadata> {
        private static final String CLASS_NAME = "RapidRecapPlaybackMetadata";
        
        /**
         * @param mapper The mapper to use.
         */
    	public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

    	/**
    	 * The trace is ended in finally, so it closes even when parsing throws.
    	 */
    	@Override
        public RapidRecapPlaybackMetadata parse(final JsonParser jsonParser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("RapidRecapPlaybackMetadata:Parse");
            try {
                return parseInternal(jsonParser);
            } finally {
                proxy.endTrace(trace);
            }
        }
    	
        @Override
    	    public RapidRecapPlaybackMetadata parse(final JsonNode rootNode) throws IOException, JsonContractException {
    	        final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
    	        final Object trace = proxy.beginTrace("RapidRecapPlaybackMetadata:ParseTree");
    	        try {
    	            return parseInternal(rootNode);
    	        } finally {
    	            proxy.endTrace(trace);
    	        }
    	    }

        /**
         * Requires the parser to be on START_OBJECT and reads tokens until the object ends. Fields
         * other than numberOfClips are skipped with skipChildren, so their nested values are
         * consumed whole.
         */
        private RapidRecapPlaybackMetadata parseInternal(final JsonParser jParser) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();

            // Asserting that we're at the beginning of the object we're reading
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jParser.getCurrentToken(), jParser);
            while (JsonValidator.isInsideObject(jParser.nextToken())) {
                if (jParser.getCurrentToken() != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String currentFieldName = jParser.getCurrentName();
                jParser.nextToken();
                final JsonToken currentToken = jParser.getCurrentToken();

                try {
                    switch (currentFieldName) {
                        case "numberOfClips":
                            // A JSON null cannot be stored in an int, so it is turned into a
                            // contract failure. The catch below reports it, and the count keeps
                            // its previous value. For example, {"numberOfClips": null} yields a
                            // count of 0.
                            if (currentToken == JsonToken.VALUE_NULL) {
                                throw new JsonContractException("primitive field numberOfClips can't be null");
                            }
                            builder.numberOfClips = SimpleParsers.parsePrimitiveInt(jParser);
                            break;
                        default:
                            jParser.skipChildren();
                            break;
                    }
                } catch (final JsonContractException exception) {
                    // Failures are reported and parsing continues, so the object is still returned
                    // but may carry the default count of 0.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, currentFieldName + " failed to parse when parsing " + CLASS_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new RapidRecapPlaybackMetadata(builder);
        }

        private RapidRecapPlaybackMetadata parseInternal(final JsonNode rootNode) throws IOException, JsonContractException {
            // In the tree form, a root that is not an object is rejected, then each field is
            // looked up by name. Unknown fields are simply ignored, because no tokens need to be
            // consumed.
            JsonParsingUtils.throwIfNotObject(rootNode, CLASS_NAME);

            final Builder builder = new Builder();

            final Iterator<String> nodeFieldNames = rootNode.fieldNames();
    	    while (nodeFieldNames.hasNext()) {
	    		final String currentFieldName = nodeFieldNames.next();
	    		final JsonNode currentNode = rootNode.get(currentFieldName);

	    		try {
		    		switch (currentFieldName) {
		    			case "numberOfClips":
		    				// Matches the streaming form: a null count becomes a contract failure,
		    				// which is caught and reported, and the count stays at 0.
		    				if (currentNode.isNull()) {
		    					throw new JsonContractException("primitive field numberOfClips can't be null");
		    				}
		    				builder.numberOfClips = SimpleParsers.parsePrimitiveInt(currentNode);
		    				break;
		                default:
		                    break;
		            }
	    		} catch (final JsonContractException exception) {
	    	       ServiceTypesProxy.SingletonHolder.INSTANCE.exception(exception, currentFieldName + " failed to parse when parsing " + CLASS_NAME + " so we may drop this from the response (if field was required). Will try to continue parsing.");
	    		}

	    	}
            
            return new RapidRecapPlaybackMetadata(builder);
        }
    }
}
