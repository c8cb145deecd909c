/*
 * Holds the result of a game-tab request, an optional X-Ray actions collection and an optional
 * polling action, as an immutable value, and reads that value from JSON. The nested Parser walks
 * either a Jackson tree or a streaming parser, passes each known field to its own sub-parser and
 * stores the results in a mutable Builder. Neither field is required: the private constructor
 * wraps each Builder value with Optional.fromNullable, so a missing, null or unparseable field
 * becomes Optional.absent() and not an error.
 */
package com.amazon.dv.xray.game.runtime.service.generated;

import com.amazon.atv.xrayv2.PollingAction;
import com.amazon.atv.xrayv2.XRayActionsCollection;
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class GetGameTabOutput {
    /**
     * Absent when the JSON had no xrayActions key, an explicit null, or a value that failed to
     * parse.
     */
    public final Optional<XRayActionsCollection> xrayActions;
    public final Optional<PollingAction> pollingAction;

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof GetGameTabOutput)) {
            return false;
        }
        final GetGameTabOutput that = (GetGameTabOutput)other;
        // Compares the Optional wrappers, so two outputs match only when each field is absent in
        // both or present in both with equal contents.
        return !(!Objects.equal(this.xrayActions, that.xrayActions) || !Objects
                .equal(this.pollingAction, that.pollingAction));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.xrayActions, this.pollingAction});
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("xrayActions", this.xrayActions);
        helper.add("pollingAction", this.pollingAction);
        return helper.toString();
    }

    /**
     * Both sub-parsers are created once per Parser from the shared ObjectMapper and reused for
     * each parse.
     */
    public static class Parser extends JacksonJsonParserBase<GetGameTabOutput>  {
        private final PollingAction.Parser mPollingActionParser;
        private final XRayActionsCollection.Parser mXRayActionsCollectionParser;

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper);
            mPollingActionParser = new PollingAction.Parser(objectMapper);
            mXRayActionsCollectionParser = new XRayActionsCollection.Parser(objectMapper);
        }

        private GetGameTabOutput parseInternal(final JsonNode node)
                throws IOException, JsonContractException {
            // Only a JSON object is accepted; an array or scalar is rejected before the Builder is
            // touched.
            JsonParsingUtils.throwIfNotObject(node, "GetGameTabOutput");
            final Builder builder = new Builder();
            for (final Iterator<String> fieldNames = node.fieldNames(); fieldNames.hasNext();) {
                final String fieldName = fieldNames.next();
                final JsonNode fieldValueNode = node.get(fieldName);
                try {
                    switch (fieldName) {
                        case "xrayActions":
                            // The null test comes first, so an explicit "xrayActions": null never
                            // reaches the collection parser.
                            builder.xrayActions = (fieldValueNode.isNull() ? null : mXRayActionsCollectionParser.parse(fieldValueNode));
                            break;
                        case "pollingAction":
                            builder.pollingAction = (fieldValueNode.isNull() ? null : mPollingActionParser.parse(fieldValueNode));
                            break;
                        default:
                    }
                } catch (JsonContractException e) {
                    // The failure is reported and the loop continues, and since no field here is
                    // required the result still builds: a bad pollingAction alongside valid
                    // xrayActions gives xrayActions present and pollingAction absent.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetGameTabOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // No null checks come before construction, so {} yields an output with both fields
            // absent.
            final GetGameTabOutput result = new GetGameTabOutput(builder);
            return result;
        }

        @Override
        public GetGameTabOutput parse(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // endTrace runs in finally and pairs with this beginTrace even when the parse throws.
            Object trace = proxy.beginTrace("GetGameTabOutput:Parse");
            try {
                return this.parseInternal(jp);
            } finally {
                proxy.endTrace(trace);
            }
        }

        @Override
        public GetGameTabOutput parse(final JsonNode node)
                throws IOException, JsonContractException {
            ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object trace = proxy.beginTrace("GetGameTabOutput:ParseTree");
            try {
                return this.parseInternal(node);
            } finally {
                proxy.endTrace(trace);
            }
        }

        private GetGameTabOutput parseInternal(final JsonParser jp)
                throws IOException, JsonParseException, JsonContractException {
            final Builder builder = new Builder();
            // Requires the parser to sit on START_OBJECT on entry; each loop step then reads the
            // next token until the object ends.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while(JsonValidator.isInsideObject(jp.nextToken())) {
                if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
                    final String fieldName = jp.getCurrentName();
                    // Advances onto the value so that the VALUE_NULL test and the sub-parser both
                    // see the value's first token.
                    jp.nextToken();
                    final JsonToken x = jp.getCurrentToken();
                    try {
                        switch (fieldName) {
                            case "xrayActions":
                                // A repeated key overwrites the earlier value; if the repeated
                                // value fails to parse, the earlier value stays.
                                builder.xrayActions = (x == JsonToken.VALUE_NULL ? null : this.mXRayActionsCollectionParser.parse(jp));
                                break;
                            case "pollingAction":
                                builder.pollingAction = (x == JsonToken.VALUE_NULL ? null : this.mPollingActionParser.parse(jp));
                                break;
                            default:
                                // Skips the full value of an unrecognised key, nested objects or
                                // arrays included, which keeps the stream aligned on field
                                // boundaries.
                                jp.skipChildren();
                        }
                    } catch (JsonContractException e) {
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing GetGameTabOutput so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }
            final GetGameTabOutput result = new GetGameTabOutput(builder);
            return result;
        }
    }

    private GetGameTabOutput(final Builder builder) {
        // Optional.fromNullable turns a null Builder field into Optional.absent() and any other
        // value into a present Optional.
        this.xrayActions = Optional.fromNullable(builder.xrayActions);
        this.pollingAction = Optional.fromNullable(builder.pollingAction);
    }

    /**
     * Mutable holder used only while parsing; null means the field was never set.
     */
    public static class Builder {
        public XRayActionsCollection xrayActions;
        public PollingAction pollingAction;
    }
}
