/*
 * Writes a new card through CardTransport into a Parcel and reads it back with CREATOR; the
 * compressed size it reports is 2, the byte length of the "{}" presentation data.
 */
package com.amazon.firecard;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CardTransportTest {

    @Test
    public void parcelCarriesTheCompressedSizeOfANewCard() throws Exception {
        final Card card = new Card.Builder("producer", "card", "home", "{}".getBytes(StandardCharsets.UTF_8), 1).build();
        final Parcel parcel = Parcel.obtain();
        new CardTransport(card).writeToParcel(parcel, 0);
        // Reading must start where writing began, so the position is rewound first.
        parcel.setDataPosition(0);
        assertEquals(2, CardTransport.CREATOR.createFromParcel(parcel).getCompressedSize());
    }
}
