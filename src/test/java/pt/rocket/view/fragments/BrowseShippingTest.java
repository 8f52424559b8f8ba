package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pt.rocket.view.R;

/** The shipping calculator of a product page: fees by region, city and quantity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseShippingTest {
    private final BrowseDriver d = new BrowseDriver();

    @Before
    public void setUp() throws Exception {
        d.app.startServer();
        d.app.launchToHome(0);
        d.settle();
    }

    @After
    public void tearDown() {
        d.app.stop();
    }

    /** The fee rows shown: name, cost and delivery time of each method. */
    private String fees() {
        StringBuilder b = new StringBuilder();
        for (android.widget.TextView t : d.texts("")) {
            if (d.find(d.app.view(R.id.shipping_fees_list), v -> v == t) != null) b.append(t.getText()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void shippingFeesByPlaceAndQuantity() {
        // a phone with free standard shipping, first city of the first region
        d.tapTeaser("Aurora Smartphone X2");
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        d.click(R.id.shipping_calc_button);
        d.app.waitFor("SHIPPING_CALCULATOR");
        d.settle();
        d.see("North Region", "North City");
        assertEquals("Standard post 0.00 3-5d Express courier 10.05 1-2d Pick-up station 2.15 2-4d", fees());
        // three of them
        ((android.widget.Spinner) d.app.view(R.id.quantity_value)).setSelection(2);
        d.settle();
        assertEquals("Standard post 0.00 3-5d Express courier 10.35 1-2d Pick-up station 2.45 2-4d", fees());
        // a city nobody delivers to
        d.click(R.id.city_container);
        d.tap("Pine Hill");
        d.see("Pine Hill");
        assertFalse(d.app.view(R.id.shipping_fees_list).isShown());
        d.back();
        d.back();

        // a laptop (heavier, no free shipping) from the product pager, sent to the south
        d.tap("Search");
        d.app.waitFor("SEARCH_CATEGORIES");
        d.search("laptop", true);
        d.app.waitFor("CATALOG");
        d.settle();
        d.tap("Featherlight Laptop 13");
        d.app.waitFor("PRODUCT_DETAILS_VIEW_PAGER");
        d.settle();
        d.click(R.id.shipping_calc_button);
        d.app.waitFor("SHIPPING_CALCULATOR");
        d.settle();
        d.click(R.id.regions_view);
        d.tap("South Region");
        d.see("South Region", "South Town");
        assertEquals("Standard post 5.50 3-5d Express courier 10.90 1-2d Pick-up station 3.00 2-4d", fees());
    }
}
