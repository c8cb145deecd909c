/*
 * Models the reply to a presets request: an optional message, marketplace id, customer id and
 * success flag, plus a map from string keys to SubtitlePreset values. Parser builds it from JSON
 * by streaming tokens or by walking a tree node; both routes fill a mutable Builder and pass it to
 * the private constructor, which wraps each of the five fields in a Guava Optional. The preset map
 * is read by a MapParser assembled once per Parser instance from a string key parser and a
 * SubtitlePreset.Parser constructed with the same ObjectMapper. A field that breaks its contract
 * is reported to ServiceTypesProxy and left absent, while the rest of the reply still parses.
 */
package com.amazon.atvsubtitlepresets;

public class GetPresetsOutput {

    public static class Builder {

        public Builder() {
        }

        public java.lang.String message;

        public java.lang.String marketplaceId;

        /**
         * Holds the map exactly as subtitlePresetMapParser returns it; null when the key is
         * missing, null, or failed to parse.
         */
        public com.google.common.collect.ImmutableMap<java.lang.String, SubtitlePreset> presets;

        public java.lang.String customerId;

        /**
         * A boxed Boolean, so a missing flag can stay null rather than default to false.
         */
        public java.lang.Boolean succeeded;

    }

    public final com.google.common.base.Optional<java.lang.String> message;
    public final com.google.common.base.Optional<java.lang.String> marketplaceId;
    public final com.google.common.base.Optional<com.google.common.collect.ImmutableMap<java.lang.String, SubtitlePreset>> presets;
    public final com.google.common.base.Optional<java.lang.String> customerId;
    /**
     * Absent is distinct from false: a reply without a succeeded key gives Optional.absent(), not
     * Optional.of(false).
     */
    public final com.google.common.base.Optional<java.lang.Boolean> succeeded;

    /**
     * Wraps each builder field once; the built object keeps those references, so the presets map
     * it exposes is the same ImmutableMap the parser produced.
     */
    private GetPresetsOutput(final GetPresetsOutput.Builder builder) {
        message = com.google.common.base.Optional.fromNullable(builder.message);
        marketplaceId = com.google.common.base.Optional.fromNullable(builder.marketplaceId);
        presets = com.google.common.base.Optional.fromNullable(builder.presets);
        customerId = com.google.common.base.Optional.fromNullable(builder.customerId);
        succeeded = com.google.common.base.Optional.fromNullable(builder.succeeded);
    }

