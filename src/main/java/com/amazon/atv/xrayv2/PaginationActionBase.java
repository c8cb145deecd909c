/*
 * Holds the fields that pagination actions share on top of Action: an optional parameters map, an
 * optional substitution parameter list and a required api. Subclass builders set these public
 * fields, and the constructor freezes them into final values. equals, hashCode and toString cover
 * these three fields together with the Action state. Parser turns JSON into one of the subclasses
 * through a polymorphic lookup.
 */
package com.amazon.atv.xrayv2;

import com.amazon.avod.util.json.PolymorphicJsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

public abstract class PaginationActionBase
  extends Action
{
  /**
   * Absent when the builder held null, which the parsers produce for a missing field or a JSON
   * null.
   */
  public final Optional<ImmutableMap<String, String>> parameters;
  public final String api;
  public final Optional<ImmutableList<SubstitutionParameter>> substitutionParameters;
  
  public PaginationActionBase(Builder builder)
  {
    super(builder);
    
    parameters = Optional.fromNullable(builder.parameters);
    
    // A null api fails here with a NullPointerException that names the field, even if a caller
    // built the object without the parser's checks.
    String builderApi = builder.api;Preconditions.checkNotNull(builderApi, "Unexpected null field: api");api = builderApi;
    
    substitutionParameters = Optional.fromNullable(builder.substitutionParameters);
  }
  
  public boolean equals(Object obj)
  {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof PaginationActionBase)) {
      return false;
    }
    PaginationActionBase other = (PaginationActionBase)obj;
    // Superclass state is compared first; two Optional fields compare equal when both are absent.
    return (super.equals(obj)) && (Objects.equal(parameters, other.parameters)) && (Objects.equal(api, other.api)) && (Objects.equal(substitutionParameters, other.substitutionParameters));
  }
  
  public int hashCode()
  {
    // Uses the same fields as equals, so equal objects hash alike.
    return Arrays.hashCode(new Object[] { Integer.valueOf(super.hashCode()), parameters, api, substitutionParameters });
  }
  
  public String toString()
  {
    MoreObjects.ToStringHelper builder = MoreObjects.toStringHelper(this);
    builder.add("parameters", parameters);
    builder.add("api", api);
    builder.add("substitutionParameters", substitutionParameters);
    return builder.toString();
  }
  
  public static abstract class Builder
    extends Action.Builder
  {
    public Builder() {}
    
    public ImmutableMap<String, String> parameters;
    
    public String api;
    
    public ImmutableList<SubstitutionParameter> substitutionParameters;
  }
  
  public static class Parser
    extends PolymorphicJsonParser<PaginationActionBase>
  {
    public Parser(ObjectMapper objectMapper)
    {
      // Passes PAGINATIONACTIONBASE_TYPE_PARSER_MAP_FUNCTION from ParserConstants to
      // PolymorphicJsonParser, which does all of the parsing work.
      super(objectMapper, ParserConstants.PAGINATIONACTIONBASE_TYPE_PARSER_MAP_FUNCTION);
    }
  }
}
