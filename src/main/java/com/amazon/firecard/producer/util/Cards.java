/*
 * Converts cards between objects and JSON through one shared SerializationHelper, in two flavors.
 * The OrThrow methods stop at the first bad element with a RuntimeException that wraps the cause,
 * and they throw NullPointerException on a null input. The plain methods never throw for these
 * failures. They return null, an empty list or an empty array, and they log and skip each element
 * that cannot be converted, so their results can be shorter than the input. The array overloads
 * wrap the array with Arrays.asList and reuse the collection versions.
 */
package com.amazon.firecard.producer.util;

import android.util.Log;

import com.amazon.firecard.template.utils.ProcessingException;
import com.amazon.firecard.SerializationHelper;
import com.amazon.firecard.utility.FireLog;
import com.amazon.firecard.utility.RuntimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for {@link com.amazon.firecard.Card} objects
 */
public final class Cards {
    private static final String TAG = FireLog.getTag(Cards.class);
    /**
     * One helper instance is shared by every static method in this class.
     */
    private static final SerializationHelper SERIALIZER = new SerializationHelper();

    private Cards() {
        // no constructor
    }

    /**
     * Creates a {@link com.amazon.firecard.Card} from a JSON-formatted string or throws exceptions
     *
     * @param json JSON-formatted card
     *
     * @throws RuntimeException Exception during deserialization
     * @throws NullPointerException Null JSON
     *
     * @return card Card object deserialized from JSON
     */
    public static com.amazon.firecard.Card fromJsonOrThrow(final String json) {
        if (json == null) {
            // The null check comes before the serializer call, so a null input always gives this
            // NullPointerException with the tag in its message.
            throw new NullPointerException(TAG + ": Cannot deserialize null String");
        }

        try {
            return SERIALIZER.readObject(json, com.amazon.firecard.Card.class);
        } catch (ProcessingException e) {
            // The ProcessingException is kept as the cause, and the blob passes through
            // RuntimeUtils.obscure before it goes into the message.
            throw new RuntimeException("Error reading card blob " + RuntimeUtils.obscure(json), e);
        }
    }

    /**
     * Creates a {@link com.amazon.firecard.Card} from a JSON-formatted string
     *
     * @param json JSON-formatted card
     *
     * @return card Card object deserialized from JSON, or null
     */
    public static com.amazon.firecard.Card fromJson(final String json) {
        if (json == null) {
            return null;
        }
        
        try {
            return SERIALIZER.readObject(json, com.amazon.firecard.Card.class);
        } catch (ProcessingException e) {
            // This check keeps the message string from being built when error logging is off.
            if (FireLog.isLoggable(TAG, Log.ERROR)) {
                FireLog.e(TAG, "Error reading card blob " + RuntimeUtils.obscure(json), e);
            }
        }

        // Reached only when deserialization failed, so a caller cannot tell a null input from a
        // malformed one by the result alone.
        return null;
    }

    /**
     * Creates a JSONArray from a set of cards or throws exceptions
     *
     * @param cards Card objects to transform into a JSONArray
     *
     * @throws RuntimeException Exception during serialization
     * @throws NullPointerException Null card array
     *
     * @return JSONArray representing all cards provided
     */
    public static JSONArray toJsonOrThrow(final com.amazon.firecard.Card[] cards) {
        // Arrays.asList rejects a null array with NullPointerException, and that is where the
        // documented null case comes from.
        return toJsonOrThrow(Arrays.asList(cards));
    }

    /**
     * Creates a JSONArray from a set of cards or throws exceptions
     *
     * @param cards Card objects to transform into a JSONArray
     *
     * @throws RuntimeException Exception during serialization
     * @throws NullPointerException Null card collection
     *
     * @return JSONArray representing all cards provided
     */
    public static JSONArray toJsonOrThrow(final Collection<com.amazon.firecard.Card> cards) {
        JSONArray cardArray = new JSONArray();

        for (com.amazon.firecard.Card card : cards) {
            try {
                // Each card is first written as a string and then parsed into a JSONObject, so the
                // array holds nested objects rather than quoted strings. A failure in either step
                // lands in the catch.
                cardArray.put(new JSONObject(SERIALIZER.writeObjectAsString(card)));
            } catch (ProcessingException | JSONException e) {
                // Aborts the whole conversion, and the cards already put into the array are
                // discarded with it.
                throw new RuntimeException(TAG + ": Error serializing Card" + RuntimeUtils.obscure(card), e);
            }
        }

        return cardArray;
    }

