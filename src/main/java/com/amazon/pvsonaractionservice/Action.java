/*
 * Represents a network action that may hold any combination of an HTTP request, a traceroute and a
 * ping, each kept as an Optional, and parses it from JSON. Parser builds one sub-parser per action
 * kind from a shared ObjectMapper. It offers a streaming route (JsonParser) and a tree route
 * (JsonNode); both fill an Action.Builder field by field and then call build(). Each public parse
 * wraps its internal parse in a begin/end trace pair. A JSON null and an absent key both leave the
 * builder field null, which the constructor turns into an absent Optional.
 */
package com.amazon.pvsonaractionservice;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.android.tools.r8.GeneratedOutlineSupport;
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

public class Action
{
    /**
     * Each is absent unless the builder field was set to a non-null value; none, one or several
     * may be present.
     */
    public final Optional<HttpAction> http;
    public final Optional<TracerouteAction> traceroute;
    public final Optional<PingAction> ping;

    /**
     * Private, so instances come only from Builder.build(). fromNullable maps a null builder field
     * to absent.
     */
    private Action(final Builder builder)
    {
        this.http = Optional.fromNullable(builder.http);
        this.traceroute = Optional.fromNullable(builder.traceroute);
        this.ping = Optional.fromNullable(builder.ping);
    }

