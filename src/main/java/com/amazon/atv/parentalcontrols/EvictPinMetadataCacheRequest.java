/*
 * Holds one entry to evict from the pin metadata cache and reads it from JSON. The entry has an
 * optional identity context and a required customer id and eviction time, all strings. Parser
 * fills a mutable Builder one key at a time, from either a streaming JsonParser or a JsonNode
 * tree. It then passes the Builder to the private constructor, which wraps the optional value and
 * rejects null required values. Both public parse methods run inside a begin/end trace on the
 * shared ServiceTypesProxy singleton. Instances never change after construction and compare by
 * value over all three fields.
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

/** An entry to remove from the pin metadata cache */
public class EvictPinMetadataCacheRequest {
    
    /** The identity context */
    public final Optional<String> identityContext;
    
    /** The owning customer */
    @Nonnull
    public final String customerId;
    
    /** The time that the eviction event occurred */
    @Nonnull
    public final String timeOfEviction;
    
    /**
     * Only the nested Parser calls this. Required fields are checked twice: first by the parser
     * through JsonParsingUtils, then here by Guava's Preconditions, which throws
     * NullPointerException with the given message if a value is still null.
     */
    private EvictPinMetadataCacheRequest(final Builder builder) {
        // A missing or JSON-null identityContext arrives here as null and becomes
        // Optional.absent(), so readers test isPresent() rather than comparing with null.
        this.identityContext = Optional.fromNullable(builder.identityContext);
        this.customerId = (String) Preconditions.checkNotNull(builder.customerId, "Unexpected null field: customerId");
        this.timeOfEviction = (String) Preconditions.checkNotNull(builder.timeOfEviction, "Unexpected null field: timeOfEviction");
    }
    
