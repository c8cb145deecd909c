package com.amazon.firecard.producer;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.amazon.firecard.utility.FireLog;

/**
 * Abstract implementation of the MessageBuilder interface. Subclasses should override the
 * getHash(int) and buildMessage(int, String) methods.
 */
public abstract class CardMessageBuilder implements MessageBuilder {
  private static final String TAG = FireLog.getTag(CardMessageBuilder.class);

  private final int opCode;
  private final String producerId;

  public CardMessageBuilder(int opCode, String producerId) {
    this.opCode = opCode;
    this.producerId = producerId;
  }

  /**
   * Build a {@link Message}.
   * The resultant Message will have the op code, producer ID, sync hash, and card data.
   */
  @Override
  public Message build(Context context) {
    // The message is made first, then the hash goes into its data bundle, where
    // ProducerActionService reads it after a successful send.
    Message message = buildMessage(opCode, producerId);
    // A null hash is stored as null under the key.
    byte[] hash = getHash(opCode);
    Bundle data = message.getData();
    data.putByteArray("com.amazon.firecard.key.SYNC_HASH", hash);
    return message;
  }

  /**
   * Gets the sync hash.
   * @param op the op code
   */
  public abstract byte[] getHash(int op);

  public abstract Message buildMessage(int op, String producerId);
}
