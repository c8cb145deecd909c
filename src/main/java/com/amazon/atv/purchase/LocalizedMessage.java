/*
 * Models a localized message: a required id, plus optional formatted text and string-to-string
 * arguments. It is parsed from JSON through either a streaming JsonParser or a JsonNode tree. Both
 * parse methods wrap a private parseInternal in a begin/end trace pair. Each parseInternal
 * collects values into a mutable Builder, logs and drops fields whose parsers throw
 * JsonContractException, checks that messageId is present, and only then builds the immutable
 * instance. The constructor repeats the messageId null check, so a Builder filled by hand without
 * an id is rejected as well.
 */
package com.amazon.atv.purchase;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>
 * Localized message
 * </p>
 */
public class LocalizedMessage {
    /**
     * <p>
     * Map containing key value pairs used as arguments of the message.
     * </p>
     */
    public final Optional<ImmutableMap<String, String>> messageArgs;

    /**
     * <p>
     * Formatted String containing the localized message.
     * </p>
     */
    public final Optional<String> formattedMessage;

    /**
     * <p>
     * Id of the message. Required.
     * </p>
     */
    public final String messageId;

    /**
     * The optional fields become absent when their Builder value is null. messageId is stored as
     * is and then checked, so a null id makes construction throw NullPointerException from
     * Preconditions.
     */
    public LocalizedMessage(Builder builder) {
        this.messageArgs = Optional.fromNullable(builder.messageArgs);
        this.formattedMessage = Optional.fromNullable(builder.formattedMessage);
        this.messageId = builder.messageId;
        // checked required fields aren't null
        Preconditions.checkNotNull(this.messageId, "Unexpected null field: messageId");
    }

    /**
     * Helper class for building MODEL instances.
     */
    public static class Builder {
        /**
         * Null means absent; both parse paths fill it through a map parser whose key and value
         * parsers are both string parsers.
         */
        public ImmutableMap<String, String> messageArgs;
        public String formattedMessage;
        /**
         * Must be non-null by the time the Builder reaches the constructor, or no instance is
         * created.
         */
        public String messageId;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object object) {
        if (object == this)
        {
            return true;
        }
        if (!(object instanceof LocalizedMessage))
        {
            return false;
        }
        final LocalizedMessage other = (LocalizedMessage) object;
        // All three fields must match. messageArgs compare through Optional and ImmutableMap
        // equality, which follows the Map contract, so the order of entries does not affect the
        // result.
        return (
                Objects.equal(this.messageArgs, other.messageArgs) &&
                Objects.equal(this.formattedMessage, other.formattedMessage) &&
                Objects.equal(this.messageId, other.messageId));
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances hash alike.
        return Arrays.hashCode(new Object[] {
            this.messageArgs,
            this.formattedMessage,
            this.messageId
        });
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("messageArgs", messageArgs)
            .add("formattedMessage", formattedMessage)
            .add("messageId", messageId)
            .toString();
    }

    /** Parser implementation for LocalizedMessage. */
    public static class Parser
        extends JacksonJsonParserBase<LocalizedMessage>
    {
        /** Used to parse field formattedMessage. */
        private final SimpleParsers.StringParser mFormattedErrorMessageParser = SimpleParsers.StringParser.INSTANCE;
        /** Used to parse messageArgs. */
        private final MapParser<String, String> mErrorMessageArgsParser = MapParser.newParser(SimpleParsers.StringParser.INSTANCE, SimpleParsers.StringParser.INSTANCE);
        /** Used to parse messageId. */
        private final SimpleParsers.StringParser mErrorMessageIdParser = SimpleParsers.StringParser.INSTANCE;

        /**
         * The mapper is only passed to the base class, because every field parser here is set at
         * field initialization and needs no mapper.
         */
        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
        }

