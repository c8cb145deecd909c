/*
 * Sends card operations to the CDA content provider through the ContentResolver. Push bulk-inserts
 * rows, and delete and replace run batches under the device-agent authority. Most write URIs carry
 * a SYNC_HASH of the operation and, once one is known, the PREV_SYNC_HASH of the previous write.
 * These hashes are chained through syncHash, which is loaded from disk once and saved after each
 * new hash. Cards are sent only when their producer ID maps to this client's package, and failures
 * are logged and rethrown as CardProducerClientException.
 */
package com.amazon.firecard.producer;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.firecard.Card;
import com.amazon.firecard.cda.contract.CardContentValueUtils;
import com.amazon.firecard.cda.contract.UriHelper;
import com.amazon.firecard.producer.context.ProducerContext;
import com.amazon.firecard.producer.contract.ProducerIdUtils;
import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.SyncUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implementation of {@link CardProducerClient} which uses the CDA content provider as the
 * underlying transport mechanism.
 */
public class ProviderProducerClient extends CardProducerClient {
  /**
   * Its hashCode also seeds the operation codes below.
   */
  private static final String TAG = FireLog.getTag(ProviderProducerClient.class);

  /**
   * The four codes are consecutive offsets from the TAG hash, so they differ from one another.
   * SyncUtils mixes the code into each sync hash.
   */
  public static final int OP_CODE_PUSH = TAG.hashCode();
  public static final int OP_CODE_INSERT = TAG.hashCode() + 1;
  public static final int OP_CODE_DELETE = TAG.hashCode() + 2;
  public static final int OP_CODE_DELETE_ALL = TAG.hashCode() + 3;

  private final ProducerContext context;
  private final String producerId;
  private final String packageName;
  private final Uri cdaUri;

  /**
   * Guards the one-time disk load of the previous hash; none of this mutable state is
   * synchronized.
   */
  private boolean initialSyncHashLoaded;
  /**
   * Null until a hash is loaded from disk or generated, and then no PREV_SYNC_HASH is sent.
   */
  private Integer syncHash;
  /**
   * Cached result of the "getVersion" call, reused by every later isFeatureSupported.
   */
  private Bundle serverInfo;

  public ProviderProducerClient(ProducerContext context, String producerId) {
    // Preconditions: the context must be non-null and the producer ID non-empty, so the derived
    // package and URI below are always computed.
    this.context = Objects.requireNonNull(context, "Cannot use null Context");
    if (TextUtils.isEmpty(producerId)) {
      throw new IllegalArgumentException("Cannot use empty producer ID");
    }
    this.producerId = producerId;
    // Ownership checks compare against this package, not the full producer ID.
    this.packageName = ProducerIdUtils.packageForProducer(producerId);
    this.cdaUri = UriHelper.createUriForProducer(this.producerId);
  }

  @Override
  public void deleteAll() throws CardProducerClientException {
    ContentResolver resolver = this.context.getContentResolver();
    try {
      // Tagged with OP_CODE_DELETE_ALL and no card ID or instance ID, so the hash depends only on
      // the operation.
      resolver.delete(this.buildSyncedUri(this.cdaUri, OP_CODE_DELETE_ALL, null, null), null, null);
    } catch (Exception e) {
      throw this.failure("Failed to delete all cards.", e);
    }
  }

  @Override
  public void deleteAllFromTarget(String target) throws CardProducerClientException {
    // A null or empty target is logged and ignored rather than thrown.
    if (target != null && !target.isEmpty()) {
      ContentResolver resolver = this.context.getContentResolver();
      try {
        // This URI is not passed through buildSyncedUri, so a targeted delete leaves the sync-hash
        // chain unchanged.
        int deletedCount = resolver.delete(
            new UriHelper.UriBuilder()
                .withTarget(target)
                .withProducerId(this.producerId).build(),
            null, null);
        if (FireLog.isLoggable(TAG, Log.DEBUG)) {
          FireLog.d(TAG, "Deleted " + deletedCount + " rows.");
        }
      } catch (Exception e) {
        throw this.failure("Failed to delete all from target: " + target, e);
      }
    } else {
      if (FireLog.isLoggable(TAG, Log.ERROR)) {
        FireLog.e(TAG, "cannot remove any cards as no target was provided");
      }
    }
  }

