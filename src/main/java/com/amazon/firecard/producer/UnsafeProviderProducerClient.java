/*
 * Writes cards straight into the CDA content provider through ContentResolver calls: delete for
 * removals, bulkInsert for pushes, and applyBatch for replacements. generateWhereStringForIds
 * builds a parameterised selection and its arguments, packed into a WhereArgs, so that removals
 * only reach this producer's rows. The replace methods queue one delete followed by one insert per
 * card and send them in a single applyBatch call, so the provider receives the removal and the
 * additions together. Most failures are logged and swallowed; only a TransactionTooLargeException,
 * direct or as the cause, reaches the caller as a CardProducerClientException. The context and
 * producer id are fixed at construction and no other state is kept.
 */
package com.amazon.firecard.producer;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.firecard.Card;
import com.amazon.firecard.template.utils.ProcessingException;
import com.amazon.firecard.cda.contract.CardContentValueUtils;
import com.amazon.firecard.utility.FireLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * <p class="MessageAccessibility">
 *     <em>Minimum Accessibility:</em> Any Application.
 * </p>
 *
 * Communicates with the CDA using a ContentProviderOperation to add or remove cards
 */
public class UnsafeProviderProducerClient extends CardProducerClient {

    private static final String TAG = FireLog.getTag(UnsafeProviderProducerClient.class);

    private static final String AND = " AND ";
    private static final String EQUALS = "=?";

    /**
     * TARGET_SELECTION becomes "producer_id=? AND target=?", so its selection arguments must be
     * given as producer id first, then target.
     */
    private static final String PRODUCER_WHERE = "producer_id" + EQUALS;
    private static final String TARGET_WHERE = "target" + EQUALS;
    private static final String TARGET_SELECTION = PRODUCER_WHERE + AND + TARGET_WHERE;


    /**
     * Built from the same authority string that replaceAll and replaceAllForTarget pass to
     * applyBatch; the two must stay in step.
     */
    private static final Uri CDA_URI =
            new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("com.amazon.firecard.deviceagent.provider")
                    .build();

    private final String producerId;
    private final Context context;

    /**
     * <p class="MessageAccessibility">
     *     <em>Accessibility:</em> Any Application.
     * </p>
     * <p>
     * Standard constructor for a UnsafeProviderProducerClient.
     * </p>
     *
     * @param context Context for communicating with the CDA.
     * @param producerId Application specific identifier that represents a producer.
     */
    public UnsafeProviderProducerClient(Context context, String producerId) {
        if(context == null) {
            throw new IllegalArgumentException("Cannot use null Context");
        }
        if(TextUtils.isEmpty(producerId)) {
            throw new IllegalArgumentException("Cannot use empty producer ID");
        }
        // Only the application context is held, so the client's lifetime is not tied to the
        // context it was given.
        this.context = context.getApplicationContext();
        this.producerId = producerId;
    }

    /**
     * A helper method for generating a where string and the selection args.
     *
     * @param producerId optional producer id
     * @param cardIds optional list of card ids
     * @return the where string
     */
    public static WhereArgs generateWhereStringForIds(String producerId, List<String> cardIds) {
        // With nothing to filter on, both parts are null, so the resulting delete carries no
        // producer or card restriction at all.
        if (producerId == null && (cardIds == null || cardIds.isEmpty())) {
            final String where = null;
            final String[] selectionArgs = null;
            return new WhereArgs(where, selectionArgs);
        }
        final int selectionArgsLength;

        // If producerId is null, the check above guarantees cardIds is non-null and non-empty, so
        // cardIds.size() is safe; e.g. a producer plus 3 ids gives 4 slots, and a producer with an
        // empty list gives 1.
        if (producerId != null) {
            if (cardIds != null) {
                selectionArgsLength = 1 + cardIds.size();
            } else {
                selectionArgsLength = 1;
            }
        } else {
            selectionArgsLength = cardIds.size();
        }

        final int producerIdIndex;
        int cardIdStartIndex;

        final String[] selectionArgs = new String[selectionArgsLength];
        String where = "";

        // The trailing space after "producer_id=?" lets "AND " be appended directly when card ids
        // follow.
        if (producerId != null) {
            producerIdIndex = 0;
            selectionArgs[0] = producerId;
            where += "producer_id=? ";
            cardIdStartIndex = 1;
        } else {
            producerIdIndex = -1;
            cardIdStartIndex = 0;
        }
        int i = cardIdStartIndex;
        // Trace: producer "p" with ids [a, b] gives "producer_id=? AND card_id IN (?,?)" and
        // arguments [p, a, b]; with no producer it gives "card_id IN (?,?)" and [a, b].
        if (cardIds != null && !cardIds.isEmpty()) {
            where += producerIdIndex >= 0 ? "AND " : "";
            where += "card_id" + " IN (";
            for (String cardId : cardIds) {
                where += "?,";
                selectionArgs[i] = cardId;
                i++;
            }
            where = where.substring(0, where.length() - 1) + ")";
        }
        return new WhereArgs(where, selectionArgs);
    }


