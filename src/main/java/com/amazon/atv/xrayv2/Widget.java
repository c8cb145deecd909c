/*
 * Defines the abstract base shared by widget types: six common fields are copied from a mutable
 * Builder into final values, with nullable inputs wrapped as Optional and type required.
 * Subclasses extend both Widget and Widget.Builder, and Widget.Parser dispatches through
 * ParserConstants.WIDGET_TYPE_PARSER_MAP_FUNCTION.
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

public abstract class Widget {
  
  public final Optional<Analytics> analytics;
  public final Optional<Blueprint> blueprint;
  public final Optional<String> debugAttributes;
  public final int version;
  public final String type;
  public final Optional<String> id;
  
  /**
   * A null type throws NullPointerException with the message shown. The other object fields become
   * Optional.absent when null, and version is copied as-is, which is 0 if never set.
   */
  public Widget(final Builder builder) {
    analytics = Optional.fromNullable(builder.analytics);
    blueprint = Optional.fromNullable(builder.blueprint);
    debugAttributes = Optional.fromNullable(builder.debugAttributes);
    version = builder.version;
    type = (String) Preconditions.checkNotNull(builder.type, "Unexpected null field: type");
    id = Optional.fromNullable(builder.id);
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof Widget)) {
      return false;
    }
    Widget that = (Widget) obj;
    // Returns true only when all six fields match; Objects.equal on the Optionals compares their
    // contained values.
    return false
        || !Objects.equal(analytics, that.analytics)
        || !Objects.equal(blueprint, that.blueprint)
        || !Objects.equal(debugAttributes, that.debugAttributes)
        || !Objects.equal(version, that.version)
        || !Objects.equal(type, that.type)
        || !Objects.equal(id, that.id)
        ? false : true;
  }
  
  @Override
  public int hashCode() {
    return Arrays.hashCode(new Object[] {
        analytics, 
        blueprint, 
        debugAttributes, 
        version, 
        type, 
        id });
  }
  
  @Override
  public String toString() {
    MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
    helper.add("analytics", analytics);
    helper.add("blueprint", blueprint);
    helper.add("debugAttributes", debugAttributes);
    helper.add("version", version);
    helper.add("type", type);
    helper.add("id", id);
    return helper.toString();
  }
  
  /**
   * Mutable holder whose public fields are filled by subclass parsers; being abstract, it is only
   * ever created as a subclass builder.
   */
  public static abstract class Builder {
    
    public Analytics analytics;
    public Blueprint blueprint;
    public String debugAttributes;
    public int version;
    public String type;
    public String id;
  }
  
  // Picks the concrete widget parser from the "type" field.
  public static class Parser extends PolymorphicJsonParser<Widget> {
    
    public Parser(final ObjectMapper mapper) {
      super(mapper, ParserConstants.WIDGET_TYPE_PARSER_MAP_FUNCTION);
    }
  }

}
