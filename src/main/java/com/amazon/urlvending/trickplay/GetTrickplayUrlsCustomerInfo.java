/*
 * Holds three optional strings, ip, geoToken and identityContext, as an immutable value built from
 * JSON. Its Parser reads either a streaming JsonParser or a JsonNode tree, fills a Builder by key,
 * and passes it to the private constructor. The constructor wraps each field with
 * Optional.fromNullable, so a missing, null or unparseable key ends up absent. Each parse call is
 * wrapped in a trace begun and ended on the ServiceTypesProxy singleton. A JsonContractException
 * on one field is reported there without stopping the rest.
 */
package com.amazon.urlvending.trickplay;

public class GetTrickplayUrlsCustomerInfo {
    public final com.google.common.base.Optional<java.lang.String> ip;

    public final com.google.common.base.Optional<java.lang.String> geoToken;

    public final com.google.common.base.Optional<java.lang.String> identityContext;

    /**
     * Each Builder field is read once, and null becomes Optional.absent().
     */
    private GetTrickplayUrlsCustomerInfo(final Builder builder) {
        this.ip = com.google.common.base.Optional.fromNullable(builder.ip);
        this.geoToken = com.google.common.base.Optional.fromNullable(builder.geoToken);
        this.identityContext = com.google.common.base.Optional.fromNullable(builder.identityContext);
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof GetTrickplayUrlsCustomerInfo)) {
            return false;
        } else {
            final GetTrickplayUrlsCustomerInfo otherGetTrickplayUrlsCustomerInfo = (GetTrickplayUrlsCustomerInfo) other;
            // Absent matches absent, so two objects parsed from JSON lacking the same keys are
            // equal. Keep this field list in step with hashCode and toString.
            return (com.google.common.base.Objects.equal(ip,
                    otherGetTrickplayUrlsCustomerInfo.ip)
                    && com.google.common.base.Objects.equal(geoToken,
                    otherGetTrickplayUrlsCustomerInfo.geoToken)
                    && com.google.common.base.Objects.equal(identityContext,
                    otherGetTrickplayUrlsCustomerInfo.identityContext));
        }
    }

    @java.lang.Override
    public int hashCode() {
        // Hashes the same three Optionals that equals compares, so equal objects share a hash
        // code.
        return java.util.Arrays.hashCode(new java.lang.Object[] {
                ip,
                geoToken,
                identityContext });
    }

    @java.lang.Override
    public java.lang.String toString() {
        // The output includes the ip, geoToken and identityContext values as given, each shown as
        // Optional.of(...) or as Optional.absent() when missing.
        final com.google.common.base.MoreObjects.ToStringHelper stringHelper = com.google.common.base.MoreObjects.toStringHelper(this);
        stringHelper.add("ip", ip);
        stringHelper.add("geoToken", geoToken);
        stringHelper.add("identityContext", identityContext);
        return stringHelper.toString();
    }

    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<GetTrickplayUrlsCustomerInfo> {
        public Parser(final com.fasterxml.jackson.databind.ObjectMapper mapper) {
            super(mapper);
            // Both fields hold the same StringParser instance, so ip is parsed exactly like the
            // other two strings.
            mIpAddressParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
            mStringParser = mIpAddressParser;
        }

        private final com.amazon.avod.util.json.SimpleParsers.StringParser mIpAddressParser;

        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

        @java.lang.Override
        public GetTrickplayUrlsCustomerInfo parse(final com.fasterxml.jackson.core.JsonParser p) throws java.io.IOException,
                com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace is ended in the finally block, so it closes even when parseInternal
            // throws.
            final java.lang.Object traceToken = proxy.beginTrace("GetTrickplayUrlsCustomerInfo:Parse");
            try {
                return parseInternal(p);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private GetTrickplayUrlsCustomerInfo parseInternal(final com.fasterxml.jackson.core.JsonParser p) throws java.io.IOException,
                com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final GetTrickplayUrlsCustomerInfo.Builder builder = new GetTrickplayUrlsCustomerInfo.Builder();
            // The parser must already be on this object's START_OBJECT token before the member
            // loop starts.
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, p.getCurrentToken(), p);
            while (true) {
                final com.fasterxml.jackson.core.JsonToken token = p.nextToken();
                // Any token outside the object ends the loop, and keys never seen stay null in the
                // builder.
                if (!com.amazon.avod.util.json.JsonValidator.isInsideObject(token)) {
                    return new GetTrickplayUrlsCustomerInfo(builder);
                }
                if (token == com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    final java.lang.String currentFieldName = p.getCurrentName();
                    // Steps from the field name onto its value, so fieldToken can be checked for
                    // JSON null before a parser runs.
                    p.nextToken();
                    final com.fasterxml.jackson.core.JsonToken fieldToken = p.getCurrentToken();
                    try {
                        // Example: {"ip":"x","geoToken":null,"other":[1,2]} gives ip
                        // Optional.of("x"), leaves geoToken and identityContext absent, and skips
                        // other. A repeated key keeps its last value.
                        switch (currentFieldName) {
                            case "ip":
                                builder.ip = (fieldToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? mIpAddressParser.parse(p) : null;
                                break;

                            case "geoToken":
                                builder.geoToken = (fieldToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? mStringParser.parse(p) : null;
                                break;

                            case "identityContext":
                                builder.identityContext = (fieldToken != com.fasterxml.jackson.core.JsonToken.VALUE_NULL) ? mStringParser.parse(p) : null;
                                break;

                            default:
                                // skipChildren moves past a nested object or array value, so the
                                // next nextToken reaches the following field name; a scalar value
                                // needs no skipping.
                                p.skipChildren();
                                break;
                        }
                    } catch (final com.amazon.avod.util.json.JsonContractException ex) {
                        com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentFieldName + " failed to parse when parsing GetTrickplayUrlsCustomerInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }

        @java.lang.Override
        public GetTrickplayUrlsCustomerInfo parse(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException,
                com.amazon.avod.util.json.JsonContractException {
            final com.amazon.avod.servicetypes.ServiceTypesProxy proxy = com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE;
            final java.lang.Object traceToken = proxy.beginTrace("GetTrickplayUrlsCustomerInfo:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                proxy.endTrace(traceToken);
            }
        }

        private GetTrickplayUrlsCustomerInfo parseInternal(final com.fasterxml.jackson.databind.JsonNode node) throws java.io.IOException,
                com.amazon.avod.util.json.JsonContractException {
            // A non-object node is rejected before any field is read.
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(node, "GetTrickplayUrlsCustomerInfo");
            final GetTrickplayUrlsCustomerInfo.Builder builder = new GetTrickplayUrlsCustomerInfo.Builder();
            final java.util.Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext()) {
                final java.lang.String currentFieldName = iterator.next();
                // A JSON null comes back as a node whose isNull() is true, which the checks below
                // turn into an absent field.
                final com.fasterxml.jackson.databind.JsonNode fieldNode = node.get(currentFieldName);
                try {
                    switch (currentFieldName) {
                        case "ip":
                            builder.ip = (!fieldNode.isNull()) ? mIpAddressParser.parse(fieldNode) : null;
                            break;

                        case "geoToken":
                            builder.geoToken = (!fieldNode.isNull()) ? mStringParser.parse(fieldNode) : null;
                            break;

                        case "identityContext":
                            builder.identityContext = (!fieldNode.isNull()) ? mStringParser.parse(fieldNode) : null;
                            break;

                        // Unknown keys are simply ignored, because values are looked up by name
                        // rather than read in sequence.
                        default:
                            break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException ex) {
                    com.amazon.avod.servicetypes.ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, currentFieldName + " failed to parse when parsing GetTrickplayUrlsCustomerInfo so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new GetTrickplayUrlsCustomerInfo(builder);
        }
    }

    /**
     * Mutable holder with no validation that the Parser fills before the private constructor
     * copies it.
     */
    public static class Builder {
        public java.lang.String ip;

        public java.lang.String geoToken;

        public java.lang.String identityContext;
    }
}
