/*
 * Wraps Guava's Strings.emptyToNull as a Function, so an empty string becomes null and any other
 * string passes through unchanged.
 */
package com.amazon.avod.util;

import com.google.common.base.Function;
import com.google.common.base.Strings;

public class EmptyToNullFunction implements Function<String, String> {
    @Override
    public String apply(String input) {
        // Both "" and null give null, while a blank string such as " " is returned as is.
        return Strings.emptyToNull(input);
    }
}