    @java.lang.Override
    public boolean equals(java.lang.Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GetPresetsOutput)) {
            return false;
        }

        final GetPresetsOutput o = (GetPresetsOutput) obj;
        // All five fields must match, including the whole preset map compared with its own equals.
        return com.google.common.base.Objects.equal(message, o.message) && com.google.common.base.Objects.equal(marketplaceId, o.marketplaceId) && com.google.common.base.Objects.equal(presets, o.presets) && com.google.common.base.Objects.equal(customerId, o.customerId) && com.google.common.base.Objects.equal(succeeded, o.succeeded);

    }

    @java.lang.Override
    public int hashCode() {
        // Hashes the same five fields in a fixed order, so equal outputs share a hash code.
        return java.util.Arrays.hashCode(new java.lang.Object[] {
                message, 
                marketplaceId, 
                presets, 
                customerId, 
                succeeded
        });

    }

    @java.lang.Override
    public java.lang.String toString() {
        // Prints every field, including the full preset map, so the output grows with the number
        // of presets.
        final com.google.common.base.MoreObjects.ToStringHelper sb = com.google.common.base.MoreObjects.toStringHelper(this);
        sb.add("message", message);
        sb.add("marketplaceId", marketplaceId);
        sb.add("presets", presets);
        sb.add("customerId", customerId);
        sb.add("succeeded", succeeded);
        return sb.toString();
    }

    /**
     * Parser implementation for a {@link GetPresetsOutput} 
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<GetPresetsOutput> {
        private final com.amazon.avod.util.json.SimpleParsers.StringParser messageParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser marketplaceIdParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        /**
         * Not a static singleton like the scalar parsers: it needs the ObjectMapper, so it is
         * built in the constructor.
         */
        private final com.amazon.avod.util.json.MapParser<java.lang.String, SubtitlePreset> subtitlePresetMapParser;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser customerIdParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
        private final com.amazon.avod.util.json.SimpleParsers.BooleanParser succeededParser = com.amazon.avod.util.json.SimpleParsers.BooleanParser.INSTANCE;

        /**
         * Construct the parser
         *
         * @param objectMapper the object mapper to use to parse
         */
        public Parser(final com.fasterxml.jackson.databind.ObjectMapper objectMapper) {
            super(objectMapper);

            // Keys go through the string parser and values through a new SubtitlePreset.Parser;
            // this MapParser is then reused by both parseInternal overloads.
            subtitlePresetMapParser = com.amazon.avod.util.json.MapParser.newParser(
                com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE,
                new SubtitlePreset.Parser(objectMapper)
            );
        }

        /**
         * Parse a {@link GetPresetsOutput} from JSON source
         *
         * @param parser     The parser to parse from
         * @return           GetPresetsOutput parsed from JSON
         * @throws java.io.IOException 
         * @throws com.fasterxml.jackson.core.JsonParseException 
         * @throws com.amazon.avod.util.json.JsonContractException 
         */
        @java.lang.Override
        public GetPresetsOutput parse(final com.fasterxml.jackson.core.JsonParser parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace brackets the whole streaming parse; endTrace in finally runs even if a
            // non-contract exception escapes.
            final java.lang.Object trace = proxy.beginTrace("GetPresetsOutput:Parse");
            try {
                return parseInternal(parser);
            } finally {
                proxy.endTrace(trace);
            }
        }

        /**
        * Parse a {@link GetPresetsOutput} from JSON source
        *
        * @param node        The json node to parse from, if not an object an exception is thrown
        * @return           GetPresetsOutput parsed from JSON
        * @throws java.io.IOException 
        * @throws com.amazon.avod.util.json.JsonContractException 
        */
        @java.lang.Override
        public GetPresetsOutput parse(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Same trace pattern with the ParseTree label, so streaming and tree parses can be
            // told apart.
            final java.lang.Object trace = proxy.beginTrace("GetPresetsOutput:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private GetPresetsOutput parseInternal(final com.fasterxml.jackson.core.JsonParser parser) throws java.io.IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final GetPresetsOutput.Builder builder = new GetPresetsOutput.Builder();

            com.fasterxml.jackson.core.JsonToken currentToken = parser.getCurrentToken();
            // Precondition: the current token must be START_OBJECT before parsing starts.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, currentToken, parser);

            currentToken = parser.nextToken();
            while (com.amazon.avod.util.json.JsonValidator.isInsideObject(currentToken)) {
                if (currentToken == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final java.lang.String fieldName = parser.getCurrentName();
                    // Advances onto the value, so each case below sees a value token rather than
                    // the field name.
                    parser.nextToken();
                    currentToken = parser.getCurrentToken();
                    try {
                    switch (fieldName) {
                        case "message":
                            builder.message = (currentToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? messageParser.parse(parser) : null);
                            break;
                        case "marketplaceId":
                            builder.marketplaceId = (currentToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? marketplaceIdParser.parse(parser) : null);
                            break;
                        case "presets":
                            // The whole presets value is handed to the map parser; a JSON null
                            // skips it and leaves presets absent.
                            builder.presets = (currentToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? subtitlePresetMapParser.parse(parser) : null);
                            break;
                        case "customerId":
                            builder.customerId = (currentToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? customerIdParser.parse(parser) : null);
                            break;
                        case "succeeded":
                            // Example: {"succeeded": null, "presets": {}} leaves succeeded null,
                            // hence absent, while presets gets whatever the map parser returns for
                            // an empty object.
                            builder.succeeded = (currentToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? succeededParser.parse(parser) : null);
                            break;
                        default:
                            // Any other key is skipped; for a nested object or array, skipChildren
                            // moves to its matching end, so its inner keys are not mistaken for
                            // top-level ones.
                            parser.skipChildren();
                    } 
                    } catch (final com.amazon.avod.util.json.JsonContractException e) {
                        // Report the bad field and keep parsing the rest
                        com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetPresetsOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }

                // Runs after every handled field, whether it was read, skipped or reported as
                // failed.
                currentToken = parser.nextToken();
            }

            return new GetPresetsOutput(builder);
        }

        private GetPresetsOutput parseInternal(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException, com.amazon.avod.util.json.JsonContractException {
            final GetPresetsOutput.Builder builder = new GetPresetsOutput.Builder();

            // Throws for a non-object node; this check sits outside the per-field try, so it is
            // not downgraded to a report.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node, "GetPresetsOutput");

            for (final java.util.Iterator<java.lang.String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                final java.lang.String fieldName = fieldNames.next();
                // The name comes from this node's own fieldNames, so get finds a value for it
                // here.
                final com.fasterxml.jackson.databind.JsonNode fieldNode = node.get(fieldName);
                try {
                switch (fieldName) {
                        case "message":
                        builder.message = (fieldNode.isNull() ? null : messageParser.parse(fieldNode));
                        break;
                        case "marketplaceId":
                        builder.marketplaceId = (fieldNode.isNull() ? null : marketplaceIdParser.parse(fieldNode));
                        break;
                        case "presets":
                        // Tree values go through the same map parser as the streaming path, via
                        // its JsonNode overload.
                        builder.presets = (fieldNode.isNull() ? null : subtitlePresetMapParser.parse(fieldNode));
                        break;
                        case "customerId":
                        builder.customerId = (fieldNode.isNull() ? null : customerIdParser.parse(fieldNode));
                        break;
                        case "succeeded":
                        // isNull() marks an explicit JSON null; the flag then stays null and comes
                        // out absent.
                        builder.succeeded = (fieldNode.isNull() ? null : succeededParser.parse(fieldNode));
                        break;
                    default:
                        // Unknown keys are ignored without reading their values.
                        break;
                }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // Report the bad field and keep parsing the rest
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetPresetsOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Fields whose parsing raised JsonContractException stay null here, so the built
            // output lacks them but holds every field that did parse.
            return new GetPresetsOutput(builder);
        }
    }
}
