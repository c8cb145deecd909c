package com.amazon.avod.userdownload.internal.database.upgrade;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.avod.db.util.DBSchemaUtils;
import com.amazon.avod.upgrade.UpgradeAction;
import com.amazon.avod.userdownload.DownloadSessionContextUtil;
import com.amazon.avod.userdownload.PVDownloadSessionContext;
import com.amazon.avod.util.CursorUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds the session context column to the download table
 */
public class DownloadsDBUpgradeActionFrom24To25 implements UpgradeAction {

    /**
     * Parses a stored session context into a PVDownloadSessionContext and writes it back as JSON
     * holding the accountDirectedId and, when present, the profileDirectedId. If the stored
     * context is missing or invalid, a context built from the given user and profile is used.
     *
     * @param sessionContextJSON
     *            The session context JSON that should be sanitized
     * @param currentUserId
     *            The user id used as accountDirectedId if the sessionContextJSON is missing or invalid
     * @param currentProfileId
     *            The profile id used as profileDirectedId if the sessionContextJSON is missing or invalid
     * @return A sanitized and standardized session context JSON
     */
    @Nonnull
    @VisibleForTesting
    public static String sanitizeSessionContextJSON(@Nullable final String sessionContextJSON, @Nonnull final String currentUserId,
            @Nullable final String currentProfileId) {
        Preconditions.checkNotNull(currentUserId, "currentUserId");
        Preconditions.checkNotNull(currentUserId, "currentUserId");

        PVDownloadSessionContext downloadSessionContext = null;
        boolean isValid = false;
        // A null stored context skips parsing and goes straight to the fallback.
        if (sessionContextJSON != null) {
            try {
                // Only IllegalArgumentException marks the stored context as invalid; any other
                // exception leaves this method.
                downloadSessionContext = PVDownloadSessionContext.fromMap(DownloadSessionContextUtil.JSONToMap(sessionContextJSON));
                isValid = true;
            } catch (IllegalArgumentException exception) {
                // Handled by the fallback below.
            }
        }
        if (!isValid) {
            DLog.logf("DWNLD DB upgrade - sessionContext %s - invalid. Falling back to %s.", sessionContextJSON, currentUserId);
            // The fallback takes the row's user and profile. A null profile leaves
            // profileDirectedId out of the result.
            downloadSessionContext = new PVDownloadSessionContext(currentUserId, currentProfileId);
        }

        // Only these two keys are written back, so any other fields of the stored context are
        // dropped.
        final HashMap<String, String> contextMap = new HashMap<>();
        contextMap.put("accountDirectedId", downloadSessionContext.mAccountDirectedId);
        // An absent profile id is omitted rather than written as null. For example, user u1 with
        // no profile yields a map holding only accountDirectedId u1.
        if (downloadSessionContext.mProfileDirectedId != null) {
            contextMap.put("profileDirectedId", downloadSessionContext.mProfileDirectedId);
        }

        return DownloadSessionContextUtil.mapToJSON(contextMap);
    }

    @Override
    public void applyUpgrade(@Nonnull final Object instance) {
        SQLiteDatabase database = (SQLiteDatabase) Preconditions.checkNotNull(instance, "instance");

        try {
            final String sql =
                    DBSchemaUtils.addColumnStatement("download", "session_context", "TEXT NOT NULL DEFAULT ''");
            DLog.logf("DWNLD DB Executing SQL statement: %s", sql);
            database.execSQL(sql);
        } catch (final SQLException e) {
            DLog.exceptionf(e, "DWNLD DB Failed to add new column: %s", "session_context");
            // Without the column the rows cannot be rewritten, so the rest of the upgrade is
            // skipped.
            return;
        }

        // Every download row is read, and each one is updated by its _id while the cursor stays
        // open.
        Cursor cursor = database.rawQuery("SELECT * FROM download", null);

        try {
            while (cursor.moveToNext()) {
                final String userId = CursorUtils.getStringFromCursor(cursor, "user_id");
                final String profileId = CursorUtils.getStringFromCursor(cursor, "profile_id");
                // A row without user_id cannot build a fallback context, so it is reported and
                // left as it is.
                if (userId == null) {
                    Preconditions2.failWeakly("DWNLD DB Failed to upsert because USER_ID was null");
                } else {
                    final String currentContext =
                            CursorUtils.getStringFromCursor(cursor, "session_context", null);
                    final String newContext = sanitizeSessionContextJSON(currentContext, userId, profileId);

                    final ContentValues updatedValues = new ContentValues();
                    updatedValues.put("session_context", newContext);

                    // The row is matched by _id; an update that changes no rows is only warned
                    // about.
                    if (database.update("download", updatedValues,
                                        "_id = ?",
                                        new String[]{CursorUtils.getStringFromCursor(cursor, "_id")}) <= 0) {
                        DLog.warnf("DWNLD DB Failed to upsert downloads database with contentSessionId");
                    }
                }
            }
        } catch (final SQLException e) {
            // An SQLException ends the loop, so later rows keep their old value. Rows already
            // updated stay changed because there is no transaction.
            DLog.exceptionf(e, "DWNLD DB Failed to upsert");
            Preconditions2.failWeakly("DWNLD DB Could not update downloads database with contentSessionId");
        } finally {
            // The cursor is closed on every path, including after a failure.
            cursor.close();
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s; adding columns %s",
                DownloadsDBUpgradeActionFrom24To25.class.getSimpleName(), "session_context");
    }
}
