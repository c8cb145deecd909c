/*
 * Holds one process-wide Jackson ObjectMapper that serializes fields only, leaves out nulls, sorts
 * properties and ignores unknown properties on read. The static block adds type ids to properties
 * declared as Object, through a resolver that names collections by standard classes and refuses,
 * on read, class names outside an allowed set. instance() returns this one mapper, which is fully
 * set up when the class loads.
 */
package com.amazon.firecard.utility;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.impl.ClassNameIdResolver;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SharedObjectMapper {
  /**
   * Every accessor is hidden and then fields of any visibility are shown, so private fields are
   * written and getters and setters are ignored. Alphabetical sorting keeps the output order
   * stable.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true).setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE).setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  static {
    // Object is the base type because default typing covers only properties whose declared type is
    // Object.
    SimpleType javaLangObjectType = SimpleType.constructUnsafe(Object.class);
    TypeFactory typeFactory = TypeFactory.defaultInstance();
    // Writes generic collection type ids so any List, Set or Map reads back as a standard implementation
    ClassNameIdResolver classNameIdResolver = new ClassNameIdResolver(javaLangObjectType, typeFactory) {
      @Override
      public String idFromValue(Object value) {
        Class<?> valueClass = value.getClass();
        if (List.class.isAssignableFrom(valueClass)) {
          return ArrayList.class.getName();
        }
        if (Set.class.isAssignableFrom(valueClass)) {
          return HashSet.class.getName();
        }
        if (Map.class.isAssignableFrom(valueClass)) {
          return HashMap.class.getName();
        }
        // Any other value uses its real class name, which must then pass isAllowedTypeId when read
        // back.
        return super.idFromValue(value);
      }

      @Override
      public JavaType typeFromId(DatabindContext context, String id) throws IOException {
        // Checked before super resolves the name, so a refused class is never loaded.
        // "com.amazon.firecard.X" passes, while "org.example.Y" throws.
        if (!isAllowedTypeId(id, "com.amazon.firecard.")) {
          throw new IllegalArgumentException("Type id not allowed: " + id);
        }
        return super.typeFromId(context, id);
      }
    };

    // Each Object-typed value is written as a two-element array, [class name, value].
    MAPPER.setDefaultTyping(new ObjectMapper.DefaultTypeResolverBuilder(ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT).inclusion(JsonTypeInfo.As.WRAPPER_ARRAY).init(JsonTypeInfo.Id.CLASS, classNameIdResolver));
  }

  private SharedObjectMapper() {
  }

  /**
   * Whether a type id read from JSON names a class that may be created: a java.lang or java.util
   * type, a class whose name starts with ownPackagePrefix, or an array of those or of primitives.
   * A generic id ("java.util.ArrayList<...>") is refused: its type parameters would name classes
   * that are not checked, and the writers never produce one.
   */
  public static boolean isAllowedTypeId(String id, String ownPackagePrefix) {
    if (id == null || id.indexOf('<') >= 0) {
      return false;
    }
    if (id.startsWith("[")) {
      // An array is named by its element type: "[B" for byte[], "[Ljava.lang.String;" for String[].
      String element = id.substring(id.lastIndexOf('[') + 1);
      // "[[I" leaves "I", a one-letter primitive code, which is allowed. "[Ljava.lang.String;"
      // leaves "java.lang.String;" after the L is dropped, and it passes the prefix check even
      // with the ";" still attached.
      return element.length() == 1 || (element.startsWith("L") && isAllowedTypeId(element.substring(1), ownPackagePrefix));
    }
    // The match is a string prefix, so subpackages such as java.util.concurrent pass as well.
    return id.startsWith(ownPackagePrefix) || id.startsWith("java.lang.") || id.startsWith("java.util.");
  }

  /**
   * Every call returns the same mutable instance, so a configuration change made by one caller
   * affects every user.
   */
  public static ObjectMapper instance() {
    return MAPPER;
  }
}
