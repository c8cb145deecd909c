/*
 * Converts cards between the Card model, Android ContentValues rows and database Cursors for the
 * card and group tables. On the write path, toCardContentValues turns a Card into ContentValues,
 * serializing extras to JSON and compressing them. filterCardContentValues then enforces the
 * required columns and keeps only known ones. On the read path, toCard turns a Cursor row into a
 * Card, decompressing extras and rebuilding a CardOrder from whichever card and group columns the
 * query returned. Group rows are derived from a card row or a cursor and ordered by compareGroups.
 * The card key selection and its arguments must be used together, producer id first.
 */
package com.amazon.firecard.cda.contract;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.amazon.firecard.Card;
import com.amazon.firecard.CardOrder;
import com.amazon.firecard.CardValidationException;
import com.amazon.firecard.template.utils.ProcessingException;
import com.amazon.firecard.cda.contract.CdaConstants.CardsColumns;
import com.amazon.firecard.cda.contract.CdaConstants.GroupsColumns;
import com.amazon.firecard.utility.Compression;
import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.SharedObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Map;

public final class CardContentValueUtils {

    /**
     * Producer rank given to every card's own order and to every group row derived from a card;
     * nothing here reads a producer rank from a card.
     */
    private static final int DEFAULT_PRODUCER_RANK = 0;

    private static final String TAG = FireLog.getTag(CardContentValueUtils.class);

    private CardContentValueUtils() {
    }

    private static final String CARD_SELECTION = CardsColumns.CARD_ID + "=?";
    private static final String PRODUCER_SELECTION = CardsColumns.PRODUCER_ID + "=?";
    /**
     * concatenateWhere joins the two clauses with producer id before card id, which is the order
     * in which getCardKeyArgs fills its two arguments.
     */
    private static final String CARD_KEY_SELECTION = DatabaseUtils.concatenateWhere(
            PRODUCER_SELECTION, CARD_SELECTION);

    /**
     * Columns that filterCardContentValues insists on; the other columns it copies may be absent
     * and are then stored as null.
     */
    private static final String[] REQUIRED_CARD_VALUES = new String[]{CardsColumns.CARD_ID,
            CardsColumns.PRODUCER_ID, CardsColumns.TARGET, CardsColumns.RANK,
            CardsColumns.INSTANCE_ID, CardsColumns.PRESENTATION_DATA};

    /**
     * The reader and writer share one mapper and treat extras as a Map from String keys to
     * arbitrary values, so toCardContentValues and toCard round-trip the same shape.
     */
    private static final ObjectReader EXTRAS_READER = SharedObjectMapper.instance()
            .readerFor(SharedObjectMapper.instance().getTypeFactory().
                    constructMapType(Map.class, String.class, Object.class));
    private static final ObjectWriter EXTRAS_WRITER = SharedObjectMapper.instance()
            .writerFor(SharedObjectMapper.instance().getTypeFactory().
                    constructMapType(Map.class, String.class, Object.class));

    /**
     * Orders two card rows by instance id; for example, 3 against 7 gives a negative result. Both
     * rows must hold an instance id, because a null Long throws when unboxed.
     */
    public static int compareCardInstances(ContentValues lhs, ContentValues rhs) {
        return Long.compare(lhs.getAsLong(CardsColumns.INSTANCE_ID),
                rhs.getAsLong(CardsColumns.INSTANCE_ID));
    }

    /**
     * Rebuilds a CardOrder from each row's group rank, group producer rank and group first-seen
     * time and defers to CardOrder.compareTo, so the rows must carry group columns, not card
     * columns.
     */
    public static int compareGroups(ContentValues lhs, ContentValues rhs) {
        CardOrder lhsCardOrder = toCardOrder(lhs);
        CardOrder rhsCardOrder = toCardOrder(rhs);
        return lhsCardOrder.compareTo(rhsCardOrder);
    }

