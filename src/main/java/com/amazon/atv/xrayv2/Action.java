/*
 * Holds the fields common to every X-Ray action: optional analytics and text, a required type and
 * a version. Concrete actions fill an abstract Builder whose public fields the constructor reads,
 * wrapping the nullable ones in Optional and rejecting a null type. JSON decoding is left to
 * Parser, which hands PolymorphicJsonParser the type-to-parser function from ParserConstants.
 */
package com.amazon.atv.xrayv2;

import com.amazon.atv.discovery.Analytics;
import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/** Base class for defining actions in X-Ray. */
public abstract class Action {

    /** Optional analytics attribution params for the action. */
    public final Optional<Analytics> analytics;

    /** Optional text field which could be used by client to know more about the Action. */
    public final Optional<String> text;

    /** Type of an action / interaction. */
    public final ActionType type;
    /**
     * Plain int, so a builder that never sets it yields 0.
     */
    public final int version;

    /**
     * Guava's checkNotNull throws a NullPointerException when builder.type is null; analytics and
     * text may be null and become absent.
     */
    public Action(final Builder builder) {
        this.analytics = Optional.fromNullable(builder.analytics);
        this.text = Optional.fromNullable(builder.text);
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.version = builder.version;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Action)) {
            return false;
        }
        final Action other = (Action) obj;
        // Compares only these four base fields, and the instanceof test accepts any Action
        // subclass.
        return Objects.equal(analytics, other.analytics)
                && Objects.equal(text, other.text)
                && Objects.equal(type, other.type)
                && Objects.equal(version, other.version);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {analytics, text, type, version});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("analytics", analytics)
                .add("text", text)
                .add("type", type)
                .add("version", version)
                .toString();
    }

    public abstract static class Builder {
        public Analytics analytics;
        public String text;
        public ActionType type;
        public int version;
    }

    public static class Parser extends PolymorphicJsonParser<Action> {

        public Parser(final ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.ACTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
