/*
 * Builds, checks and parses content URIs for the device agent provider and turns them into
 * selection queries. UriBuilder writes one path segment per UriKeys value in declaration order,
 * filling unset keys with a placeholder, and adds each set option as a query parameter. ParsedUri
 * reads the segments back by position in that same order, drops the placeholder, and records which
 * options are present. Query.fromUri turns a ParsedUri into AND-joined "column=?" clauses with
 * matching arguments, and Query.and/or nest further conditions. validateCdaUri accepts only the
 * content scheme with the provider authority and reacts to anything else depending on whether the
 * build is debuggable.
 */
package com.amazon.firecard.cda.contract;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.RuntimeUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class for working with FireCard CDA URIs.
 */
public class UriHelper {
    private static final String TAG = FireLog.getTag(UriHelper.class);

    /**
     * Reads the "producer_id" and "card_id" columns; a missing column yields null, which the
     * builder replaces with the placeholder segment.
     */
    public static Uri createUriForCard(ContentValues card) {
        return createUriForCard(card.getAsString("producer_id"), card.getAsString("card_id"));
    }

    public static Uri createUriForGroup(String groupId) {
        return new UriBuilder().withGroup(groupId).build();
    }

    public static Uri createUriForProducer(String producer) {
        return new UriBuilder().withProducerId(producer).build();
    }

    public static Uri createUriForTarget(String target) {
        return new UriBuilder().withTarget(target).build();
    }

