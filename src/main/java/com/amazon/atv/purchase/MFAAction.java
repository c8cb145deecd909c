/*
 * Models a multi-factor authentication action: a required handler enum, plus an optional payment
 * plan id, challenge URI, message and title. It is parsed from JSON in either streaming or tree
 * form. The Parser owns a LocalizedMessage.Parser built from the same ObjectMapper and uses it for
 * both message and title. Those nested objects therefore go through LocalizedMessage's own trace,
 * field handling and messageId check. The handler is read by an EnumParser over MFAActionHandler.
 * Fields that fail are logged and dropped, and the handler must be present after the loop before
 * the immutable instance is built.
 */
package com.amazon.atv.purchase;

import com.amazon.atv.purchase.activity.MFAActionHandler;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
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
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * <p>
 * Action for multi factor authentication
 * </p>
 */
public class MFAAction {
    /**
     * <p>
     * Payment plan id.
     * </p>
     */
    public final Optional<String> paymentPlanId;

    /**
     * <p>
     * Challenge URI for the authentication challenge.
     * </p>
     */
    public final Optional<String> challengeURI;

    /**
     * <p>
     * Message indicating the purpose of MFA
     * </p>
     */
    public final Optional<LocalizedMessage> message;

    /**
     * <p>
     * Title for MFA authentication
     * </p>
     */
    public final Optional<LocalizedMessage> title;

    /**
     * <p>
     * Handler for the action. Required.
     * </p>
     */
    public final MFAActionHandler handler;

    /**
     * Wraps the four optional Builder values in Optional, so null becomes absent. It then stores
     * handler unwrapped and rejects a null handler with NullPointerException.
     */
    public MFAAction(Builder builder) {
        this.paymentPlanId = Optional.fromNullable(builder.paymentPlanId);
        this.challengeURI = Optional.fromNullable(builder.challengeURI);
        this.message = Optional.fromNullable(builder.message);
        this.title = Optional.fromNullable(builder.title);
        // The handler is kept as a plain reference because it is required; no Optional is needed
        // once the null check below passes.
        this.handler = builder.handler;
        // checked required fields aren't null
        Preconditions.checkNotNull(this.handler, "Unexpected null field: handler");
    }

    /**
     * Helper class for building MODEL instances.
     */
    public static class Builder {
        /**
         * Null means absent; this and the other optional Builder fields are assigned directly by
         * both parse paths.
         */
        public String paymentPlanId;
        public String challengeURI;
        /**
         * Holds a fully built LocalizedMessage, which therefore already has a non-null messageId.
         */
        public LocalizedMessage message;
        public LocalizedMessage title;
        /**
         * Required: it must be non-null when the Builder reaches the constructor.
         */
        public MFAActionHandler handler;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object object) {
        if (object == this)
        {
            return true;
        }
        if (!(object instanceof MFAAction))
        {
            return false;
        }
        final MFAAction other = (MFAAction) object;
        // All five fields must match; message and title compare through LocalizedMessage.equals
        // inside Optional.
        return (
                Objects.equal(this.paymentPlanId, other.paymentPlanId) &&
                Objects.equal(this.challengeURI, other.challengeURI) &&
                Objects.equal(this.message, other.message) &&
                Objects.equal(this.title, other.title) &&
                Objects.equal(this.handler, other.handler));
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Hashes the same five fields that equals uses, so equal actions share a hash.
        return Arrays.hashCode(new Object[] {
            this.paymentPlanId,
            this.challengeURI,
            this.message,
            this.title,
            this.handler
        });
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("paymentPlanId", paymentPlanId)
            .add("challengeURI", challengeURI)
            .add("message", message)
            .add("title", title)
            .add("handler", handler)
            .toString();
    }

    /** Parser implementation for MFAAction. */
    public static class Parser
        extends JacksonJsonParserBase<MFAAction>
    {
        /** Used to parse field paymentPlanId. */
        private final SimpleParsers.StringParser mpaymentPlanIdParser = SimpleParsers.StringParser.INSTANCE;
        /** Used to parse challengeURI. */
        private final SimpleParsers.StringParser mchallengeURIParser = SimpleParsers.StringParser.INSTANCE;
        /** Used to parse fields message and title. */
        private final LocalizedMessage.Parser mLocalizedMessageParser;
        /** Used to parse field handler. */
        private final EnumParser<MFAActionHandler> mMFAActionHandlerParser = new EnumParser<MFAActionHandler>(MFAActionHandler.class);

        /**
         * mLocalizedMessageParser is assigned here rather than where it is declared, because it
         * needs the constructor's mapper; the string and enum parsers need none.
         */
        public Parser(final ObjectMapper mapper)
        {
            super(mapper);
            // init child parser(s)
            mLocalizedMessageParser = new LocalizedMessage.Parser(mapper);
        }

        /** {@inheritDoc} */
        @Override
        public MFAAction parse(final JsonParser __jp)
            throws
            IOException,
            JsonParseException,
            JsonContractException
        {
            // This trace encloses any LocalizedMessage traces opened while parsing message or
            // title, and finally closes it on failure too.
            final Object __trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("MFAAction:Parse");

            try
            {
                return parseInternal(__jp);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__trace);
            }
        }

