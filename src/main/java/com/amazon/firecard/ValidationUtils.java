/*
 * Static precondition checks that throw CardValidationException carrying the caller's description
 * and a fixed message; the class cannot be instantiated.
 */
package com.amazon.firecard;

import java.util.Collection;

public final class ValidationUtils {

    private ValidationUtils() {
        // Throws even when the constructor is reached by reflection.
        throw new AssertionError("No ValidationUtils instances");
    }

    public static void checkGreaterComparedTo(int size, String description, final String min) throws CardValidationException {
        // The bound tested is always zero; min only fills the message text. A size of 0 with min
        // "0" gives "must be greater than 0".
        if (size <= 0) {
            throw new CardValidationException(description, "must be greater than " + min);
        }
    }

    public static void checkNotEmpty(Collection<?> input, String description) throws CardValidationException {
        // Null is checked first, so it is reported as "must not be null" rather than raising
        // NullPointerException.
        checkNotNull(input, description);
        if (input.isEmpty()) {
            throw new CardValidationException(description, "must not be empty");
        }
    }

    public static void checkNotNull(Object input, String description) throws CardValidationException {
        if (input == null) {
            throw new CardValidationException(description, "must not be null");
        }
    }

    public static void checkNotEmpty(String input, String description) throws CardValidationException {
        checkNotNull(input, description);
        if (input.isEmpty()) {
            throw new CardValidationException(description, "must not be empty");
        }
    }
}