  @Override
  public void delete(List<String> cardIdList) throws CardProducerClientException {
    // A null or empty list only logs; nothing is sent and the hash chain does not move.
    if (cardIdList != null && !cardIdList.isEmpty()) {
      ArrayList<ContentProviderOperation> ops = new ArrayList<>();
      for (String cardId : cardIdList) {
        // Each card gets its own synced URI, so the hash chain advances once per ID. For IDs a, b,
        // the URI for b carries the hash made for a as its PREV_SYNC_HASH.
        ContentProviderOperation deleteOperation =
            ContentProviderOperation
                .newDelete(this.buildSyncedUri(UriHelper.createUriForCard(this.getProducerId(), cardId), OP_CODE_DELETE, cardId, null))
                .build();
        ops.add(deleteOperation);
      }

      ContentProviderResult[] results;
      try {
        // All deletes run as one batch under the device-agent authority.
        results = this.context.getContentResolver()
            .applyBatch("com.amazon.firecard.deviceagent.provider", ops);
      } catch (Exception e) {
        throw this.failure("Failed to delete cards", e);
      }

      // Counts the results returned, one per applied operation, and compares that count with the
      // number of IDs requested.
      int numRowsDeleted = (results == null ? 0 : results.length);
      if (numRowsDeleted < cardIdList.size() && FireLog.isLoggable(TAG, Log.INFO)) {
        FireLog.i(TAG, "Number of operations completed (" + numRowsDeleted + ") " +
            "is not equal to number of cards " + cardIdList.size() + " being deleted.");
      }
    } else {
      if (FireLog.isLoggable(TAG, Log.ERROR)) {
        FireLog.e(TAG, "cannot remove any cards as no id was provided");
      }
    }
  }

  @Override
  public String getProducerId() {
    return this.producerId;
  }

  @Override
  public boolean isFeatureSupported(String feature) throws CardProducerClientException {
    // Queried once; a failed call is logged and replaced by an empty Bundle, which stays cached,
    // so it is not retried.
    if (this.serverInfo == null) {
      ContentResolver resolver = this.context.getContentResolver();
      try {
        this.serverInfo = resolver.call(this.cdaUri, "getVersion", null, null);
      } catch (Exception e) {
        if (FireLog.isLoggable(TAG, Log.ERROR)) {
          FireLog.e(TAG, "Unable to determine server info", e);
        }
      }
      if (this.serverInfo == null) {
        // Fall back to default feature values when the server info could not be read.
        this.serverInfo = new Bundle();
      }
    }
    // A flag missing from the server info defaults to true only for
    // "FEATURE_DELETE_ALL_FROM_TARGET" and to false for every other feature.
    return this.serverInfo.getBoolean(feature,
        "FEATURE_DELETE_ALL_FROM_TARGET".equals(feature));
  }

  @Override
  public void push(List<Card> cards) throws CardProducerClientException {
    try {
      ArrayList<ContentValues> contentValues = new ArrayList<>();
      // A null list throws inside the try and surfaces as a CardProducerClientException.
      for (Card card : cards) {
        if (this.isCardOwner(card)) {
          contentValues.add(CardContentValueUtils.toCardContentValues(card));
        } else if (FireLog.isLoggable(TAG, Log.ERROR)) {
          FireLog.e(TAG, this.getProducerId() + " is not authorized to push cards with producerId=" +
              card.getProducerId() + ". Skipping add");
        }
      }

      // When every card is foreign or the list is empty, nothing is sent and the hash chain does
      // not advance.
      if (contentValues.isEmpty()) {
        return;
      }

      // One hash covers the whole batch, built from each row's card ID and instance ID under
      // OP_CODE_PUSH.
      int rowsInserted = this.context.getContentResolver()
          .bulkInsert(
              this.buildSyncedUri(this.cdaUri, OP_CODE_PUSH, contentValues),
              contentValues.toArray(new ContentValues[contentValues.size()]));

      // Compared with the full input size, so skipped foreign cards also trigger this message. For
      // example, 3 cards with 1 foreign gives at most 2 rows against 3.
      if (rowsInserted != cards.size() && FireLog.isLoggable(TAG, Log.INFO)) {
        FireLog.i(TAG, "only " + rowsInserted + " cards were added when " + cards.size() + " cards should have been added");
      }
    } catch (Exception e) {
      throw this.failure("Failed to push cards", e);
    }
  }

  @Override
  public void replaceAll(List<Card> cards) throws CardProducerClientException {
    // Clears the producer's whole range and inserts at the producer URI.
    this.replaceAll(cards, this.buildSyncedUri(
        UriHelper.createUriForProducer(this.producerId), OP_CODE_DELETE, null, null), this.cdaUri);
  }

  @Override
  public void replaceAllForTarget(String target, List<Card> cards)
      throws CardProducerClientException {
    if (target != null && !target.isEmpty()) {
      // For a target, the same URI is used both as the range to clear and as the insert
      // destination.
      Uri targetedUri = new UriHelper.UriBuilder()
          .withProducerId(this.producerId)
          .withTarget(target)
          .build();
      this.replaceAll(cards, this.buildSyncedUri(
          targetedUri, OP_CODE_DELETE, null, null), targetedUri);
    } else {
      if (FireLog.isLoggable(TAG, Log.ERROR)) {
        FireLog.e(TAG, "cannot replace any cards as no target was provided");
      }
    }
  }

  /**
   * With no card, the hash is built from the operation code alone.
   */
  private Uri buildSyncedUri(Uri uri, int opcode, Card card) {
    if (card == null) {
      return this.buildSyncedUri(uri, SyncUtils.generateHash(opcode, (String) null, (Long) null));
    }
    return this.buildSyncedUri(uri, SyncUtils.generateHash(opcode, card.getCardId(), card.getInstanceId()));
  }

