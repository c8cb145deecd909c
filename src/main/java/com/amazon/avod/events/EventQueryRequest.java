package com.amazon.avod.events;

import com.google.common.base.Preconditions;

/**
 * Specifies criteria for querying event data.
 * @see EventQueryRequestBuilder
 */
public interface EventQueryRequest {
    /** Specifies how a match value should be interpreted */
    public enum MatchType {
        /** column [field] equals [value] */
        EQUALS {
            // The returned selection holds one "?" exactly when the argument is non-null, so the
            // caller must bind a value only in that case.
            @Override
            public String createSelection(final String key, final String argument) {
                if (argument == null) {
                    return key + " IS NULL";
                } else {
                    Preconditions.checkNotNull(key);
                    return key + " = ?";
                }
            }
        },
        /** column [field] not equal [value] */
        NOT_EQUALS {
            @Override
            public String createSelection(final String key, final String argument) {
                // A null argument gives IS NOT NULL with no placeholder, mirroring EQUALS.
                if (argument == null) {
                    return key + " IS NOT NULL";
                } else {
                    Preconditions.checkNotNull(key);
                    return key + " <> ?";
                }
            }
        },
        /** column [field] like [value] */
        LIKE {
            @Override
            public String createSelection(final String key, final String argument) {
                // LIKE, LESS and GREATER have no null form. A null argument throws
                // IllegalArgumentException, and a null key throws NullPointerException.
                Preconditions.checkArgument(argument != null, "Cannot use matchType %s with a null value", name());
                Preconditions.checkNotNull(key);
                return key + " LIKE ?";
            }
        },
        /** column [field] less [value] */
        LESS {
            @Override
            public String createSelection(final String key, final String argument) {
                Preconditions.checkArgument(argument != null, "Cannot use matchType %s with a null value", name());
                Preconditions.checkNotNull(key);
                return key + " < ?";
            }
        },
        /** column [field] greater [value] */
        GREATER {
            @Override
            public String createSelection(final String key, final String argument) {
                Preconditions.checkArgument(argument != null, "Cannot use matchType %s with a null value", name());
                Preconditions.checkNotNull(key);
                return key + " > ?";
            }
        };

        // Given an equality criterion in the form of "key = value", generates
        // a semi-parsed selection string as needed by SQLite
        public abstract String createSelection(String key, String value);
    }
}
