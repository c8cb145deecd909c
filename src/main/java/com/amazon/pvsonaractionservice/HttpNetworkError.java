/*
 * Carries one required error message as an immutable value and converts it to and from a JSON
 * object with a single message key. The constructor rejects a null message, so every instance
 * holds a non-null string. Generator writes the object. Parser reads it from a streaming
 * JsonParser or a JsonNode tree inside a trace span, logs per-field contract failures through
 * ServiceTypesProxy, and then builds from whatever the builder holds.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleGenerators;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class HttpNetworkError {

    public final String message;

    public HttpNetworkError(Builder builder) {
        // Throws NullPointerException with this text when the message is null. If parsing reaches
        // the constructor, this is how a null, missing or unparseable message in the JSON gets
        // rejected.
        this.message = Preconditions.checkNotNull(builder.message, "Unexpected null field: message");
    }

    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof HttpNetworkError)) {
            return false;
        }

        final HttpNetworkError that = (HttpNetworkError) other;

        // Equality and the hash code depend on the message alone.
        return
            Objects.equal(this.message, that.message);
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            this.message});
    }

    public String toString() {
        final MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);

        stringHelper.add("message", this.message);

        return stringHelper.toString();
    }

    /**
     * Implements the raw interface, so generate accepts any Object and casts it; passing anything
     * other than an HttpNetworkError throws ClassCastException.
     */
    public static class Generator implements JacksonJsonGenerator {
        public final SimpleGenerators.StringGenerator mStringGenerator;

        public Generator() {
            mStringGenerator = SimpleGenerators.StringGenerator.INSTANCE;
        }

        @Override
        public void generate(final Object o, final JsonGenerator generator) throws IOException {
            final HttpNetworkError objectToSerialize = (HttpNetworkError) o;
            generator.writeStartObject();

            generator.writeFieldName("message");
            // The constructor ensures the message is never null here, so the key always gets a
            // string value.
            mStringGenerator.generate(objectToSerialize.message, generator);

            generator.writeEndObject();
        }
    }

    public static class Parser extends JacksonJsonParserBase<HttpNetworkError> {

        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public HttpNetworkError parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Ending the span in finally closes it even when parsing throws.
            final Object span = proxy.beginTrace("HttpNetworkError:Parse");
            try  {
                return parseInternal(jp);
            } finally {
                proxy.endTrace(span);
            }
        }

        @Override
        public HttpNetworkError parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object span = proxy.beginTrace("HttpNetworkError:ParseTree");
            try  {
                return parseInternal(tree);
            } finally {
                proxy.endTrace(span);
            }
        }

        private HttpNetworkError parseInternal(final JsonNode tree) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(tree, "HttpNetworkError");

            final Builder builder = new Builder();
            final Iterator<String> fieldNames = tree.fieldNames();
            while (fieldNames.hasNext()) {
            	final String fieldName = fieldNames.next();
            	final JsonNode subtree = tree.get(fieldName);
            	try {
	                switch (fieldName) {
		                case "message": {
		                    // A JSON null is stored as null rather than thrown, and the checks
		                    // before construction deal with it.
		                    builder.message = subtree.isNull() ? null : mStringParser.parse(subtree);
		                    break;
		                }

		                // Unknown keys are ignored, since the tree already holds their values and
		                // nothing needs skipping.
		                default: {
		                    break;
		                }
	                }
	            } catch (final JsonContractException e) {
	                // Logs the failure and keeps going; a message that fails to parse leaves
	                // builder.message at the null it started with.
	                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing HttpNetworkError so we may drop this from the response (if field was required). Will try to continue parsing.");
	            }
            }

            JsonParsingUtils.checkNotNull(builder.message, this, "message");
            // This Builder has no build method, so the constructor is called directly. For
            // example, {"message":"timeout","code":7} yields the message timeout and ignores code.
            return new HttpNetworkError(builder);
        }

        private HttpNetworkError parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // The parser must be positioned on the object's opening token.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (JsonValidator.isInsideObject(jp.nextToken())) {
                JsonToken token = jp.getCurrentToken();
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }

                final String fieldName = jp.getCurrentName();
                // Steps onto the value, so the null test and the string parser both see it.
                jp.nextToken();
                token = jp.getCurrentToken();
                try {
	                switch (fieldName) {
		                case "message": {
		                    builder.message = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(jp);
		                    break;
		                }

		                default: {
		                    // Consumes any nested object or array under an unknown key, so the
		                    // loop resumes at the next field name.
		                    jp.skipChildren();
		                    break;
		                }
	                }
	            } catch (final JsonContractException e) {
	                ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing HttpNetworkError so we may drop this from the response (if field was required). Will try to continue parsing.");
	            }
            }

            JsonParsingUtils.checkNotNull(builder.message, this, "message");

            return new HttpNetworkError(builder);
        }
    }

    public static class Builder {

        /**
         * Starts as null and must be set before an HttpNetworkError is constructed from this
         * builder.
         */
        public String message;
    }
}
