/*
 * Holds a card whose presentation and extra payloads stay as raw byte arrays, next to its
 * identity, rank, target and timing fields. Every field is fixed at construction except the card
 * order, which setCardOrder can replace. Getters hand back the stored values, and timestamps kept
 * as epoch-millisecond Longs become a new Date on each call. Lookups of single extras or of the
 * extras map, validation and comparison are not offered: they throw UnsupportedOperationException,
 * so callers can use only getExtraData for extras.
 */
package com.amazon.firecard;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public final class MarshaledCard implements Card {

    private final String cardId;
    private final String producerId;
    private final String groupId;
    /**
     * Boxed Long, so an absent instance id is held and returned as null.
     */
    private final Long instanceId;

    /**
     * Epoch milliseconds, or null when absent; getExpiry and getCreateTime turn null into a null
     * Date.
     */
    private final Long expiry;
    private final Long createTime;
    private final int cardRank;
    private final String target;

    /**
     * Not final, so that setCardOrder can replace it. Since equals and hashCode include it, do not
     * change it while the card is a key in a hash-based set or map.
     */
    private CardOrder cardOrder;

    /**
     * Both arrays are kept by reference: no method here copies them, so later writes to the
     * caller's array show through this card.
     */
    private final byte[] presentationData;
    private final byte[] extraData;

    public MarshaledCard(String cardId,
                         String producerId,
                         String groupId,
                         Long instanceId,
                         Long expiry,
                         Long createTime,
                         int cardRank,
                         String target,
                         CardOrder cardOrder,
                         byte[] presentationData,
                         byte[] extraData) {
        // Nothing is checked here, so any reference argument may be null.
        this.cardId = cardId;
        this.producerId = producerId;
        this.groupId = groupId;
        this.instanceId = instanceId;

        this.expiry = expiry;
        this.createTime = createTime;
        this.cardRank = cardRank;
        this.target = target;

        this.cardOrder = cardOrder;

        this.presentationData = presentationData;
        this.extraData = extraData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MarshaledCard)) {
            return false;
        }
        MarshaledCard t = (MarshaledCard) o;
        // presentationData is compared by content through Arrays.equals, while extraData is left
        // out. hashCode uses the same set of fields, so equal cards hash alike.
        return Objects.equals(cardId, t.cardId)
                && Objects.equals(producerId, t.producerId)
                && Objects.equals(groupId, t.groupId)
                && Objects.equals(instanceId, t.instanceId)
                && Objects.equals(expiry, t.expiry)
                && Objects.equals(createTime, t.createTime)
                && cardRank == t.cardRank
                && Objects.equals(cardOrder, t.cardOrder)
                && Arrays.equals(presentationData, t.presentationData)
                && Objects.equals(target, t.target);
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    @Override
    public CardOrder getCardOrder() {
        return cardOrder;
    }

    @Override
    public int getCardRank() {
        return cardRank;
    }

    @Override
    public Date getCreateTime() {
        // A new Date is built on each call, so a caller that mutates it cannot alter the stored
        // millisecond value.
        return createTime != null ? new Date(createTime) : null;
    }

    @Override
    public Date getExpiry() {
        return expiry != null ? new Date(expiry) : null;
    }

    @Override
    public Object getExtra(String key) {
        throw new UnsupportedOperationException();
    }

    public byte[] getExtraData() {
        return extraData;
    }

    @Override
    public Map<String, Object> getExtras() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public Long getInstanceId() {
        return instanceId;
    }

    @Override
    public int getPresentationVersion() {
        // Always 0, whatever bytes the card holds.
        return 0;
    }

    @Override
    public byte[] getPresentationData() {
        return presentationData;
    }

    @Override
    public InputStream getPresentationDataStream() {
        // Each call returns a new stream that starts at offset 0 of the same array, so readers do
        // not share a read position.
        if (presentationData != null) {
            return new ByteArrayInputStream(presentationData);
        } else {
            return null;
        }
    }

    @Override
    public String getProducerId() {
        return producerId;
    }

    @Override
    public ProducerSource getProducerSource() {
        // Always LOCAL, whatever the producer id.
        return ProducerSource.LOCAL;
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public int hashCode() {
        // The array enters as its single Arrays.hashCode int, which matches the content comparison
        // in equals.
        return Objects.hash(cardId, producerId, groupId, instanceId, expiry, createTime, cardRank, cardOrder, target, Arrays.hashCode(presentationData));
    }

    @Override
    public boolean isAggregate() {
        // Always false, as isSyncable is below.
        return false;
    }

    @Override
    public boolean isSyncable() {
        return false;
    }

    @Override
    public void setCardOrder(CardOrder cardOrder) {
        this.cardOrder = cardOrder;
    }

    @Override
    public void validate() throws CardValidationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compareTo(Card other) {
        throw new UnsupportedOperationException();
    }

}