    /**
     * Returns a new ContentValues and leaves the input unchanged.
     */
    public static ContentValues filterCardContentValues(ContentValues contentValues) {
        ContentValues filteredContentValues = new ContentValues();
        // Every required column is checked before anything is copied, so a missing or null value
        // such as rank aborts with InvalidParameterException and no partial row comes back.
        for (String requiredCardValue : REQUIRED_CARD_VALUES) {
            if (contentValues.get(requiredCardValue) == null) {
                throw new InvalidParameterException("missing required parameter "
                        + requiredCardValue);
            }
        }

        // Copies a fixed set of thirteen columns, coercing each to its column type through the
        // typed getters. Keys outside this set, such as the _orig columns, are dropped, and absent
        // optional columns are put as explicit nulls.
        filteredContentValues.put(CardsColumns.CARD_ID,
                contentValues.getAsString(CardsColumns.CARD_ID));
        filteredContentValues.put(CardsColumns.PRODUCER_ID,
                contentValues.getAsString(CardsColumns.PRODUCER_ID));
        filteredContentValues.put(CardsColumns.TARGET,
                contentValues.getAsString(CardsColumns.TARGET));
        filteredContentValues.put(CardsColumns.RANK,
                contentValues.getAsInteger(CardsColumns.RANK));
        filteredContentValues.put(CardsColumns.GROUP_ID,
                contentValues.getAsString(CardsColumns.GROUP_ID));
        filteredContentValues.put(CardsColumns.INSTANCE_ID,
                contentValues.getAsLong(CardsColumns.INSTANCE_ID));
        filteredContentValues.put(CardsColumns.EXPIRY,
                contentValues.getAsLong(CardsColumns.EXPIRY));
        filteredContentValues.put(CardsColumns.CREATE_TIME,
                contentValues.getAsLong(CardsColumns.CREATE_TIME));
        filteredContentValues.put(CardsColumns.PRESENTATION_DATA,
                contentValues.getAsByteArray(CardsColumns.PRESENTATION_DATA));
        filteredContentValues.put(CardsColumns.PRESENTATION_VERSION,
                contentValues.getAsInteger(CardsColumns.PRESENTATION_VERSION));
        filteredContentValues.put(CardsColumns.AGGREGATE,
                contentValues.getAsBoolean(CardsColumns.AGGREGATE));
        filteredContentValues.put(CardsColumns.EXTRA_DATA,
                contentValues.getAsByteArray(CardsColumns.EXTRA_DATA));
        filteredContentValues.put(CardsColumns.FIRST_SEEN,
                contentValues.getAsLong(CardsColumns.FIRST_SEEN));
        return filteredContentValues;
    }

    public static String getCardId(ContentValues contentValues) {
        return contentValues.getAsString(CardsColumns.CARD_ID);
    }

    /**
     * Returns producer id, then card id, matching the placeholder order of getCardKeySelection; if
     * either is null, InvalidParameterException reports both values.
     */
    public static String[] getCardKeyArgs(ContentValues contentValues) {
        String[] cardKeyArgs = {contentValues.getAsString(CardsColumns.PRODUCER_ID),
                contentValues.getAsString(CardsColumns.CARD_ID)};

        if (cardKeyArgs[0] == null || cardKeyArgs[1] == null) {
            throw new InvalidParameterException("card's content values must have non null" +
                    " card-id and producer-id but producer-id="
                    + contentValues.getAsString(CardsColumns.PRODUCER_ID)
                    + " card-id=" + contentValues.getAsString(CardsColumns.CARD_ID));
        }

        return cardKeyArgs;
    }

    public static String getCardKeySelection() {
        return CARD_KEY_SELECTION;
    }

    /**
     * The first-seen value must be present; a missing one unboxes null and throws
     * NullPointerException.
     */
    public static long getFirstSeenTime(ContentValues contentValues) {
        return contentValues.getAsLong(CardsColumns.FIRST_SEEN);
    }

    public static String getGroupId(ContentValues contentValues) {
        return contentValues.getAsString(CardsColumns.GROUP_ID);
    }

    public static String getGroupIdFromGroup(ContentValues contentValues) {
        return contentValues.getAsString(CardsColumns.GROUP_ID);
    }

    /**
     * The instance id must be present; a missing one unboxes null and throws NullPointerException.
     */
    public static long getInstanceId(ContentValues contentValues) {
        return contentValues.getAsLong(CardsColumns.INSTANCE_ID);
    }

