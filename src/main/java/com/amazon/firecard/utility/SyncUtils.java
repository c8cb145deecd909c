package com.amazon.firecard.utility;

import android.content.Context;
import android.util.Log;

import com.amazon.firecard.Card;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Class with static util functions for computing, loading and saving sync hashes.
 */
public final class SyncUtils {
    /**
     * Joins the parts of the compat hash string. For example, seed 7, card "abc" and instance 5
     * give "7:abc:5".
     */
    private static final String HASH_SEPARATOR = ":";
    private static final String SYNC_HASH_FILE_NAME = "sync_hash";
    private static final String SYNC_HASH_FILE_NAME_FRMT = "%s_sync_hash";
    private static final String TAG = FireLog.getTag(SyncUtils.class);
    private static final int BUFFER_SIZE = 1024;
    /**
     * Bits per byte. Integer.SIZE / BYTE_SIZE = 32 / 8 = 4, the byte length of an int sync hash.
     */
    private static final int BYTE_SIZE = 8;
    private static final int PRIME = 31;

    /**
     * Interface to support {@code null} instance IDs.
     *
     * @param <CardDescriptor> A {@link Card} descriptor ({@link com.amazon.firecard.Card},
     *                         {@link android.os.Bundle}, etc.).
     */
    public interface CardReader<CardDescriptor> {
        String getCardId(CardDescriptor card);
        Long getInstanceId(CardDescriptor card);
    }

    /**
     * Reads plain ID strings. The string is the card ID and the instance ID is always null, so
     * each element hashes as (seed, id, null).
     */
    private static final CardReader<String> CARD_ID_READER = new CardReader<String>() {
        @Override
        public String getCardId(final String cardId) {
            return cardId;
        }

        @Override
        public Long getInstanceId(final String cardId) {
            return null;
        }
    };

    private SyncUtils() {
    }

    /**
     * Converts the byte array sync hash to an Integer. Can also be used
     * if you convert a sync hash int to byte[] explicitly.
     *
     * @param syncHash Sync hash to convert.
     * @return The {@link Integer} representation of the sync hash or {@code null}
     */
    public static Integer convertHash(byte[] syncHash) {
        // Any 4-byte array is read as a big-endian int, so {0,0,1,0} gives 256. Any other length,
        // including most compat hash strings, is folded with Arrays.hashCode and cannot be turned
        // back into bytes.
        if (null == syncHash) return null;
        // If we have 4 bytes, set it to the int it represents.
        // Otherwise, take the hashcode of it to generate a new hash.
        return (syncHash.length == Integer.SIZE/BYTE_SIZE) ? 
                ByteBuffer.wrap(syncHash).asIntBuffer().get() : Arrays.hashCode(syncHash);
    }

    /**
     * Converts the Integer sync hash to a byte array.
     *
     * @param syncHash Sync hash to convert.
     * @return The byte[] representation of the sync hash.
     */
    public static byte[] convertHash(Integer syncHash) {
        if (null == syncHash) return null;
        // ByteBuffer writes big-endian, so 256 becomes {0,0,1,0}. This is the same layout as
        // writeInt in saveSyncHash, so a saved int loads back as 4 bytes that convertHash(byte[])
        // reads as the same int.
        ByteBuffer buf = ByteBuffer.allocate(Integer.SIZE/BYTE_SIZE).putInt(syncHash);
        return buf.array();
    }

    /**
     * Generates a sync hash from the information in the Card provided.
     * This is used for backwards compatibility with the older string based hash.
     *
     * @param seed A service specific seed to use when generating the index hash.
     * @param card The {@link Card} to generate a hash for.
     * @return A byte array that can serve as a sync hash.
     */
    public static byte[] generateCompatHash(int seed, Card card) {
        // A null card hashes like a card with no ID, which gives just the seed text.
        return (card != null) ? generateCompatHash(seed, card.getCardId(), card.getInstanceId()) :
            generateCompatHash(seed, null, null);
    }

    /**
     * Generates a compat sync hash from the information passed in.
     *
     * @param seed       A service specific seed to use when generating the index hash.
     * @param cardId     {@link Card#getCardId()}.
     * @param instanceId {@link Card#getInstanceId()}.
     * @return A byte array that can serve as a sync hash.
     */
    public static byte[] generateCompatHash(int seed, String cardId, Long instanceId) {
        // Generate the hash string
        StringBuilder hashBuilder = new StringBuilder();
        // The output is "seed", "seed:cardId" or "seed:cardId:instanceId". An instance ID is
        // dropped whenever the card ID is null.
        hashBuilder.append(seed);
        if (cardId != null) {
            hashBuilder.append(HASH_SEPARATOR).append(cardId);
            if (instanceId != null) {
                hashBuilder.append(HASH_SEPARATOR).append(instanceId);
            }
        }
        // Encoded with the platform default charset, so the bytes depend on that charset.
        return hashBuilder.toString().getBytes();
    }

