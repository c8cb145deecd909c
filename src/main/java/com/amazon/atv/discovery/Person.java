/*
 * Models a person entity as an Item subtype with a required name and id plus an optional
 * biography, role list and image, and turns JSON into instances. The nested Parser reads either a
 * streaming token source or an already built tree. Both paths fill a mutable Builder one field at
 * a time, including the type, version, analytics, metadata and debugAttributes fields inherited
 * from the Item builder. A field whose value fails to parse is reported and skipped, so the rest
 * of the object is still read. After all fields are read, type, version, name and id are checked,
 * and only then is the immutable Person built from the Builder.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.util.json.EnumParser;
import com.amazon.avod.util.json.JacksonJsonParserBase;
import com.amazon.avod.util.json.JsonContractException;
import com.amazon.avod.util.json.JsonParsingUtils;
import com.amazon.avod.util.json.JsonValidator;
import com.amazon.avod.util.json.ListParser;
import com.amazon.avod.util.json.MapParser;
import com.amazon.avod.util.json.SimpleParsers;
import com.amazon.avod.util.json.SimpleParsers.StringParser;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Used to define an entity of the type Person
 */
public class Person extends Item {
    @Nonnull public final String name;
    /** Unique ID for a Person */
    @Nonnull public final String id;
    /**
     * Absent when the JSON left the field out or gave null; roles and image below follow the same
     * rule.
     */
    public final Optional<Biography> biography;
    public final Optional<ImmutableList<Role>> roles;
    public final Optional<String> image;

