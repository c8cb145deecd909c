/*
 * Deep-copies single Copyable values, and lists and maps of them, by calling each element's
 * copy(), so the result shares no Copyable instances with the input. The containers are always new
 * ArrayList or HashMap instances. Map keys are reused as they are. A null input, or a null
 * element, yields null at the same place.
 */
package com.amazon.firecard.template.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides Copy functionality that is immutable from copied component.
 *
 */
public final class CopyUtils {
  private CopyUtils() {
    throw new AssertionError("No CopyUtils instances");
  }

  /**
   * Copies given component.
   *
   * @param component to copy
   * @return copied component
   */
  public static <T extends Copyable> T copy(final T component) {
    // The cast is unchecked: copy() must return a T, or a ClassCastException surfaces where the
    // caller uses the result.
    return component == null ? null : (T) component.copy();
  }

  /**
   * Copies given list.
   *
   * @param list to copy
   * @return a list with copied elements of the original list
   */
  public static <T extends Copyable> List<T> copyList(final List<T> list) {
    if (list != null) {
      final List<T> newList = new ArrayList<>(list.size());
      if (!list.isEmpty()) {
        for (final T item : list) {
          newList.add(copy(item));
        }
      }
      return newList;
    }
    return null;
  }

  /**
   * Copies given map.
   *
   * @param map to copy
   * @return a map with copied values of the original map
   */
  public static <K, V extends Copyable> Map<K, V> copyMap(final Map<K, V> map) {
    if (map != null) {
      // A LinkedHashMap or sorted map input loses its ordering here, since the copy is always a
      // HashMap.
      final Map<K, V> newMap = new HashMap<>(map.size());
      for (final Map.Entry<K, V> entry : map.entrySet()) {
        newMap.put(entry.getKey(), copy(entry.getValue()));
      }
      return newMap;
    }
    return null;
  }

  /**
   * Copies given map.
   *
   * @param map to copy
   * @return a map with copied lists of the original map
   */
  public static <K, V extends Copyable> Map<K, List<V>> copyMapOfList(final Map<K, List<V>> map) {
    if (map != null) {
      final Map<K, List<V>> newMap = new HashMap<>(map.size());
      for (final Map.Entry<K, List<V>> entry : map.entrySet()) {
        newMap.put(entry.getKey(), copyList(entry.getValue()));
      }
      return newMap;
    }
    return null;
  }
}
