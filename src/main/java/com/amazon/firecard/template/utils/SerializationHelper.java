/*
 * Converts between JSON and objects through one lazily created, process-wide Jackson ObjectMapper.
 * The mapper comes from a pluggable MapperProvider, which defaults to DefaultMapperProvider, and a
 * cached ObjectReader for List<Template> is built from it on first use. All static state is
 * guarded by the class monitor, and the provider matters only until the mapper has been created.
 * The instance read and write methods fetch the shared mapper on each call and wrap Jackson
 * IOException and IllegalArgumentException failures in ProcessingException.
 */
package com.amazon.firecard.template.utils;

import com.amazon.firecard.template.Template;
import com.amazon.firecard.utility.SharedObjectMapper;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.ClassNameIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.StdTypeResolverBuilder;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SerializationHelper {

  /**
   * Consulted only while mapper is still null; once getMapper has run, a later setMapperProvider
   * call changes nothing.
   */
  private static MapperProvider mapperProvider;
  /**
   * Shared by every SerializationHelper instance; it is set lazily by getMapper or directly by
   * setSharedObjectMapper.
   */
  private static ObjectMapper mapper;
  /**
   * Cached reader for List<Template>, derived from mapper. It must be cleared whenever mapper is
   * replaced, so that it is rebuilt from the new one.
   */
  private static ObjectReader templateReader;

  private static ObjectMapper getMapper() {
    synchronized (SerializationHelper.class) {
      if (mapper == null) {
        if (mapperProvider == null) {
          // No provider was set before first use, so the default one is installed and stays in
          // place.
          mapperProvider = new DefaultMapperProvider();
        }
        mapper = mapperProvider.getMapper();
      }
      return mapper;
    }
  }

  private static ObjectReader getTemplateReader() {
    synchronized (SerializationHelper.class) {
      if (templateReader == null) {
        // Calling getMapper while holding the same class monitor is fine, because Java monitors
        // are reentrant.
        final ObjectMapper mapper = getMapper();
        templateReader =
          mapper.readerFor(
            mapper.getTypeFactory()
              .constructCollectionType(List.class, Template.class)
          );
      }
      return templateReader;
    }
  }

  /**
   * Sets a specific mapper provider used to read and write.
   * Should be set before the first use. Otherwise default mapper will be used,
   * and you will not be able to set this provider again.
   * @param mapperProvider mapper provider to use
   */
  public static void setMapperProvider(final MapperProvider mapperProvider) {
    synchronized (SerializationHelper.class) {
      SerializationHelper.mapperProvider = mapperProvider;
    }
  }

  /**
   * Sets a specific object mapper to use.
   * @param objectMapper mapper to use
   * @Deprecated Use {@link #setMapperProvider} instead.
   */
  @Deprecated
  public static void setSharedObjectMapper (final ObjectMapper objectMapper) {
    synchronized (SerializationHelper.class) {
      SerializationHelper.mapper = objectMapper;
      // Dropping the cached reader forces getTemplateReader to rebuild it from the new mapper;
      // otherwise readTemplates would keep using the old configuration.
      SerializationHelper.templateReader = null;
    }
  }

  /**
   * Deserializes json string into object of the specified class.
   * @param json string with json representation of the object
   * @param clazz class that json should be deserialized into
   * @return deserialized object
   * @throws ProcessingException if deserialized fails
   */
  public <T> T readObject(final String json, final Class<T> clazz) throws ProcessingException {
    try {
      return getMapper().readValue(json, clazz);
    } catch (IOException | IllegalArgumentException e) {
      // Callers see one checked exception type, and the Jackson exception stays reachable through
      // getCause.
      throw new ProcessingException(e);
    }
  }

  /**
   * Deserializes json string into a list of objects.
   * @param json string with json representation of the array of objects
   * @return deserialized object
   * @throws ProcessingException if deserialized fails
   */
  public <T> List<T> readObjectList(final String json) throws ProcessingException {
    try {
      // T is erased, so Jackson sees the element type as Object, and the cast of the result to
      // List<T> is unchecked.
      return getMapper().readValue(json, new TypeReference<ArrayList<T>>(){});
    } catch (IOException | IllegalArgumentException e) {
      throw new ProcessingException(e);
    }
  }

  /**
   * Deserializes json string into a map of objects keyed by string.
   * @param json string with json representation of the map of objects
   * @return deserialized object
   * @throws ProcessingException if deserialized fails
   */
  public <T> Map<String, T> readObjectMap(final String json) throws ProcessingException {
    try {
      // As with readObjectList, values are typed as Object at runtime; keys stay String and the
      // result is a HashMap.
      return getMapper().readValue(json, new TypeReference<HashMap<String, T>>(){});
    } catch (IOException | IllegalArgumentException e) {
      throw new ProcessingException(e);
    }
  }

  /**
   * Deserializes json stream into a list of templates.
   * @param json stream with json representation of the list of templates
   * @return deserialized templates
   * @throws ProcessingException if deserialized fails
   */
  public List<Template> readTemplates(final InputStream json) throws ProcessingException {
    try {
      // Uses the cached reader rather than building a collection type on every call.
      return getTemplateReader().readValue(json);
    } catch (IOException | IllegalArgumentException e) {
      throw new ProcessingException(e);
    }
  }

  /**
   * Serializes an object into its string representation (json).
   * @param object object to serialize
   * @return string representation of the object (json)
   * @throws ProcessingException if serializations fails
   */
  public String writeObjectAsString(final Object object) throws ProcessingException {
    try {
      return getMapper().writeValueAsString(object);
    } catch (final JsonProcessingException e) {
      throw new ProcessingException(e);
    }
  }

  /**
   * Deserializes json stream into object of the specified class.
   * @param stream stream with json representation of the object
   * @param className class that json should be deserialized into
   * @return deserialized object
   * @throws ProcessingException if deserialized fails
   */
  public <T> T readObject(final InputStream stream, final Class<T> className) throws ProcessingException {
    try {
      return getMapper().readValue(stream, className);
    } catch (IOException | IllegalArgumentException e) {
      throw new ProcessingException(e);
    }
  }

  /**
   * Deserializes json stream into a list of objects.
   * @param stream stream with json representation of the array of objects
   * @return deserialized object
   * @throws ProcessingException if deserialized fails
   */
  public <T> List<T> readObjectList(final InputStream stream) throws ProcessingException {
    try {
      return getMapper().readValue(stream, new TypeReference<ArrayList<T>>(){});
    } catch (IOException | IllegalArgumentException e) {
      throw new ProcessingException(e);
    }
  }

  /**
   * Supplies the mapper that getMapper installs on first use; it is asked once, not on every call.
   */
  public interface MapperProvider {
    ObjectMapper getMapper();
  }

  public static final class DefaultMapperProvider implements MapperProvider {

    /**
     * One mapper, built in the static block and returned by every DefaultMapperProvider.
     */
    private static final ObjectMapper MAPPER;

    /**
     * Package name of Template including the trailing dot: com.amazon.firecard.template.Template
     * gives com.amazon.firecard.template., which typeFromId passes to the allow check.
     */
    private static final String TEMPLATE_PACKAGE_PREFIX =
      Template.class.getName().substring(0, Template.class.getName().lastIndexOf('.') + 1);

    static {
      // Output omits null fields and orders properties alphabetically, and input ignores unknown
      // properties. Only fields are detected, so getters and setters play no part in the JSON.
      MAPPER =
        new ObjectMapper()
          .setSerializationInclusion(JsonInclude.Include.NON_NULL)
          .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
          .configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
          .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
          .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

      // Collections are written with the ids of their default implementations
      final JavaType objectClass = SimpleType.constructUnsafe(Object.class);
      final TypeFactory typeFactory = TypeFactory.defaultInstance();
      final TypeIdResolver idResolver =
        new ClassNameIdResolver(objectClass, typeFactory) {
          @Override
          public String idFromValue(final Object value) {
            // Any List, Set or Map implementation is tagged as ArrayList, HashSet or HashMap, so
            // reading it back yields those classes. For example, a linked or unmodifiable list
            // comes back as a plain ArrayList.
            if (List.class.isAssignableFrom(value.getClass())) {
              return ArrayList.class.getName();
            }
            if (Set.class.isAssignableFrom(value.getClass())) {
              return HashSet.class.getName();
            }
            if (Map.class.isAssignableFrom(value.getClass())) {
              return HashMap.class.getName();
            }
            return super.idFromValue(value);
          }

          @Override
          public JavaType typeFromId(final DatabindContext context, final String id) throws IOException {
            // Every incoming class-name id must pass SharedObjectMapper.isAllowedTypeId for the
            // template package prefix. A rejected id raises IllegalArgumentException, which the
            // read methods wrap in ProcessingException.
            if (!SharedObjectMapper.isAllowedTypeId(id, TEMPLATE_PACKAGE_PREFIX)) {
              throw new IllegalArgumentException("Type id not allowed: " + id);
            }
            return super.typeFromId(context, id);
          }
        };
      // JAVA_LANG_OBJECT typing adds type ids only where the declared type is Object.
      // WRAPPER_ARRAY writes such a value as a two-element array of class id and value, and the
      // custom resolver supplies and checks those ids.
      final StdTypeResolverBuilder typeResolver =
        new ObjectMapper.DefaultTypeResolverBuilder(ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT)
          .inclusion(JsonTypeInfo.As.WRAPPER_ARRAY)
          .init(JsonTypeInfo.Id.CLASS, idResolver);
      MAPPER.setDefaultTyping(typeResolver);
    }

    /**
     * Instantiated only from within SerializationHelper, where getMapper creates the default
     * provider.
     */
    private DefaultMapperProvider() {

    }

    @Override
    public ObjectMapper getMapper() {
      return MAPPER;
    }
  }
}