    /**
     * Creates a JSONArray from a set of cards. Does not throw.
     *
     * @param cards Card objects to transform into a JSONArray
     * @return JSONArray representing all cards provided
     */
    public static JSONArray toJson(final com.amazon.firecard.Card[] cards) {
        if (cards == null) {
            // A null array yields an empty array rather than an error, matching the collection
            // overload.
            return new JSONArray();
        }
        return toJson(Arrays.asList(cards));
    }

    /**
     * Creates a JSONArray from a set of cards. Does not throw.
     *
     * @param cards Card objects to transform into a JSONArray
     * @return JSONArray representing all cards provided
     */
    public static JSONArray toJson(final Collection<com.amazon.firecard.Card> cards) {
        JSONArray cardArray = new JSONArray();

        if (cards == null) {
            return cardArray;
        }

        for (com.amazon.firecard.Card card : cards) {
            try {
                // Uses the same two-step conversion as toJsonOrThrow, but a card that fails is
                // logged and left out. For three cards where the second fails, the array holds two
                // entries in their original order.
                cardArray.put(new JSONObject(SERIALIZER.writeObjectAsString(card)));
            } catch (ProcessingException | JSONException e) {
                if (FireLog.isLoggable(TAG, Log.ERROR)) {
                    FireLog.e(TAG, "Error serializing Card " + RuntimeUtils.obscure(card), e);
                }
            }
        }

        return cardArray;
    }

    /**
     * Transforms a set of JSON-formatted cards into a list of cards, does not catch exceptions
     *
     * @param json Array of JSON-formatted cards
     *
     * @throws RuntimeException Exception during deserialization
     * @throws NullPointerException Null card collection
     *
     * @return List of Card objects deserialized from JSON
     */
    public static List<com.amazon.firecard.Card> fromJsonOrThrow(final String[] json) {
        // A null array causes NullPointerException in Arrays.asList, before the collection
        // overload's own null check can run.
        return fromJsonOrThrow(Arrays.asList(json));
    }

    /**
     * Transforms a set of JSON-formatted cards into a list of cards, catches exceptions
     *
     * @param json Array of JSON-formatted cards
     * @return List of Card objects deserialized from JSON
     */
    public static List<com.amazon.firecard.Card> fromJson(final String[] json) {
        if (json == null) {
            return new ArrayList<>();
        }

        return fromJson(Arrays.asList(json));
    }

    /**
     * Transforms a set of JSON-formatted cards into a list of cards, does not catch exceptions
     *
     * @param json Collection of JSON-formatted cards
     *
     * @throws RuntimeException Exception during deserialization
     * @throws NullPointerException Null card collection
     *
     * @return List of Card objects deserialized from JSON
     */
    public static List<com.amazon.firecard.Card> fromJsonOrThrow(
            final Collection<String> json) {
        if (json == null) {
            throw new NullPointerException(TAG + ": Cannot deserialize null list");
        }

        // Presized to the input count, since every element is either added or ends the call.
        List<com.amazon.firecard.Card> result = new ArrayList<>(json.size());

        for (String cardBlob : json) {
            try {
                result.add(SERIALIZER.readObject(cardBlob, com.amazon.firecard.Card.class));
            } catch (ProcessingException e) {
                // The first failing blob ends the loop, and no partial list is returned.
                throw new RuntimeException(TAG + ": Error reading card blob " + RuntimeUtils.obscure(cardBlob), e);
            }
        }

        return result;
    }

    /**
     * Transforms a set of JSON-formatted cards into a list of cards, catches exceptions
     *
     * @param json Collection of JSON-formatted cards
     * @return List of Card objects deserialized from JSON
     */
    public static List<com.amazon.firecard.Card> fromJson(final Collection<String> json) {
        if (json == null) {
            return new ArrayList<>();
        }

        // Presized to the input count as an upper bound; failed blobs are skipped, so the list may
        // end up shorter.
        List<com.amazon.firecard.Card> result = new ArrayList<>(json.size());

        for (String cardBlob : json) {
            try {
                result.add(SERIALIZER.readObject(cardBlob, com.amazon.firecard.Card.class));
            } catch (ProcessingException e) {
                if (FireLog.isLoggable(TAG, Log.ERROR)) {
                    // The failed blob is logged and skipped, and the remaining blobs are still
                    // processed.
                    FireLog.e(TAG, "Error reading card blob " + RuntimeUtils.obscure(cardBlob), e);
                }
            }
        }

        return result;
    }
}
