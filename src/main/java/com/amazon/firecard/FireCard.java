/*
 * Holds one card's fields, copied from a Card.Builder whose constructor call ends by running
 * validate, so build() either returns a card that passed validate or throws. The private
 * constructor reads the clock once and keeps that value as both the fallback instance id and the
 * fallback create time; it is used when the producer sets neither. Getters hand out new Date
 * objects, a copy of the presentation bytes and a read-only view of extras. Equality and hashing
 * use the producer-set fields only. Ordering delegates to CardOrder, and cards with no order sort
 * last.
 */
package com.amazon.firecard;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The reference implementation for a {@link Card}.
 *
 * Instances should be created with a {@link Card.Builder}.
 */
public class FireCard implements Card {
    // should always be set, direct request
    private String producerId = null;
    private String cardId = null;

    // optional; if no instance id is set, it defaults to instance creation time
    private String groupId = null;
    private Long instanceId = null;
    // if the producer doesn't set an instance id, this one is used instead
    private Long instanceIdInternal = null;
    // only set if the producer wants it to expire
    private Long expiry = null;

    // optional; if not set, createTimeInternal (instance creation time) is used
    private Long createTime = null;
    private Long createTimeInternal = null;

    //should always be set, direct request
    private Integer cardRank = null;
    private CardOrder cardOrder = null; // null unless explicitly set via #setCardOrder

    private String target = null;

    private Map<String, Object> extras = null;

    // should always be set, no default content
    private byte[] presentationData = null;
    private Integer presentationVersion = null;

    private boolean aggregate;
    private boolean syncable;
    private Card.ProducerSource producerSource; // defaults to LOCAL


    /**
     * FireCard(Builder) calls this first, so both fallbacks come from a single clock reading and
     * are equal.
     */
    private FireCard() {
        instanceIdInternal = System.currentTimeMillis();
        createTimeInternal = instanceIdInternal;
    }

