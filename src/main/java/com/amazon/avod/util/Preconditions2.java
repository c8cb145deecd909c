package com.amazon.avod.util;

import android.os.Looper;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A class providing extensions to Guava preconditions class.
 */
public class Preconditions2 {

    static {
        // Looks up ClassLoader#findLoadedClass reflectively and binds it to the system class loader.
        final ReflectionUtils.MethodWrapperFactory<Class<?>> findLoadedClassFactory =
                new ReflectionUtils.MethodWrapperFactory<>(false, ClassLoader.class, "findLoadedClass", String.class);
        // The wrapper is built once, when the class loads. A missing method only logs and yields a
        // no-op wrapper, so loading this class does not fail.
        findLoadedClassFactory.createForInstance(ClassLoader.getSystemClassLoader());
    }

    /**
     * This method takes a condition. If the condition is false it throws an IllegalArgumentException
     * with decent error reporting in order to provide developers with enough context to debug their
     * invalid inputs.
     *
     * @param number  Integer to check.
     * @param min     Minimum acceptable value of the number.
     * @param param   An optional suffix to describe the parameter being checked.
     *                Ex:"timeoutMillis".
     */
    public static int checkAtLeast(int number, int min, String param) {
        // For example, checkAtLeast(-1, 0, "count") throws with "Number is invalid. Minimum value:
        // 0. Actual: -1. count".
        if (!(number >= min)) {
            String errorMsg = String.format(Locale.US, "Number is invalid. Minimum value: %d. Actual: %d."
                    + " %s", min, number, param);
            throw new IllegalArgumentException(errorMsg);
        }

        return number;
    }

    /**
     * {@link #checkAtLeast(int, int, String)} for longs.
     */
    public static long checkAtLeast(long number, long min, String param) {
        if (!(number >= min)) {
            throw new IllegalArgumentException(String.format(Locale.US, "Number is invalid. Minimum value: %d. Actual: %d."
                    + " %s", min, number, param));
        }
        return number;
    }

    /**
     * This method verifies that the map maps all the possible enum values to some value.
     * Otherwise, it throws an exception.
     *
     * This only checks the keys of the map, not {@link Map#values()}.
     *
     * @param enumClass   Class of enum type.
     * @param map         Map to verify. The enum type must be a key of the map.
     * @return the passed input map iff the map is full.
     */
    public static <M extends Map<K, V>, K extends Enum<K>, V> M checkFullKeyMapping(Class<K> enumClass, M map) {
        Preconditions.checkNotNull(map, "map");
        // With an empty blacklist, every constant of the enum must appear as a key.
        return checkFullKeyMappingWithBlacklist(enumClass, map, ImmutableSet.<K>of());
    }

    /**
     * This method verifies that the map maps all the possible enum values, apart from the
     * blacklisted ones, to some value. Otherwise, it throws an exception.
     *
     * This only checks the keys of the map, not {@link Map#values()}.
     *
     * @param enumClass   Class of enum type.
     * @param map         Map to verify. The enum type must be a key of the map.
     * @param blacklistEnums  The enum values to ignore in the comparison even if some
     *                    is not a key in the input map.
     * @return the passed input map iff the map is full.
     */
    public static <M extends Map<K, V>, K extends Enum<K>, V> M checkFullKeyMappingWithBlacklist(
            Class<K> enumClass, M map, ImmutableSet<K> blacklistEnums) {
        Preconditions.checkNotNull(map, "map");
        Preconditions.checkNotNull(blacklistEnums, "blackListEnums");
        // Only the keys are checked, so null or repeated values pass.
        checkFullSetWithBlacklist(enumClass, map.keySet(), blacklistEnums);
        return map;
    }

    /**
     * This method verifies that the set contains all the possible enum values apart from the
     * blacklisted ones, and none of the blacklisted ones. Otherwise, it throws an exception.
     *
     * @param enumClass   Class of enum type.
     * @param collection  Set to verify.
     * @param blacklistEnums  The enum values to ignore in the comparison even if some
     *                    is not the collection.
     * @return the passed input collection iff the collection is full.
     */
    public static <K extends Enum<K>, S extends Set<K>> S checkFullSetWithBlacklist(Class<K> enumClass,
            S collection, ImmutableSet<K> blacklistEnums) {
        Preconditions.checkNotNull(collection, "set");
        Preconditions.checkNotNull(blacklistEnums, "blackListEnums");
        // These are the constants absent from the set and also not blacklisted. For example, with
        // enum {A, B, C}, the set {A} and the blacklist {C}, B is reported and
        // IllegalStateException is thrown, not IllegalArgumentException.
        final Sets.SetView<K> nonDupEnums = Sets.difference(Sets.complementOf(collection, enumClass),
                blacklistEnums);
        Preconditions.checkState(nonDupEnums.isEmpty(),
                "Enum missing in set and blacklist: %s", nonDupEnums);
        // A blacklisted constant that appears in the set also fails. The blacklist means "must be
        // absent", not "may be absent".
        final Sets.SetView<K> dupEnums = Sets.intersection(collection, blacklistEnums);
        Preconditions.checkState(dupEnums.isEmpty(),
                "set contains enums for blacklisted enums: %s", dupEnums);
        return collection;
    }

