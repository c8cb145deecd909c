/*
 * Models an X-Ray action target that carries one catalog Item on top of the base target fields,
 * and reads it from JSON either as a token stream or as an already built tree. Each public parse
 * method opens a trace, delegates to a matching parseInternal and closes the trace even when
 * parsing throws. Both parseInternal versions fill a mutable Builder field by field and log and
 * skip any field whose value breaks the contract. Only after the whole object is read do they
 * check that type, version and item were set, then hand the Builder to the constructor, which
 * stores item and rejects a null one.
 */
package com.amazon.avod.xray;

import com.amazon.atv.discovery.Item;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * An action target referencing a catalog item
 */
public class XRayItemActionTarget
        extends XRayActionTargetBase
{
    /**
     * The catalog item
     */
    public final Item item;

    /**
     * Package-private, so instances come from the Parser or other code in this package; the base
     * constructor takes the inherited fields from the same Builder, and a null item fails here
     * with a NullPointerException from Preconditions.
     */
    XRayItemActionTarget(@Nonnull final XRayItemActionTarget.Builder builder) {
        super(builder);
        this.item = Preconditions.checkNotNull(builder.item, "Unexpected null field: item");
    }
    
    /**
     * Equality is determined by the following fields: {super}, item.
     */
    @Override
    public boolean equals(Object otherObj)
    {
        if (otherObj == this)
        {
            return true;
        }

        // instanceof also admits subclasses, and it is false for null, so a null argument returns
        // false here.
        if (!(otherObj instanceof XRayItemActionTarget))
        {
            return false;
        }

        final XRayItemActionTarget other = (XRayItemActionTarget) otherObj;

        // Both the inherited fields and item must match; Objects.equal treats two null items as
        // equal, though the constructor keeps item non-null.
        return (super.equals(otherObj)
                && Objects.equal(this.item, other.item));
    }

    /**
     * Hash code is determined by the following fields: {super}, item.
     */
    @Override
    public int hashCode()
    {
        // Combines the base hash with item's hash so that targets equal under equals also hash
        // alike.
        return Arrays.hashCode(new Object[] {
                super.hashCode(),
                this.item });
    }

    @Override
    public String toString()
    {
        // Only item is added to the helper, so two targets that differ only in inherited fields
        // print the same text.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("item", this.item);

        return helper.toString();
    }

    /**
     * Mutable holder that the parsers fill one field at a time and the constructor reads once; a
     * Builder whose item is still null cannot be built.
     */
    public static class Builder
            extends XRayActionTargetBase.Builder
    {
        public Item item;
    }

    public static class Parser
            extends JacksonJsonParserBase<XRayItemActionTarget>
    {
        /**
         * One Item parser is created per Parser on the same ObjectMapper and reused for every
         * nested item value.
         */
        private final Item.Parser mItemParser;
        private final SimpleParsers.StringParser mStringParser;

        public Parser(ObjectMapper mapper)
        {
            super(mapper);
            this.mItemParser = new Item.Parser(mapper);
            this.mStringParser = SimpleParsers.StringParser.INSTANCE;
        }

        /**
         * Parses a {@link XRayItemActionTarget} from a {@link JsonParser}.
         *
         * @throws IOException Thrown if there is a general error while parsing the stream
         * @throws JsonParseException Thrown if the stream is malformed
         * @throws JsonContractException Thrown if the {@link JsonParser} does not conform to the
         * required contract (e.g. invalid or umet requirements of the resource json schema)
         */
        @Override
        public XRayItemActionTarget parse(JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // The token from beginTrace must be passed back to endTrace, and the finally block
            // closes the trace even when parseInternal throws.
            final Object traceToken = proxy.beginTrace("XRayItemActionTarget:Parse");
            try
            {
                return this.parseInternal(jp);
            }
            finally
            {
                proxy.endTrace(traceToken);
            }
        }

        /**
         * Parses a {@link XRayItemActionTarget} from a {@link JsonNode}.
         *
         * @throws IOException Thrown if there is a general error while parsing the node
         * @throws JsonContractException Thrown if the {@link JsonNode} does not conform to the
         * required contract (e.g. invalid or umet requirements of the resource json schema)
         */
        @Override
        public XRayItemActionTarget parse(@Nonnull JsonNode node) throws IOException, JsonContractException
        {
            final ServiceTypesProxy proxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // Uses a trace name distinct from the stream path, so tree parsing is traced
            // separately.
            final Object traceToken = proxy.beginTrace("XRayItemActionTarget:ParseTree");
            try
            {
                return this.parseInternal(node);
            }
            finally
            {
                proxy.endTrace(traceToken);
            }
        }

        @Nonnull
        private XRayItemActionTarget parseInternal(@Nonnull final JsonParser jp) throws IOException, JsonParseException, JsonContractException
        {
            final XRayItemActionTarget.Builder builder = new XRayItemActionTarget.Builder();

            // The stream must already sit on this object's START_OBJECT token when parse is
            // called.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, jp.getCurrentToken(), jp);

            JsonToken token;
            String fieldName;
            // Each nextToken call moves one token forward, and the loop ends once the token is no
            // longer inside this object.
            while (JsonValidator.isInsideObject((token = jp.nextToken())))
            {
                // Value tokens are consumed by the field handlers below, so any other non-name
                // token that reaches here is passed over.
                if (token != JsonToken.FIELD_NAME)
                {
                    continue;
                }
                fieldName = jp.getCurrentName();
                // Advances from the field name to its value so the handlers start on the value
                // token; for "item": {...} the parser now sits on START_OBJECT.
                jp.nextToken();
                final JsonToken currentToken = jp.getCurrentToken();

                // Failures are contained per field: a JsonContractException from one value is
                // reported through the proxy, and the loop moves on to the next field instead of
                // abandoning the object.
                try {
                    switch (fieldName)
                    {
                        case "version":
                            // version is read as a primitive int, so a JSON null becomes a
                            // contract error; the catch below logs it and version stays unset.
                            if (currentToken == JsonToken.VALUE_NULL)
                            {
                                throw new JsonContractException("primitive field " + fieldName + " can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(jp);
                            break;

                        case "type":
                            builder.type = currentToken != JsonToken.VALUE_NULL ? this.mStringParser.parse(jp) : null;
                            break;

                        case "item":
                            builder.item = currentToken != JsonToken.VALUE_NULL ? this.mItemParser.parse(jp) : null;
                            break;

                        default:
                            // Unknown fields are skipped whole: for "extra": [1, [2]],
                            // skipChildren jumps to the matching closing bracket so the next
                            // nextToken lands on the following field name, and for a scalar value
                            // it does nothing.
                            jp.skipChildren();
                            break;
                    }
                } catch (JsonContractException jce) {
                    // Catch JsonContractException so we don't stop parsing.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing XRayItemActionTarget so we may drop this from the response" +
                            " (if field was required). Will try to continue parsing.");
                }
            }

            // The required checks run only after the whole object is read, so a field that was
            // absent, null or failed in the loop is reported here; for
            // {"type":"x","version":null,"item":{...}}, the version error was logged in the loop
            // and version is still unset at this point.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.item, this, "item");

            return new XRayItemActionTarget(builder);
        }

        @Nonnull
        private XRayItemActionTarget parseInternal(@Nonnull final JsonNode node) throws IOException, JsonContractException
        {
            // Input that is not a JSON object is rejected before any field name is read.
            JsonParsingUtils.throwIfNotObject(node, "XRayItemActionTarget");

            String fieldName;
            JsonNode fieldNode;
            final XRayItemActionTarget.Builder builder = new XRayItemActionTarget.Builder();

            // The tree already holds every value, so fields are visited by name and no stream
            // position has to be tracked.
            final Iterator<String> iterator = node.fieldNames();
            while (iterator.hasNext())
            {
                fieldName = iterator.next();
                fieldNode = node.get(fieldName);

                try {
                    switch (fieldName)
                    {
                        case "version":
                            if (fieldNode.isNull())
                            {
                                throw new JsonContractException("primitive field " + fieldName + " can't be null");
                            }
                            builder.version = SimpleParsers.parsePrimitiveInt(fieldNode);
                            break;

                        case "type":
                            builder.type = !fieldNode.isNull() ? this.mStringParser.parse(fieldNode) : null;
                            break;

                        case "item":
                            builder.item = !fieldNode.isNull() ? this.mItemParser.parse(fieldNode) : null;
                            break;

                        default:
                            // Unlike the stream path, an unknown field needs no skipping because
                            // nothing is consumed from a stream.
                            break;
                    }
                } catch (JsonContractException jce) {
                    // Catch JsonContractException so we don't stop parsing.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(jce, fieldName + " failed to parse when parsing XRayItemActionTarget so we may drop this from the response" +
                            " (if field was required). Will try to continue parsing.");
                }
            }

            // These are the same required-field checks as the stream path, applied once every
            // field has been tried.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.item, this, "item");

            return new XRayItemActionTarget(builder);
        }
    }
}
