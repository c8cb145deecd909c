/*
 * Models a version-2 breadcrumb as a required list of Action crumbs plus the inherited version,
 * and builds it from JSON. The nested Parser accepts a streaming JsonParser or a JsonNode tree,
 * fills a Builder key by key through a reused Action list parser, and passes it to the private
 * constructor. A contract failure in one key is reported and skipped. After the loop only crumbs
 * is required, so a missing or failed version leaves the int default of 0.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

public class BreadCrumbV2 extends BreadCrumbBase {
    /**
     * Never null on a built object: the constructor throws NullPointerException for a null list,
     * though an empty list is accepted.
     */
    public final ImmutableList<Action> crumbs;

    /**
     * Delegates the version comparison to BreadCrumbBase.equals, whose instanceof check always
     * passes here, then compares the crumbs lists for equality.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BreadCrumbV2)) {
            return false;
        }
        final BreadCrumbV2 lhs = (BreadCrumbV2) obj;
        return super.equals(obj)
            && Objects.equal(this.crumbs, lhs.crumbs);
    }

    /**
     * Combines the base hash of version with crumbs, matching the fields that equals compares.
     */
    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {super.hashCode(),
            crumbs});
    }

    /**
     * Prints only crumbs; the inherited version is left out of the output.
     */
    @Override
    public String toString()
    {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("crumbs", crumbs);
        return helper.toString();
    }

    /**
     * Private, so in the code shown instances come only from the nested Parser; a null crumbs list
     * fails here with NullPointerException.
     */
    private BreadCrumbV2(final BreadCrumbV2.Builder builder)
    {
        super(builder);
        this.crumbs = Preconditions.checkNotNull(builder.crumbs, "Unexpected null field: crumbs");
    }

    /**
     * The inherited version is an int, so a Builder whose version key never parsed passes 0 to
     * BreadCrumbBase.
     */
    public static class Builder extends BreadCrumbBase.Builder
    {
        public ImmutableList<Action> crumbs;
    }

    /**
     * Builds the Action list parser once in its constructor and reuses it for every parse call.
     */
    public static class Parser extends JacksonJsonParserBase<BreadCrumbV2>
    {
        private final ListParser<Action> mActionListParser;

        public Parser(final ObjectMapper objectMapper)
        {
            super(objectMapper);
            mActionListParser = ListParser.newParser(new Action.Parser(objectMapper));
        }

        /**
         * Wraps the streaming parse in a BreadCrumbV2:Parse trace that the finally block closes
         * even if parsing throws.
         */
        @Override
        public BreadCrumbV2 parse(final JsonParser jsonParser) throws IOException, JsonParseException,
            JsonContractException
        {
            // Begin trace for this parse
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object start = serviceTypesProxy.beginTrace("BreadCrumbV2:Parse");
            try
            {
                return parseInternal(jsonParser);
            }
            finally
            {
                // End trace
                serviceTypesProxy.endTrace(start);
            }
        }

        /**
         * Tree counterpart of the streaming entry point, traced as BreadCrumbV2:ParseTree.
         */
        @Override
        public BreadCrumbV2 parse(final JsonNode jsonNode) throws IOException, JsonContractException
        {
            // Begin trace for this parse
            ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            Object start = serviceTypesProxy.beginTrace("BreadCrumbV2:ParseTree");
            try
            {
                return parseInternal(jsonNode);
            }
            finally
            {
                // End trace
                serviceTypesProxy.endTrace(start);
            }
        }

        /**
         * Requires the parser to be on START_OBJECT. After each FIELD_NAME, one nextToken moves
         * onto the value, so the list parser or parsePrimitiveInt starts on the value's first
         * token.
         */
        private BreadCrumbV2 parseInternal(final JsonParser parser) throws IOException, JsonParseException,
            JsonContractException
        {
            BreadCrumbV2.Builder builder = new BreadCrumbV2.Builder();
            // Current token must be the start of the object
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
            for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken())
            {
                if (token == JsonToken.FIELD_NAME)
                {
                    final String fieldName = parser.getCurrentName();
                    // Move to field value
                    parser.nextToken();
                    final JsonToken fieldValueToken = parser.getCurrentToken();
                    try
                    {
                        switch (fieldName)
                        {
                            case "crumbs":
                                builder.crumbs = (fieldValueToken == JsonToken.VALUE_NULL) ? null
                                    : mActionListParser.parse(parser);
                                break;
                            case "version":
                                // A JSON null version throws JsonContractException, caught below,
                                // so version stays 0 and the object can still be built if crumbs
                                // parsed; {"version":null,"crumbs":[]} yields version 0 and no
                                // crumbs.
                                if (fieldValueToken == JsonToken.VALUE_NULL)
                                {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                else
                                {
                                    builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                }
                                break;
                            default:
                                // Skips the full value of an unknown key, nested or scalar, so the
                                // loop resumes at the next key.
                                parser.skipChildren();
                                break;
                        }
                    }
                    catch (JsonContractException e)
                    {
                        // Reports the failed key and keeps reading; an unreadable crumbs value
                        // leaves crumbs null, which the check after the loop then rejects.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                            "when parsing BreadCrumbV2" +
                            " so we may drop this from the response (if field was required). Will try" +
                            " to continue parsing.");
                    }
                }
            }

            // Only crumbs is enforced here; for example {"crumbs":[]} alone yields a BreadCrumbV2
            // with version 0 and an empty crumbs list.
            JsonParsingUtils.checkNotNull(builder.crumbs, this, "crumbs");
            return new BreadCrumbV2(builder);
        }

        /**
         * Same mapping over an in-memory node: it iterates the field names and reads each value by
         * name. Keys other than crumbs and version match no case and are ignored.
         */
        private BreadCrumbV2 parseInternal(final JsonNode parsedNode) throws IOException, JsonContractException
        {
            // throw if not object node
            JsonParsingUtils.throwIfNotObject(parsedNode, BreadCrumbV2.class.getSimpleName());

            BreadCrumbV2.Builder builder = new BreadCrumbV2.Builder();

            for (Iterator<String> fieldNames = parsedNode.fieldNames(); fieldNames.hasNext(); )
            {
                final String fieldName = fieldNames.next();
                final JsonNode valueNode = parsedNode.get(fieldName);
                try
                {
                    switch(fieldName)
                    {
                        case "crumbs":
                            // isNull() is true only for an explicit JSON null, since every name
                            // comes from the node's own field list.
                            builder.crumbs = valueNode.isNull() ? null : mActionListParser.parse(valueNode);
                            break;
                        case "version":
                            if (valueNode.isNull())
                            {
                                throw new JsonContractException("primitive field version can't be null");
                            }
                            else
                            {
                                builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                            }
                            break;
                    }
                }
                catch (JsonContractException e)
                {
                    // Same log-and-continue handling as the streaming path, so a bad version does
                    // not stop crumbs from being read.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse " +
                        "when parsing BreadCrumbV2" +
                        " so we may drop this from the response (if field was required). Will try" +
                        " to continue parsing.");
                }

            }

            // Applies the same single required check as the streaming path.
            JsonParsingUtils.checkNotNull(builder.crumbs, this, "crumbs");
            return new BreadCrumbV2(builder);
        }
    }
}
