/*
 * A DrmPolicy subtype that carries no data of its own, with a JSON parser that only checks the
 * input is an object before building it. Both parse paths run inside a begin/end trace. The
 * streaming path also consumes the object's contents, so the caller's JsonParser ends on the
 * object's closing token. Equality and hashing add only a type check and pass everything else to
 * DrmPolicy.
 */
package com.amazon.atv.playbackauthority.service.model;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Arrays;

public class WidevineWebSdOnly extends DrmPolicy {
    /**
     * Nothing is read from the builder; Java implicitly runs DrmPolicy's no-argument constructor.
     */
    public WidevineWebSdOnly(final WidevineWebSdOnly.Builder builder) {
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof WidevineWebSdOnly)) {
            return false;
        }
        final WidevineWebSdOnly other = (WidevineWebSdOnly) o;
        // Beyond the instanceof check above, equality is whatever DrmPolicy.equals decides.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Wrapping super.hashCode() in a one-element array changes the number but keeps it
        // consistent with equals, as long as DrmPolicy's own hashCode agrees with its equals.
        return Arrays.hashCode(new Object[]{super.hashCode()});
    }

    @Override
    public String toString() {
        // Prints only the class name, since the class has no fields to list.
        return MoreObjects.toStringHelper(this).toString();
    }

    public static class Parser extends JacksonJsonParserBase<WidevineWebSdOnly> {



        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        /**
         * When given a JSON tree (from readTree), parses tree into domain object
         **/
        @Override
        public WidevineWebSdOnly parse(final JsonNode root) throws IOException, JsonContractException {
            final Object trainingAPIRoot = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("WidevineWebSdOnly:ParseTree");
            try {
                return parseInternal(root);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trainingAPIRoot);
            }
        }

        private WidevineWebSdOnly parseInternal(final JsonNode root) throws IOException, JsonContractException {
            // Only the object check matters; any fields inside the tree are ignored.
            JsonParsingUtils.throwIfNotObject(root, "WidevineWebSdOnly");
            final WidevineWebSdOnly.Builder builder = new WidevineWebSdOnly.Builder();
            return new WidevineWebSdOnly(builder);
        }

        /**
         * When given a Parser directly, parses tree into domain object
         **/
        @Override
        public WidevineWebSdOnly parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            final Object trainingAPIRoot = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("WidevineWebSdOnly:Parse");
            try {
                return parseInternal(jp);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(trainingAPIRoot);
            }
        }

        private WidevineWebSdOnly parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            // The current token must start a JSON object; its contents are consumed but not read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            // skipChildren moves the parser to the matching END_OBJECT, so the caller resumes
            // after this object rather than inside it.
            jp.skipChildren();
            final WidevineWebSdOnly.Builder builder = new WidevineWebSdOnly.Builder();
            return new WidevineWebSdOnly(builder);
        }
    }

    /**
     * Adds no fields to DrmPolicy.Builder; the parsers hand it to the constructor empty.
     */
    public static class Builder extends DrmPolicy.Builder {
    }
}
