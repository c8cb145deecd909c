/*
 * Holds two optional strings, initToken and requestData, and builds them from JSON either by
 * streaming a Jackson JsonParser or by walking a JsonNode tree. Both paths fill an
 * EMPAction.Builder and pass it straight to the protected constructor, because the builder has no
 * build method. Neither field is required, so an empty object gives an action with both values
 * absent. Keys are matched on String.hashCode first and confirmed with equals. A failure in one
 * field is reported through ServiceTypesProxy and parsing continues.
 */
package com.amazon.atv.purchase;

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

public class EMPAction {
    public final Optional<String> initToken;
    public final Optional<String> requestData;

    /**
     * A null builder field becomes Optional.absent.
     */
    protected EMPAction(EMPAction.Builder builder) {
        this.initToken = Optional.fromNullable(builder.initToken);
        this.requestData = Optional.fromNullable(builder.requestData);
    }

    /**
     * Plain holder of public fields, read only by the EMPAction constructor.
     */
    public static class Builder {
        public String initToken;
        public String requestData;

        public Builder() {
        }

    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof EMPAction)) {
            return false;
        } else {
            EMPAction rhs = (EMPAction)other;
            // Equal only when both pairs of Optionals match; there is no superclass state to
            // compare.
            return !Objects.equal(this.initToken, rhs.initToken) ? false : !Objects.equal(this.requestData, rhs.requestData) ? false : true;
        }
    }

    public int hashCode() {
        // Hashes the same two fields that equals compares, in the same order.
        return Arrays.hashCode(new Object[] { this.initToken, this.requestData });
    }

    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("initToken", this.initToken);
        helper.add("requestData", this.requestData);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<EMPAction> {
        private final SimpleParsers.StringParser minitTokenParser;
        private final SimpleParsers.StringParser mrequestDataParser;

        /**
         * Both field parsers end up as the same StringParser.INSTANCE.
         */
        public Parser(ObjectMapper mapper) {
            super(mapper);
            this.minitTokenParser = SimpleParsers.StringParser.INSTANCE;
            this.mrequestDataParser = this.minitTokenParser;
        }

        private EMPAction parseInternal(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            EMPAction.Builder m = new EMPAction.Builder();
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while(JsonValidator.isInsideObject(parser.nextToken())) {
                if (parser.getCurrentToken() == JsonToken.FIELD_NAME) {
                    String elementKey = parser.getCurrentName();
                    parser.nextToken();
                    JsonToken elementState = parser.getCurrentToken();

                    try {
                        int fieldIndex = -1;
                        // The hash picks a candidate key and equals confirms it. A different key
                        // whose hash collides keeps fieldIndex at -1 and is skipped.
                        switch(elementKey.hashCode()) {
                        case -267972919:
                            if (elementKey.equals("initToken")) {
                                fieldIndex = 0;
                            }
                            break;
                        case 1149597401:
                            if (elementKey.equals("requestData")) {
                                fieldIndex = 1;
                            }
                        }

                        switch(fieldIndex) {
                        case 0:
                            // A JSON null stores null without calling the parser. A repeated key
                            // overwrites the earlier value.
                            m.initToken = elementState == JsonToken.VALUE_NULL ? null : this.minitTokenParser.parse(parser);
                            break;
                        case 1:
                            m.requestData = elementState == JsonToken.VALUE_NULL ? null : this.mrequestDataParser.parse(parser);
                            break;
                        default:
                            // Consumes the value of an unknown key, including any nested
                            // structure, so the loop resumes at the next field name.
                            parser.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        // Only the failed field is dropped; its builder value stays as it was
                        // before this key.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, elementKey + " failed to parse when parsing EMPAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // Built even if every key was missing or failed, since there is no required-field
            // check here.
            return new EMPAction(m);
        }

        private EMPAction parseInternal(JsonNode node) throws IOException, JsonContractException {
            JsonParsingUtils.throwIfNotObject(node, "EMPAction");
            EMPAction.Builder m = new EMPAction.Builder();
            Iterator<String> iterator = node.fieldNames();

            while(iterator.hasNext()) {
                String elementKey2 = iterator.next();
                JsonNode parserForTree = node.get(elementKey2);

                try {
                    int fieldIndex = -1;
                    switch(elementKey2.hashCode()) {
                    case -267972919:
                        if (elementKey2.equals("initToken")) {
                            fieldIndex = 0;
                        }
                        break;
                    case 1149597401:
                        if (elementKey2.equals("requestData")) {
                            fieldIndex = 1;
                        }
                    }

                    // With no default branch, unknown keys are ignored; the tree needs no
                    // skipping.
                    switch(fieldIndex) {
                    case 0:
                        m.initToken = parserForTree.isNull() ? null : this.minitTokenParser.parse(parserForTree);
                        break;
                    case 1:
                        m.requestData = parserForTree.isNull() ? null : this.mrequestDataParser.parse(parserForTree);
                    }
                } catch (JsonContractException e) {
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, elementKey2 + " failed to parse when parsing EMPAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            return new EMPAction(m);
        }

        public EMPAction parse(JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // endTrace runs in finally, so the trace closes even when parsing throws.
            Object traceScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("EMPAction:Parse");

            EMPAction result;
            try {
                result = this.parseInternal(parser);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceScope);
            }

            return result;
        }

        public EMPAction parse(JsonNode node) throws IOException, JsonContractException {
            Object traceScope = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("EMPAction:ParseTree");

            EMPAction result;
            try {
                result = this.parseInternal(node);
            } finally {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(traceScope);
            }

            return result;
        }
    }
}
