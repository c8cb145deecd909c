/*
 * Registers a fake card provider under the authority the client writes to, then pushes, deletes
 * and replaces cards through CardProducerClient and checks the rows the provider holds. The
 * provider keeps rows in a list in arrival order, answers every call with a fixed version bundle,
 * and turns its rows back into a cursor so CardContentValueUtils can rebuild a card. Delete
 * matches rows by the producer and card ids parsed from the URI.
 */
package com.amazon.firecard.producer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.firecard.Card;
import com.amazon.firecard.cda.contract.CardContentValueUtils;
import com.amazon.firecard.cda.contract.UriHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Cards pushed through the producer client reach the card provider of the device. */
@RunWith(RobolectricTestRunner.class)
public class CardProducerClientTest {

    /** The device's card provider, as the system side would register it: keeps the rows it is given. */
    public static class CardProvider extends ContentProvider {
        /**
         * Rows from insert and bulkInsert, in the order they arrived.
         */
        final List<ContentValues> mRows = new ArrayList<>();
        /**
         * Sync-hash query parameters, one list per insert call; bulkInsert adds nothing here.
         */
        final List<List<String>> mSyncHashes = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            final Bundle version = new Bundle();
            // Every call, whatever its method, answers with provider version 1.4.0.
            version.putString("com.amazon.firecard.key.PROVIDER_CDA_FULL_VERSION", "1.4.0");
            return version;
        }

        @Override
        public int bulkInsert(Uri uri, ContentValues[] values) {
            mRows.addAll(Arrays.asList(values));
            return values.length;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            final UriHelper.ParsedUri parsed = new UriHelper.ParsedUri(uri);
            int deleted = 0;
            for (Iterator<ContentValues> it = mRows.iterator(); it.hasNext(); ) {
                final ContentValues row = it.next();
                // A URI with no card id matches every row of its producer; one with a card id
                // matches that card only.
                if (row.getAsString("producer_id").equals(parsed.getProducerId())
                        && (parsed.getCardId() == null || row.getAsString("card_id").equals(parsed.getCardId()))) {
                    it.remove();
                    deleted++;
                }
            }
            return deleted;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Column names come from the first row, so a query needs at least one row and reads
            // every row by that row's keys.
            final String[] columns = mRows.get(0).keySet().toArray(new String[0]);
            final MatrixCursor cursor = new MatrixCursor(columns);
            for (ContentValues row : mRows) {
                final Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    final Object value = row.get(columns[i]);
                    // Booleans become 1 or 0, so a reader that asks the cursor for a number gets
                    // one.
                    values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mRows.add(values);
            // Collects the sync-hash parameters from the insert URI, an empty list when it has
            // none.
            mSyncHashes.add(uri.getQueryParameters("com.amazon.firecard.key.SYNC_HASH"));
            return uri;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Every card is in group "recent" with extra position 42, and its presentation data is JSON
     * whose title is the card id, so two calls with the same ids give equal data.
     */
    private static Card card(String producerId, String cardId) throws Exception {
        return new Card.Builder(producerId, cardId, "home", ("{\"title\":\"" + cardId + "\"}").getBytes(StandardCharsets.UTF_8), 1)
                .withGroupId("recent")
                .withExtra("position", 42)
                .build();
    }

    @Test
    public void pushReplaceAndDeleteReachTheProvider() throws Exception {
        final CardProvider provider = Robolectric.setupContentProvider(CardProvider.class,
                "com.amazon.firecard.deviceagent.provider");
        final CardProducerClient client = CardProducerClient.create(RuntimeEnvironment.getApplication());
        final String producerId = client.getProducerId();

        // Of three cards, the one for producer "someone.else" does not reach the provider; only
        // this client's two do.
        client.push(Arrays.asList(card(producerId, "a"), card(producerId, "b"), card("someone.else", "c")));
        assertEquals(2, provider.mRows.size());
        final Cursor cursor = provider.query(null, null, null, null, null);
        cursor.moveToFirst();
        // Rebuilds the first row, card "a", to check that its id, group, extra and data survive
        // the trip.
        final Card read = CardContentValueUtils.toCard(cursor);
        assertEquals("a", read.getCardId());
        assertEquals("recent", read.getGroupId());
        assertEquals(42, read.getExtras().get("position"));
        assertArrayEquals(card(producerId, "a").getPresentationData(), read.getPresentationData());

        // Deleting "a" leaves only "b", now first.
        client.delete(Collections.singletonList("a"));
        assertEquals("b", provider.mRows.get(0).getAsString("card_id"));
        assertEquals(1, provider.mRows.size());

        client.replaceAll(Arrays.asList(card(producerId, "d"), card(producerId, "e")));
        // replaceAll leaves only the new cards, so "b" is gone and "d" is first.
        assertEquals(2, provider.mRows.size());
        assertEquals("d", provider.mRows.get(0).getAsString("card_id"));
        // The first single-row insert the provider saw carried exactly one sync-hash parameter.
        assertEquals(1, provider.mSyncHashes.get(0).size());
    }
}
