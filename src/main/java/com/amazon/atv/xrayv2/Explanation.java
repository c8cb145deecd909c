/*
 * Holds one explanation made of a source string and an item id, both required, and reads it from
 * JSON. The Parser reads either a streaming JsonParser or a JsonNode tree into a mutable Builder,
 * catching and logging contract failures one field at a time. It then checks source and itemId and
 * hands the Builder to the private constructor. The constructor rejects a null in either field
 * with a NullPointerException, so an Explanation never holds nulls. Both parse paths wrap their
 * work in a trace span on the ServiceTypesProxy singleton.
 */
package com.amazon.atv.xrayv2;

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

public class Explanation {

    public final String source;
    public final String itemId;

    /**
     * Preconditions.checkNotNull throws a NullPointerException with the given message, so a
     * Builder with source set but itemId null fails here even if the parser's own checks let it
     * through.
     */
    private Explanation(final Builder builder) {
        String s_source = builder.source;
        com.google.common.base.Preconditions.checkNotNull(s_source,"Unexpected null field: source");
        this.source = s_source;

        String s_itemId = builder.itemId;
        com.google.common.base.Preconditions.checkNotNull(s_itemId,"Unexpected null field: itemId");
        this.itemId = s_itemId;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof Explanation)) {
            return false;
        }

        final Explanation o = (Explanation)other;
        // Both fields are non-null after construction, so Objects.equal here amounts to plain
        // String equality.
        return Objects.equal(this.source, o.source)
            && Objects.equal(this.itemId, o.itemId);
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(
            new Object[]{
            source,
            itemId}
        );
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("source", source);
        helper.add("itemId", itemId);
        return helper.toString();
    }

    public static class Parser extends JacksonJsonParserBase<Explanation> {

        /**
         * A single string parser is reused for both fields on every call.
         */
        private final SimpleParsers.StringParser mStringParser;

        public Parser(final ObjectMapper om) {
            super(om);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        @Override
        public Explanation parse(final JsonParser xpp) throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The trace token is ended in the finally block whether parsing returns or throws.
            Object tk = st.beginTrace("Explanation:Parse");
            try {
                Explanation.Builder builder = new Explanation.Builder();

                // Parsing must start on START_OBJECT; the loop below then reads up to the end of
                // that object.
                JsonValidator.checkEqual(JsonToken.START_OBJECT, xpp.getCurrentToken(), xpp);
                while (true) {
                    // The loop stops once isInsideObject rejects the token, and it passes over
                    // tokens that are not field names.
                    final JsonToken curToken = xpp.nextToken();
                    if (!JsonValidator.isInsideObject(curToken)) {
                        break;
                    } else if (curToken != JsonToken.FIELD_NAME) {
                        continue;
                    }

                    final String name = xpp.getCurrentName();
                    // This steps onto the value, so both the null test and mStringParser see the
                    // value token.
                    xpp.nextToken();
                    final JsonToken token = xpp.getCurrentToken();

                    try {
                        switch(name) {
                            case "source":
                                // An explicit JSON null leaves the field null, which the checks
                                // after the loop then catch.
                                builder.source = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(xpp);
                                break;
                            case "itemId":
                                builder.itemId = token == JsonToken.VALUE_NULL ? null : mStringParser.parse(xpp);
                                break;
                            default:
                                // Unknown fields are skipped whole; for
                                // {"source":"a","extra":{"x":1},"itemId":"b"} the extra object is
                                // passed over and itemId is still read.
                                xpp.skipChildren();
                                continue;
                        }
                    } catch (JsonContractException jce) {
                        String err = name;
                        err = err + " failed to parse when parsing Explanation so we may drop this from the response (if field was required). Will try to continue parsing.";
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, err);
                    }
                }

                // These checks run after every field has been read, so the order of fields in the
                // JSON does not matter.
                JsonParsingUtils.checkNotNull(builder.source, this, "source");
                JsonParsingUtils.checkNotNull(builder.itemId, this, "itemId");
                return new Explanation(builder);
            } finally {
                st.endTrace(tk);
            }
        }

        @Override
        public Explanation parse(final JsonNode jsonNode) throws IOException, JsonContractException {
            ServiceTypesProxy st = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object tk = st.beginTrace("Explanation:ParseTree");
            try {
                // The tree path rejects a non-object node before touching any fields.
                JsonParsingUtils.throwIfNotObject(jsonNode, "Explanation");
                Explanation.Builder builder = new Explanation.Builder();

                for (final Iterator<String> itr = jsonNode.fieldNames(); itr.hasNext();) {
                    final String name = itr.next();
                    final JsonNode node = jsonNode.get(name);
                    try {
                        switch(name) {
                            case "source":
                                builder.source = node.isNull() ? null : mStringParser.parse(node);
                                break;
                            case "itemId":
                                builder.itemId = node.isNull() ? null : mStringParser.parse(node);
                                break;
                            // Unknown fields are ignored; the tree needs no skipping.
                            default:
                                break;
                        }
                    } catch (JsonContractException jce) {
                        String err = name;
                        err = err + " failed to parse when parsing Explanation " +
                                "so we may drop this from the response (if field was required). " +
                                "Will try to continue parsing.";
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, err);
                    }
                }

                JsonParsingUtils.checkNotNull(builder.source, this, "source");
                JsonParsingUtils.checkNotNull(builder.itemId, this, "itemId");
                // For {"source":"a"}, itemId stays null, and if the check above does not stop it,
                // this constructor throws a NullPointerException.
                return new Explanation(builder);
            } finally {
                st.endTrace(tk);
            }
        }
    }

    /**
     * The Parser fills this mutable holder; nothing is validated until the Explanation constructor
     * runs.
     */
    public static class Builder {
        public String source;
        public String itemId;
    }
}