    @Override
    public void delete(List<String> cardIdsToRemove) throws CardProducerClientException {
        if(cardIdsToRemove == null || cardIdsToRemove.isEmpty()) {
            if(FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, "cannot remove any cards as no id was provided");
            }
            return;
        }
        // The producer id is always part of the selection, so ids belonging to other producers are
        // never removed.
        final WhereArgs whereArgs = generateWhereStringForIds(getProducerId(), cardIdsToRemove);
        int rowsEffected = context.getContentResolver().delete(CDA_URI, whereArgs.getWhere(), whereArgs.getSelectionArgs());
        // A mismatch, such as ids that were already absent, is only logged; the call still returns
        // normally.
        if (rowsEffected != cardIdsToRemove.size()) {
            if(FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, "number of rows effected " + rowsEffected + " is not equal to number of cards " +
                        cardIdsToRemove.size() + " being deleted.");
            }
        }
    }

    @Override
    public void deleteAll() throws CardProducerClientException {
        // With null card ids the selection is "producer_id=? " with just the producer id, clearing
        // every card of this producer.
        final WhereArgs whereArgs = generateWhereStringForIds(getProducerId(), null);
        context.getContentResolver().delete(CDA_URI, whereArgs.getWhere(), whereArgs.getSelectionArgs());
    }

    @Override
    public void deleteAllFromTarget(String target) throws CardProducerClientException {
        if(target == null || target.isEmpty()) {
            if(FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, "cannot remove any cards as no target was provided");
            }
            return;
        }
        // Arguments are given in the same order as TARGET_SELECTION: producer id, then target.
        int rowsEffected = context.getContentResolver().delete(
                CDA_URI,
                TARGET_SELECTION,
                new String[]{ getProducerId(), target });
        if(FireLog.isLoggable(TAG, Log.DEBUG)) {
            FireLog.d(TAG, "number of rows effected " + rowsEffected);
        }
    }

    @Override
    public String getProducerId() {
        return producerId;
    }

    @Override
    public boolean isFeatureSupported(String featureKey) throws CardProducerClientException {
        // This is the only feature key this client reports as supported.
        return "FEATURE_DELETE_ALL_FROM_TARGET".equals(featureKey);
    }

    @Override
    public void push(List<Card> cardsToAdd) throws CardProducerClientException {
        if (cardsToAdd == null) {
            if(FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, "cannot add any cards as no list was provided");
            }
            return;
        }
        try {
            final ArrayList<ContentValues> cardContentValues = new ArrayList<>();
            for (Card card : cardsToAdd) {
                // Cards whose producer id differs, including a null id, are skipped with a log
                // entry rather than written under another producer.
                if (Objects.equals(getProducerId(), card.getProducerId())) {
                    cardContentValues.add(CardContentValueUtils.toCardContentValues(card));
                } else {
                    if(FireLog.isLoggable(TAG, Log.ERROR)) {
                        FireLog.e(TAG, "Expected producer id: " + getProducerId() +
                                " is different from " + card.getProducerId() +
                                " . WARNING: Proxy producers are not supported by this class");
                    }
                }
            }
            // If every card was skipped, bulkInsert is not called at all.
            if (cardContentValues.isEmpty()) {
                return;
            }
            int rowsInserted = context.getContentResolver().bulkInsert(CDA_URI, cardContentValues.toArray(new
                    ContentValues[cardContentValues.size()]));
            // Compares against the input size, not the filtered list, so skipped cards also
            // trigger this message.
            if (rowsInserted != cardsToAdd.size()) {
                if(FireLog.isLoggable(TAG, Log.INFO)) {
                    FireLog.i(TAG, "only " + rowsInserted + " cards were added when " + cardsToAdd.size() + " cards should have been added");
                }
            }
        } catch (ProcessingException | IOException e) {
            // Conversion happens before bulkInsert, so a single card that fails to convert
            // abandons the whole push and nothing is inserted.
            if(FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, "cannot convert passed in cards to content values. Ignoring push", e);
            }
        }
    }

    @Override
    public void replaceAll(List<Card> cardsToReplace) throws CardProducerClientException {

        try {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            final WhereArgs whereArgs = generateWhereStringForIds(getProducerId(), null);

            // The delete is queued first so that the inserts that follow are applied after the
            // producer's old rows are removed.
            operations.add(ContentProviderOperation.newDelete(CDA_URI)
                    .withSelection(whereArgs.getWhere(), whereArgs.getSelectionArgs()).build());

            // A null list leaves only the delete, which simply clears all of this producer's
            // cards.
            if (cardsToReplace != null) {
                // Unlike push, the cards' own producer ids are not checked here.
                for (Card card : cardsToReplace) {
                    operations.add(ContentProviderOperation.newInsert(CDA_URI)
                            .withValues(CardContentValueUtils.toCardContentValues(card)).build());
                }
            }

            context.getContentResolver().applyBatch("com.amazon.firecard.deviceagent.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            // Batch failures are logged; only a too-large transaction, detected either directly or
            // as the exception's cause, is rethrown to the caller.
            Log.wtf(TAG, "exception when applying batch to cda", e);
            if (e instanceof TransactionTooLargeException || e.getCause() instanceof
                    TransactionTooLargeException) {
                // Let the caller know the batch was too large.
                throw new CardProducerClientException("Transaction too large", e);
            }
        } catch (ProcessingException | IOException e) {
            // Conversion fails before applyBatch runs, so no delete is applied and the existing
            // cards stay in place.
            Log.wtf(TAG, "cannot convert passed in cards to content values. Ignoring replaceAll", e);
        }
    }

    @Override
    public void replaceAllForTarget(String target, List<Card> cardsToReplace) throws CardProducerClientException {

        if(target == null || target.isEmpty()) {
            if(FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, "cannot replace any cards as no target was provided");
            }
            return;
        }
        try {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

            // The delete is limited to this producer and this target, so cards under other targets
            // are kept.
            operations.add(ContentProviderOperation.newDelete(CDA_URI)
                    .withSelection(TARGET_SELECTION, new String[]{getProducerId(), target}).build());

            if (cardsToReplace != null) {
                for (Card card : cardsToReplace) {
                    operations.add(ContentProviderOperation.newInsert(CDA_URI)
                            .withValues(CardContentValueUtils.toCardContentValues(card)).build());
                }
            }

            // The delete and inserts travel together in one batch, so a transaction that is too
            // large fails as a whole, with no partial write from this call.
            context.getContentResolver().applyBatch("com.amazon.firecard.deviceagent.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.wtf(TAG, "exception when applying batch to cda", e);
            if (e instanceof TransactionTooLargeException || e.getCause() instanceof
                    TransactionTooLargeException) {
                // Let the caller know the batch was too large.
                throw new CardProducerClientException("Transaction too large", e);
            }
        } catch (ProcessingException | IOException e) {
            Log.wtf(TAG, "cannot convert passed in cards to content values. Ignoring " +
                    "replaceAllForTarget", e);
        }
    }

    /**
     * Where args for a particular action
     */
    public static class WhereArgs {
        /**
         * Both fields are null when generateWhereStringForIds had no producer or card ids to
         * filter on.
         */
        private final String where;
        private final String[] selectionArgs;

        public WhereArgs(String where, String[] selectionArgs) {
            this.where = where;
            this.selectionArgs = selectionArgs;
        }

        public String[] getSelectionArgs() {
            return selectionArgs;
        }

        public String getWhere() {
            return where;
        }
    }
}