    public static String getProducerId(ContentValues contentValues) {
        return contentValues.getAsString(CardsColumns.PRODUCER_ID);
    }

    /**
     * Writes into and returns the same object rather than a copy, so calls can be chained on it.
     */
    public static ContentValues setFirstSeenTime(ContentValues contentValues, long firstSeenTime) {
        contentValues.put(CardsColumns.FIRST_SEEN, firstSeenTime);
        return contentValues;
    }

    /**
     * Reads the cursor's current row. The producer id, card id, target, rank and presentation
     * columns are read without checks. Group id, instance id, expiry, create time and extra data
     * must be in the projection but may hold NULL. Aggregate, first seen and the group columns may
     * be missing from the projection entirely.
     */
    public static Card toCard(Cursor cursor)
            throws CardValidationException, IOException, ProcessingException {

        //group Id
        int groupIdIndex = cursor.getColumnIndex(CardsColumns.GROUP_ID);
        int instanceIdIndex = cursor.getColumnIndex(CardsColumns.INSTANCE_ID);
        int expiryIndex = cursor.getColumnIndex(CardsColumns.EXPIRY);
        int createTimeIndex = cursor.getColumnIndex(CardsColumns.CREATE_TIME);
        int extraDataIndex = cursor.getColumnIndex(CardsColumns.EXTRA_DATA);
        int aggregateIndex = cursor.getColumnIndex(CardsColumns.AGGREGATE);

        // getType guards each nullable column so that SQL NULL becomes a Java null, rather than a
        // default number or string from the plain getters.
        String groupId = cursor.getType(groupIdIndex) != Cursor.FIELD_TYPE_NULL
                ? cursor.getString(groupIdIndex) : null;
        Long instanceId = cursor.getType(instanceIdIndex) != Cursor.FIELD_TYPE_NULL
                ? cursor.getLong(instanceIdIndex) : null;
        Long expiry = cursor.getType(expiryIndex) != Cursor.FIELD_TYPE_NULL
                ? cursor.getLong(expiryIndex) : null;
        Long createTime = cursor.getType(createTimeIndex) != Cursor.FIELD_TYPE_NULL
                ? cursor.getLong(createTimeIndex) : null;
        byte[] extraData = cursor.getType(extraDataIndex) != Cursor.FIELD_TYPE_NULL
                ? cursor.getBlob(extraDataIndex) : null;

        byte[] presentationData = cursor.getBlob(cursor.getColumnIndex(CardsColumns.PRESENTATION_DATA));
        int presentationVersion = cursor.getInt(cursor.getColumnIndex(CardsColumns.PRESENTATION_VERSION));
        // A missing aggregate column reads as false; otherwise any non-zero integer counts as
        // true.
        boolean isAggregate = aggregateIndex != -1 && cursor.getInt(aggregateIndex) != 0;
        int rank = cursor.getInt(cursor.getColumnIndex(CardsColumns.RANK));

        Card.Builder builder = new Card.Builder(cursor.getString(cursor.getColumnIndex(CardsColumns.PRODUCER_ID)),
                cursor.getString(cursor.getColumnIndex(CardsColumns.CARD_ID)),
                cursor.getString(cursor.getColumnIndex(CardsColumns.TARGET)),
                presentationData, rank)
                .withInstanceId(instanceId)
                .withGroupId(groupId)
                .withPresentationVersion(presentationVersion)
                .isAggregate(isAggregate);

        // Expiry and create time are set only when present; otherwise the builder keeps what it
        // already has.
        if (createTime != null) {
            builder.withCreateTime(createTime);
        }
        if (expiry != null) {
            builder.withExpiry(expiry);
        }
        // Decompressing the blob and reading it as a String-to-Object map reverses what
        // toCardContentValues wrote.
        if (extraData != null) {
            builder.setExtras((Map) EXTRAS_READER.readValue(Compression.decompress(extraData)));
        }

        // The order is attached after build, and its shape depends on which columns the query
        // returned.
        Card card = builder.build();
        int firstSeenIndex = cursor.getColumnIndex(CardsColumns.FIRST_SEEN);
        // Only a non-empty group id leads to a grouped order; a null or empty id falls through to
        // the ungrouped branches.
        if (groupId != null
                && !groupId.isEmpty()) {
            int groupRankIndex = cursor.getColumnIndex(
                    GroupsColumns.GROUP_RANK);
            int groupProducerRankIndex = cursor.getColumnIndex(
                    GroupsColumns.GROUP_PRODUCER_RANK);
            int groupFirstSeenIndex = cursor.getColumnIndex(GroupsColumns.GROUP_FIRST_SEEN);

            // Full case: the card rank, producer rank 0 and the card's first-seen time, plus the
            // group's rank, producer rank and first-seen time. For example, rank 4, first seen
            // 1000, group rank 2, group producer rank 1 and group first seen 900 give card part
            // (4, 0, 1000) and group part (2, 1, 900).
            if (groupRankIndex != -1
                    && groupProducerRankIndex != -1
                    && groupFirstSeenIndex != -1 && firstSeenIndex != -1) {

                CardOrder cardOrder = new CardOrder.Builder(rank, DEFAULT_PRODUCER_RANK,
                        cursor.getLong(firstSeenIndex))
                        .withGroup(cursor.getLong(groupRankIndex),
                                cursor.getInt(groupProducerRankIndex),
                                cursor.getLong(groupFirstSeenIndex))
                        .build();
                card.setCardOrder(cardOrder);

            } else if (groupRankIndex != -1
                    && groupProducerRankIndex != -1
                    && groupFirstSeenIndex != -1) {

                if (FireLog.isLoggable(TAG, Log.ERROR)) {
                    FireLog.e(TAG, "card has group id but does not have first seen "
                            + "firstSeenIndex:" + firstSeenIndex);
                }

                // The group columns are present but the card's first-seen column is not, so the
                // card's first-seen time falls back to 0 while the group part is still filled.
                CardOrder cardOrder = new CardOrder.Builder(rank, DEFAULT_PRODUCER_RANK, 0L)
                        .withGroup(cursor.getLong(groupRankIndex),
                                cursor.getInt(groupProducerRankIndex),
                                cursor.getLong(groupFirstSeenIndex))
                        .build();
                card.setCardOrder(cardOrder);

            } else {

                if (FireLog.isLoggable(TAG, Log.ERROR)) {
                    FireLog.e(TAG, "card has group id but does not have group values "
                            + "groupRankIndex:" + groupRankIndex
                            + " producerRankIndex:" + groupProducerRankIndex
                            + " firstSeenIndex:" + groupFirstSeenIndex);
                }
                // The group columns are missing, so the order drops the group part and uses the
                // card's first-seen time, or 0 when that column is absent too.
                CardOrder cardOrder;
                if (firstSeenIndex == -1) {
                    cardOrder = new CardOrder.Builder(rank,
                            DEFAULT_PRODUCER_RANK,
                            0L /* first seen */)
                            .build();

                } else {
                    cardOrder = new CardOrder.Builder(rank,
                            DEFAULT_PRODUCER_RANK,
                            cursor.getLong(firstSeenIndex))
                            .build();
                }
                card.setCardOrder(cardOrder);
            }

        } else if (firstSeenIndex == -1) {
            if (FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, "card does not have first seen firstSeenIndex:" + firstSeenIndex);
            }
            // No group and no first-seen column: the order holds only the rank, with producer rank
            // and first-seen time both 0.
            CardOrder cardOrder = new CardOrder.Builder(rank, DEFAULT_PRODUCER_RANK, 0L).build();
            card.setCardOrder(cardOrder);

        } else {

            // The usual ungrouped case; for example, rank 4 and first seen 1000 give an order of
            // (4, 0, 1000).
            CardOrder cardOrder = new CardOrder.Builder(rank, DEFAULT_PRODUCER_RANK,
                    cursor.getLong(firstSeenIndex)).build();
            card.setCardOrder(cardOrder);
        }

