/*
 * Holds an optional error message read from JSON, and supplies a parser that builds it from either
 * a streaming JsonParser or a JsonNode tree. Each public parse method opens a trace, delegates to
 * the matching private parseInternal, and closes the trace in a finally block. Each parseInternal
 * fills a mutable Builder field by field, then hands the Builder to the constructor, which wraps
 * the nullable message in an Optional. A field whose parser throws JsonContractException is logged
 * and left unset, and parsing of the object carries on.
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

/**
 * <p>
 * Contains error message generated internally by service
 * </p>
 */
public class InternalServiceException {
    /**
     * Absent when the JSON omitted message, gave it as null, or its value failed to parse; the
     * constructor never leaves this field itself null.
     */
    public final Optional<String> message;

    /**
     * Reads the Builder once, so later writes to the Builder do not change this instance.
     */
    public InternalServiceException(Builder builder) {
        this.message = Optional.fromNullable(builder.message);
    }

    /**
     * Helper class for building MODEL instances.
     */
    public static class Builder {
        /**
         * Mutable and unchecked; null means not set, and both parse paths assign it directly.
         */
        public String message;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object object) {
        if (object == this)
        {
            return true;
        }
        // A null argument fails the instanceof test and returns false, and a subclass instance
        // compares equal when its message matches.
        if (!(object instanceof InternalServiceException))
        {
            return false;
        }
        final InternalServiceException other = (InternalServiceException) object;
        // Optional.absent() equals another absent Optional, so two instances that both lack a
        // message are equal.
        return (
                Objects.equal(this.message, other.message));
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal instances get equal hashes.
        return Arrays.hashCode(new Object[] {
            this.message
        });
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("message", message)
            .toString();
    }

    /** Parser implementation for InternalServiceException. */
    public static class Parser
        extends JacksonJsonParserBase<InternalServiceException>
    {
        /** Used to parse field message. */
        private final SimpleParsers.StringParser mexceptionMessageParser = SimpleParsers.StringParser.INSTANCE;

        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
        }

        /** {@inheritDoc} */
        @Override
        public InternalServiceException parse(final JsonParser __jp)
            throws
            IOException,
            JsonParseException,
            JsonContractException
        {
            // The trace is ended in finally, so it closes even when parsing throws.
            final Object __trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InternalServiceException:Parse");

            try
            {
                return parseInternal(__jp);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__trace);
            }
        }

        private InternalServiceException parseInternal(final JsonParser __jp)
            throws
            IOException,
            JsonParseException,
            JsonContractException
        {
            /* Declare local variables to be used while parsing. */
            final InternalServiceException.Builder __model$builder = new InternalServiceException.Builder();
            // Precondition: the parser must already be on the object's START_OBJECT, since the
            // loop starts by calling nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, __jp.getCurrentToken(), __jp);
            while(true)
            {
                final JsonToken __t = __jp.nextToken();
                // Leaves the loop on the first token JsonValidator treats as outside the object,
                // and leaves the parser on that token for the caller.
                if (!(JsonValidator.isInsideObject(__t)))
                {
                    break;
                }
                if (__t == JsonToken.FIELD_NAME)
                {
                    final String __fieldName$domain = __jp.getCurrentName();

                    // Moves onto the value so that both the null test and the field parser see the
                    // value token rather than the name.
                    __jp.nextToken();
                    final JsonToken __fieldName$jsonToken = __jp.getCurrentToken();

                    try {
                        switch(__fieldName$domain)
                        {
                            case "message":
                            {
                                // JSON null stores null, which the constructor turns into
                                // Optional.absent(). If the key appears twice, the later value
                                // overwrites the earlier one.
                                __model$builder.message = __fieldName$jsonToken == JsonToken.VALUE_NULL ? null : mexceptionMessageParser.parse(__jp);
                                break;
                            }
                            default:
                            {
                                // skipChildren jumps over a nested object or array and does
                                // nothing for a scalar. For example, {"x":[1,2],"message":"m"}
                                // skips [1,2], and the next nextToken lands on the message name.
                                __jp.skipChildren();
                            }
                        }
                    }
                    catch (com.amazon.avod.util.json.JsonContractException e) {
                        // Log the failure; the field is dropped and parsing continues.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            __fieldName$domain + " failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            final InternalServiceException __model$instance = new InternalServiceException(__model$builder);

            return __model$instance;
        }

        /** {@inheritDoc} */
        @Override
        public InternalServiceException parse(final JsonNode __root)
            throws
            IOException,
            JsonContractException
        {
            final Object __trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("InternalServiceException:ParseTree");

            try
            {
                return parseInternal(__root);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__trace);
            }
        }

        private InternalServiceException parseInternal(final JsonNode __root)
            throws
            IOException,
            JsonContractException
        {
            // The tree path checks the root's type instead of a cursor position, because there is
            // no stream to be positioned.
            JsonParsingUtils.throwIfNotObject(__root, "InternalServiceException");
            final InternalServiceException.Builder __model$builder = new InternalServiceException.Builder();
            final Iterator<String> __fieldNames = __root.fieldNames();
            while (__fieldNames.hasNext())
            {
                final String __fieldName$domain = __fieldNames.next();
                final JsonNode __fieldValue = __root.get(__fieldName$domain);

                try {
                    // There is no default case: names other than message are simply ignored,
                    // because walking the tree needs no cursor to be advanced past them.
                    switch(__fieldName$domain)
                    {
                        case "message":
                        {
                            __model$builder.message = __fieldValue.isNull() ? null : mexceptionMessageParser.parse(__fieldValue);
                            break;
                        }
                    }
                }
                catch (com.amazon.avod.util.json.JsonContractException e) {
                    // Log the failure; the field is dropped and parsing continues.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        __fieldName$domain + " failed to parse when parsing InternalServiceException so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            final InternalServiceException __model$instance = new InternalServiceException(__model$builder);

            return __model$instance;
        }
    }
}
