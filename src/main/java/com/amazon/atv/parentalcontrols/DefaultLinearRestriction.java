/*
 * Represents a marker value with no fields: every instance equals every other. Its parser accepts
 * JSON input but reads none of its contents. Both parse paths build the value from an empty
 * Builder inside a ServiceTypesProxy trace.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

import java.io.IOException;

/**
 * Represents a default parental controls linear restriction value. It carries no fields.
*/
public class DefaultLinearRestriction {
    public DefaultLinearRestriction() {
    }

    public DefaultLinearRestriction(final DefaultLinearRestriction.Builder builder) {
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof DefaultLinearRestriction)) { return false; }

        // Any two instances are equal, since there is no state to compare.
        return true;
    }

    @Override
    public int hashCode() {
        // Constant for the class, which keeps hashCode consistent with the all-equal equals.
        return DefaultLinearRestriction.class.hashCode();
    }

    @Override
    public String toString() {
        // Yields DefaultLinearRestriction{} because no fields are added.
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this);
        return tsh.toString();
    }

    public static class Builder {
    }

    public static class Parser extends JacksonJsonParserBase<DefaultLinearRestriction> {
        public Parser(final ObjectMapper mapper) {
            super(mapper);
        }

        private DefaultLinearRestriction parseInternal(final JsonNode node) throws IOException, JsonContractException {
            // Only the node's type is checked; its fields, if any, are ignored.
            JsonParsingUtils.throwIfNotObject(node, "DefaultLinearRestriction");
            final Builder builder = new Builder();
            return new DefaultLinearRestriction(builder);
        }

        private DefaultLinearRestriction parseInternal(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            // Consumes the value the parser is positioned on. For START_OBJECT or START_ARRAY it
            // moves to the matching end token, and for a scalar token it does nothing, so the
            // caller's stream stays aligned.
            parser.skipChildren();
            final Builder builder = new Builder();
            return new DefaultLinearRestriction(builder);
        }

        @Override
        public DefaultLinearRestriction parse(final JsonParser parser) throws IOException, JsonParseException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("DefaultLinearRestriction:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }

        @Override
        public DefaultLinearRestriction parse(final JsonNode node) throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypesProxy = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object token = serviceTypesProxy.beginTrace("DefaultLinearRestriction:ParseTree");
            try {
                return parseInternal(node);
            } finally {
                serviceTypesProxy.endTrace(token);
            }
        }
    }
}
