package com.amazon.atv.title;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data model for a <tt>Title</tt>.
 */
public abstract class Title {
    /**
     * Version of the <tt>Title</tt>.
     */
    @Nonnull
    public final Optional<String> version;

    /**
     * <tt>Builder</tt> base class that can be extended for concrete<tt>Titles</tt>.
     */
    public abstract static class Builder {
        /**
         * May stay null. The constructor turns that into Optional.absent(), so version on a built
         * Title is never null.
         */
        @Nullable
        public String version;
    }

    public Title(@Nonnull final Builder builder) {
        this.version = Optional.fromNullable(builder.version);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { return Boolean.TRUE; }
        if (!(o instanceof Title)) { return Boolean.FALSE; }
        Title other = (Title) o;
        // Only version is compared, and instanceof admits any Title subtype. Two absent versions
        // are equal.
        return Objects.equal(version, other.version);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{version});
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("version", version)
            .toString();
    }

    /**
     * Parser implementation for this object.
     */
    public static class Parser extends PolymorphicJsonParser<Title> {
        /**
         * Constructor configured with the generated friendly field name to class type mappings.
         */
        public Parser(@Nonnull final ObjectMapper mapper) {
            // Title is abstract, so parsing dispatches to concrete subtypes through the mapping in
            // ParserConstants.
            super(mapper, ParserConstants.TITLE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
