/*
 * Names the content provider authority, the table names and the column names that the card
 * contract code uses to address rows. CardsColumns lists the card table's columns, including _orig
 * copies of target, rank, group id and first seen, and GroupsColumns lists the group table's
 * columns. CardContentValueUtils builds its selections, cursor lookups and ContentValues keys from
 * these strings.
 */
package com.amazon.firecard.cda.contract;

public final class CdaConstants {

    // Authorities
    public static final String CDA_AUTHORITY =
            "com.amazon.firecard.deviceagent.provider";

    private CdaConstants() {
    }

    /**
     * Table names as plain strings; the private constructor keeps this class a holder of constants
     * only.
     */
    public static final class Tables {
        public static final String CARDS = "CARDS";
        public static final String GROUPS = "GROUPS";
        public static final String FEEDBACK = "FEEDBACK";

        private Tables() {
        }
    }

    public static final class CardsColumns {
        /**
         * @see com.amazon.firecard.Card#getCardId
         */
        public static final String CARD_ID = "card_id";

        /**
         * @see com.amazon.firecard.Card#getProducerId
         */
        public static final String PRODUCER_ID = "producer_id";

        /**
         * @see com.amazon.firecard.Card#getTarget()
         */
        public static final String TARGET = "target";

        /**
         * @see com.amazon.firecard.Card#getCardRank
         */
        public static final String RANK = "rank";

        /**
         * The card's first-seen time; toCard reads it into the card's CardOrder, and
         * toCardContentValues writes it back from that order.
         */
        public static final String FIRST_SEEN = "first_seen";

        /**
         * @see Card#getGroupId()
         */
        public static final String GROUP_ID = "group_id";

        /**
         * @see Card#getExpiry()
         */
        public static final String EXPIRY = "expiry";

        /**
         * @see Card#getCreateTime()
         */
        public static final String CREATE_TIME = "create_time";

        /**
         * @see Card#getInstanceId()
         */
        public static final String INSTANCE_ID = "instance_id";

        /**
         * @see Card#getPresentationData()
         */
        public static final String PRESENTATION_DATA = "presentation_data";

        /**
         * @see Card#getPresentationVersion()
         */
        public static final String PRESENTATION_VERSION = "presentation_version";

        /**
         * @see Card#isAggregate()
         */
        public static final String AGGREGATE = "aggregate";

        /**
         * @see Card#getExtras()
         */
        public static final String EXTRA_DATA = "extra_data";

        /**
         * @see Card#getTarget()
         */
        public static final String TARGET_ORIG = "target_orig";

        /**
         * @see Card#getCardRank()
         */
        public static final String RANK_ORIG = "rank_orig";

        /**
         * @see Card#getGroupId()
         */
        public static final String GROUP_ID_ORIG = "group_id_orig";

        /**
         * The _orig counterpart of FIRST_SEEN; toCardContentValues(Cursor) copies it, while
         * filterCardContentValues drops all four _orig columns.
         */
        public static final String FIRST_SEEN_ORIG = "first_seen_orig";

        private CardsColumns() {
        }
    }

    /**
     * GROUP_ID holds the same string as CardsColumns.GROUP_ID, so either constant finds the group
     * id column in a cursor.
     */
    public static final class GroupsColumns {
        /**
         * @see Card#getGroupId()
         */
        public static final String GROUP_ID = "group_id";

        /**
         * Rank of the whole group; toGroupContentValues copies it from the card rank, and
         * compareGroups passes it to CardOrder as the rank.
         */
        public static final String GROUP_RANK = "group_rank";

        /**
         * The rank that is used to break ties in {@link #GROUP_RANK} between the same group
         * from different producers
         */
        public static final String GROUP_PRODUCER_RANK = "group_producer_rank";

        /**
         * The group's first-seen time, the third value that compareGroups passes into CardOrder.
         */
        public static final String GROUP_FIRST_SEEN = "group_first_seen";

        private GroupsColumns() {
        }
    }
}
