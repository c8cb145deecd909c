/*
 * Describes a restricted airing that failed, and reads it from JSON. The record holds a required
 * airing identifier, an optional nested PCSException and an optional error message. Parser
 * collects keys into a mutable Builder from either a streaming JsonParser or a JsonNode tree. It
 * hands the exception value to PCSException's own Parser and the strings to the shared
 * StringParser. The private constructor then wraps the optional values and rejects a null
 * identifier. Both public parse methods run inside a begin/end trace on the ServiceTypesProxy
 * singleton.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/** The failed restricted airing */
public class FailedRestrictedAiring {
    
    /** The exception */
    public final Optional<PCSException> exception;
    
    /** The airing identifier */
    @Nonnull
    public final String identifier;
    
    /** The error message */
    public final Optional<String> errorMessage;
    
    /**
     * Called only by Parser. The exception and errorMessage fields become Optional.absent() when
     * absent or JSON null, while a null identifier makes Preconditions throw NullPointerException
     * with the given message.
     */
    private FailedRestrictedAiring(final Builder builder) {
        this.exception = Optional.fromNullable(builder.exception);
        this.identifier = (String) Preconditions.checkNotNull(builder.identifier, "Unexpected null field: identifier");
        this.errorMessage = Optional.fromNullable(builder.errorMessage);
    }
    
    /**
     * Equality covers the nested exception too, through PCSException's own equals inside the
     * Optional. Two failures with the same identifier but different error messages are not equal.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof FailedRestrictedAiring)) {
            return false;
        } else {
            final FailedRestrictedAiring other = (FailedRestrictedAiring)obj;
            
            return Objects.equal(this.exception, other.exception) && 
                    Objects.equal(this.identifier, other.identifier) && 
                    Objects.equal(this.errorMessage, other.errorMessage);
        }
    }

    
    /**
     * Hashes exactly the fields equals compares, so equal instances always share a hash code.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.exception, this.identifier, this.errorMessage });
    }

    
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("exception", this.exception);
        toStringHelper.add("identifier", this.identifier);
        toStringHelper.add("errorMessage", this.errorMessage);
        return toStringHelper.toString();
    }
    
    /**
     * Reads one FailedRestrictedAiring object. It builds and keeps a nested PCSException parser,
     * so a single instance can be reused for many calls.
     */
    public static class Parser extends JacksonJsonParserBase<FailedRestrictedAiring> {
        
        private final PCSException.Parser mPCSExceptionParser;
        
        private final StringParser midentifierParser;
        
        private final StringParser merrorMessageStringParser;
        
        /**
         * The nested parser gets the same ObjectMapper, so the whole object is read with one
         * mapper configuration.
         */
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            this.mPCSExceptionParser = new PCSException.Parser(objectMapper);
            this.midentifierParser = StringParser.INSTANCE;
            // The error message reuses the identifier's parser instance, since both are plain
            // strings read by the same StringParser.INSTANCE.
            this.merrorMessageStringParser = this.midentifierParser;
        }

        /**
         * Streaming path. The parser must start on START_OBJECT. Each field name is followed by
         * stepping onto its value, which is dispatched by key; JSON null becomes a null builder
         * field, and an object value under exception is read in full by the PCSException parser.
         */
        @Nonnull
        private FailedRestrictedAiring parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final FailedRestrictedAiring.Builder builder = new FailedRestrictedAiring.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (JsonValidator.isInsideObject((token = parser.nextToken()))) {
                // Only field names start a dispatch. Values are consumed inside the switch, so
                // they are never seen here as separate entries.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = parser.getCurrentName();
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    final String s = name;
                    switch (s) {
                    case "exception": {
                        builder.exception = ((currentToken != JsonToken.VALUE_NULL) ? this.mPCSExceptionParser.parse(parser) : null);
                        break;
                    }
                    case "identifier": {
                        builder.identifier = ((currentToken != JsonToken.VALUE_NULL) ? this.midentifierParser.parse(parser) : null);
                        break;
                    }
                    case "errorMessage": {
                        builder.errorMessage = ((currentToken != JsonToken.VALUE_NULL) ? this.merrorMessageStringParser.parse(parser) : null);
                        break;
                    }
                    default: {
                        // An unknown key whose value is an object or array is skipped in one step,
                        // so the loop does not read its nested names as fields of this object.
                        parser.skipChildren();
                        break;
                    }
                    }
                }
                catch (final JsonContractException e) {
                    // A contract failure in one field is reported and parsing goes on. A bad
                    // optional field simply stays absent, while a bad identifier is caught by the
                    // check after the loop.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing FailedRestrictedAiring so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // identifier is the only required key; a missing, null or failed identifier is
            // rejected here before construction.
            JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
            return new FailedRestrictedAiring(builder);
        }

        
        @Override
        @Nonnull
        public FailedRestrictedAiring parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Closing the trace in finally keeps the begin/end pair balanced even when parsing
            // throws.
            final Object trace = proxy.beginTrace("FailedRestrictedAiring:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        @Override
        @Nonnull
        public FailedRestrictedAiring parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("FailedRestrictedAiring:ParseTree");
            try {
                return this.parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree path with the same key rules as the streaming path. Only the names present in the
         * node are visited, so a missing key leaves its builder field null, and unknown keys need
         * no skipping.
         */
        @Nonnull
        private FailedRestrictedAiring parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "FailedRestrictedAiring");
            final FailedRestrictedAiring.Builder builder = new FailedRestrictedAiring.Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                final JsonNode jsonNode = node.get(name);
                try {
                    final String s = name;
                    switch (s) {
                    case "exception": {
                        // The nested exception is parsed from its subtree by the same PCSException
                        // parser used for streaming input.
                        builder.exception = (jsonNode.isNull() ? null : this.mPCSExceptionParser.parse(jsonNode));
                        break;
                    }
                    case "identifier": {
                        builder.identifier = (jsonNode.isNull() ? null : this.midentifierParser.parse(jsonNode));
                        break;
                    }
                    case "errorMessage": {
                        builder.errorMessage = (jsonNode.isNull() ? null : this.merrorMessageStringParser.parse(jsonNode));
                        break;
                    }
                    }
                }
                catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing FailedRestrictedAiring so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Applies the same single required check as the streaming path.
            JsonParsingUtils.checkNotNull(builder.identifier, this, "identifier");
            return new FailedRestrictedAiring(builder);
        }
    }
    
    /**
     * Mutable holder that the parser fills key by key. All fields start null, and only identifier
     * must be non-null when the constructor runs.
     */
    public static class Builder {
        public PCSException exception;
        public String identifier;
        public String errorMessage;
    }
}