    /**
     * Compares this {@link Action} to another for equality.
     */
    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof Action)) {
            return false;
        }

        final Action obj = (Action) other;

        // Optional equality compares presence and contents, so two Actions with all three absent
        // are equal.
        return Objects.equal(this.http, obj.http) &&
                Objects.equal(this.traceroute, obj.traceroute) &&
                Objects.equal(this.ping, obj.ping);
    }

    @Override
    public int hashCode()
    {
        // Hashes the three Optionals in the same order that equals checks them, keeping hash and
        // equality consistent.
        return Arrays.hashCode(new Object[]{http, traceroute, ping});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("http", this.http);
        helper.add("traceroute", this.traceroute);
        helper.add("ping", this.ping);
        return helper.toString();
    }

    /**
     * Mutable staging area: fields may be set in any order, and each call to build() copies their
     * current values into a new Action with final fields.
     */
    public static class Builder {
        public HttpAction http;
        public TracerouteAction traceroute;
        public PingAction ping;

        public Action build()
        {
            return new Action(this);
        }
    }

    public static class Parser extends JacksonJsonParserBase<Action>
    {
        private final TracerouteAction.Parser mTracerouteActionParser;
        private final PingAction.Parser mPingActionParser;
        private final HttpAction.Parser mHttpActionParser;

        /**
         * All three sub-parsers share the given ObjectMapper. They are built once per Parser and
         * then reused for every parse.
         */
        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mTracerouteActionParser = new TracerouteAction.Parser(objectMapper);
            mPingActionParser = new PingAction.Parser(objectMapper);
            mHttpActionParser = new HttpAction.Parser(objectMapper);
        }

        private Action parseInternal(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final Action.Builder obj_builder = new Action.Builder();
            // Precondition: the caller must position the parser on START_OBJECT. This is checked
            // before any field is read.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);
            while (true)
            {
                final JsonToken token = jp.nextToken();
                // Ends the loop when the validator says the token lies outside this object.
                if (!JsonValidator.isInsideObject(token))
                {
                    break;
                }

                // Only field names start a key/value step; any other token is passed over.
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                final String key = jp.getCurrentName();
                // Moves onto the value so that t tells whether it is JSON null. Sub-parsers
                // receive the parser positioned on that value.
                jp.nextToken();
                final JsonToken t = jp.getCurrentToken();

                try
                {
                    // A repeated key overwrites the earlier builder value, so the last occurrence
                    // wins. For {"http": null, "ping": {...}}, http ends absent and ping is
                    // parsed.
                    switch (key) {
                        case "traceroute":
                            TracerouteAction tracerouteAction = null;
                            if (t != JsonToken.VALUE_NULL) {
                                tracerouteAction = mTracerouteActionParser.parse(jp);
                            }
                            obj_builder.traceroute = tracerouteAction;
                            break;
                        case "ping":
                            PingAction pingAction = null;
                            if (t != JsonToken.VALUE_NULL) {
                                pingAction = mPingActionParser.parse(jp);
                            }
                            obj_builder.ping = pingAction;
                            break;
                        case "http":
                            HttpAction httpAction = null;
                            if (t != JsonToken.VALUE_NULL) {
                                httpAction = mHttpActionParser.parse(jp);
                            }
                            obj_builder.http = httpAction;
                            break;
                        default:
                            // For unknown keys, skipChildren skips a whole nested object or array
                            // and does nothing for a scalar. This keeps the stream aligned, so the
                            // next nextToken lands after this value.
                            jp.skipChildren();
                    }
                }
                catch (final JsonContractException ex)
                {
                    // A contract failure in one field is reported to the trace agent and
                    // swallowed. That builder field keeps its prior value (null unless set
                    // earlier), and parsing goes on with the next token.
                    final String message = GeneratedOutlineSupport.outline26(key, " failed to parse when parsing "+Action.class.getSimpleName()+" so we may drop this from the response (if field was required). Will try to continue parsing.");
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(ex, message);
                }
            }
            return obj_builder.build();
        }

        private Action parseInternal(final JsonNode node) throws IOException, JsonContractException
        {
            // The tree route requires an object node; this is checked before the builder is
            // created.
            JsonParsingUtils.throwIfNotObject(node, Action.class.getSimpleName());
            final Action.Builder obj_builder = new Action.Builder();
            Action.Builder builderEvaluateVar = obj_builder;
            final Iterator<String> fieldNamesIter = node.fieldNames();
            // Fields come from the node's own names, so there is no stream position to maintain,
            // and unknown names simply fall through the switch.
            while (fieldNamesIter.hasNext())
            {
                final String fieldname = fieldNamesIter.next();
                final JsonNode fieldVal = node.get(fieldname);
                try
                {
                    switch (fieldname)
                    {
                        case "traceroute":
                            final TracerouteAction tracerouteAction;
                            // An explicit JSON null yields a null builder field and thus an absent
                            // Optional, the same as an omitted key.
                            if (!fieldVal.isNull())
                            {
                                tracerouteAction = mTracerouteActionParser.parse(fieldVal);
                            }
                            else
                            {
                                tracerouteAction = null;
                            }
                            builderEvaluateVar.traceroute = tracerouteAction;
                            break;
                        case "ping":
                            final PingAction pingAction;
                            if (!fieldVal.isNull())
                            {
                                pingAction = mPingActionParser.parse(fieldVal);
                            }
                            else
                            {
                                pingAction = null;
                            }
                            builderEvaluateVar.ping = pingAction;
                            break;
                        case "http":
                            final HttpAction httpAction;
                            if (!fieldVal.isNull())
                            {
                                httpAction = mHttpActionParser.parse(fieldVal);
                            }
                            else
                            {
                                httpAction = null;
                            }
                            builderEvaluateVar.http = httpAction;
                            break;
                    }
                }
                catch (final JsonContractException ex)
                {
                    // As in the streaming route, a failing field is logged and left unset while
                    // the remaining names are still processed.
                    final String message = GeneratedOutlineSupport.outline26(fieldname, " failed to parse when parsing "+Action.class.getSimpleName()+" so we may drop this from the response (if field was required). Will try to continue parsing.");
                    ServiceTypesProxy traceAgent = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    traceAgent.exception(ex, message);
                }
            }
            return builderEvaluateVar.build();
        }

        @Override
        public Action parse(final JsonNode node) throws IOException, JsonContractException
        {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The tree route is traced under its own label, distinct from the streaming one.
            final Object trace = serviceTypesProxy.beginTrace("Action:ParseTree");
            try
            {
                return parseInternal(node);
            }
            finally
            {
                // endTrace runs in finally, so the trace is closed even when parsing throws
                // IOException or JsonContractException.
                serviceTypesProxy.endTrace(trace);
            }
        }

        @Override
        public Action parse(final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object trace = serviceTypesProxy.beginTrace("Action:Parse");
            try
            {
                return parseInternal(jp);
            }
            finally
            {
                // The streaming route uses the same pairing: the trace opened above is closed on
                // every exit path.
                serviceTypesProxy.endTrace(trace);
            }
        }
    }

}
