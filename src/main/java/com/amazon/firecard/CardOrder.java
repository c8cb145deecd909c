package com.amazon.firecard;

import java.util.Objects;

/**
 * Represents the order/priority of the {@link Card}, determining where it exists in comparison to other {@link Card}s.
 */
public class CardOrder implements Comparable<CardOrder> {
    /**
     * After construction through the builder, both are non-null; groupValues falls back to
     * cardValues.
     */
    private OrderValues cardValues;
    private OrderValues groupValues;

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof CardOrder == false) {
            return false;
        }


        final CardOrder other = CardOrder.class.cast(obj);
        return Objects.equals(cardValues, other.cardValues) && Objects.equals(groupValues, other.groupValues);
    }

    /**
     * The time in millis (from epoch) that this {@link Card} was first seen.
     */
    public long getCardFirstSeenTime() {
        return cardValues.firstSeen;
    }

    /**
     * Represents the producer-set rank of the Card.
     */
    public int getCardProducerRank() {
        return cardValues.pRank;
    }

    /**
     * The rank of the Card.
     */
    public long getCardRank() {
        return cardValues.rank;
    }

    /**
     * The time in millis (from epoch) that the group of this Card was first seen.
     */
    public long getGroupFirstSeenTime() {
        return groupValues.firstSeen;
    }

    /**
     * Represents the producer rank of the group of this Card.
     */
    public int getGroupProducerRank() {
        return groupValues.pRank;
    }

    /**
     * Represents the rank of the group; group order is compared first, then Card order.
     */
    public long getGroupRank() {
        return groupValues.rank;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (cardValues == null ? 0 : cardValues.hashCode());
        result = prime * result + (groupValues == null ? 0 : groupValues.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "CardOrder [cardValues=" + cardValues + ", groupValues=" + groupValues + "]";
    }

    private CardOrder() {
    }

    /**
     * Lower values sort first.
     */
    @Override
    public int compareTo(CardOrder other) {
        //group values sorted first, thus this occurs first
         int result = this.groupValues.compareTo(other.groupValues);
         // Card values only break ties between cards whose group values compare equal.
         if (result == 0) {
             result = this.cardValues.compareTo(other.cardValues);
         }

         return result;
    }


    /**
     * Ordering: rank ascending, then pRank ascending, then firstSeen descending. For example, with
     * equal ranks, firstSeen 2000 sorts before firstSeen 1000.
     */
    public static final class OrderValues implements Comparable<OrderValues> {
        private long rank;
        private int pRank;
        private long firstSeen;

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj instanceof OrderValues == false) {
                return false;
            }

            final OrderValues other = OrderValues.class.cast(obj);
            return !(this.rank != other.rank || this.pRank != other.pRank || this.firstSeen != other.firstSeen);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + pRank;
            // Folds each 64-bit value into 32 bits the same way Long.hashCode does.
            result = prime * result + (int) (rank ^ rank >>> 32);
            result = prime * result + (int) (firstSeen ^ firstSeen >>> 32);
            return result;
        }

        @Override
        public String toString() {
            return "OrderValues [rank=" + rank + ", pRank=" + pRank + ", firstSeen=" + firstSeen + "]";
        }

        private OrderValues() {
        }


        private OrderValues(long rank, int pRank, long firstSeen) {
            super();
            this.rank = rank;
            this.pRank = pRank;
            this.firstSeen = firstSeen;
        }

        @Override
        public int compareTo(final OrderValues other) {
            int result = Long.compare(this.rank, other.rank);

            //if the rank is the same then resort to producer rank
            if (result == 0) {
                result = Long.compare(this.pRank, other.pRank);

                //if the producer rank is the same then resort to the time it was added (descending)
                if (result == 0) {
                    // Arguments are swapped, so the most recently seen entry sorts first.
                    result = Long.compare(other.firstSeen, this.firstSeen);
                }
            }
            return result;
        }

    }

    public static final class Builder {
        private final OrderValues cardValues;
        private OrderValues groupValues;

        /**
         * firstSeen is epoch millis.
         */
        public Builder(final long rank, final int pRank, final long firstSeen) {
            cardValues = new OrderValues(rank, pRank, firstSeen);
        }
        public CardOrder build() {
            return new CardOrder(this);
        }

        public Builder withGroup(final long rank, final int pRank, final long firstSeen) {
            groupValues = new OrderValues(rank, pRank, firstSeen);
            return this;
        }
    }


    // without group values, the card values are used for the group as well
    private CardOrder(Builder builder) {
        this.cardValues = builder.cardValues;
        // An ungrouped card is compared by its own values at both levels, so it sorts as if it
        // were its own group.
        this.groupValues = builder.groupValues == null ? builder.cardValues : builder.groupValues;
    }
}
