/*
 * Each constant pairs a schema scalar name with the Java class name Apollo uses for its values.
 */
package com.amazon.imdb.tv.type;

import com.apollographql.apollo.api.ScalarType;

/** The GraphQL custom scalars the queries read, each with the Java class it is decoded to. */
public enum CustomType implements ScalarType {
  ID {
    @Override
    public String typeName() {
      return "ID";
    }

    @Override
    public String className() {
      return "java.lang.String";
    }
  },

  LONG {
    @Override
    public String typeName() {
      return "Long";
    }

    @Override
    public String className() {
      // Long and Map values come out as Object, so code reading them must cast them itself; only
      // ID is typed, as String.
      return "java.lang.Object";
    }
  },

  MAP {
    @Override
    public String typeName() {
      return "Map";
    }

    @Override
    public String className() {
      return "java.lang.Object";
    }
  }
}
