package com.amazon.weblab.mobile.repository;

import java.util.Arrays;

import org.json.JSONException;

/**
 *
 * This class provides utility methods to perform some operation on a byte array.
 * Implementation support only ASCII/UTF-16 characters.
 *
 */
public class BytesUtils {

    /**
     * Find the index of the last character which matches <code>property</code>.
     * 
     * Implementation of this method is limited to keys and values made of ASCII/UTF-16 characters
     * 
     * @param value JSON content in which to search for given key
     * @param property Key for which we are searching
     * @param offset Index at which we start searching for given key
     *
     * @return Index of the last character which matches
     * <code>property</code> or -1 if property can't be found.
     */
    public int findEndPositionOfString(final byte[] value, final byte[] property, final int offset) {
        // The search bound is the last byte of the array.
        return findEndPositionOfString(value, property, offset, value.length - 1);
    }

    /**
     *
     * Finds the index of next delimiter char starting from the specified index.
     * If the char is not found then returns -1.
     *
     * @param jsonContent Source JSON content
     * @param delimiter delimiter character (accepted delimiters can be found in {@link LazyJSONKeys})
     * @param startAt Index where to start the search
     *
     * @return index of next delimiter char starting from the specified index.
     * If the char is not found then returns -1.
     */
    public int findNextDelimiter(final byte[] jsonContent, final byte delimiter, final int startAt) {
        // Bytes are compared raw, so the first byte equal to the delimiter at or after startAt
        // ends the search. It does not matter whether that byte is inside a string or not.
        final int size = jsonContent.length;

        int index = startAt;
        if (isOutOfBounds(jsonContent, index)) {
            return -1;
        }
        while (index < size) {
            if (jsonContent[index] == delimiter) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Returns a String value found in jsonContent and associated with the given property
     * @param jsonContent Source
     * @param property Property associated with searched value
     * @param offset Index at which we start the search
     * @return String value associated with the given property
     * @throws JSONException if the value can't be found or the content is malformed
     */
    public String getStringValue(final byte[] jsonContent, final byte[] property, final int offset)
        throws JSONException {

        return getStringFromRange(jsonContent, getRangeOfStringValue(jsonContent,
                                                                     property,
                                                                     offset,
                                                                     jsonContent.length - 1));
    }

    /**
     * Returns the inclusive [first, last] byte range of the quoted value that follows property. In
     * compact JSON {"a":"xy"} with property "a" (quotes included), the key ends at index 3. Adding
     * 3 gives 6, the closing quote is at 8, so the range is {6, 7}, which reads "xy".
     */
    public final int[] getRangeOfStringValue(final byte[] jsonContent,
                                             final byte[] property,
                                             final int startAt,
                                             final int endAt) throws JSONException {

        // A null array or an inverted range is reported as a JSONException rather than returning
        // -1.
        if (isOutOfBounds(jsonContent, startAt, endAt)) {
            throw new JSONException("Index out of bounds");
        }
        int startIndex = findEndPositionOfString(jsonContent, property, startAt, endAt);
        if (startIndex == -1) {
            throw new JSONException("Property not found");
        }

        //+3 to remove ': "'
        startIndex += 3;

        if (isOutOfBounds(jsonContent, startIndex)) {
            throw new JSONException("Malformed JSON");
        }
        final int size = findNextDelimiter(jsonContent, LazyJSONKeys.QUOTE, startIndex);
        if (size == -1) {
            throw new JSONException("Value not found");
        }

        // An empty value "" yields {i, i - 1}. getStringFromRange rejects that as start > end.
        return new int[]{startIndex, size - 1};
    }

    public String getStringFromRange(final byte[] jsonContent, final int range[]) throws JSONException {
        if (jsonContent == null
            || range.length != 2
            || isOutOfBounds(jsonContent, range[0], range[1])) {
            throw new JSONException("Index out of bounds");
        }

        // copyOfRange excludes its end index, so +1 keeps range[1]. The bytes are decoded with the
        // platform default charset.
        final byte[] value = Arrays.copyOfRange(jsonContent, range[0], range[1] + 1);
        return new String(value);
    }


    public boolean isOutOfBounds(final byte[] jsonContent, final int start, final int end) {
        // Both ends are inclusive. An empty array, or start greater than end, always counts as out
        // of bounds.
        return jsonContent == null || start < 0 || end >= jsonContent.length || start > end;
    }

    public boolean isOutOfBounds(final byte[] jsonContent, final int start) {
        return jsonContent == null || start < 0 || start >= jsonContent.length;
    }

    /**
     * Find the index of the last character which matches <code>property</code>.
     * <p/>
     * Implementation of this method is limited to keys and values made of ASCII/UTF-16 characters
     *
     * @param value   JSON content in which to search for given key
     * @param property Key for which we are searching
     * @param offset  Index at which we start searching for given key
     * @return Index of the last character which matches
     * <code>property</code> or -1 if property can't be found.
     */
    public final int findEndPositionOfString(final byte[] value,
                                             final byte[] property,
                                             final int offset,
                                             final int bound) {

        if (property == null || isOutOfBounds(value, offset, bound)) {
            return -1;
        }
        final int matchingIndex = findMatchingIndex(value, property, offset, bound);

        // This converts the first-byte index to the last-byte index. For example, a match at 1
        // with a 3-byte property gives 3.
        return (matchingIndex == -1) ? -1 : matchingIndex + property.length - 1;
    }

    /**
     * Find the index of the first character of the first match of <code>property</code>.
     * <p/>
     * Implementation of this method is limited to keys and values made of ASCII/UTF-16 characters
     *
     * @param value   JSON content in which to search for given key
     * @param property Key for which we are searching
     * @param offset  Index at which we start searching for given key
     * @return Index of the first character of the match of
     * <code>property</code> or -1 if property can't be found.
     */
    private int findMatchingIndex(final byte[] value,
                                  final byte[] property,
                                  int offset,
                                  final int bound) {


        if (isOutOfBounds(value, offset, bound)) {
            return -1;
        }

        //if something matching is found then the field will equals the position of the first char
        //otherwise the field equals -1.
        int potentialSubstringPosition = -1;
        int propertyCharIndex = 0;
        final int propertyLength = property.length;
        final int propertyLastCharIndex = propertyLength - 1;

        // The byte at bound itself is never compared.
        while (offset < bound) {

            if (property[propertyCharIndex] == value[offset]) {
                //save the starting position as we check for property match
                if (propertyCharIndex == 0) {
                    potentialSubstringPosition = offset;
                }
                //return the potential matching position
                //if we reached the last char of the property
                if (propertyCharIndex == propertyLastCharIndex) {
                    return potentialSubstringPosition;
                } else {//move the cursor forward
                    propertyCharIndex++;
                    offset++;
                }

            } else {
                //move to the next char
                //and reset the cursor to the beginning of the property
                offset++;
                propertyCharIndex = 0;
            }
        }

        return -1;
    }
}