    /**
     * Verify that map has a mapping for every enum value.
     */
    public static <M extends Map<K, V>, K, V extends Enum<V>> M checkFullValueMapping(
            Class<V> enumClass, M map) {
        final ImmutableSet<V> blacklistEnums = ImmutableSet.of();
        Preconditions.checkNotNull(enumClass, "enumClass");
        Preconditions.checkNotNull(map, "map");
        Preconditions.checkNotNull(blacklistEnums, "blackListEnums");

        // Checks the number of mappings in map.
        final int numExpectedMaps = enumClass.getEnumConstants().length;
        // Together with the check for missing values below, this requires every constant to be the
        // value of exactly one key. For example, with enum {A, B}, the map {x=A, y=A} passes this
        // size check but fails below because B is missing.
        Preconditions.checkState(map.size() <= numExpectedMaps,
            "Map must have duplicate values. Expected at most %s values in the map. Actual: %s.",
            numExpectedMaps, map.size());

        final Collection<V> values = map.values();
        final Sets.SetView<V> nonDupEnums = Sets.difference(Sets.complementOf(values, enumClass),
            blacklistEnums);
        Preconditions.checkState(nonDupEnums.isEmpty(),
            "Missing (%s) in values of enum mapping", nonDupEnums.toString());
        return map;
    }

    /**
     * Throws an IllegalArgumentException if the given number is negative.
     */
    @SuppressWarnings("UnnecessaryParentheses")
    public static long checkNonNegative(final long number, final String param) {
        // Zero passes, and start() relies on this to accept a timeout of 0.
        if (!(number >= 0L)) {
            String msgTemplate = "Number is invalid. Minimum value: %d. Actual: %d."
                    + " %s";
            String errorMsg = String.format(Locale.US, msgTemplate, 0L, number, param);
            throw new IllegalArgumentException(errorMsg);
        }

        return number;
    }

    /**
     * {@link #checkNonNegative(long, String)} for doubles.
     */
    public static double checkNonNegative(final double number, final String param) {
        if (!(number >= 0d)) {
            throw new IllegalArgumentException(String.format(Locale.US, "Number is invalid. Minimum value: 0. Actual: %s. %s",
                    number, param));
        }
        return number;
    }

    /**
     * Check that current method is not invoked on the main thread. Helpful for preventing ANRs.
     *
     * @throws IllegalStateException if method was called on the main thread
     */
    public static void checkNotMainThread() {
        Thread mainThread = Looper.getMainLooper().getThread();
        Thread currentThread = Thread.currentThread();
        // Compares thread identity with the main looper's thread.
        Preconditions.checkState(currentThread != mainThread,
                "Method must not be invoked from %s thread!", currentThread);
    }

    /**
     * Checks state in a weak manner: a failed check is handed to
     * {@link Throwables2#propagateIfWeakMode} instead of always being thrown.
     *
     * @param condition
     *          assertion condition we want to verify
     * @param errorMessage
     *          object that will get string.valueOf() call to get the actual message
     * @return true if the condition was met, false otherwise
     */
    public static boolean checkStateWeakly(boolean condition, Object errorMessage) {
        try {
            Preconditions.checkState(condition, errorMessage);
        } catch (RuntimeException e) {
            // If this returns without throwing, execution continues and false is returned, so
            // callers can branch on the result.
            Throwables2.propagateIfWeakMode(e);
        }
        return condition;
    }

    /**
     * Fails with message in a weak manner. The behavior is same as of {@link #checkStateWeakly(boolean, String, Object...)}
     * when condition is false.
     *
     * @param errorMessageTemplate
     *          a message, optionally containing place-holders for arguments, that will
     *          be used as an error message if state check fails
     *
     * @param errorMessageArgs
     *          the arguments to be substituted into the message
     *          template. Arguments are converted to strings using
     *          {@link String#valueOf(Object)}.
     */
    public static void failWeakly(String errorMessageTemplate, Object... errorMessageArgs) {
        try {
            // This always throws, so every call hands the message to propagateIfWeakMode.
            Preconditions.checkState(false, errorMessageTemplate, errorMessageArgs);
        } catch (RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
    }

    /**
     * Checks state in a weak manner: a failed check is handed to
     * {@link Throwables2#propagateIfWeakMode} instead of always being thrown.
     *
     * @param condition
     *          assertion condition we want to verify
     * @param errorMessageTemplate
     *          a message, optionally containing place-holders for arguments, that will
     *          be used as an error message if state check fails
     *
     * @param errorMessageArgs
     *          the arguments to be substituted into the message
     *          template. Arguments are converted to strings using
     *          {@link String#valueOf(Object)}.
     * @return true if the condition was met, false otherwise
     */
    public static boolean checkStateWeakly(boolean condition, String errorMessageTemplate, Object... errorMessageArgs) {
        try {
            Preconditions.checkState(condition, errorMessageTemplate, errorMessageArgs);
        } catch (RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
        return condition;
    }

    /**
     * Checks an argument in a weak manner: a failed check is handed to
     * {@link Throwables2#propagateIfWeakMode} instead of always being thrown.
     *
     * @return true if the condition was met, false otherwise
     */
    public static boolean checkArgumentWeakly(boolean condition, String errorMessageTemplate, Object... errorMessageArgs) {
        try {
            Preconditions.checkArgument(condition, errorMessageTemplate, errorMessageArgs);
        } catch (RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
        return condition;
    }
}
