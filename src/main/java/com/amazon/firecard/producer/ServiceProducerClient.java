package com.amazon.firecard.producer;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.firecard.Card;
import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.RuntimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p class="MessageAccessibility">
 *     <em>Minimum Accessibility:</em> Any Application.
 * </p>
 *
 * Communicates with the CDA to add or remove cards
 */
public class ServiceProducerClient extends CardProducerClient {

    private static final String TAG = FireLog.getTag(CardProducerClient.class);

    /**
     * This is the most cards per message. For example, 7 cards go out as 3, 3 and 1.
     */
    private static final int MAX_CARD_THRESHOLD = 3;
    private final String producerId;
    private final Context context;
    private final Integer profileId;

    /**
     * <p class="MessageAccessibility">
     *     <em>Accessibility:</em> Any Application.
     * </p>
     * <p>
     * Standard constructor for a ServiceProducerClient.
     * </p>
     *
     * @param context Context for communicating with the CDA.
     * @param producerId Application specific identifier that represents a producer.
     */
    public ServiceProducerClient(Context context, String producerId) {
        if(context == null) {
            throw new IllegalArgumentException("Cannot use null Context");
        }
        if(TextUtils.isEmpty(producerId)) {
            throw new IllegalArgumentException("Cannot use empty producer ID");
        }
        this.context = context.getApplicationContext();
        this.producerId = producerId;
        // Always null here, so this class never adds the profile extra.
        this.profileId = null;
    }

    /**
     * <p>
     * A private helper method for bundling the message and sending it to the CDA.
     * </p>
     *
     * @param messageBuilder builder building the appropriate message (bundles payload)
     */
    private void sendMessageToCda(MessageBuilder messageBuilder) {
        // A null message is reported through warnOrDie and nothing is sent.
        final Message message = messageBuilder.build(this.context);
        if (message != null) {
            final Intent intent = new Intent(this.context, ProducerActionService.class)
                    .putExtra("com.amazon.firecard.extra.MESSAGE", message);
            // If the message supports a profile, add it to the intent.
            if (profileId != null) {
                intent.putExtra("com.amazon.firecard.extra.PROFILE_ID", profileId);
            }
            intent.putExtra("com.amazon.firecard.extra.PRODUCER_ID", producerId);
            try {
                // Android throws IllegalStateException when the app may not start the service,
                // such as from the background. The exception goes to warnOrDie instead of being
                // thrown.
                this.context.startService(intent);
            } catch (IllegalStateException e) {
                RuntimeUtils.warnOrDie(
                        TAG,
                        "Couldn't start CDA message queue service (ProducerActionService)",
                        e
                );
            }
        } else {
            RuntimeUtils.warnOrDie(TAG, "Trying to send null message to CDA");
        }
    }

    /**
     * Sets the maximum number of cards that should be placed in a single message to the CardService
     * Breaks very large sets of cards into multiple messages.
     *
     * @param cards list of cards to be pushed to CDA (may be any size)
     */
    private void thresholdPush(List<Card> cards) {

        // Each slice is a subList view of the caller's list and is sent as its own message. The
        // last slice may hold fewer than three cards.
        for (int index = 0; index < cards.size(); index += MAX_CARD_THRESHOLD) {
            String producerId = this.producerId;

            int endIndex = index + MAX_CARD_THRESHOLD;
            if (endIndex > cards.size()) {
                endIndex = cards.size();
            }
            List<Card> cardList = cards.subList(index, endIndex);

            sendMessageToCda(new CardMessageBuilders.PushBuilder(producerId, cardList));
        }
    }

    @Override
    public void delete(List<String> cardIdsToRemove) throws CardProducerClientException {
        // An empty request sends nothing and only logs a warning.
        if(cardIdsToRemove == null || cardIdsToRemove.size() == 0) {
            if(FireLog.isLoggable(TAG, Log.WARN)) {
                FireLog.w(TAG, "Cannot delete null or empty list of cards.");
            }
            return;
        }

        String producerId = this.producerId;
        // The message gets its own copy of the ids.
        List<String> cardIds = new ArrayList<>(cardIdsToRemove);

        sendMessageToCda(new CardMessageBuilders.DeleteBuilder(producerId, cardIds));
    }

    @Override
    public void deleteAll() throws CardProducerClientException {
        String producerId = this.producerId;
        // The null id list is what separates this from delete(), which never sends a null or empty
        // list.
        sendMessageToCda(new CardMessageBuilders.DeleteBuilder(producerId, null));
    }
    @Override
    public void deleteAllFromTarget(String target) throws CardProducerClientException {
        // Not supported on this path. It only logs and returns without throwing.
        if(FireLog.isLoggable(TAG, Log.ERROR)) {
            FireLog.e(TAG, "Cannot delete target as method is not supported by CDA < 1.3.");
        }
    }

    @Override
    public String getProducerId() {
        return this.producerId;
    }

    @Override
    public boolean isFeatureSupported(String featureKey) throws CardProducerClientException {
        // No optional feature is reported, which matches the unsupported target methods.
        return false;
    }

    @Override
    public void push(List<Card> cardsToAdd) throws CardProducerClientException {
        if(cardsToAdd == null || cardsToAdd.size() == 0) {
            if(FireLog.isLoggable(TAG, Log.WARN)) {
                FireLog.w(TAG, "Cannot add null or empty list of cards.");
            }
            return;
        }
        // Lists of three or fewer cards go out as a single message.
        if (cardsToAdd.size() > MAX_CARD_THRESHOLD) {
            this.thresholdPush(cardsToAdd);
        } else {
            String producerId = this.producerId;
            List<Card> cards = new ArrayList<>(cardsToAdd);

            sendMessageToCda(new CardMessageBuilders.PushBuilder(producerId, cards));
        }
    }

    @Override
    public void replaceAll(List<Card> cardsToReplace) throws CardProducerClientException {
        // A null list is treated as empty, which is sent as one replace with no cards.
        List<Card> cards = cardsToReplace != null ? new ArrayList<>(cardsToReplace) : Collections.<Card>emptyList();

        // Check if the size of the card list exceeds the max threshold to limit the payload
        // being transferred per call on our API
        if (cards.size() > MAX_CARD_THRESHOLD) {
            // Delete all the cards first and then add the new cards with the threshold push
            this.deleteAll();
            // Large replacements become a delete-all followed by separate push messages, not one
            // replace. The delete must be sent first or it would remove the pushed cards.
            this.thresholdPush(cards);
        } else {
            String producerId = this.producerId;

            sendMessageToCda(new CardMessageBuilders.ReplaceBuilder(producerId, cards));
        }
    }

    @Override
    public void replaceAllForTarget(String target, List<Card> cardsToReplace) throws CardProducerClientException {
        if(FireLog.isLoggable(TAG, Log.ERROR)) {
            FireLog.e(TAG, "Cannot replace all for target as method is not supported by CDA < 1.3.");
        }
    }
}