    /**
     * Two requests are equal only when all three fields match. Optional fields compare by presence
     * and content, so two requests that both lack identityContext and share customerId "c1" and
     * the same timeOfEviction are equal.
     */
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof EvictPinMetadataCacheRequest)) {
            return false;
        } else {
            final EvictPinMetadataCacheRequest other = (EvictPinMetadataCacheRequest)obj;
            
            return Objects.equal(this.identityContext, other.identityContext) && 
                    Objects.equal(this.customerId, other.customerId) && 
                    Objects.equal(this.timeOfEviction, other.timeOfEviction);
        }
    }

    
    /**
     * Hashes the same three fields that equals compares, in a fixed order, so equal requests
     * always get equal hash codes, as hash-based collections require.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[] { this.identityContext, this.customerId, this.timeOfEviction });
    }

    
    /**
     * Optional fields print in Optional's own form, for example Optional.absent(), rather than as
     * null.
     */
    public String toString() {
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("identityContext", this.identityContext);
        toStringHelper.add("customerId", this.customerId);
        toStringHelper.add("timeOfEviction", this.timeOfEviction);
        return toStringHelper.toString();
    }
    
    /**
     * Turns a JSON object into a request. The fields it declares are final and set once, so one
     * Parser can serve many parse calls.
     */
    public static class Parser extends JacksonJsonParserBase<EvictPinMetadataCacheRequest> {
        /**
         * All three field parsers are the same StringParser.INSTANCE. The separate names only tie
         * each one to its JSON key.
         */
        private final StringParser midentityContextParser = StringParser.INSTANCE;
        
        private final StringParser mcustomerIdParser = StringParser.INSTANCE;
        
        private final StringParser mbasicStringParser = StringParser.INSTANCE;
        
        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
        }

        /**
         * Streaming path. It first checks that the parser sits on START_OBJECT, then loops while
         * JsonValidator.isInsideObject accepts the next token. For each field name it steps onto
         * the value and dispatches by key: a JSON null stores null, and any other value goes to
         * the StringParser. If a key repeats, the later value overwrites the earlier one in the
         * builder.
         */
        @Nonnull
        private EvictPinMetadataCacheRequest parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final EvictPinMetadataCacheRequest.Builder builder = new EvictPinMetadataCacheRequest.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            JsonToken token;
            while (JsonValidator.isInsideObject((token = parser.nextToken()))) {
                // Non-name tokens are passed over. Each value is consumed inside the switch, so
                // the next read lands on the following field name or on the end of the object.
                if (token != JsonToken.FIELD_NAME) {
                    continue;
                }
                final String name = parser.getCurrentName();
                // Moves from the field name onto its value; every case below reads this value
                // token.
                parser.nextToken();
                final JsonToken currentToken = parser.getCurrentToken();
                try {
                    final String s = name;
                    switch (s) {
                    case "identityContext": {
                        builder.identityContext = ((currentToken != JsonToken.VALUE_NULL) ? this.midentityContextParser.parse(parser) : null);
                        break;
                    }
                    case "customerId": {
                        builder.customerId = ((currentToken != JsonToken.VALUE_NULL) ? this.mcustomerIdParser.parse(parser) : null);
                        break;
                    }
                    case "timeOfEviction": {
                        builder.timeOfEviction = ((currentToken != JsonToken.VALUE_NULL) ? this.mbasicStringParser.parse(parser) : null);
                        break;
                    }
                    default: {
                        // Unknown keys are ignored. skipChildren jumps past a nested object or
                        // array value so its inner tokens are not read as fields of this object;
                        // for a scalar value it does nothing.
                        parser.skipChildren();
                        break;
                    }
                    }
                }
                catch (final JsonContractException e) {
                    // A field that breaks the JSON contract is reported to the proxy and the loop
                    // continues. The builder field keeps its previous value, which is null if the
                    // key had not been seen before.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing EvictPinMetadataCacheRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Rejects required fields that were missing, JSON null, or failed to parse, before the
            // constructor runs its own checks.
            JsonParsingUtils.checkNotNull(builder.customerId, this, "customerId");
            JsonParsingUtils.checkNotNull(builder.timeOfEviction, this, "timeOfEviction");
            return new EvictPinMetadataCacheRequest(builder);
        }

        
        @Override
        @Nonnull
        public EvictPinMetadataCacheRequest parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // The trace opens before parsing and closes in finally, so it ends even when parsing
            // throws.
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = proxy.beginTrace("EvictPinMetadataCacheRequest:Parse");
            try {
                return this.parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }
        
        @Override
        @Nonnull
        public EvictPinMetadataCacheRequest parse(final JsonNode tree) throws IOException, JsonContractException {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a separate trace name so tree parses can be told apart from streaming parses.
            final Object trace = proxy.beginTrace("EvictPinMetadataCacheRequest:ParseTree");
            try {
                return this.parseInternal(tree);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
         * Tree path. The node must be an object, and only the names present in it are visited. No
         * default case is needed, because keys that are not read are simply left in the tree.
         */
        @Nonnull
        private EvictPinMetadataCacheRequest parseInternal(final JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "EvictPinMetadataCacheRequest");
            final EvictPinMetadataCacheRequest.Builder builder = new EvictPinMetadataCacheRequest.Builder();
            final Iterator<String> fieldNames = node.fieldNames();
            while (fieldNames.hasNext()) {
                final String name = fieldNames.next();
                final JsonNode jsonNode = node.get(name);
                try {
                    final String s = name;
                    switch (s) {
                    case "identityContext": {
                        // isNull is true only for an explicit JSON null. A missing key is never
                        // visited and leaves the builder field null.
                        builder.identityContext = (jsonNode.isNull() ? null : this.midentityContextParser.parse(jsonNode));
                        break;
                    }
                    case "customerId": {
                        builder.customerId = (jsonNode.isNull() ? null : this.mcustomerIdParser.parse(jsonNode));
                        break;
                    }
                    case "timeOfEviction": {
                        builder.timeOfEviction = (jsonNode.isNull() ? null : this.mbasicStringParser.parse(jsonNode));
                        break;
                    }
                    }
                }
                catch (final JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, name + " failed to parse when parsing EvictPinMetadataCacheRequest so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Applies the same required-field rule as the streaming path.
            JsonParsingUtils.checkNotNull(builder.customerId, this, "customerId");
            JsonParsingUtils.checkNotNull(builder.timeOfEviction, this, "timeOfEviction");
            return new EvictPinMetadataCacheRequest(builder);
        }
    }
    
    /**
     * Mutable holder that the parser fills. Each field stays null until a key with a non-null
     * value parses; the constructor decides which nulls are allowed.
     */
    public static class Builder {
        /**
         * identityContext may stay null, but customerId and timeOfEviction must be set before
         * construction.
         */
        public String identityContext;
        public String customerId;
        public String timeOfEviction;
    }
}
