/*
 * Abstract base holding the fields its subclasses share: optional analytics, blueprint, debug
 * attributes and id, an int version, and a required type string. Subclass Builders fill the public
 * Builder fields, and the constructor turns the nullable ones into Guava Optionals and rejects a
 * null type. Its Parser adds no logic of its own and hands parsing to PolymorphicJsonParser
 * together with ParserConstants.WIDGET_TYPE_PARSER_MAP_FUNCTION.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import javax.annotation.Nonnull;

/** Shared base type for many data types. */
public abstract class Widget {
    public final Optional<Analytics> analytics;
    public final int version;
    public final Optional<Blueprint> blueprint;
    public final Optional<String> debugAttributes;
    public final Optional<String> id;
    public final String type;

    public Widget(final Builder builder) {
        this.analytics = Optional.fromNullable(builder.analytics);
        // Copied as it is; a Builder whose version was never set gives 0, Java's default for int.
        this.version = builder.version;
        this.blueprint = Optional.fromNullable(builder.blueprint);
        this.debugAttributes = Optional.fromNullable(builder.debugAttributes);
        this.id = Optional.fromNullable(builder.id);
        // Throws NullPointerException with this message when type was never set, so every
        // constructed Widget has a type.
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Widget)) {
            return false;
        }
        final Widget that = (Widget) obj;
        // Uses instanceof, so instances of two different Widget subclasses with equal base fields
        // compare equal at this level; version is boxed for Objects.equal.
        return Objects.equal(analytics, that.analytics)
                && Objects.equal(version, that.version)
                && Objects.equal(blueprint, that.blueprint)
                && Objects.equal(debugAttributes, that.debugAttributes)
                && Objects.equal(id, that.id)
                && Objects.equal(type, that.type);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects have equal hashes.
        return Arrays.hashCode(new Object[]{analytics, version, blueprint, debugAttributes, id, type});
    }

    @Override
    @Nonnull
    public String toString() {
        final MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this)
                    .add("analytics", analytics)
                    .add("version", version)
                    .add("blueprint", blueprint)
                    .add("debugAttributes", debugAttributes)
                    .add("id", id)
                    .add("type", type);
        return tsh.toString();
    }

    /**
     * Parser for the {@link Widget} class.
     */
    public static class Parser extends PolymorphicJsonParser<Widget> {

        public Parser(@Nonnull final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.WIDGET_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    /** Builder for {@link Widget}. */
    public static abstract class Builder {
        public Analytics analytics;
        /**
         * Primitive, so it cannot be null and starts at 0.
         */
        public int version;
        public Blueprint blueprint;
        public String debugAttributes;
        public String id;
        public String type;

    }
}