        /** {@inheritDoc} */
        @Override
        public LocalizedMessage parse(final JsonParser __jp)
            throws
            IOException,
            JsonParseException,
            JsonContractException
        {
            // The trace is closed in finally, so a parse failure still ends it.
            final Object __trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LocalizedMessage:Parse");

            try
            {
                return parseInternal(__jp);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__trace);
            }
        }

        private LocalizedMessage parseInternal(final JsonParser __jp)
            throws
            IOException,
            JsonParseException,
            JsonContractException
        {
            /* Declare local variables to be used while parsing. */
            final LocalizedMessage.Builder __model$builder = new LocalizedMessage.Builder();
            // Precondition: the caller must leave the parser on this object's START_OBJECT, for
            // example when this parser is used for a nested field of another type.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, __jp.getCurrentToken(), __jp);
            while(true)
            {
                final JsonToken __t = __jp.nextToken();
                // Exits on the token that ends the object and leaves the parser on it, so an
                // enclosing loop's next nextToken moves past this object.
                if (!(JsonValidator.isInsideObject(__t)))
                {
                    break;
                }
                if (__t == JsonToken.FIELD_NAME)
                {
                    final String __fieldName$domain = __jp.getCurrentName();

                    // Advances from the field name to its value; every case below reads the value
                    // token, not the name.
                    __jp.nextToken();
                    final JsonToken __fieldName$jsonToken = __jp.getCurrentToken();

                    try {
                        switch(__fieldName$domain)
                        {
                            case "formattedMessage":
                            {
                                // Explicit null stores null, which later becomes Optional.absent()
                                // in the constructor.
                                __model$builder.formattedMessage = __fieldName$jsonToken == JsonToken.VALUE_NULL ? null : mFormattedErrorMessageParser.parse(__jp);
                                break;
                            }
                            case "messageArgs":
                            {
                                // The value is handed to the string/string map parser; null leaves
                                // messageArgs absent. A failure here is caught below, so the
                                // message keeps its other fields.
                                __model$builder.messageArgs = __fieldName$jsonToken == JsonToken.VALUE_NULL ? null : mErrorMessageArgsParser.parse(__jp);
                                break;
                            }
                            case "messageId":
                            {
                                // An explicit null leaves messageId null, exactly as a missing key
                                // does, and the required check after the loop treats the two cases
                                // alike.
                                __model$builder.messageId = __fieldName$jsonToken == JsonToken.VALUE_NULL ? null : mErrorMessageIdParser.parse(__jp);
                                break;
                            }
                            default:
                            {
                                // Unknown names are skipped, including whole nested objects or
                                // arrays, so the loop stays aligned on the next field name.
                                __jp.skipChildren();
                            }
                        }
                    }
                    catch (com.amazon.avod.util.json.JsonContractException e) {
                        // Log the failure; the field is dropped and parsing continues.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            __fieldName$domain + " failed to parse when parsing LocalizedMessage so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // check required fields aren't null
            JsonParsingUtils.checkNotNull(__model$builder.messageId, this, "messageId");
            // If messageId is still null, the constructor's Preconditions check throws
            // NullPointerException, so a missing, null or failed messageId never yields an
            // instance. For example, {"formattedMessage":"Hi"} produces no LocalizedMessage.
            final LocalizedMessage __model$instance = new LocalizedMessage(__model$builder);

            return __model$instance;
        }

        /** {@inheritDoc} */
        @Override
        public LocalizedMessage parse(final JsonNode __root)
            throws
            IOException,
            JsonContractException
        {
            final Object __trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("LocalizedMessage:ParseTree");

            try
            {
                return parseInternal(__root);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__trace);
            }
        }

        private LocalizedMessage parseInternal(final JsonNode __root)
            throws
            IOException,
            JsonContractException
        {
            // Rejects a non-object root before any field is read, because the tree path has no
            // START_OBJECT token to check.
            JsonParsingUtils.throwIfNotObject(__root, "LocalizedMessage");
            final LocalizedMessage.Builder __model$builder = new LocalizedMessage.Builder();
            final Iterator<String> __fieldNames = __root.fieldNames();
            while (__fieldNames.hasNext())
            {
                final String __fieldName$domain = __fieldNames.next();
                final JsonNode __fieldValue = __root.get(__fieldName$domain);

                try {
                    // There is no default case, so names other than the three known fields are
                    // ignored in the tree path.
                    switch(__fieldName$domain)
                    {
                        case "formattedMessage":
                        {
                            __model$builder.formattedMessage = __fieldValue.isNull() ? null : mFormattedErrorMessageParser.parse(__fieldValue);
                            break;
                        }
                        case "messageArgs":
                        {
                            __model$builder.messageArgs = __fieldValue.isNull() ? null : mErrorMessageArgsParser.parse(__fieldValue);
                            break;
                        }
                        case "messageId":
                        {
                            // Null or missing values leave messageId null here, and the same
                            // required check then applies as in the streaming path.
                            __model$builder.messageId = __fieldValue.isNull() ? null : mErrorMessageIdParser.parse(__fieldValue);
                            break;
                        }
                    }
                }
                catch (com.amazon.avod.util.json.JsonContractException e) {
                    // Log the failure; the field is dropped and parsing continues.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        __fieldName$domain + " failed to parse when parsing LocalizedMessage so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // check required fields aren't null
            JsonParsingUtils.checkNotNull(__model$builder.messageId, this, "messageId");
            // Built only once messageId has passed the required check; the constructor enforces
            // non-null again.
            final LocalizedMessage __model$instance = new LocalizedMessage(__model$builder);

            return __model$instance;
        }
    }
}