        private MFAAction parseInternal(final JsonParser __jp)
            throws
            IOException,
            JsonParseException,
            JsonContractException
        {
            /* Declare local variables to be used while parsing. */
            final MFAAction.Builder __model$builder = new MFAAction.Builder();
            // Precondition: the parser must be on this object's START_OBJECT before the loop calls
            // nextToken.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, __jp.getCurrentToken(), __jp);
            while(true)
            {
                final JsonToken __t = __jp.nextToken();
                if (!(JsonValidator.isInsideObject(__t)))
                {
                    break;
                }
                if (__t == JsonToken.FIELD_NAME)
                {
                    final String __fieldName$domain = __jp.getCurrentName();

                    // After this advance, a nested message or title value leaves the parser on its
                    // START_OBJECT, which is the position LocalizedMessage's parser requires.
                    __jp.nextToken();
                    final JsonToken __fieldName$jsonToken = __jp.getCurrentToken();

                    try {
                        switch(__fieldName$domain)
                        {
                            case "paymentPlanId":
                            {
                                __model$builder.paymentPlanId = __fieldName$jsonToken == JsonToken.VALUE_NULL ? null : mpaymentPlanIdParser.parse(__jp);
                                break;
                            }
                            case "challengeURI":
                            {
                                __model$builder.challengeURI = __fieldName$jsonToken == JsonToken.VALUE_NULL ? null : mchallengeURIParser.parse(__jp);
                                break;
                            }
                            case "message":
                            {
                                // The nested parser consumes the object and stops on the token
                                // that ends it, so this loop's next nextToken continues with the
                                // following field.
                                __model$builder.message = __fieldName$jsonToken == JsonToken.VALUE_NULL ? null : mLocalizedMessageParser.parse(__jp);
                                break;
                            }
                            case "title":
                            {
                                // Reuses the same LocalizedMessage parser as message. That parser
                                // keeps its per-call parse state in locals, so one instance serves
                                // both fields.
                                __model$builder.title = __fieldName$jsonToken == JsonToken.VALUE_NULL ? null : mLocalizedMessageParser.parse(__jp);
                                break;
                            }
                            case "handler":
                            {
                                // The enum parser reads the handler value; an explicit null leaves
                                // handler null, and the required check after the loop catches it.
                                __model$builder.handler = __fieldName$jsonToken == JsonToken.VALUE_NULL ? null : mMFAActionHandlerParser.parse(__jp);
                                break;
                            }
                            default:
                            {
                                // Skips unknown fields, nested structures included, so the cursor
                                // stays in step with this object.
                                __jp.skipChildren();
                            }
                        }
                    }
                    catch (com.amazon.avod.util.json.JsonContractException e) {
                        // Log the failure; the field is dropped and parsing continues.
                        ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                            __fieldName$domain + " failed to parse when parsing MFAAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                    }
                }
            }

            // check required fields aren't null
            JsonParsingUtils.checkNotNull(__model$builder.handler, this, "handler");
            // A handler that is missing, null or failed to parse makes the constructor throw
            // NullPointerException. For example, {"challengeURI":"u"} yields no MFAAction.
            final MFAAction __model$instance = new MFAAction(__model$builder);

            return __model$instance;
        }

        /** {@inheritDoc} */
        @Override
        public MFAAction parse(final JsonNode __root)
            throws
            IOException,
            JsonContractException
        {
            // The tree entry point follows the same trace-and-delegate pattern as the streaming
            // one, closing the trace in finally.
            final Object __trace = ServiceTypesProxy.SingletonHolder.INSTANCE.beginTrace("MFAAction:ParseTree");

            try
            {
                return parseInternal(__root);
            }
            finally
            {
                ServiceTypesProxy.SingletonHolder.INSTANCE.endTrace(__trace);
            }
        }

        private MFAAction parseInternal(final JsonNode __root)
            throws
            IOException,
            JsonContractException
        {
            // Rejects a non-object root before any field is read.
            JsonParsingUtils.throwIfNotObject(__root, "MFAAction");
            final MFAAction.Builder __model$builder = new MFAAction.Builder();
            final Iterator<String> __fieldNames = __root.fieldNames();
            while (__fieldNames.hasNext())
            {
                final String __fieldName$domain = __fieldNames.next();
                final JsonNode __fieldValue = __root.get(__fieldName$domain);

                try {
                    // There is no default case; unknown names need no skipping when walking a
                    // tree.
                    switch(__fieldName$domain)
                    {
                        case "paymentPlanId":
                        {
                            __model$builder.paymentPlanId = __fieldValue.isNull() ? null : mpaymentPlanIdParser.parse(__fieldValue);
                            break;
                        }
                        case "challengeURI":
                        {
                            __model$builder.challengeURI = __fieldValue.isNull() ? null : mchallengeURIParser.parse(__fieldValue);
                            break;
                        }
                        case "message":
                        {
                            // Passes the nested JsonNode to LocalizedMessage's tree path, which
                            // performs its own object check and messageId check.
                            __model$builder.message = __fieldValue.isNull() ? null : mLocalizedMessageParser.parse(__fieldValue);
                            break;
                        }
                        case "title":
                        {
                            __model$builder.title = __fieldValue.isNull() ? null : mLocalizedMessageParser.parse(__fieldValue);
                            break;
                        }
                        case "handler":
                        {
                            // A null node leaves handler null, so the required check below applies
                            // exactly as in the streaming path.
                            __model$builder.handler = __fieldValue.isNull() ? null : mMFAActionHandlerParser.parse(__fieldValue);
                            break;
                        }
                    }
                }
                catch (com.amazon.avod.util.json.JsonContractException e) {
                    // Log the failure; the field is dropped and parsing continues.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e,
                        __fieldName$domain + " failed to parse when parsing MFAAction so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // check required fields aren't null
            JsonParsingUtils.checkNotNull(__model$builder.handler, this, "handler");
            // Reached only after every field has been tried; the constructor still enforces a
            // non-null handler.
            final MFAAction __model$instance = new MFAAction(__model$builder);

            return __model$instance;
        }
    }
}
