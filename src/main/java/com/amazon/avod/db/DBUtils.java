package com.amazon.avod.db;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A db utility
 */
public class DBUtils {
    /**
     * An empty list of String elements.
     */
    public static final ImmutableList<String> EMPTY_LIST = ImmutableList.of();

    /**
     * An empty Set of String elements.
     */
    public static final Set<String> EMPTY_SET = new HashSet<String>();

    /**
     * Convert the given String to a List<String>; the String is a JSON array representation
     * of elements
     *
     * @param givenString         A String JSON array representation (E.g. ["Fox", "searchlight"])
     * @return                    An ImmutableList of String Elements
     *                            ["Fox", "Searchlight"]
     */
    @Nonnull
    public static ImmutableList<String> convertJSONToList(@Nonnull final String givenString) {
        Preconditions.checkNotNull(givenString, "JSON String to convert to ImmutableList cannot be null");
        // Special case, empty string is the empty list
        // Creating a new instance of Json Array of an empty string will result in an error
        if (givenString.isEmpty()) {
            // Returns the shared immutable empty list, so "" and "[]" both give an empty result.
            return EMPTY_LIST;
        }

        final ImmutableList.Builder<String> listBuilder = ImmutableList.builder();
        JSONArray jsonArrayImpl;
        try {
            jsonArrayImpl = new JSONArray(givenString);
            for (int i = 0; i < jsonArrayImpl.length(); i++) {
                // getString throws JSONException for an index that is out of range.
                listBuilder.add(jsonArrayImpl.getString(i));
            }
        } catch (final JSONException e) {
            // Parse errors are logged, not rethrown. Elements added before the failure are kept,
            // so malformed input yields a partial or empty list.
            DLog.errorf("Error converting json String to json Array");
        }

        return listBuilder.build();
    }

    /**
     * Convert the givenList to a JSON array representation of the list's elements
     * using the Android JSON library.
     *
     * @param givenList              The given List; it is assumed each element in the
     *                               list is a simple object that can convert to JSON via toString
     * @return                       The String representation of the elements from the List
     *                               ["M1", "M2"]
     */
    @Nonnull
    public static String convertListToJSON(@Nonnull final ImmutableList<String> givenList) {
        if (givenList.isEmpty()) {
            // The "[]" string converts back to an empty list through convertJSONToList().
            return "[]";
        }
        // The cast selects JSONArray's Collection constructor, e.g. ["M1","M2"] becomes
        // ["M1","M2"].
        return new JSONArray((java.util.Collection<?>) givenList).toString();
    }
}
