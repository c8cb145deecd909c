/*
 * Defines the common base of every action: an abstract value type with a required type, an int
 * version, and optional text and analytics. Values come from a Builder whose public fields are
 * filled before the constructor runs. The nested Parser passes JSON handling to
 * PolymorphicJsonParser together with ParserConstants.ACTION_TYPE_PARSER_MAP_FUNCTION. equals,
 * hashCode and toString all use the same four fields.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class Action {
    public final int version;
    public final ActionType type;
    public final Optional<String> text;
    public final Optional<Analytics> analytics;

    /**
     * A null text or analytics becomes an absent Optional. A null type throws NullPointerException
     * with the message below. version is copied as is, so a Builder that never set it yields 0.
     */
    public Action(Builder builder) {
        this.text = Optional.fromNullable(builder.text);
        this.analytics = Optional.fromNullable(builder.analytics);
        this.type = (ActionType) Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
        this.version = builder.version;
    }

    public static class Parser extends PolymorphicJsonParser<Action> {
        public Parser(ObjectMapper objectMapper) {
            super(objectMapper, ParserConstants.ACTION_TYPE_PARSER_MAP_FUNCTION);
        }
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Action)) {
            return false;
        }
        Action action = (Action) obj;
        // Only the four base fields are compared, so this method treats any two Action instances
        // with equal base fields as equal, whatever their subclass.
        return Objects.equal(this.text, action.text) && Objects.equal(this.analytics, action.analytics) && Objects.equal(this.type, action.type) && Objects.equal(Integer.valueOf(this.version), Integer.valueOf(action.version));
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.text, this.analytics, this.type, Integer.valueOf(this.version)});
    }

    public String toString() {
        MoreObjects.ToStringHelper stringHelper = MoreObjects.toStringHelper(this);
        stringHelper.add("text", this.text);
        stringHelper.add("analytics", this.analytics);
        stringHelper.add("type", this.type);
        stringHelper.add("version", this.version);
        return stringHelper.toString();
    }

    public static abstract class Builder {
        public Analytics analytics;
        public int version;
        public String text;
        public ActionType type;
    }
}