    /**
     * Generates a sync hash from the information in the Card provided.
     *
     * @param seed A service specific seed to use when generating the index hash.
     * @param card The {@link Card} to generate a hash for.
     * @return An int that can serve as a sync hash.
     */
    public static int generateHash(int seed, Card card) {
        // The casts select the (String, Long) overload and not the Card overload.
        return (card != null) ? generateHash(seed, card.getCardId(), card.getInstanceId()) :
                generateHash(seed, (String) null, (Long) null);
    }

    /**
     * Generates a sync hash from the information passed in.
     *
     * @param seed       A service specific seed to use when generating the index hash.
     * @param cardId     {@link Card#getCardId()}.
     * @param instanceId {@link Card#getInstanceId()}.
     * @return An int that can serve as a sync hash.
     */
    public static int generateHash(int seed, String cardId, Long instanceId) {
        // Match the algorithm provided in Arrays#hashCode
        int resultHash = Integer.valueOf(seed).hashCode();
        // Integer.valueOf(seed).hashCode() is seed itself, and the steps wrap on overflow. The
        // result is 961*seed + 31*hash(cardId) + hash(instanceId). For example, seed 1, no card ID
        // and instance 5 give 961 + 0 + 5 = 966.
        resultHash = PRIME * resultHash + ((cardId != null) ? cardId.hashCode() : 0);
        resultHash = PRIME * resultHash + ((instanceId != null) ? instanceId.hashCode() : 0);
        return resultHash;
    }

    /**
     * Generates a sync hash from information in a {@link List} of {@link Card} objects.
     * If the list is {@code null} or empty, hash is set to default integer value.
     *
     * <p>
     * If you don't want to use the {@link Card} approach, use a {@link CardReader}.
     * </p>
     *
     * @param seed  A service specific seed to use when generating the index hash.
     * @param cards A {@link List} of {@link Card}s to generate a hash from.
     *              {@code null} lists will return default hash; {@code null} elements are skipped.
     * @param <T>   A {@link Card} descriptor ({@link com.amazon.firecard.Card},
     *              {@link android.os.Bundle}, etc.).
     * @param cardReader Reads cards and returns card IDs or instance IDs.
     *
     * @return An int that can serve as a sync hash.
     */
    public static <T> int generateHash(int seed, List<T> cards, CardReader<T> cardReader) {
        // Only logs a warning, with a fresh exception so the caller's stack appears in the log. It
        // does not throw.
        if (null == cardReader && FireLog.isLoggable(TAG, Log.WARN)) {
            FireLog.w(TAG, "Passed a null card reader.", new Exception());
        }
        // A null reader, a null list or an empty list all return generateHash(seed, null, null),
        // which is 961 * seed. A list holding only null elements returns 0 instead, because the
        // loop starts from 0.
        if (cardReader == null || cards == null || cards.size() < 1) {
            return generateHash(seed, (String) null, (Long) null);
        }
        int hash = 0;
        for (T card : cards) {
            if (card == null) continue;
            // The result depends on order: cards hashing to a then b give 31*a + b, so reordering
            // the list changes the sync hash.
            hash = PRIME * hash + generateHash(seed, cardReader.getCardId(card),
                    cardReader.getInstanceId(card));
        }
        return hash;
    }

    /**
     * Generates a sync hash from information in a {@link List} of Card IDs.
     * If the list is {@code null} or empty, hash is set to default integer value.
     *
     * @param seed  A service specific seed to use when generating the index hash.
     * @param cardIds A {@link List} of Card IDs.
     *                {@code null} lists will return default hash; {@code null} elements are skipped.
     * @return An int that can serve as a sync hash.
     */
    public static int generateHashFromIds(int seed, List<String> cardIds) {
        return generateHash(seed, cardIds, CARD_ID_READER);
    }

    /**
     * Loads the sync hash from the {@link Context}.
     *
     * @param context Context of current execution.
     * @return The {@code byte[]} representation of the sync hash stored in the {@link Context}.
     * @throws IOException If sync hash cannot be loaded
     */
    @Deprecated
    public static byte[] loadSyncHash(Context context) throws IOException {
        // Reads the file shared by all accounts, "sync_hash".
        return loadSyncHash(context, null);
    }

