package com.amazon.firecard.utility;

/**
 * Interface for wrapping a given class type. Typically implemented to create mocks of existing
 * classes.
 *
 * @param <T> Class type of wrapped class.
 */
public interface Wrapper<T> {
    /**
     * Get wrapped class.
     * @return Wrapped class
     */
    T unwrap();

    /**
     * Contains static methods to unwrap wrapped classes.
     */
    class Unwrapper {

        /**
         * Attempts to unwrap the given {@link Object}. Returns unwrapped object as wrapped type
         * if possible, iterating until {@link Wrapper#unwrap()}
         * returns a class that is not assignable to {@link Wrapper}.
         *
         * Returns null if cannot be unwrapped.
         *
         * @param cls Expected class type
         * @param obj Object to unwrap
         * @param <X> Expected class type
         * @return Unwrapped object as expected class or null
         */
        public static <X> X unwrap(Class<? extends X> cls, Object obj) {
            // The object itself is checked first, so a wrapper that already has the expected type
            // is returned without unwrapping. A null object returns null.
            if (cls.isInstance(obj)) {
                return cls.cast(obj);
            }
            if (obj instanceof Wrapper) {
                // Recurses through nested wrappers; this ends only when some unwrap() result is
                // not a Wrapper.
                return unwrap(cls, ((Wrapper) obj).unwrap());
            }
            return null;
        }
    }
}
