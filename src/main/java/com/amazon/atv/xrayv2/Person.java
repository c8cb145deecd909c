/*
 * Holds one person entry decoded from JSON: a required name and id, an optional biography, image
 * and role list, plus the type, version, debugAttributes, metadata and analytics values that the
 * inherited Item.Builder carries. Parser fills a mutable Builder from either a streaming
 * JsonParser or a JsonNode tree. Both paths match the same field names and log and swallow a
 * JsonContractException for each failing field. They then run JsonParsingUtils.checkNotNull on
 * name, id, type and version before calling the private constructor. Because the constructor is
 * private, every Person comes from a Builder, and absent optional values are held as
 * Optional.absent() rather than null.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;

/**
 * Named person's details and related appearances.
 */
public class Person extends Item {

    /**
     *  Person's name.
     */
    public final String name;

    /**
     * Unique ID for a person.
     */
    public final String id;

    /**
     *  Lengthy biography of a Person.
     */
    public final com.google.common.base.Optional<Biography> biography;

    /**
     * Optional image string; it is absent when the builder's image was null, including when the
     * JSON value was null.
     */
    public final com.google.common.base.Optional<String> image;

    /**
     *  Collection of roles the person has, each corresponding to the role the person plays in a particular media asset.
     */
    public final com.google.common.base.Optional<com.google.common.collect.ImmutableList<Role>> roles;

    /**
     * Reads each builder field once. A null name or id makes Preconditions.checkNotNull throw
     * NullPointerException with the given message, while a null biography, image or roles becomes
     * Optional.absent(). Reassigning Builder fields afterwards does not change this object.
     */
    private Person(Builder builder) {
        super(builder);
        this.name = com.google.common.base.Preconditions.checkNotNull(builder.name, "Unexpected null field: name");
        this.id = com.google.common.base.Preconditions.checkNotNull(builder.id, "Unexpected null field: id");
        this.biography = com.google.common.base.Optional.fromNullable(builder.biography);
        this.image = com.google.common.base.Optional.fromNullable(builder.image);
        this.roles = com.google.common.base.Optional.fromNullable(builder.roles);
    }