        return card;
    }

    /**
     * Builds a row from a Card. Expiry and create time are stored as their getTime values, and
     * absent values are stored as nulls.
     */
    public static ContentValues toCardContentValues(Card card)
            throws ProcessingException, IOException {
        ContentValues contentValues = new ContentValues();
        contentValues.put(CardsColumns.CARD_ID, card.getCardId());
        contentValues.put(CardsColumns.PRODUCER_ID, card.getProducerId());
        contentValues.put(CardsColumns.TARGET, card.getTarget());
        contentValues.put(CardsColumns.RANK, card.getCardRank());
        contentValues.put(CardsColumns.GROUP_ID, card.getGroupId());
        contentValues.put(CardsColumns.INSTANCE_ID, card.getInstanceId());
        contentValues.put(CardsColumns.EXPIRY,
                card.getExpiry() != null ? card.getExpiry().getTime() : null);
        contentValues.put(CardsColumns.CREATE_TIME,
                card.getCreateTime() != null ? card.getCreateTime().getTime() : null);
        contentValues.put(CardsColumns.PRESENTATION_DATA, card.getPresentationData());
        contentValues.put(CardsColumns.PRESENTATION_VERSION, card.getPresentationVersion());
        contentValues.put(CardsColumns.AGGREGATE, card.isAggregate());
        // With no extras, the EXTRA_DATA key is left out entirely; filterCardContentValues later
        // puts it back as an explicit null.
        if (card.getExtras() != null) {
            contentValues.put(CardsColumns.EXTRA_DATA,
                    Compression.compress(EXTRAS_WRITER.writeValueAsString(card.getExtras())));
        }
        // First-seen comes from the card's order, so a card without an order writes null here.
        contentValues.put(CardsColumns.FIRST_SEEN,
                card.getCardOrder() != null ? card.getCardOrder().getCardFirstSeenTime() : null);

        return contentValues;
    }

    /**
     * Feeds the three group columns into CardOrder's rank, producer rank and first-seen slots, so
     * groups compare the way card orders do.
     */
    private static CardOrder toCardOrder(ContentValues contentValues) {
        return new CardOrder.Builder(contentValues.getAsLong(GroupsColumns.GROUP_RANK),
                contentValues.getAsInteger(GroupsColumns.GROUP_PRODUCER_RANK),
                contentValues.getAsLong(GroupsColumns.GROUP_FIRST_SEEN))
                .build();
    }

    /**
     * Reads the current group row; all four group columns must be in the cursor's projection.
     */
    public static ContentValues toGroupContentValues(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(GroupsColumns.GROUP_ID,
                cursor.getString(cursor.getColumnIndex(GroupsColumns.GROUP_ID)));
        contentValues.put(GroupsColumns.GROUP_RANK,
                cursor.getLong(cursor.getColumnIndex(GroupsColumns.GROUP_RANK)));
        contentValues.put(GroupsColumns.GROUP_PRODUCER_RANK,
                cursor.getInt(cursor.getColumnIndex(GroupsColumns.GROUP_PRODUCER_RANK)));
        contentValues.put(GroupsColumns.GROUP_FIRST_SEEN,
                cursor.getLong(cursor.getColumnIndex(GroupsColumns.GROUP_FIRST_SEEN)));
        return contentValues;
    }

    /**
     * Derives a group row from a card row: group rank is the card rank widened to long, producer
     * rank is 0, and first seen is the card's. For example, rank 5 and first seen 1200 give
     * group_rank 5, group_producer_rank 0 and group_first_seen 1200. The rank must be present, or
     * the longValue call throws.
     */
    public static ContentValues toGroupContentValues(ContentValues sourceContentValues) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(GroupsColumns.GROUP_ID,
                sourceContentValues.getAsString(CardsColumns.GROUP_ID));
        contentValues.put(GroupsColumns.GROUP_RANK,
                sourceContentValues.getAsInteger(CardsColumns.RANK).longValue());
        contentValues.put(GroupsColumns.GROUP_PRODUCER_RANK, DEFAULT_PRODUCER_RANK);
        contentValues.put(GroupsColumns.GROUP_FIRST_SEEN,
                sourceContentValues.getAsLong(CardsColumns.FIRST_SEEN));
        return contentValues;
    }

    /**
     * Copies the current row including the four _orig columns, which filterCardContentValues would
     * drop. Group id, instance id, expiry, create time and extra data keep SQL NULL as null, while
     * the other columns are read directly, and aggregate is stored as an int, not a boolean.
     */
    public static ContentValues toCardContentValues(Cursor testCardValues) {
        //group Id
        int groupIdIndex = testCardValues.getColumnIndex(CardsColumns.GROUP_ID);
        int instanceIdIndex = testCardValues.getColumnIndex(CardsColumns.INSTANCE_ID);
        int expiryIndex = testCardValues.getColumnIndex(CardsColumns.EXPIRY);
        int createTimeIndex = testCardValues.getColumnIndex(CardsColumns.CREATE_TIME);
        int extraDataIndex = testCardValues.getColumnIndex(CardsColumns.EXTRA_DATA);

        String groupId = testCardValues.getType(groupIdIndex) != Cursor.FIELD_TYPE_NULL
                ? testCardValues.getString(groupIdIndex) : null;
        Long instanceId = testCardValues.getType(instanceIdIndex) != Cursor.FIELD_TYPE_NULL
                ? testCardValues.getLong(instanceIdIndex) : null;
        Long expiry = testCardValues.getType(expiryIndex) != Cursor.FIELD_TYPE_NULL
                ? testCardValues.getLong(expiryIndex) : null;
        Long createTime = testCardValues.getType(createTimeIndex) != Cursor.FIELD_TYPE_NULL
                ? testCardValues.getLong(createTimeIndex) : null;
        byte[] extraData = testCardValues.getType(extraDataIndex) != Cursor.FIELD_TYPE_NULL
                ? testCardValues.getBlob(extraDataIndex) : null;

        ContentValues contentValues = new ContentValues();
        contentValues.put(CardsColumns.CARD_ID,
                testCardValues.getString(testCardValues.getColumnIndex(CardsColumns.CARD_ID)));
        contentValues.put(CardsColumns.PRODUCER_ID,
                testCardValues.getString(testCardValues.getColumnIndex(CardsColumns.PRODUCER_ID)));
        contentValues.put(CardsColumns.TARGET,
                testCardValues.getString(testCardValues.getColumnIndex(CardsColumns.TARGET)));
        contentValues.put(CardsColumns.RANK,
                testCardValues.getInt(testCardValues.getColumnIndex(CardsColumns.RANK)));
        contentValues.put(CardsColumns.GROUP_ID, groupId);
        contentValues.put(CardsColumns.INSTANCE_ID, instanceId);
        contentValues.put(CardsColumns.EXPIRY, expiry);
        contentValues.put(CardsColumns.CREATE_TIME, createTime);
        contentValues.put(CardsColumns.PRESENTATION_DATA, testCardValues.getBlob(
                testCardValues.getColumnIndex(CardsColumns.PRESENTATION_DATA)));
        contentValues.put(CardsColumns.PRESENTATION_VERSION, testCardValues.getInt(
                testCardValues.getColumnIndex(CardsColumns.PRESENTATION_VERSION)));
        contentValues.put(CardsColumns.AGGREGATE, testCardValues.getInt(
                testCardValues.getColumnIndex(CardsColumns.AGGREGATE)));
        contentValues.put(CardsColumns.EXTRA_DATA, extraData);
        contentValues.put(CardsColumns.FIRST_SEEN,
                testCardValues.getLong(testCardValues.getColumnIndex(CardsColumns.FIRST_SEEN)));
        contentValues.put(CardsColumns.TARGET_ORIG,
                testCardValues.getString(testCardValues.getColumnIndex(CardsColumns.TARGET_ORIG)));
        contentValues.put(CardsColumns.RANK_ORIG,
                testCardValues.getInt(testCardValues.getColumnIndex(CardsColumns.RANK_ORIG)));
        contentValues.put(CardsColumns.GROUP_ID_ORIG,
                testCardValues.getString(testCardValues.getColumnIndex(CardsColumns.GROUP_ID_ORIG)));
        contentValues.put(CardsColumns.FIRST_SEEN_ORIG,
                testCardValues.getLong(testCardValues.getColumnIndex(CardsColumns.FIRST_SEEN_ORIG)));

        return contentValues;
    }
}
