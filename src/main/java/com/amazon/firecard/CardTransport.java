/*
 * Wraps a Card so it can cross an Android Parcel, holding either the live Card or its
 * MarshaledCard form and converting between them lazily, caching whichever side it builds. Writing
 * runs writeToParcel, then getMarshaledCard, which turns extras into JSON with the shared helper,
 * compresses that JSON and totals the compressed size, then writeMarshaledCard. Reading runs
 * CREATOR, then the private Parcel constructor and readFromParcel, which leaves only marshaledCard
 * set until getCard rebuilds a Card through Card.Builder. The read order must mirror the write
 * order field by field: the size first, then the card fields, the optional order block and the two
 * byte arrays.
 */
package com.amazon.firecard;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.firecard.template.utils.ProcessingException;
import com.amazon.firecard.utility.Compression;
import com.amazon.firecard.utility.FireLog;

import java.io.IOException;

/**
 * A {@link CardTransport} wraps a {@link Card} object for {@link android.os.Parcel#writeParcelable} and compresses
 * the extras payload of the {@link Card}.
 */
public final class CardTransport implements Parcelable {

    private static final String TAG = FireLog.getTag(CardTransport.class);

    // Shared serialization helper
    private static final SerializationHelper HELPER = new SerializationHelper();

    // Parcelable properties
    private int compressedSize = -1;
    /**
     * Each constructor sets at most one of these two fields; getCard and getMarshaledCard fill in
     * the other on their first call and return the cached value afterwards, and throw
     * IllegalStateException if both are null.
     */
    private Card     unmarshaledCard = null;
    private MarshaledCard marshaledCard = null;

    /**
     * Android looks up this static CREATOR field to rebuild instances; createFromParcel hands the
     * parcel to the private constructor.
     */
    public static final Parcelable.Creator<CardTransport> CREATOR = new Parcelable.Creator<CardTransport>() {
        public CardTransport createFromParcel(Parcel in) {
            return new CardTransport(in);
        }

        public CardTransport[] newArray(int size) {
            return new CardTransport[size];
        }
    };

    /**
     * A flag byte of 1 means six values follow in the order writeCardOrder wrote them: card rank,
     * producer rank and first-seen time, then the same three for the group. Any other byte returns
     * null and reads nothing more. Group values are always passed to withGroup, so they come back
     * explicitly even when they were copies of the card values.
     */
    private static CardOrder readCardOrder(Parcel parcel) {
        CardOrder result = null;

        if (parcel.readByte() == 1) {
            final long cRank = parcel.readLong();
            final int cPRank = parcel.readInt();
            final long cFirstSeen = parcel.readLong();
            final long gRank = parcel.readLong();
            final int gPRank = parcel.readInt();
            final long gFirstSeen = parcel.readLong();

            result = new CardOrder.Builder(cRank, cPRank, cFirstSeen).withGroup(gRank, gPRank, gFirstSeen).build();
        }

        return result;
    }

    private void readFromParcel(Parcel parcel) {
        // The size is read before the card because writeToParcel writes it first.
        compressedSize = parcel.readInt();
        marshaledCard = readMarshaledCard(parcel);
    }

    /**
     * Fields must be read in exactly writeMarshaledCard's order, or every later read is shifted.
     * Nullable values go through readValue, which restores the boxed Long, String or byte[] that
     * writeValue tagged, or null.
     */
    private static MarshaledCard readMarshaledCard(Parcel parcel) {
        final String cardId = parcel.readString();
        final String producerId = parcel.readString();
        final String target = parcel.readString();
        final int cardRank = parcel.readInt();
        final Long instanceId = (Long) parcel.readValue(null);
        final Long createTime = (Long) parcel.readValue(null);
        final Long expiry = (Long) parcel.readValue(null);
        final String groupId = (String) parcel.readValue(null);
        final CardOrder order = readCardOrder(parcel);
        final byte[] presentationData = (byte[]) parcel.readValue(null);
        final byte[] extras = (byte[]) parcel.readValue(null);

        // MarshaledCard's constructor takes groupId, instanceId, expiry and createTime in a
        // different order from the parcel, so arguments must be matched by name, not position.
        return new MarshaledCard(cardId, producerId, groupId, instanceId, expiry, createTime, cardRank, target, order, presentationData, extras);
    }

    /**
     * The order block is either the flag byte 0x01 followed by six values, or the single byte 0x00
     * when the card has no order.
     */
    private static void writeCardOrder(final Parcel parcel, final CardOrder cardOrder) {
        if (cardOrder != null) {
            parcel.writeByte((byte) 0x01);
            parcel.writeLong(cardOrder.getCardRank());
            parcel.writeInt(cardOrder.getCardProducerRank());
            parcel.writeLong(cardOrder.getCardFirstSeenTime());
            parcel.writeLong(cardOrder.getGroupRank());
            parcel.writeInt(cardOrder.getGroupProducerRank());
            parcel.writeLong(cardOrder.getGroupFirstSeenTime());
        } else {
            parcel.writeByte((byte) 0x00);
        }
    }

    private static void writeMarshaledCard(Parcel parcel, MarshaledCard card) {
        parcel.writeString(card.getCardId());
        parcel.writeString(card.getProducerId());
        parcel.writeString(card.getTarget());
        parcel.writeInt(card.getCardRank());
        parcel.writeValue(card.getInstanceId());
        // Dates are written as epoch-millis Long values through writeValue so that a null date
        // survives the round trip.
        parcel.writeValue(card.getCreateTime() != null ? card.getCreateTime().getTime() : null);
        parcel.writeValue(card.getExpiry() != null ? card.getExpiry().getTime() : null);
        parcel.writeValue(card.getGroupId());
        writeCardOrder(parcel, card.getCardOrder());
        parcel.writeValue(card.getPresentationData());
        parcel.writeValue(card.getExtraData());
    }