    /**
     * Two Persons are equal only when Item.equals agrees and all five fields match. Objects.equal
     * compares the Optional wrappers, so absent equals absent and present values compare by their
     * own equals.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        // instanceof also admits subclasses of Person, so the check does not require the exact
        // same class.
        if (!(obj instanceof Person)) {
            return false;
        }
        final Person that = (Person)obj;
        return super.equals(obj)
            && com.google.common.base.Objects.equal(this.name, that.name)
            && com.google.common.base.Objects.equal(this.id, that.id)
            && com.google.common.base.Objects.equal(this.biography, that.biography)
            && com.google.common.base.Objects.equal(this.image, that.image)
            && com.google.common.base.Objects.equal(this.roles, that.roles);
    }

    /**
     * Hashes the same values that equals compares, including super.hashCode(), so equal Persons
     * hash alike. Arrays.hashCode starts at 1 and folds each entry as 31 * running + element hash,
     * with null entries adding 0.
     */
    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(
                new Object[]{super.hashCode(), this.name, this.id, this.biography, this.image,
                        this.roles});
    }

    /**
     * Lists only the fields declared here; inherited Item values such as type and version do not
     * appear. Optional values print in Guava's form, for example Optional.absent().
     */
    @Override
    public String toString() {
        final com.google.common.base.MoreObjects.ToStringHelper helper =
                com.google.common.base.MoreObjects.toStringHelper(this);
        helper.add("name", this.name);
        helper.add("id", this.id);
        helper.add("biography", this.biography);
        helper.add("image", this.image);
        helper.add("roles", this.roles);
        return helper.toString();
    }

    /**
     * Mutable holder that Parser fills field by field. Nulls are allowed here and are only checked
     * when the Person constructor runs.
     */
    public static class Builder extends Item.Builder {

        /**
         *  Person's name.
         */
        public String name;

        /**
         * Unique ID for a person.
         */
        public String id;

        /**
         *  Lengthy biography of a Person.
         */
        public Biography biography;

        /**
         * Raw image string; it may stay null, which the Person constructor turns into an absent
         * Optional.
         */
        public String image;

        /**
         *  Collection of roles the person has, each corresponding to the role the person plays in a particular media asset.
         */
        public com.google.common.collect.ImmutableList<Role> roles;
    }

    /**
     * A parser for {@link Person}.
     */
    public static class Parser extends com.amazon.avod.util.json.JacksonJsonParserBase<Person> {

        /**
         * The sub-parsers are built once for each Parser instance and reused for every object it
         * parses.
         */
        private final Biography.Parser mBiographyParser;
        private final com.amazon.avod.util.json.EnumParser<ItemType> mItemTypeParser;
        /**
         * Parses the roles array, handing each element to an EnumParser for Role.
         */
        private final com.amazon.avod.util.json.ListParser<Role> mRoleListParser;
        private final com.amazon.atv.discovery.Analytics.Parser mAnalyticsParser;
        /**
         * Parses the metadata object as String keys mapped to String values, using the shared
         * StringParser for both sides.
         */
        private final com.amazon.avod.util.json.MapParser<String, String> mStringMapParser;
        private final com.amazon.avod.util.json.SimpleParsers.StringParser mStringParser;

        /**
         * Public constructor
         * @param mapper the {@link ObjectMapper} to parse with
         */
        public Parser(ObjectMapper mapper) {
            super(mapper);
            // The Biography and Analytics parsers take the same mapper as this parser, so nested
            // objects share one ObjectMapper.
            this.mBiographyParser = new Biography.Parser(mapper);
            this.mItemTypeParser = new com.amazon.avod.util.json.EnumParser<ItemType>(ItemType.class);
            this.mRoleListParser = com.amazon.avod.util.json.ListParser.newParser(new com.amazon.avod.util.json.EnumParser<Role>(Role.class));
            this.mAnalyticsParser = new com.amazon.atv.discovery.Analytics.Parser(mapper);
            // StringParser.INSTANCE is a single shared instance, reused for name, id, image,
            // debugAttributes and both sides of the metadata map.
            com.amazon.avod.util.json.SimpleParsers.StringParser stringParser = com.amazon.avod.util.json.SimpleParsers.StringParser.INSTANCE;
            this.mStringMapParser = com.amazon.avod.util.json.MapParser.newParser(stringParser, stringParser);
            this.mStringParser = stringParser;
        }

            /**
             * Streaming path. The caller must leave the parser on the START_OBJECT token of a
             * Person, which JsonValidator.checkEqual verifies before any field is read. Each field
             * is dispatched by name, and a JSON null stores null without calling any sub-parser.
             */
            private Person parseInternal(final com.fasterxml.jackson.core.JsonParser json) throws IOException, com.fasterxml.jackson.core.JsonParseException, com.amazon.avod.util.json.JsonContractException {
            final Person.Builder builder = new Person.Builder();
            com.amazon.avod.util.json.JsonValidator.checkEqual(com.fasterxml.jackson.core.JsonToken.START_OBJECT, json.getCurrentToken(), json);

            // The loop runs while JsonValidator.isInsideObject accepts the current token. Tokens
            // other than FIELD_NAME are passed over, so only field names drive the switch.
            for (com.fasterxml.jackson.core.JsonToken token = json.nextToken();
                 com.amazon.avod.util.json.JsonValidator.isInsideObject(token);
                 token = json.nextToken())
            {

                if (token != com.fasterxml.jackson.core.JsonToken.FIELD_NAME) {
                    continue;
                }
                final String fieldName = json.getCurrentName();

                // Advances from the field name to its value, so that both the VALUE_NULL test and
                // the sub-parser start on the value token instead of the FIELD_NAME.
                json.nextToken();
                final com.fasterxml.jackson.core.JsonToken currentToken = json.getCurrentToken();

                try {
                    // If a field name repeats, it is parsed again and the later value replaces the
                    // earlier one in the builder.
                    switch(fieldName) {
                    case "name":
                        builder.name = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(json);
                        break;
                    case "id":
                        builder.id = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(json);
                        break;
                    case "biography":
                        {
                            builder.biography = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mBiographyParser.parse(json);
                            break;
                        }
                    case "image":
                        builder.image = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(json);
                        break;
                    case "roles":
                        builder.roles = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mRoleListParser.parse(json);
                        break;
                    case "type":
                        builder.type = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mItemTypeParser.parse(json);
                        break;
                    case "version":
                        {
                            // version is read with parsePrimitiveInt, so a JSON null is rejected
                            // by throwing JsonContractException, which the catch below logs like
                            // any other failed field.
                            if (currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
                                throw new com.amazon.avod.util.json.JsonContractException("primitive field version can't be null");
                            }

                            builder.version = com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(json);
                            break;
                        }
                    case "debugAttributes":
                        builder.debugAttributes = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringParser.parse(json);
                        break;
                    case "metadata":
                        builder.metadata = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mStringMapParser.parse(json);
                        break;
                    case "analytics":
                        {
                            builder.analytics = currentToken == com.fasterxml.jackson.core.JsonToken.VALUE_NULL ? null : mAnalyticsParser.parse(json);
                            break;
                        }
                    default:
                        // For unknown fields, skipChildren passes over a whole nested object or
                        // array and does nothing for a scalar. The next nextToken() then lands on
                        // the following field name; for example "extra":{"a":[1]} is skipped in
                        // one step.
                        json.skipChildren();
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // The failure is reported to the ServiceTypesProxy singleton and the loop
                    // continues. The builder keeps whatever that field held before, which is null
                    // if it was never set. IOException and JsonParseException are not caught and
                    // end parsing.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Person so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Required fields are checked only after the whole object has been read, so a field
            // that was missing, null or failed above reaches the same
            // JsonParsingUtils.checkNotNull call, which is given this parser and the field name.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.name, this, "name");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.id, this, "id");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.type, this, "type");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version, this, "version");

            // The constructor checks name and id a second time with Preconditions.
            return new Person(builder);
        }

        /**
         * Wraps parseInternal in a trace named Person:Parse; the finally block ends the trace
         * whether parsing returns or throws.
         */
        @Override
        public Person parse(final com.fasterxml.jackson.core.JsonParser json)
                throws IOException,
                com.fasterxml.jackson.core.JsonParseException,
                com.amazon.avod.util.json.JsonContractException {
            final ServiceTypesProxy traceCollector = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object perf = traceCollector.beginTrace("Person:Parse");
            try {
                return parseInternal(json);
            } finally {
                traceCollector.endTrace(perf);
            }
        }

        /**
         * Tree variant of parse, traced as Person:ParseTree so it is told apart from the streaming
         * path; the finally block ends the trace on both return and throw.
         */
        @Override
        public Person parse(final JsonNode jsonNode)
                throws IOException,
                com.amazon.avod.util.json.JsonContractException {
            final ServiceTypesProxy traceCollector = ServiceTypesProxy.SingletonHolder.INSTANCE;
            final Object perf = traceCollector.beginTrace("Person:ParseTree");
            try {
                return parseInternal(jsonNode);
            } finally {
                traceCollector.endTrace(perf);
            }
        }

        /**
         * Tree path. throwIfNotObject runs on the node first, then each name from fieldNames() is
         * looked up with get(). Unknown names need no skipping because the tree is already built,
         * and an object node holds one value per name, so a repeated key appears only once here.
         */
        private Person parseInternal(final JsonNode jsonNode) throws IOException, com.amazon.avod.util.json.JsonContractException {
            com.amazon.avod.util.json.JsonParsingUtils.throwIfNotObject(jsonNode, "Person");
            final Builder builder = new Builder();
            final Iterator<String> iterator = jsonNode.fieldNames();
            while (iterator.hasNext()) {
                final String fieldName = iterator.next();
                final JsonNode jsonField = jsonNode.get(fieldName);

                try {
                    switch(fieldName) {
                    case "name":
                        builder.name = jsonField.isNull() ? null : mStringParser.parse(jsonField);
                        break;
                    case "id":
                        builder.id = jsonField.isNull() ? null : mStringParser.parse(jsonField);
                        break;
                    case "biography":
                        {
                            builder.biography = jsonField.isNull() ? null : mBiographyParser.parse(jsonField);
                            break;
                        }
                    case "image":
                        builder.image = jsonField.isNull() ? null : mStringParser.parse(jsonField);
                        break;
                    case "roles":
                        builder.roles = jsonField.isNull() ? null : mRoleListParser.parse(jsonField);
                        break;
                    case "type":
                        builder.type = jsonField.isNull() ? null : mItemTypeParser.parse(jsonField);
                        break;
                    case "version":
                        {
                            // Same null rule for version as the streaming path: it throws, and the
                            // catch below logs the failure.
                            if (jsonField.isNull()) {
                                throw new com.amazon.avod.util.json.JsonContractException("primitive field version can't be null");
                            }

                            builder.version = com.amazon.avod.util.json.SimpleParsers.parsePrimitiveInt(jsonField);
                            break;
                        }
                    case "debugAttributes":
                        builder.debugAttributes = jsonField.isNull() ? null : mStringParser.parse(jsonField);
                        break;
                    case "metadata":
                        builder.metadata = jsonField.isNull() ? null : mStringMapParser.parse(jsonField);
                        break;
                    case "analytics":
                        {
                            builder.analytics = jsonField.isNull() ? null : mAnalyticsParser.parse(jsonField);
                            break;
                        }
                    default:
                        break;
                    }
                } catch (final com.amazon.avod.util.json.JsonContractException e) {
                    // Failures are logged and swallowed for each field, exactly as in the
                    // streaming path.
                    ServiceTypesProxy.SingletonHolder.INSTANCE.exception(e, fieldName + " failed to parse when parsing Person so we may drop this from the response (if field was required). Will try to continue parsing.");
                }
            }

            // Runs the same four required-field checks as the streaming path.
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.name, this, "name");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.id, this, "id");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.type, this, "type");
            com.amazon.avod.util.json.JsonParsingUtils.checkNotNull(builder.version, this, "version");

            return new Person(builder);
        }

    }
}
