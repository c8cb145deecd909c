/*
 * Holds the fields shared by the pagination action variants on top of Action: an optional
 * string-to-string parameters map, an optional list of substitution parameters, and a required api
 * string. Subclass builders set the public mutable builder fields, and this constructor copies
 * them into final fields, wrapping the optional ones with Optional.fromNullable. The nested Parser
 * leaves the choice of concrete type to PolymorphicJsonParser, using the map function from
 * ParserConstants.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

public abstract class PaginationActionBase extends Action {
    /** optional Map of {@link String} to {@link String} */
    public final Optional<ImmutableMap<String, String>> parameters;

    /** optional list of {@link SubstitutionParameter} */
    public final Optional<ImmutableList<SubstitutionParameter>> substitutionParameters;

    /** required {@link String} */
    public final String api;

    /**
     * A null api makes Preconditions.checkNotNull throw a NullPointerException carrying the given
     * message, so no instance exists without api. Null optional values become Optional.absent().
     */
    public PaginationActionBase(final Builder builder) {
        super(builder);
        parameters          = Optional.fromNullable(builder.parameters);
        substitutionParameters = Optional.fromNullable(builder.substitutionParameters);
        api                 = Preconditions.checkNotNull(builder.api, "Unexpected null field: api");
    }

    /**
     * Builder
     */
    public abstract static class Builder extends Action.Builder {
        /** optional Map of {@link String} to {@link String} */
        public ImmutableMap<String, String> parameters;

        /** optional list of {@link SubstitutionParameter} */
        public ImmutableList<SubstitutionParameter> substitutionParameters;

        /** required {@link String} */
        public String api;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if ( ! (obj instanceof PaginationActionBase)) {
            return false;
        }

        final PaginationActionBase other = (PaginationActionBase)obj;
        // Fields are compared through their Optional wrappers, so two absent values are equal, and
        // present values compare by their contents.
        return  super.equals(obj) &&
                Objects.equal(parameters, other.parameters) &&
                Objects.equal(substitutionParameters, other.substitutionParameters) &&
                Objects.equal(api, other.api);
    }

    /**
     * Combines the Action hash with the three fields declared here, the same fields that equals
     * compares.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {
            super.hashCode(),
            parameters,
            substitutionParameters,
            api
        });
    }

    /**
     * Lists only the fields declared in this class, not those of Action.
     */
    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("parameters", parameters);
        helper.add("substitutionParameters", substitutionParameters);
        helper.add("api", api);
        return helper.toString();
    }

    /** JSON parser for type: PaginationActionBase */
    public static class Parser extends PolymorphicJsonParser<PaginationActionBase> {

        /** @see {@link PolymorphicJsonParser} */
        public Parser(final ObjectMapper om) {
            super(om, ParserConstants.PAGINATIONACTIONBASE_TYPE_PARSER_MAP_FUNCTION);
        }
    }
}