    /**
     * Private, so instances come from the nested Parser. If name or id is null on the builder,
     * Preconditions throws NullPointerException with the given message. Null optional fields
     * become Optional.absent().
     */
    private Person(@Nonnull final Builder builder) {
        super(builder);
        name = Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
        id = Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        biography = Optional.fromNullable(builder.biography);
        roles = Optional.fromNullable(builder.roles);
        image = Optional.fromNullable(builder.image);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality needs a Person whose Item-level state matches via super.equals, then compares
        // each field. Optional values compare by content, so two absent fields are equal.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Person)) {
            return false;
        }
        final Person other = (Person) obj;
        return super.equals(obj)
                && Objects.equal(name, other.name)
                && Objects.equal(id, other.id)
                && Objects.equal(biography, other.biography)
                && Objects.equal(roles, other.roles)
                && Objects.equal(image, other.image);
    }

    @Override
    public int hashCode() {
        // Mixes the Item hash with every field declared here, so objects that are equal under
        // equals produce the same hash.
        return Arrays.hashCode(new Object[] {super.hashCode(),
                name,
                id,
                biography,
                roles,
                image});
    }

    @Override
    public String toString() {
        // Lists only the fields declared in this class; values inherited from Item do not appear
        // in the output.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("name", name);
        helper.add("id", id);
        helper.add("biography", biography);
        helper.add("roles", roles);
        helper.add("image", image);
        return helper.toString();
    }

    /**
     * Converts JSON into a Person. Each value parser is created once in the constructor and reused
     * on every call.
     */
    public static class Parser extends JacksonJsonParserBase<Person> {
        private final Biography.Parser mBiographyParser;
        private final ListParser<Role> mRoleListParser;
        private final EnumParser<ItemType> mItemTypeParser;
        private final StringParser mStringParser;
        private final MapParser<String, String> mStringMapParser;
        private final Analytics.Parser mAnalyticsParser;


        public Parser(@Nonnull final ObjectMapper mapper) {
            super(mapper);
            mBiographyParser = new Biography.Parser(mapper);
            // Roles arrive as a JSON array of enum names, and the element parser maps each one to
            // a Role constant.
            mRoleListParser = ListParser.newParser(new EnumParser<Role>(Role.class));
            mItemTypeParser = new EnumParser<ItemType>(ItemType.class);
            mStringParser = StringParser.INSTANCE;
            // Metadata is read as an object whose keys and values are both strings.
            mStringMapParser = MapParser.newParser(StringParser.INSTANCE, StringParser.INSTANCE);
            mAnalyticsParser = new Analytics.Parser(mapper);
        }

        @Override
        public Person parse(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException {
            // Wraps the parse in a trace span. The finally block closes it even when parsing
            // throws, so every beginTrace is matched by an endTrace.
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object traceId = serviceTypes.beginTrace("Person:Parse");
            try {
                return parseInternal(parser);
            } finally {
                serviceTypes.endTrace(traceId);
            }
        }

        @Override
        public Person parse(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
            // A separate trace name lets tree-based parses be told apart from streaming ones.
            final Object traceId = serviceTypes.beginTrace("Person:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                serviceTypes.endTrace(traceId);
            }
        }

        /**
         * Expects the parser to sit on the object's START_OBJECT token and consumes tokens up to
         * its closing token.
         */
        private Person parseInternal(@Nonnull final JsonParser parser)
                throws IOException, JsonParseException, JsonContractException  {

            final Builder builder = new Builder();

            // Fails at once if the caller did not position the parser at the start of an object.
            JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);

            while(true) {
                final JsonToken token = parser.nextToken();
                // Stops once the token no longer lies inside the object, for example at the
                // closing brace.
                if (!JsonValidator.isInsideObject(token)) {
                    break;
                }
                // Only field names need handling, because each value parser consumes its whole
                // value before the next token is read.
                switch(token) {
                    case FIELD_NAME:
                        final String parsedName = parser.getCurrentName();
                        // Moves from the name to its value, so each branch can test for JSON null
                        // before calling a parser.
                        parser.nextToken();
                        final JsonToken valueToken = parser.getCurrentToken();
                        // A contract failure on one field is caught below, so the loop goes on to
                        // the next field instead of abandoning the object. When a key repeats, the
                        // later value overwrites the earlier one in the builder.
                        try {
                            switch(parsedName) {
                                case "type":
                                builder.type = (valueToken == JsonToken.VALUE_NULL) ?
                                        null : mItemTypeParser.parse(parser);
                                break;
                            case "version":
                                // Version is a primitive int, so JSON null is rejected rather than
                                // stored as absent. The exception is caught and logged like any
                                // other field failure, and version stays unset for the checks
                                // after the loop.
                                if (valueToken == JsonToken.VALUE_NULL) {
                                    throw new JsonContractException("primitive field version can't be null");
                                }
                                builder.version = SimpleParsers.parsePrimitiveInt(parser);
                                break;
                            case "analytics":
                                builder.analytics = (valueToken == JsonToken.VALUE_NULL) ?
                                        null : mAnalyticsParser.parse(parser);
                                break;
                            case "metadata":
                                builder.metadata = (valueToken == JsonToken.VALUE_NULL) ?
                                        null : mStringMapParser.parse(parser);
                                break;
                            case "debugAttributes":
                                builder.debugAttributes = (valueToken == JsonToken.VALUE_NULL) ?
                                        null : mStringParser.parse(parser);
                                break;
                                case "name":
                                    builder.name = (valueToken == JsonToken.VALUE_NULL) ?
                                            null : mStringParser.parse(parser);
                                    break;
                                case "id":
                                    builder.id = (valueToken == JsonToken.VALUE_NULL) ?
                                            null : mStringParser.parse(parser);
                                    break;
                                case "biography":
                                    builder.biography = (valueToken == JsonToken.VALUE_NULL) ?
                                            null : mBiographyParser.parse(parser);
                                    break;
                                case "roles":
                                    builder.roles = (valueToken == JsonToken.VALUE_NULL) ?
                                            null : mRoleListParser.parse(parser);
                                    break;
                                case "image":
                                    builder.image = (valueToken == JsonToken.VALUE_NULL) ?
                                            null : mStringParser.parse(parser);
                                    break;
                                default:
                                    // Unknown fields are skipped. For a value such as "extra":
                                    // {"a": [1, 2]}, skipChildren moves to the matching close
                                    // brace, so the next nextToken yields the following field
                                    // name. For a scalar value it does nothing.
                                    parser.skipChildren();
                            }
                        } catch (final JsonContractException e) {
                            // Logs the failure with the field name, then carries on with the
                            // remaining fields.
                            final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
                            serviceTypes.exception(e, parsedName + " failed to parse when parsing " +
                                    Person.class.getSimpleName() +
                                    " so we may drop this from the response (if field was required). Will try to continue parsing.");
                        }
                }

            }
            // Required fields are checked only after the loop. A field that was missing, null, or
            // threw above was never assigned, so it reaches these checks unset.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return new Person(builder);
        }

        /**
         * Reads an already built tree with the same field and null rules as the streaming path,
         * but no token positioning is involved.
         */
        private Person parseInternal(@Nonnull final JsonNode jsonNode)
                throws IOException, JsonContractException {
            // Rejects a node that is not a JSON object before any field is read.
            JsonParsingUtils.throwIfNotObject(jsonNode, Person.class.getSimpleName());

            final Builder builder = new Builder();

            for (final Iterator<String> iter = jsonNode.fieldNames();
                    iter.hasNext();) {
                final String parsedName = iter.next();
                // The value is looked up by name from the same node whose keys are being iterated,
                // so it is never a missing node.
                final JsonNode valueNode = jsonNode.get(parsedName);
                try {
                    // There is no default branch: an unknown name needs nothing consumed, because
                    // the tree is already fully read.
                    switch(parsedName) {
                    case "type":
                        builder.type = (valueNode.isNull()) ?
                                null : mItemTypeParser.parse(valueNode);
                        break;
                    case "version":
                        if (valueNode.isNull()) {
                            throw new JsonContractException("primitive field version can't be null");
                        }
                        builder.version = SimpleParsers.parsePrimitiveInt(valueNode);
                        break;
                    case "analytics":
                        builder.analytics = (valueNode.isNull()) ?
                                null : mAnalyticsParser.parse(valueNode);
                        break;
                    case "metadata":
                        builder.metadata = (valueNode.isNull()) ?
                                null : mStringMapParser.parse(valueNode);
                        break;
                    case "debugAttributes":
                        builder.debugAttributes = (valueNode.isNull()) ?
                                null : mStringParser.parse(valueNode);
                        break;
                        case "name":
                            builder.name = (valueNode.isNull()) ?
                                    null : mStringParser.parse(valueNode);
                            break;
                        case "id":
                            builder.id = (valueNode.isNull()) ?
                                    null : mStringParser.parse(valueNode);
                            break;
                        case "biography":
                            builder.biography = (valueNode.isNull()) ?
                                    null : mBiographyParser.parse(valueNode);
                            break;
                        case "roles":
                            builder.roles = (valueNode.isNull()) ?
                                    null : mRoleListParser.parse(valueNode);
                            break;
                        case "image":
                            builder.image = (valueNode.isNull()) ?
                                    null : mStringParser.parse(valueNode);
                            break;
                    }
                } catch (final JsonContractException e) {
                    // As in the streaming path, one bad field is logged and the remaining fields
                    // are still read.
                    final ServiceTypesProxy serviceTypes = ServiceTypesProxy.SingletonHolder.INSTANCE;
                    serviceTypes.exception(e, parsedName + " failed to parse when parsing " +
                            Person.class.getSimpleName() +
                            " so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }
            // Same required-field checks as the streaming path, applied after every key has been
            // visited.
            JsonParsingUtils.checkNotNull(builder.type, this, "type");
            JsonParsingUtils.checkNotNull(builder.version, this, "version");
            JsonParsingUtils.checkNotNull(builder.name, this, "name");
            JsonParsingUtils.checkNotNull(builder.id, this, "id");
            return new Person(builder);
        }
    }

    /** Builder for Person */
    public static class Builder extends Item.Builder {
        /**
         * Builder fields are public and default to null. The Person constructor treats null as
         * absent for the optional fields and as an error for name and id.
         */
        public String name;
        public String id;
        public Biography biography;
        public ImmutableList<Role> roles;
        public String image;
    }
}
