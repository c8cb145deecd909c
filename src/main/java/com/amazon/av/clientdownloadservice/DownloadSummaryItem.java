/*
 * Reads a JSON object holding a title id, a device id, name and type id, and a client entitlement
 * into an immutable value whose five public fields are Guava Optionals. Parser has two entry
 * points, one for a Jackson token stream and one for a JsonNode tree, and each wraps a private
 * parseInternal in a ServiceTypesProxy trace. Both paths fill a mutable Builder that the private
 * constructor turns into Optionals. A field whose value breaks its contract is reported through
 * ServiceTypesProxy and left unset, and parsing goes on with the remaining fields instead of
 * failing the whole object.
 */
package com.amazon.av.clientdownloadservice;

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
import java.util.Iterator;

public class DownloadSummaryItem {
    /**
     * Each Optional is absent when its key was missing, held JSON null or failed to parse; the
     * fields themselves are never null because the constructor wraps every builder slot.
     */
    public final Optional<String> deviceId;
    public final Optional<String> deviceName;
    public final Optional<String> deviceTypeId;
    public final Optional<ClientEntitlement> entitlement;
    public final Optional<String> titleId;

    /**
     * Staging area filled field by field during parsing; a null slot means absent.
     */
    public static class Builder {
        public String deviceId;
        public String deviceName;
        public String deviceTypeId;
        public ClientEntitlement entitlement;
        public String titleId;
    }

    public static class Parser extends JacksonJsonParserBase<DownloadSummaryItem> {
        /**
         * Receives the same ObjectMapper as this parser, so nested entitlement objects are parsed
         * through the same mapper.
         */
        private final ClientEntitlement.Parser mClientEntitlementParser;
        private final SimpleParsers.StringParser stringParser;