    /**
     * Rebuilds the Card from the marshaled fields. Extras are decompressed back to JSON and parsed
     * into a map. build() validates the card, so it can throw CardValidationException.
     * Presentation version, aggregate, syncable and producer source are not carried, so the
     * rebuilt card takes the Builder defaults for them.
     */
    public Card getCard() throws IOException, ProcessingException, CardValidationException {
        if (unmarshaledCard != null) {
            return unmarshaledCard;
        }

        if (marshaledCard == null) {
            throw new IllegalStateException("MarshaledCard and unmarshaled Card both null");
        }

        final Card.Builder cardBuilder = new Card.Builder(
                marshaledCard.getProducerId(),
                marshaledCard.getCardId(),
                marshaledCard.getTarget(),
                marshaledCard.getPresentationData(),
                marshaledCard.getCardRank()
        ).withInstanceId(marshaledCard.getInstanceId())
         .withGroupId(marshaledCard.getGroupId());


        // When no create time was carried, FireCard falls back to its own construction time.
        if (marshaledCard.getCreateTime() != null) {
            cardBuilder.withCreateTime(marshaledCard.getCreateTime().getTime());
        }

        if (marshaledCard.getExpiry() != null) {
            cardBuilder.withExpiry(marshaledCard.getExpiry().getTime());
        }

        if (marshaledCard.getExtraData() != null) {
            final String inflated = Compression.decompress(marshaledCard.getExtraData());
            cardBuilder.setExtras(HELPER.readObjectMap(inflated));
        }


        unmarshaledCard = cardBuilder.build();

        // The order is applied after build() because Card.Builder has no order setter and a new
        // FireCard starts with a null order.
        if (marshaledCard.getCardOrder() != null) {
            unmarshaledCard.setCardOrder(marshaledCard.getCardOrder());
        }


        return unmarshaledCard;
    }

    /**
     * Stays -1 until getMarshaledCard computes it from a Card or readFromParcel reads it. A
     * transport built directly from a MarshaledCard therefore reports -1.
     */
    public int getCompressedSize() {
        return compressedSize;
    }

    /**
     * Presentation bytes are taken as the card returns them; only the extras are turned into JSON
     * and compressed. For example, 120 presentation bytes plus 40 compressed extra bytes give a
     * compressedSize of 160.
     */
    public MarshaledCard getMarshaledCard() throws IOException, ProcessingException {
        if (marshaledCard != null) {
            return marshaledCard;
        }

        if (unmarshaledCard == null) {
            throw new IllegalStateException("MarshaledCard and unmarshaled Card both null");
        }

        final byte[] compressedPresentationData = unmarshaledCard.getPresentationData();
        final byte[] compressedExtraData;
        if (unmarshaledCard.getExtras() != null) {
            final String dataAsJson = HELPER.writeObjectAsString(unmarshaledCard.getExtras());
            compressedExtraData = Compression.compress(dataAsJson);
        } else {
            compressedExtraData = null;
        }

        // Card.Builder replaces null presentation data with an empty array, so cards built through
        // it pass this check.
        if (compressedPresentationData == null) {
            throw new RuntimeException("Compressed presentation data should never be null");
        }

        // Calc the compressed size
        compressedSize = compressedPresentationData.length;
        if (compressedExtraData != null) {
            compressedSize += compressedExtraData.length;
        }

        final Long expiry = (unmarshaledCard.getExpiry() != null) ? unmarshaledCard.getExpiry().getTime() : null;
        final Long createTime = (unmarshaledCard.getCreateTime() != null) ? unmarshaledCard.getCreateTime().getTime() : null;

        // cache the MarshaledCard
        marshaledCard = new MarshaledCard(
                unmarshaledCard.getCardId(),
                unmarshaledCard.getProducerId(),
                unmarshaledCard.getGroupId(),
                unmarshaledCard.getInstanceId(),
                expiry,
                createTime,
                unmarshaledCard.getCardRank(),
                unmarshaledCard.getTarget(),
                unmarshaledCard.getCardOrder(),
                compressedPresentationData,
                compressedExtraData
        );

        return marshaledCard;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // getMarshaledCard runs first because, when starting from a Card, it is what sets
        // compressedSize. The checked exceptions are wrapped because the Parcelable signature
        // cannot declare them.
        try {
            final MarshaledCard card = getMarshaledCard();
            parcel.writeInt(compressedSize);
            writeMarshaledCard(parcel, card);
        } catch (IOException | ProcessingException e) {
            throw new RuntimeException("Error while writing Card to Parcel", e);
        }
    }


    /**
     * Constructor for a CardTransport wrapping an unmarshaled card.
     * @param card Card object to wrap
     */
    public CardTransport(Card card) {
        unmarshaledCard = card;
        marshaledCard = null;
    }

    /**
     * Constructor for a CardTransport wrapping a marshaled card.
     * @param card MarshaledCard object to wrap
     */
    public CardTransport(MarshaledCard card) {
        unmarshaledCard = null;
        marshaledCard = card;
    }

    private CardTransport(Parcel parcel) {
        // Only the marshaled form is read here; the Card is rebuilt later by getCard.
        unmarshaledCard = null;
        readFromParcel(parcel);
    }

}
