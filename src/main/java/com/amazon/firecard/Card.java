package com.amazon.firecard;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link Card} identified by its producer and card ID, carrying presentation data and optional extras.
 *
 * Deserialized as a {@link FireCard}.
 */
@JsonDeserialize(as = FireCard.class)
public interface Card extends Comparable<Card> {
    /**
     * This library's version of the default presentation version. Should be used in producers if
     * they are using the default Presentation Version.
     */
    int PRESENTATION_DEFAULT = 0;

    /**
     * Rank bands spaced 250,000,000 apart, leaving room for values between them; the largest,
     * 1,000,000,000, still fits in an int.
     */
    int RANK_HERO = 250_000_000;

    int RANK_HIGH = 500_000_000;

    int RANK_MID = 750_000_000;

    int RANK_LOW = 1_000_000_000;
    String getCardId();

    CardOrder getCardOrder();

    int getCardRank();

    Date getCreateTime();

    Date getExpiry();

    /**
     * Looks up a single key in the extras, which may be empty or absent.
     */
    Object getExtra(String extraKey);
    Map<String, Object> getExtras();

    String getGroupId();

    Long getInstanceId();

    byte[] getPresentationData();

    InputStream getPresentationDataStream();
    int getPresentationVersion();

    String getProducerId();
    Card.ProducerSource getProducerSource();

    /**
     * Get the target of this {@link Card}.
     */
    String getTarget();

    /**
     * Whether or not this {@link Card} is an aggregate.
     *
     * Defaults to <code>false</code>.
     */
    boolean isAggregate();

    /**
     * Whether or not this card is syncable. Defaults to <code>true</code>.
     */
    boolean isSyncable();

    void setCardOrder(CardOrder order);

    /**
     * Checks that the required fields are set and consistent (e.g. <code>abd/cde</code> is an invalid <code>cardId</code>).
     *
     * @throws CardValidationException If the {@link Card} is invalid, with the field and why it was violated.
     */
    void validate() throws CardValidationException;


    /**
     * A builder for a {@link FireCard}.
     *
     * The constructor takes the required properties, all others are optional.
     */
    public static class Builder {
        /**
         * Required fields are final and set only by the constructor; the optional fields below are
         * public and may also be assigned directly.
         */
        public final String cardId;
        public final byte[] presentationData;
        public final String producerId;
        public final int cardRank;
        public boolean aggregate;
        public String groupId = null;
        public Long instanceId = null;
        public boolean syncable = true;
        /**
         * Times are epoch millis. A null createTime makes FireCard fall back to its construction
         * time, and a null expiry means no expiry.
         */
        public Long createTime = null;
        public Long expiry = null;
        /**
         * Null means FireCard reports PRESENTATION_DEFAULT.
         */
        public Integer presentationVersion;
        public Map<String, Object> extras = null;
        public final String target;

        /**
         * Producer source defaults to LOCAL.
         */
        public ProducerSource producerSource = ProducerSource.LOCAL;


        public Builder(final String producerId, final String cardId, final String target, final byte[] presentationData, final int cardRank) {
            this.cardId = cardId;
            this.producerId = producerId;
            this.target = target;
            // The caller's array is copied, so later changes to it do not reach the card. Null
            // becomes an empty array, so the presentation-data null check in validate passes for
            // builder-made cards.
            this.presentationData = presentationData == null ? new byte[0] : Arrays.copyOf(presentationData, presentationData.length);
            this.cardRank = cardRank;
        }

        /**
         * The map is created lazily. LinkedHashMap keeps extras in the order they were first put.
         */
        private void ensureExtras() {
            if (this.extras == null) {
                this.extras = new LinkedHashMap<>();
            }
        }

        /**
         * Build the card!
         *
         * @throws CardValidationException If the card fails validation.
         */
        public Card build() throws CardValidationException {
            // FireCard's constructor runs validate, so an invalid card throws here and no instance
            // is returned.
            return new FireCard(this);
        }


        /**
         * Flush any previously set key-value pairs to the extras map, if applicable.
         *
         * @see {@link Builder#withExtra(String, Object)}
         */
        public Card.Builder clearExtras() {
            // Leaves extras null rather than empty, so the built card's getExtras returns null.
            return setExtras(null);
        }

        /**
         * Whether or not this Card should be an Aggregate. Defaults to false.
         */
        public Card.Builder isAggregate(final boolean isAggregate) {
            this.aggregate = isAggregate;
            return Builder.this;
        }

        /**
         * Whether or not this Card is syncable. Defaults to true.
         */
        public Card.Builder isSyncable(final boolean syncable) {
            this.syncable = syncable;
            return Builder.this;
        }

        /**
         * Set (essentially overwriting any previously set extras) the extras.
         *
         * Extras are essentially key-value map of additional data that downstream systems can choose to use.
         *
         * @see {@link Builder#clearExtras()}
         * @see {@link Builder#withExtra(String, Object)}
         */
        public Card.Builder setExtras(final Map<String, Object> extras) {
            // Drops the current map so withExtras starts fresh. A null argument leaves extras
            // null.
            if (this.extras != null) {
                this.extras = null;
            }
            return withExtras(extras);
        }

        /**
         * Set the creation time of the card. If this is not set it is assumed to be the instance creation time.
         */
        public Card.Builder withCreateTime(final Long createTime) {
            this.createTime = createTime;
            return Builder.this;
        }

        /**
         * Set the expiry time of the card. If not set, the card has no expiry.
         */
        public Card.Builder withExpiry(final Long expiry) {
            this.expiry = expiry;
            return Builder.this;
        }

        /**
         * Set an additional field within the extras field.
         *
         * Note that if {@link Builder#clearExtras()} is invoked, previous values will be cleared.
         *
         * @see {@link Builder#clearExtras()}
         */
        public Card.Builder withExtra(final String key, final Object value) {
            ensureExtras();
            this.extras.put(key, value);
            return Builder.this;
        }

        /**
         * Add extras, keeping any previously set ones.
         */
        public Card.Builder withExtras(final Map<String, Object> extras) {
            // A null map is ignored. On duplicate keys, the later value overwrites the earlier
            // one.
            if (extras != null) {
                ensureExtras();
                this.extras.putAll(extras);
            }
            return Card.Builder.this;
        }

        /**
         * Set an optional groupId.
         */
        public Card.Builder withGroupId(final String groupId) {
            this.groupId = groupId;
            return this;
        }

        /**
         * Set an instance ID. If not set, the instance creation time is used.
         */
        public Card.Builder withInstanceId(final Long instanceId) {
            this.instanceId = instanceId;
            return this;
        }

        /**
         * Set the version of the presentation data/payload.
         *
         * See the {@link Card#PRESENTATION_DEFAULT} constant.
         */
        public Card.Builder withPresentationVersion(final int version) {
            this.presentationVersion = version;
            return Builder.this;
        }

        /**
         * Set the source of the card (see {@link Card.ProducerSource}). Defaults to LOCAL.
         */
        public Card.Builder withProducerSource(final Card.ProducerSource source) {
            this.producerSource = source;
            return Builder.this;
        }
    }

    /**
     * The origin of the card's producer.
     */
    static enum ProducerSource {
        LOCAL,
        CLOUD;

    }
}