        public Parser(ObjectMapper mapper) {
            super(mapper);
            mClientEntitlementParser = new ClientEntitlement.Parser(mapper);
            stringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Tree path: iterates the field names that are present, so key order does not matter, and
         * unknown names need no skipping because the whole subtree is already in memory. A root
         * that is not an object is rejected by throwIfNotObject before any field is read.
         */
        private DownloadSummaryItem parseInternal(JsonNode parseRoot) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(parseRoot, "DownloadSummaryItem");
            Builder builder = new Builder();
            Iterator<String> fieldNames = parseRoot.fieldNames();
            while (fieldNames.hasNext()) {
                String jsClassName = fieldNames.next();
                JsonNode jsClassNameNode = parseRoot.get(jsClassName);
                // Declared inside the loop so each field starts from null; a JSON null value
                // therefore stores null, which later becomes an absent Optional.
                String value = null;
                try {
                    ClientEntitlement clientEntitlement = null;
                    switch (jsClassName) {
                        case "titleId":
                            if (!jsClassNameNode.isNull()) {
                                value = this.stringParser.parse(jsClassNameNode);
                            }
                            builder.titleId = value;
                            break;
                        case "deviceTypeId":
                            if (!jsClassNameNode.isNull()) {
                                value = this.stringParser.parse(jsClassNameNode);
                            }
                            builder.deviceTypeId = value;
                            break;
                        case "entitlement":
                            if (!jsClassNameNode.isNull()) {
                                clientEntitlement = this.mClientEntitlementParser.parse(jsClassNameNode);
                            }
                            builder.entitlement = clientEntitlement;
                            break;
                        case "deviceId":
                            if (!jsClassNameNode.isNull()) {
                                value = this.stringParser.parse(jsClassNameNode);
                            }
                            builder.deviceId = value;
                            break;
                        case "deviceName":
                            if (!jsClassNameNode.isNull()) {
                                value = this.stringParser.parse(jsClassNameNode);
                            }
                            builder.deviceName = value;
                            break;
                        default:
                            break;
                    }
                } catch (JsonContractException contractException) {
                    // The builder assignment comes after the parse call, so a contract failure
                    // leaves only this field unset; the loop then continues with the next name.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(contractException, jsClassName
                            + " failed to parse when parsing DownloadSummaryItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            return new DownloadSummaryItem(builder);
        }

        @Override
        public DownloadSummaryItem parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally, so the trace is closed whether parseInternal returns or
            // throws; the label separates this streaming path from the ParseTree one.
            Object beginTrace = serviceTypesProxy.beginTrace("DownloadSummaryItem:Parse");
            try {
                DownloadSummaryItem parseInternal = parseInternal(jp);
                return parseInternal;
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        @Override
        public DownloadSummaryItem parse(JsonNode parseRoot) throws IOException, JsonContractException {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object beginTrace = serviceTypesProxy.beginTrace("DownloadSummaryItem:ParseTree");
            try {
                DownloadSummaryItem parseInternal = parseInternal(parseRoot);
                return parseInternal;
            } finally {
                serviceTypesProxy.endTrace(beginTrace);
            }
        }

        /**
         * Streaming path: the parser must sit on the object's START_OBJECT token, which checkEqual
         * enforces. Each pass advances to a FIELD_NAME, steps onto its value and dispatches on the
         * name; the method returns once isInsideObject is false for the next token.
         */
        private DownloadSummaryItem parseInternal(JsonParser jp) throws IOException, JsonParseException, JsonContractException {
            Builder builder = new Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (true) {
                JsonToken nextToken = jp.nextToken();
                if (!JsonValidator.isInsideObject(nextToken)) {
                    return new DownloadSummaryItem(builder);
                }
                if (nextToken == JsonToken.FIELD_NAME) {
                    String currentName = jp.getCurrentName();
                    // Moves onto the value so the null check and the field parsers see the value
                    // token rather than the name.
                    jp.nextToken();
                    JsonToken currentToken = jp.getCurrentToken();
                    try {
                        String value = null;
                        ClientEntitlement clientEntitlement = null;
                        // With duplicate keys the last occurrence decides:
                        // {"titleId":"a","titleId":null} leaves titleId absent, while a second
                        // titleId that fails its contract leaves "a" in place because its
                        // assignment is never reached.
                        switch (currentName) {
                            case "titleId":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    value = this.stringParser.parse(jp);
                                }
                                builder.titleId = value;
                                break;
                            case "deviceTypeId":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    value = this.stringParser.parse(jp);
                                }
                                builder.deviceTypeId = value;
                                break;
                            case "entitlement":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    clientEntitlement = this.mClientEntitlementParser.parse(jp);
                                }
                                builder.entitlement = clientEntitlement;
                                break;
                            case "deviceId":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    value = this.stringParser.parse(jp);
                                }
                                builder.deviceId = value;
                                break;
                            case "deviceName":
                                if (currentToken != JsonToken.VALUE_NULL) {
                                    value = this.stringParser.parse(jp);
                                }
                                builder.deviceName = value;
                                break;
                            default:
                                // An unknown field may hold an object or array; skipChildren moves
                                // past its nested tokens so they are not read as fields of this
                                // object, and for a scalar it does nothing.
                                jp.skipChildren();
                                break;
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, currentName
                                + " failed to parse when parsing DownloadSummaryItem so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
        }
    }

    /**
     * Optional.fromNullable turns each null builder slot into an absent Optional.
     */
    private DownloadSummaryItem(Builder builder) {
        this.titleId = Optional.fromNullable(builder.titleId);
        this.deviceTypeId = Optional.fromNullable(builder.deviceTypeId);
        this.entitlement = Optional.fromNullable(builder.entitlement);
        this.deviceId = Optional.fromNullable(builder.deviceId);
        this.deviceName = Optional.fromNullable(builder.deviceName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof DownloadSummaryItem) {
            DownloadSummaryItem downloadSummaryItem = (DownloadSummaryItem) obj;
            // Guava Optionals are equal when both are absent or both hold equal contents, so
            // entitlement comparison falls to ClientEntitlement's own equals.
            if (Objects.equal(this.titleId, downloadSummaryItem.titleId) && Objects.equal(this.deviceTypeId, downloadSummaryItem.deviceTypeId) && Objects.equal(this.entitlement, downloadSummaryItem.entitlement) && Objects.equal(this.deviceId, downloadSummaryItem.deviceId) && Objects.equal(this.deviceName, downloadSummaryItem.deviceName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal items get equal hash codes.
        return Arrays.hashCode(new Object[]{this.titleId, this.deviceTypeId, this.entitlement, this.deviceId, this.deviceName});
    }

    @Override
    public String toString() {
        // Fields are printed as their Optionals, so a missing value shows as Optional.absent()
        // rather than null.
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("titleId", this.titleId);
        stringHelper.add("deviceTypeId", this.deviceTypeId);
        stringHelper.add("entitlement", this.entitlement);
        stringHelper.add("deviceId", this.deviceId);
        stringHelper.add("deviceName", this.deviceName);
        return stringHelper.toString();
    }
}