  private Uri buildSyncedUriFromIds(Uri uri, int opcode, List<String> cardIds) {
    return this.buildSyncedUri(uri, SyncUtils.generateHashFromIds(opcode, cardIds));
  }

  /**
   * Adapts ContentValues rows so SyncUtils can read each row's card ID and instance ID.
   */
  private Uri buildSyncedUri(Uri uri, int opcode, List<ContentValues> cards) {
    return this.buildSyncedUri(uri, SyncUtils.generateHash(opcode, cards,
        new SyncUtils.CardReader<ContentValues>() {
      @Override
      public String getCardId(ContentValues input) {
        return CardContentValueUtils.getCardId(input);
      }

      @Override
      public Long getInstanceId(ContentValues input) {
        return CardContentValueUtils.getInstanceId(input);
      }
    }));
  }

  private Uri buildSyncedUri(Uri uri, int opcode, String cardId, Long instanceId) {
    return this.buildSyncedUri(uri, SyncUtils.generateHash(opcode, cardId, instanceId));
  }

  /**
   * Sets PREV_SYNC_HASH from the last stored hash, then records and saves the new hash and sets
   * SYNC_HASH. After hashes A then B, the second URI carries PREV=A and SYNC=B. The hash is stored
   * when the URI is built, before the operation it tags runs.
   */
  private Uri buildSyncedUri(Uri uri, int hash) {
    Uri.Builder builder = uri.buildUpon();

    // The flag is set before the load, so an IOException here is logged once and not retried.
    if (!this.initialSyncHashLoaded) {
      // Load the previous sync hash from disk once, for the first sync call.
      this.initialSyncHashLoaded = true;
      try {
        this.syncHash = SyncUtils.convertHash(
            SyncUtils.loadSyncHash(this.context.getAndroidContext(), this.producerId));
      } catch (IOException e) {
        if (FireLog.isLoggable(TAG, Log.ERROR)) {
          FireLog.e(TAG, "Failed to load initial sync from disk.", e);
        }
      }
    }

    // On a first run with nothing on disk, this parameter is omitted.
    if (this.syncHash != null) {
      builder.appendQueryParameter("com.amazon.firecard.key.PREV_SYNC_HASH",
          Integer.toString(this.syncHash));
    }

    this.syncHash = hash;

    // Save the sync hash to disk.
    try {
      // A failed save is only logged; the in-memory hash still advances.
      SyncUtils.saveSyncHash(this.context.getAndroidContext(),
          this.syncHash, this.producerId);
    } catch (IOException e) {
      if (FireLog.isLoggable(TAG, Log.ERROR)) {
        FireLog.e(TAG, "Failed to save sync to disk.", e);
      }
    }

    builder.appendQueryParameter("com.amazon.firecard.key.SYNC_HASH",
        Integer.toString(hash));

    return builder.build();
  }

  // Deletes everything in range and inserts the owned cards at destinationUri, all in one batch.
  private void replaceAll(List<Card> cards,
                          Uri range,
                          Uri destinationUri) throws CardProducerClientException {
    try {
      // The range URI is built by the caller before this runs. Each owned card then builds its own
      // insert URI, so the chain advances once for the delete and once per inserted card.
      ArrayList<ContentProviderOperation> operations = new ArrayList<>();

      // The delete goes first in the batch so the inserts land after the clear. With a null list,
      // the batch only clears the range.
      operations.add(ContentProviderOperation.newDelete(range).build());

      // Insert only cards owned by this producer.
      if (cards != null) {
        for (Card card : cards) {
          if (this.isCardOwner(card)) {
            final ContentValues cardValue = CardContentValueUtils.toCardContentValues(card);
            operations.add(ContentProviderOperation
                .newInsert(this.buildSyncedUri(destinationUri, OP_CODE_INSERT, card))
                .withValues(cardValue)
                .build());
          } else if (FireLog.isLoggable(TAG, Log.ERROR)) {
            FireLog.e(TAG, this.getProducerId() + " is not authorized to insert cards with producerId=" +
                card.getProducerId() + ". Skipping insert.");
          }
        }
      }

      // Delete and inserts are applied in one batch, in list order.
      this.context.getContentResolver().applyBatch(
          "com.amazon.firecard.deviceagent.provider", operations);
    } catch (Exception e) {
      throw this.failure("Failed to replace all cards", e);
    }
  }

  /**
   * Matching is by package, so another producer ID from the same package counts as owned.
   */
  private boolean isCardOwner(Card card) {
    String cardPackage = ProducerIdUtils.packageForProducer(card.getProducerId());
    return this.packageName.equals(cardPackage);
  }

  /**
   * Logs the error and returns the exception for the caller to throw, keeping the original cause
   * attached.
   */
  private CardProducerClientException failure(String message, Throwable cause) {
    if (FireLog.isLoggable(TAG, Log.ERROR)) {
      FireLog.e(TAG, message, cause);
    }
    return new CardProducerClientException(message, cause);
  }
}
