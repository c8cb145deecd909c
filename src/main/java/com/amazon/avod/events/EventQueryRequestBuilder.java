package com.amazon.avod.events;

import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds queries into event data.  To build a query, first construct a new instance of the builder,
 * chain calls to methods that add filters (e.g. addTokenKeyMatch), and then call build.
 * Note that by default, the TokenKey is not included as a selection criteria.
 */
public class EventQueryRequestBuilder {

    /**
     * This is a LinkedHashMap, so build joins selections in insertion order and the non-null
     * values line up with their "?" placeholders. The keys are selection strings, so adding the
     * same selection again replaces its value.
     */
    public final HashMap<String, String> mSelectionArgs;
    public final List<String> mOrdering;
    public long mOffset;
    public long mLimit;

    /**
     * Create a new builder.
     */
    public EventQueryRequestBuilder() {
        mSelectionArgs = new LinkedHashMap<>();
        mOrdering = new LinkedList<>();
        mOffset = 0;
        // A negative limit means no limit clause.
        mLimit = -1;
    }

    /**
     * Add TokenKey values for matching.  Note that the call does not add them by default. This is to
     * avoid having the TokenKey added unintentionally.
     *
     * @param tokenKey the token key to add
     * @return this builder
     */
    public EventQueryRequestBuilder addTokenKeyMatch(final TokenKey tokenKey) {
        if (tokenKey == null) {
            // A null token key matches rows where both ids are null. No values are stored, so
            // nothing is bound.
            mSelectionArgs.put(EventQueryRequest.MatchType.EQUALS.createSelection("AccountId", null), null);
            mSelectionArgs.put(EventQueryRequest.MatchType.EQUALS.createSelection("ProfileId", null), null);
        } else {
            final String accountDirectedId = tokenKey.mAccountDirectedId;
            // If an id itself is null, the selection becomes IS NULL and its null value is skipped
            // in build.
            mSelectionArgs.put(EventQueryRequest.MatchType.EQUALS.createSelection("AccountId", accountDirectedId), accountDirectedId);
            final String profileDirectedId = tokenKey.mProfileDirectedId;
            mSelectionArgs.put(EventQueryRequest.MatchType.EQUALS.createSelection("ProfileId", profileDirectedId), profileDirectedId);
        }
        return this;
    }

    /**
     * Builds an immutable EventQueryRequest with a defensive copy of this builder's state.
     * @return This builder's EventQueryRequest
     */
    public EventQueryRequest build() {
        final List<String> arguments = new LinkedList<>();
        final List<String> args = new LinkedList<>();
        for (final Map.Entry<String, String> arg : mSelectionArgs.entrySet()) {
            arguments.add(arg.getKey());
            // Null values have no placeholder in their selection, so they must not be added as
            // bind arguments.
            if (arg.getValue() != null) {
                args.add(arg.getValue());
            }
        }
        // With no selections this gives an empty string.
        final String selection = Joiner.on(" AND ").join(arguments);
        final String[] selectionArgs = args.toArray(new String[]{});

        final String ordering;
        if (mOrdering.isEmpty()) {
            ordering = null;
        } else {
            ordering = Joiner.on(", ").join(mOrdering);
        }
        final String limit;
        if (mLimit < 0) {
            limit = null;
        } else {
            // Offset comes first, as in SQLite's "LIMIT offset, count". For example, offset 20 and
            // limit 10 give "20, 10". A negative offset becomes 0.
            limit = String.format(Locale.US, "%d, %d", (mOffset >= 0 ? mOffset : 0), mLimit);
        }
        // The request captures values computed above, so later changes to the builder do not
        // affect it.
        return new EventQueryRequest() {
            @Override
            public String toString() {
                return String.format(Locale.US, "select=[%s], args=[%s], sort=[%s], limit=[%s]", selection, Arrays.toString(selectionArgs), ordering, limit);
            }
        };
    }
}
