/*
 * Serializes objects to JSON and back through one static Jackson ObjectMapper, set up once in a
 * static initializer. Instance methods only delegate to it and wrap Jackson errors, and on reads
 * also IllegalArgumentException, in ProcessingException. The mapper reads and writes fields of any
 * visibility but no getters or setters, leaves out nulls, ignores unknown JSON properties and
 * sorts properties alphabetically. Values declared as Object carry their class name in a wrapper
 * array. A custom resolver writes any List, Set or Map under a plain JDK collection class and
 * checks each class name it reads before resolving it.
 */
package com.amazon.firecard;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.amazon.firecard.template.utils.ProcessingException;
import com.amazon.firecard.utility.SharedObjectMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.DeserializationFeature;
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

public class SerializationHelper {

    /**
     * One mapper shared by every instance; the helper methods keep no other state.
     */
    public static final ObjectMapper mapper;

    static {
        // With accessor visibility off and field visibility ANY, private fields are what is
        // written and read, even those without getters.
        mapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        SimpleType objectType = SimpleType.constructUnsafe(Object.class);
        TypeFactory typeFactory = TypeFactory.defaultInstance();
        ClassNameIdResolver resolver = new ClassNameIdResolver(objectType, typeFactory) {
            @Override
            public String idFromValue(Object value) {
                Class<?> clazz = value.getClass();
                // The check order matters for classes that implement more than one interface: List
                // wins, then Set, then Map. A LinkedList, for example, is written as
                // java.util.ArrayList and read back as one.
                if (List.class.isAssignableFrom(clazz)) {
                    return ArrayList.class.getName();
                } else if (Set.class.isAssignableFrom(clazz)) {
                    return HashSet.class.getName();
                } else if (Map.class.isAssignableFrom(clazz)) {
                    return HashMap.class.getName();
                } else {
                    return super.idFromValue(value);
                }
            }

            @Override
            public JavaType typeFromId(DatabindContext context, String id) throws IOException {
                // The package prefix is passed to SharedObjectMapper.isAllowedTypeId. An id it
                // rejects raises IllegalArgumentException before any class lookup, and the read
                // methods wrap that in ProcessingException.
                if (!SharedObjectMapper.isAllowedTypeId(id, "com.amazon.firecard.")) {
                    throw new IllegalArgumentException("Type id not allowed: " + id);
                }
                return super.typeFromId(context, id);
            }
        };
        // Only properties declared as Object get type info, written as a two-element array. A
        // HashMap {"k":1}, for example, becomes ["java.util.HashMap",{"k":1}].
        mapper.setDefaultTyping(new ObjectMapper.DefaultTypeResolverBuilder(ObjectMapper.DefaultTyping.JAVA_LANG_OBJECT)
                .inclusion(JsonTypeInfo.As.WRAPPER_ARRAY)
                .init(JsonTypeInfo.Id.CLASS, resolver));
    }

    public <T> T readObject(String json, Class<T> clazz) throws ProcessingException {
        try {
            // IllegalArgumentException is caught too, so a rejected type id reaches callers as
            // ProcessingException, not as an unchecked error.
            return mapper.readValue(json, clazz);
        } catch (final IOException | IllegalArgumentException e) {
            throw new ProcessingException(e);
        }
    }

    public <T> List<T> readObjectList(String json) throws ProcessingException {
        try {
            // T is erased at runtime, so Jackson sees ArrayList<Object>. Elements are rebuilt from
            // their JSON form and type ids, not converted to the caller's T.
            return mapper.readValue(json, new TypeReference<ArrayList<T>>() {
            });
        } catch (IOException | IllegalArgumentException e) {
            throw new ProcessingException(e);
        }
    }

    public <T> Map<String, T> readObjectMap(String json) throws ProcessingException {
        try {
            // As with lists, T is erased: keys are Strings and values are resolved as Object.
            return mapper.readValue(json, new TypeReference<HashMap<String, T>>() {
            });
        } catch (IOException | IllegalArgumentException e) {
            throw new ProcessingException(e);
        }
    }

    public String writeObjectAsString(Object object) throws ProcessingException {
        try {
            // Writing catches only JsonProcessingException, since no type id is resolved on this
            // path.
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new ProcessingException(e);
        }
    }
}