    /**
     * FireCard equals only checks equality of fields, and not the creation timestamp.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FireCard)) {
            return false;
        }

        final FireCard other = (FireCard) o;

        // The internal timestamps and extras are ignored, and presentation bytes are compared by
        // content. For example, two cards built 5 ms apart from the same builder, with no explicit
        // instance id, report different getInstanceId values yet are equal.
        return (!Objects.equals(this.cardId, other.cardId)
                || !Objects.equals(this.producerId, other.producerId)
                || !Objects.equals(this.groupId, other.groupId)
                || !Objects.equals(this.instanceId, other.instanceId)
                || !Objects.equals(this.expiry, other.expiry)
                || !Objects.equals(this.createTime, other.createTime)
                || !Objects.equals(this.cardRank, other.cardRank)
                || !Objects.equals(this.cardOrder, other.cardOrder)
                || !Arrays.equals(this.presentationData, other.presentationData)
                || !Objects.equals(this.presentationVersion, other.presentationVersion)
                || !Objects.equals(this.aggregate, other.aggregate)
                || !Objects.equals(this.syncable, other.syncable)
                || !Objects.equals(this.producerSource, other.producerSource)
                || !Objects.equals(this.target, other.target)
        ) ? false : true;
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    @JsonIgnore
    @Override
    public CardOrder getCardOrder() {
        return cardOrder;
    }

    @Override
    public int getCardRank() {
        // Unboxing is safe after Builder construction because the constructor always copies the
        // Builder's primitive int.
        return cardRank;
    }

    @Override
    public Date getCreateTime() {
        // A new Date is built on each call, so changing the returned object does not change the
        // card.
        if (createTime != null) {
            return new Date(createTime);
        }
        return new Date(createTimeInternal);
    }

    @Override
    public Date getExpiry() {
        return expiry != null ? new Date(expiry) : null;
    }

    @JsonIgnore
    @Override
    public Object getExtra(final String extraKey) {
        return this.extras != null ? this.extras.get(extraKey) : null;
    }

    @Override
    public Map<String, Object> getExtras() {
        // Returns null rather than an empty map when no extras were set; the view blocks writes
        // through it.
        return this.extras != null ? Collections.unmodifiableMap(this.extras) : null;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public Long getInstanceId() {
        return instanceId != null ? instanceId : instanceIdInternal;
    }

    @Override
    public byte[] getPresentationData() {
        return presentationData != null ? Arrays.copyOf(presentationData, presentationData.length) : null;
    }

    @JsonIgnore
    @Override
    public InputStream getPresentationDataStream() {
        // The stream reads the card's own array rather than a copy.
        return presentationData != null ? new ByteArrayInputStream(presentationData) : null;
    }

    @Override
    public int getPresentationVersion() {
        // A card with no version set reports PRESENTATION_DEFAULT, which is 0.
        return this.presentationVersion == null ? PRESENTATION_DEFAULT : this.presentationVersion;
    }

    @Override
    public String getProducerId() {
        return producerId;
    }

    @Override
    public Card.ProducerSource getProducerSource() {
        return producerSource;
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The same fields as equals; the array is hashed separately by content because
        // Objects.hash would use its identity.
        int result = Objects.hash(cardId, producerId, groupId, instanceId, expiry,
                createTime, cardRank, cardOrder, presentationVersion, aggregate, syncable, producerSource, target);
        result = prime * result + Arrays.hashCode(presentationData);
        return result;
    }

    @Override
    public boolean isAggregate() {
        return aggregate;
    }

    @Override
    public boolean isSyncable() {
        return syncable;
    }

    @JsonIgnore
    @Override
    public void setCardOrder(CardOrder order) {
        this.cardOrder = order;
    }

    @Override
    public void validate() throws CardValidationException {
        ValidationUtils.checkNotNull(producerId, "producerId");
        ValidationUtils.checkNotNull(cardId, "cardId");
        // The null check above comes first, so contains cannot hit a null; an id such as "a/b" or
        // "a:b" is rejected.
        if (cardId.contains(":") || cardId.contains("/")) {
            throw new CardValidationException("Invalid Card ID. ID must not contain ':' or '/'");
        }

        ValidationUtils.checkNotNull(instanceIdInternal, "instanceIdInternal");
        ValidationUtils.checkNotNull(createTimeInternal, "createTimeInternal");

        // if non-empty expiry, make sure expiry > createtime
        if (expiry != null && createTime != null) {
            final int cmp = expiry.compareTo(createTime);
            ValidationUtils.checkGreaterComparedTo(cmp, "expiry", "createTime");
        }
        ValidationUtils.checkNotNull(cardRank, "cardRank");

        // ensure presentation data has been set, even if it is an empty byte array
        ValidationUtils.checkNotNull(presentationData, "presentations");

        ValidationUtils.checkNotNull(target, "target");
    }

    @Override
    public int compareTo(Card other) {
        // This card sorts before a null card. Two cards without an order compare as 0, and a card
        // without one sorts after any card that has one.
        if (other == null) {
            return -1;
        }
        if (this.cardOrder == null && other.getCardOrder() == null) {
            return 0;
        } else if (this.cardOrder == null) {
            return 1;
        } else if (other.getCardOrder() == null) {
            return -1;
        }

        // CardOrder compares group values before card values, and the lower rank sorts first.
        return this.cardOrder.compareTo(other.getCardOrder());
    }

    public FireCard(Card.Builder builder) throws CardValidationException {
        this();

        this.producerId = builder.producerId;
        this.cardId = builder.cardId;
        this.groupId = builder.groupId;

        if (builder.expiry != null) {
            this.expiry = builder.expiry;
        }
        this.instanceId = builder.instanceId;

        if (builder.createTime != null) {
            this.createTime = builder.createTime;
        }
        this.cardRank = builder.cardRank;

        // Shares the Builder's array, which the Builder copied from the caller's input or replaced
        // with an empty array for null.
        this.presentationData = builder.presentationData;

        this.presentationVersion = builder.presentationVersion;

        this.aggregate = builder.aggregate;
        this.syncable = builder.syncable;

        this.producerSource = builder.producerSource;

        this.target = builder.target;

        // Keeps a copy of the builder's map, so later withExtra calls on the builder don't reach this card.
        this.extras = builder.extras != null ? new LinkedHashMap<>(builder.extras) : null;

        // Validation runs last, after every field is copied, so an invalid card throws from here
        // and from Builder.build().
        this.validate();
    }

}
