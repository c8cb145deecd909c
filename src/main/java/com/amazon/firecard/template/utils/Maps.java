/*
 * Compares and hashes maps whose values may be arrays, treating arrays by content instead of
 * identity. deepEquals first checks size and key presence, then compares values with
 * Objects.deepEquals. hashCode sums per-entry hashes whose value part comes from deepHashCode.
 */
package com.amazon.firecard.template.utils;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Utility class for maps and arrays within maps.
 */
public final class Maps {
    private Maps() {
        throw new AssertionError("No Maps instances");
    }

    /**
     * Compares two maps and deeply compares values in those maps.
     */
    public static boolean deepEquals(Map<?, ?> a, Map<?, ?> b) {
        if (a == b) {
            return true;
        }
        // Equal sizes, plus every key of a being found in b, means the key sets match, so
        // iterating over a alone is enough.
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<?, ?> entry : a.entrySet()) {
            // A null value must not match a key that is absent from the other map
            if (!b.containsKey(entry.getKey())) {
                return false;
            }
            Object valueB = b.get(entry.getKey());
            Object valueA = entry.getValue();
            // Arrays compare by content: int[]{1, 2} equals another int[]{1, 2}, where equals
            // would compare references.
            if (!Objects.deepEquals(valueA, valueB)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hash code for a map and the values in the map.
     */
    public static int hashCode(Map<?, ?> keys) {
        if (keys == null) {
            return 0;
        }
        int hash = 0;
        for (Map.Entry<?, ?> item : keys.entrySet()) {
            // Each entry adds key hash XOR value hash, and addition makes the total independent of
            // iteration order. Example: key hash 5 and value hash 3 contribute 6.
            hash += Objects.hashCode(item.getKey()) ^ deepHashCode(item.getValue());
        }
        return hash;
    }

    private static int deepHashCode(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof boolean[]) {
            return Arrays.hashCode((boolean[]) value);
        }
        if (value instanceof byte[]) {
            return Arrays.hashCode((byte[]) value);
        }
        if (value instanceof char[]) {
            return Arrays.hashCode((char[]) value);
        }
        if (value instanceof double[]) {
            return Arrays.hashCode((double[]) value);
        }
        if (value instanceof float[]) {
            return Arrays.hashCode((float[]) value);
        }
        if (value instanceof int[]) {
            return Arrays.hashCode((int[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.hashCode((long[]) value);
        }
        if (value instanceof short[]) {
            return Arrays.hashCode((short[]) value);
        }
        // Object[] uses Arrays.hashCode, which calls hashCode on each element. Primitive arrays
        // need their own overloads because they are not Object[].
        if (value instanceof Object[]) {
            return Arrays.hashCode((Object[]) value);
        }
        return value.hashCode();
    }
}
