/*
 * Parses a product from JSON and initializes it. It then checks two things: the special price it
 * reports stays the same across repeated calls and across a write to and read from a Parcel, and
 * the listing type id also survives the Parcel. launchToHome(1) runs first so that the price is
 * taken in the country picked at that start.
 */
package pt.rocket.view.objects;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.AppDriver;

/** A product's prices, read more than once and handed on through a Parcel, in the country picked at the first start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductAttributesTest {
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void specialPriceStaysTheSameAcrossReadsAndAParcel() throws Exception {
        app.startServer().launchToHome(1);
        ProductAttributes product = new Gson().fromJson("{\"price\": 200, \"special_price\": 150, \"max_price\": 220,"
                + " \"listing_type_id\": 2, \"time_remaining\": \"49.50\","
                + " \"special_from_date\": \"2000-01-01 00:00:00\", \"special_to_date\": \"2999-01-01 00:00:00\"}", ProductAttributes.class);
        product.initialize();
        // initialize is called twice to check that a second call does not change the price again.
        product.initialize();
        String buyPrice = product.getCleanSpecialPrice();
        assertEquals("135.0", buyPrice);
        assertEquals(buyPrice, product.getCleanSpecialPrice());

        Parcel parcel = Parcel.obtain();
        product.writeToParcel(parcel, 0);
        // The position is rewound to 0 before reading, or CREATOR would start at the end of the
        // written data.
        parcel.setDataPosition(0);
        ProductAttributes handedOn = ProductAttributes.CREATOR.createFromParcel(parcel);
        handedOn.initialize();
        assertEquals(buyPrice, handedOn.getCleanSpecialPrice());
        assertEquals(Integer.valueOf(2), handedOn.getListingTypeId());
    }
}