    /**
     * Loads the sync hash from the {@link Context}.
     *
     * @param context Context of current execution.
     * @param accountName The account name we want to load the sync hash
     * @return The {@code byte[]} representation of the sync hash stored in the {@link Context}.
     * @throws IOException If sync hash cannot be loaded
     */
    public static byte[] loadSyncHash(Context context, String accountName) throws IOException {
        // A null context fails with IllegalArgumentException rather than IOException.
        if (context == null) {
            throw new IllegalArgumentException("Cannot save sync hash with null Context");
        }
        // This naming must match saveSyncHash. For example, account "acct" maps to
        // "acct_sync_hash". The account name is used verbatim in the file name.
        final String syncHashFileName = accountName == null ? SYNC_HASH_FILE_NAME
                : String.format(SYNC_HASH_FILE_NAME_FRMT, accountName);
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream bufferIn = null;
        try {
            // Throws FileNotFoundException, an IOException, when no hash was saved under this
            // name.
            fileInputStream = context.openFileInput(syncHashFileName);
            bufferIn = new ByteArrayOutputStream();
            int bytesRead;

            byte[] bytes = new byte[BUFFER_SIZE];
            // Returns the raw file bytes. A hash saved as an int gives exactly 4 bytes; one saved
            // as bytes comes back unchanged.
            while ((bytesRead = fileInputStream.read(bytes)) != -1) {
                bufferIn.write(bytes, 0, bytesRead);
            }

            return bufferIn.toByteArray();
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (bufferIn != null) {
                bufferIn.close();
            }
        }
    }

    /**
     * Saves the {@code byte[]} representation of the sync hash to the device.
     *
     * @param context  Context of current execution
     * @param syncHash The {@code byte[]} representation of the sync hash
     * @throws IOException If sync hash cannot be saved
     */
    @Deprecated
    public static void saveSyncHash(Context context, byte[] syncHash) throws IOException {
        saveSyncHash(context, syncHash, null, null);
    }

    /**
     * Saves the {@code int} representation of the sync hash to the device.
     *
     * @param context  Context of current execution
     * @param syncHash The {@code int} representation of the sync hash
     * @throws IOException If sync hash cannot be saved
     */
    @Deprecated
    public static void saveSyncHash(Context context, Integer syncHash) throws IOException {
        saveSyncHash(context, null, syncHash, null);
    }

    /**
     * Saves the {@code byte[]} representation of the sync hash to the device.
     *
     * @param context  Context of current execution
     * @param syncHash The {@code byte[]} representation of the sync hash
     * @param accountName The account we want to save the sync hash against
     * @throws IOException If sync hash cannot be saved
     */
    public static void saveSyncHash(Context context, byte[] syncHash, String accountName)
            throws IOException {
        saveSyncHash(context, syncHash, null, accountName);
    }

    /**
     * Saves the {@code int} representation of the sync hash to the device.
     *
     * @param context  Context of current execution
     * @param syncHash The {@code int} representation of the sync hash
     * @param accountName The account we want to save the sync hash against
     * @throws IOException If sync hash cannot be saved
     */
    public static void saveSyncHash(Context context, Integer syncHash, String accountName)
            throws IOException {
        saveSyncHash(context, null, syncHash, accountName);
    }

    /**
     * Callers pass one of the two hash forms; if both are given, the byte form wins.
     */
    private static void saveSyncHash(Context context, byte[] byteSyncHash,
                                     Integer intSyncHash, String accountName)
            throws IOException {
        // With no hash given, nothing is written and any existing file is kept.
        if (byteSyncHash == null && intSyncHash == null) {
            return;
        }
        DataOutputStream dataOutputStream = null;
        try {
            String syncFile = accountName == null ? SYNC_HASH_FILE_NAME
                    : String.format(SYNC_HASH_FILE_NAME_FRMT, accountName);
            // MODE_PRIVATE replaces any earlier file, so each file name holds only the last saved
            // hash.
            dataOutputStream = new DataOutputStream(context.openFileOutput(syncFile,
                    Context.MODE_PRIVATE));
            if (null != byteSyncHash) {
                dataOutputStream.write(byteSyncHash);
            }
            else {
                // Written as 4 big-endian bytes, which convertHash(byte[]) reads back as the same
                // int.
                dataOutputStream.writeInt(intSyncHash);
            }
        } finally {
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
        }
    }
}
