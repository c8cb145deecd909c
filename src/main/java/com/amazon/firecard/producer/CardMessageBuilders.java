/*
 * Builds the Messages a producer sends to add, replace or delete its cards. Each builder stores
 * its op code and producer ID through the CardMessageBuilder constructor. build then calls
 * buildMessage, which fills the Bundle, and afterwards adds the getHash result under the sync-hash
 * key.
 */
package com.amazon.firecard.producer;

import android.os.Bundle;
import android.os.Message;

import com.amazon.firecard.Card;
import com.amazon.firecard.CardTransport;
import com.amazon.firecard.producer.contract.CardProducerConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementations of CardMessageBuilder
 */
public final class CardMessageBuilders {

  /* Do not instantiate */
  private CardMessageBuilders() {}

  /**
   * Shared by the push and replace builders, which differ only in the op code they pass to super.
   */
  public abstract static class AddOrReplaceBuilder extends CardMessageBuilder {
    private final List<Card> cards;

    public AddOrReplaceBuilder(int opCode, String producerId, List<Card> cards) {
      super(opCode, producerId);
      this.cards = cards;
    }

    @Override
    public Message buildMessage(int op, String producerId) {
      // Wraps each Card in a CardTransport so the list can go into the Bundle as a parcelable
      // list; it is sized to the card count.
      ArrayList<CardTransport> parcelables = new ArrayList<>(cards.size());
      for (Card card : cards) {
        parcelables.add(new CardTransport(card));
      }
      // Message.obtain reuses a pooled Message, and getData creates its Bundle when none is set.
      Message message = Message.obtain();
      message.what = op;
      Bundle data = message.getData();
      data.putString("com.amazon.firecard.key.PRODUCER_ID", producerId);
      data.putParcelableArrayList("com.amazon.firecard.key.CARDS", parcelables);
      return message;
    }

    @Override
    public byte[] getHash(int op) {
      // A null hash means build stores null under the sync-hash key.
      return null;
    }
  }

  /**
   * Default implementation of CardMessageBuilder for push operations.
   * Creates a message which asks the CDA to push a list of cards.
   */
  public static final class PushBuilder extends AddOrReplaceBuilder {
    public PushBuilder(String producerId, List<Card> cards) {
      super(CardProducerConstants.MESSAGE_ADD_CARDS, producerId, cards);
    }

  }

  /**
   * Default implementation of CardMessageBuilder for replace operations.
   * Creates a message which asks the CDA to replace all cards with a list of cards.
   */
  public static final class ReplaceBuilder extends AddOrReplaceBuilder {
    public ReplaceBuilder(String producerId, List<Card> cards) {
      super(CardProducerConstants.MESSAGE_REPLACE_CARDS, producerId, cards);
    }
  }

  /**
   * Sends only the producer ID and the card IDs to delete.
   */
  public static class DeleteBuilder extends CardMessageBuilder {
    private final List<String> cardIds;

    public DeleteBuilder(String producerId, List<String> cardIds) {
      super(CardProducerConstants.MESSAGE_DELETE_CARDS, producerId);
      this.cardIds = cardIds;
    }

    @Override
    public Message buildMessage(int op, String producerId) {
      Message message = Message.obtain();
      message.what = op;
      Bundle data = message.getData();
      data.putString("com.amazon.firecard.key.PRODUCER_ID", producerId);
      // A null or empty ID list leaves the CARD_IDS key out of the Bundle, so the Message carries
      // only the op code and producer ID.
      if (cardIds != null && cardIds.size() > 0) {
        data.putStringArray("com.amazon.firecard.key.CARD_IDS", cardIds.toArray(new String[cardIds.size()]));
      }
      return message;
    }

    @Override
    public byte[] getHash(int op) {
      // No sync hash accompanies a delete.
      return null;
    }
  }
}
