/*
 * Abstract base for filter values, holding display text, a FilterType, a filter key, a version
 * string and an optional debug attribute, all copied from a Builder in the constructor. text,
 * type, filterKey and version must be non-null, and debugAttribute is wrapped in Optional. Parsing
 * is delegated to PolymorphicJsonParser, configured with the filter map function from
 * ParserConstants.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Arrays;

public abstract class Filter {

    public final String text;
    public final FilterType type;
    public final String filterKey;
    public final Optional<String> debugAttribute;
    public final String version;

    public Filter(final Builder builder) {

        // Each required field throws NullPointerException naming itself, such as "Unexpected null
        // field: text", when the builder left it null. The checks run in this order, so the first
        // missing field is the one reported.
        this.text = Preconditions.checkNotNull(builder.text, "Unexpected null field: %s", "text");
        this.type = Preconditions.checkNotNull(builder.type, "Unexpected null field: %s", "type");
        this.filterKey = Preconditions.checkNotNull(builder.filterKey, "Unexpected null field: %s", "filterKey");
        this.debugAttribute = Optional.fromNullable(builder.debugAttribute);
        this.version = Preconditions.checkNotNull(builder.version, "Unexpected null field: %s", "version");        
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // Any Filter subtype passes this check, so equality here rests only on the five fields
        // declared in this class.
        if (!(obj instanceof Filter)) {
            return false;
        }

        final Filter other = (Filter) obj;
        return Objects.equal(text, other.text)
            && Objects.equal(type, other.type)
            && Objects.equal(filterKey, other.filterKey)
            && Objects.equal(debugAttribute, other.debugAttribute)
            && Objects.equal(version, other.version);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal filters get equal hashes.
        return Arrays.hashCode(new Object[]{this.text, this.type, this.filterKey, this.debugAttribute, this.version});
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this)
                .add("text", this.text)
                .add("type", this.type)
                .add("filterKey", this.filterKey)
                .add("debugAttribute", this.debugAttribute)
                .add("version", this.version);
        return helper.toString();
    }

    public static class Parser extends PolymorphicJsonParser<Filter>
    {
        public Parser(ObjectMapper mapper) { super(mapper, ParserConstants.FILTER_TYPE_PARSER_MAP_FUNCTION); }
    }

    /**
     * Concrete filter builders extend this class. Its fields are public and unchecked until the
     * Filter constructor reads them.
     */
    public abstract static class Builder {
        
        public String text;
        public FilterType type;
        public String filterKey;
        public String debugAttribute;
        public String version;

    }
}