    /**
     * Looks up the name of the process with the given pid among running app processes, falling
     * back to "unknown"; it only feeds the error message below.
     */
    private static String findProcessName(Context context, int processId) {
        ActivityManager manager = (ActivityManager) context.getSystemService("activity");
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == processId) {
                return processInfo.processName;
            }
        }
        return "unknown";
    }

    /**
     * Validate that a CDA content provider is valid. If valid, returns true; else it raises a wtf for crash reporting.
     * @see #validateCdaUri(Context, Uri, String) for definition of valid
     * @param context An Android Context instance
     * @param uri the uri to validate
     * @return true if the uri is a valid CDA content uri.
     */
    public static boolean validateCdaUri(Context context, @Nullable Uri uri) {
        return validateCdaUri(context, uri, null);
    }

    /**
     * Validate that a CDA content provider is valid: it must use the content scheme and the CDA provider
     * authority. If valid, returns true; else it raises a wtf for crash reporting, or throws on debuggable builds.
     * @param context An Android Context instance
     * @param uri the uri to validate
     * @param message An additional message to include in the wtf
     * @return true if the uri is a valid CDA content uri.
     */
    public static boolean validateCdaUri(Context context, @Nullable Uri uri, @Nullable String message) {
        // Scheme and authority are compared with equals, so the check is case-sensitive on the URI
        // side: an authority written in upper case fails.
        if (uri != null
                && "content".toLowerCase().equals(uri.getScheme())
                && "com.amazon.firecard.deviceagent.provider".toLowerCase().equals(uri.getAuthority())) {
            return true;
        }

        // The message records the URI, the current thread and the calling process so the report
        // shows where the bad URI came from.
        StringBuilder exceptionMessageBuilder = new StringBuilder("Got an invalid CDA URI: ")
                .append(uri)
                .append(", currentThread=")
                .append(Thread.currentThread().getName())
                .append(", callingProcess=").append(findProcessName(context, Binder.getCallingPid()));
        if (message != null) {
            exceptionMessageBuilder.append(", msg=").append(message);
        }
        String exceptionMessage = exceptionMessageBuilder.toString();
        // Debuggable builds throw, so on them this method only ever returns true; other builds log
        // a wtf with an IllegalArgumentException for the stack trace and return false.
        if (RuntimeUtils.isDebuggable()) {
            throw new RuntimeException(exceptionMessage);
        } else {
            Log.wtf(TAG, exceptionMessage, new IllegalArgumentException());
            return false;
        }
    }

    public static UriBuilder createCdaBuilder() {
        return new UriBuilder();
    }

    public static Uri createUriForCard(String producerId, String cardId) {
        return new UriBuilder().withProducerId(producerId).withCardId(cardId).build();
    }

    /**
     * Utility builder class to simplify building CDA URIs.
     */
    public static class UriBuilder {
        /**
         * Already holds the scheme and authority; build appends the path and query to this same
         * builder.
         */
        private final Uri.Builder uriBuilder;
        /**
         * EnumMap iterates in UriKeys order, which keeps the path order fixed no matter in which
         * order the with methods were called.
         */
        private final EnumMap<UriKeys, String> pathParts;
        private final EnumMap<UriOptions, String> options;

        public UriBuilder() {
            this.uriBuilder = new Uri.Builder()
                    .scheme("content")
                    .authority("com.amazon.firecard.deviceagent.provider");
            this.pathParts = new EnumMap<>(UriKeys.class);
            this.options = new EnumMap<>(UriOptions.class);
        }

        private UriBuilder withPathPart(UriKeys pathPart, @Nullable String value) {
            pathParts.put(pathPart, value);
            return this;
        }

        public Uri build() {
            for (UriKeys pathPart : UriKeys.values()) {
                String value = pathParts.get(pathPart);
                // The placeholder keeps every URI at exactly four segments, so ParsedUri can tell
                // keys apart by position alone.
                if (value == null) {
                    value = "com.amazon.firecarddeviceagent.UNSPECIFIED";
                }
                uriBuilder.appendPath(value);
            }

            // Option names become the query parameter names; NO_SYNC is written with an empty
            // value, as "?NO_SYNC=".
            for (Map.Entry<UriOptions, String> option : options.entrySet()) {
                uriBuilder.appendQueryParameter(option.getKey().name(), option.getValue());
            }

            return uriBuilder.build();
        }

        public UriBuilder withCardId(String id) {
            return withPathPart(UriKeys.CARD, id);
        }

        public UriBuilder withGroup(String id) {
            return withPathPart(UriKeys.GROUP, id);
        }

        /**
         * Only the presence of the parameter matters; ParsedUri stores it because
         * getQueryParameter returns an empty string, not null, for "NO_SYNC=".
         */
        public UriBuilder withNoSync() {
            options.put(UriOptions.NO_SYNC, "");
            return this;
        }

        public UriBuilder withProducerId(String id) {
            return withPathPart(UriKeys.PRODUCER, id);
        }

        public UriBuilder withTarget(String targetKey) {
            return withPathPart(UriKeys.TARGET, targetKey);
        }
    }

    /**
     * Utility class to simplify getting the various parts of the CDA contract uri
     */
    public static class ParsedUri {
        private final EnumMap<UriKeys, String> uriMap;
        private final EnumMap<UriOptions, String> options;

        /**
         * A null URI leaves both maps empty, so every getter returns null and isSyncSuppressed
         * returns false.
         */
        public ParsedUri(@Nullable Uri uri) {
            this.uriMap = new EnumMap<>(UriKeys.class);
            this.options = new EnumMap<>(UriOptions.class);

            if (uri == null) {
                return;
            }

            // Segments are matched to keys by position: a URI with fewer than four segments leaves
            // the later keys unset, and segments beyond the fourth are ignored.
            Iterator<String> itPath = uri.getPathSegments().iterator();
            for (UriKeys key : UriKeys.values()) {
                if (!itPath.hasNext()) {
                    break;
                }
                String value = itPath.next();
                // The placeholder is not stored, so the getter for that key returns null, just as
                // for an unset key.
                if (!"com.amazon.firecarddeviceagent.UNSPECIFIED".equals(value)) {
                    uriMap.put(key, value);
                }
            }

            for (UriOptions option : UriOptions.values()) {
                String value = uri.getQueryParameter(option.name());
                if (value != null) {
                    this.options.put(option, value);
                }
            }
        }

        public String getCardId() {
            return uriMap.get(UriKeys.CARD);
        }

        public String getGroupId() {
            return uriMap.get(UriKeys.GROUP);
        }

        public String getProducerId() {
            return uriMap.get(UriKeys.PRODUCER);
        }

        public String getTargetId() {
            return uriMap.get(UriKeys.TARGET);
        }

        public boolean isSyncSuppressed() {
            return options.containsKey(UriOptions.NO_SYNC);
        }

        /**
         * Overrides the producer taken from the URI, so a later Query.fromUri(this) filters on the
         * new value.
         */
        public void setProducerId(String producerId) {
            uriMap.put(UriKeys.PRODUCER, producerId);
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder(getClass().getSimpleName())
                    .append("(");
            // Only keys that were actually set appear, in UriKeys order; the card id goes through
            // RuntimeUtils.obscure instead of being printed as is.
            Iterator<UriKeys> it = uriMap.keySet().iterator();
            while (it.hasNext()) {
                UriKeys key = it.next();
                result.append(key.name())
                        .append("=");
                if (UriKeys.CARD.equals(key)) {
                    result.append(RuntimeUtils.obscure(uriMap.get(key)));
                } else {
                    result.append(uriMap.get(key));
                }
                if (it.hasNext()) {
                    result.append(", ");
                }
            }
            return result.append(")").toString();
        }
    }

    /**
     * Keys for the path segments of the content URI created by {@link UriBuilder}, in path order.
     */
    public enum UriKeys {
        /**
         * Declaration order is the path order used by both UriBuilder and ParsedUri; reordering or
         * inserting constants changes which segment ParsedUri assigns to which key for URIs built
         * with the old order.
         */
        TARGET,
        GROUP,
        PRODUCER,
        CARD,
    }

    /**
     * Constant names are written verbatim as query parameter names, so renaming one changes the
     * URIs and how existing ones are parsed.
     */
    public enum UriOptions {
        NO_SYNC,
    }

    /** Utility helper class to build CDA queries. */
    public static class Query {
        private static final String OR = " OR ";
        private static final String AND = " AND ";

        @Nullable
        public final String selection;

        /**
         * Supplies one value per "?" in selection, in the same order.
         */
        @Nullable
        public final String[] selectionArgs;

        public Query(@Nullable final String selection, @Nullable final String[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
        }

        /**
         * If either side has an empty selection the other side is returned unchanged. Otherwise
         * both are parenthesised and the arguments are concatenated left then right, matching the
         * order of the "?" marks. Example: "a=?" with ["1"] AND "b=?" with ["2"] gives "(a=?) AND
         * (b=?)" with ["1","2"].
         */
        private Query combine(final String operator, final Query query) {
            if (TextUtils.isEmpty(selection)) {
                return query;
            }
            if (TextUtils.isEmpty(query.selection)) {
                return this;
            }
            final String newSelection =
                    "(" + selection + ")" + operator + "(" + query.selection + ")";
            final String[] newSelectionArgs =
                    new String[selectionArgs.length + query.selectionArgs.length];
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
            System.arraycopy(
                    query.selectionArgs, 0, newSelectionArgs, selectionArgs.length, query.selectionArgs.length);
            return new Query(newSelection, newSelectionArgs);
        }

        public static Query fromUri(final Uri uri) {
            return fromUri(new ParsedUri(uri));
        }

        /**
         * Adds clauses in the order producer, card, group, target for each non-null part. Example:
         * producer "p" and card "c" give "producer_id=? AND card_id=?" with ["p","c"]; a URI with
         * no parts gives an empty selection and no arguments, which combine treats as no
         * condition.
         */
        public static Query fromUri(final ParsedUri parsedUri) {
            final List<String> selections = new ArrayList<>(2);
            final List<String> selectionArgs = new ArrayList<>(2);
            if (parsedUri.getProducerId() != null) {
                selections.add("producer_id=?");
                selectionArgs.add(parsedUri.getProducerId());
            }
            if (parsedUri.getCardId() != null) {
                selections.add("card_id=?");
                selectionArgs.add(parsedUri.getCardId());
            }
            if (parsedUri.getGroupId() != null) {
                selections.add("group_id=?");
                selectionArgs.add(parsedUri.getGroupId());
            }
            if (parsedUri.getTargetId() != null) {
                selections.add("target=?");
                selectionArgs.add(parsedUri.getTargetId());
            }
            return new Query(TextUtils.join(AND, selections), selectionArgs.toArray(new String[selectionArgs.size()]));
        }

        public Query and(final Query query) {
            return combine(AND, query);
        }

        public Query or(final Query query) {
            return combine(OR, query);
        }
    }
}
