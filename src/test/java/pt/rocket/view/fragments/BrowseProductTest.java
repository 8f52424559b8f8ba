/*
 * Drives the product pages through a BrowseDriver: the single page opened from a teaser and the
 * swipeable pager opened from a home box or a catalog row. One test walks the gallery, the
 * double-tap zoom, the size picker and the recently viewed list. The other jumps through a long
 * catalog in the pager and reads the fragment's private product list by reflection to check that
 * each page was loaded exactly once.
 */
package pt.rocket.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.rocket.view.R;
import pt.rocket.view.activities.MainFragmentActivity;
import pt.rocket.view.activities.ProductDetailFullScreenActivity;
import pt.rocket.view.adapters.ProductDetailsImageZoomViewPagerAdapter;
import pt.rocket.view.objects.Products.CatalogProduct;

/** Product pages: the single page and the swipeable pager, gallery with zoom, sizes, recently viewed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowseProductTest {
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

    /** Double-taps the centre of the view. */
    private void doubleTap(View v) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Each UP reuses the down time of the DOWN before it. With 60 ms steps, the events are
            // DOWN at t, UP at t+60, DOWN at t+120 and UP at t+180, so the second tap falls well
            // inside a gesture detector's double-tap timeout.
            v.dispatchTouchEvent(MotionEvent.obtain(actions[i] == MotionEvent.ACTION_DOWN ? t + i * 60 : t + (i - 1) * 60, t + i * 60, actions[i], x, y, 0));
        }
        d.settle();
    }

    @Test
    public void productPageGalleryZoomSizeAndRecentlyViewed() {
        // the single product page, from the home teaser
        d.tapTeaser("Aurora Smartphone X2");
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        d.see("Aurora Smartphone X2", "299,00 €", "249,00 €", "anashop", "Free shipping");
        d.tap("Product details");
        d.see("Six-inch screen, 64 GB storage", "64 GB", "Black");

        // the gallery opens full screen; a double tap zooms, the zoom-out button closes it
        MainFragmentActivity main = d.app.main();
        d.click(R.id.product_image);
        assertTrue(d.app.handOn());
        // The cast depends on handOn having moved the driver's activity to the gallery that the
        // image click started.
        ProductDetailFullScreenActivity gallery = (ProductDetailFullScreenActivity) d.app.activity;
        d.settle();
        assertEquals(3, ((ViewGroup) gallery.findViewById(R.id.indicators_container)).getChildCount());
        ViewPager images = (ViewPager) gallery.findViewById(R.id.product_image_viewpager);
        doubleTap(images.getChildAt(0).findViewById(R.id.product_image));
        assertTrue(((ProductDetailsImageZoomViewPagerAdapter) images.getAdapter()).getCurrentImageZoomScale() > 1);
        gallery.findViewById(R.id.product_details_image_zoom_out).performClick();
        assertTrue(gallery.isFinishing());
        // The gallery is finishing, so the driver is pointed back at the main activity by hand,
        // and the later calls look at the product page again.
        d.app.activity = main;
        d.settle();

        // recently viewed, back on the home page
        d.back();
        d.app.waitFor("HOME");
        d.settle();
        d.see("Recently viewed");
        android.support.v7.widget.RecyclerView recent = (android.support.v7.widget.RecyclerView) d.app.view(R.id.recently_viewed_list);
        assertEquals(1, recent.getAdapter().getItemCount());
        // tapRow lays the list out at least 800 px tall, so row 0 has a view holder to click.
        d.tapRow(recent, 0);
        d.app.waitFor("PRODUCT_DETAILS");
        d.settle();
        d.see("Aurora Smartphone X2");
        d.back();

        // the pager form, from a home box: a product with sizes asks for one before adding to the cart
        d.tap("City Sneakers");
        d.app.waitFor("PRODUCT_DETAILS_VIEW_PAGER");
        d.settle();
        d.see("City Sneakers", "65,00 €", "49,00 €", "Size:");
        // adding to the cart without a size asks for one first
        d.click(R.id.add_to_cart_button_sticky);
        d.see("Choose a size", "39", "40");
        d.tap("40");
        d.see("Size:", "40");
        // Picking a size completes the pending add, so the cart counter reads 1.
        assertEquals("1", ((android.widget.TextView) d.app.activity.findViewById(R.id.cart_counter_text)).getText().toString());

        // a product reached by swiping is recently viewed too
        ViewPager pager = (ViewPager) d.app.view(R.id.product_detail_view_pager_layout_viewpager);
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        d.settle();
        d.back();
        d.app.waitFor("HOME");
        d.settle();
        recent = (android.support.v7.widget.RecyclerView) d.app.view(R.id.recently_viewed_list);
        // Three entries: Aurora Smartphone X2, City Sneakers and the product reached by the swipe,
        // which shows that a swiped-to page counts as viewed.
        assertEquals(3, recent.getAdapter().getItemCount());
    }

    @Test
    public void pagerLoadsEveryPageOfALongCatalog() throws Exception {
        d.tap("Categories");
        d.tap("Home & Garden");
        d.app.waitFor("SEARCH_CATEGORIES");
        d.tap("Kitchen");
        d.app.waitFor("CATALOG");
        d.settle();
        d.tap("Cast Iron Skillet");
        d.app.waitFor("PRODUCT_DETAILS_VIEW_PAGER");
        d.settle();
        ViewPager pager = (ViewPager) d.app.view(R.id.product_detail_view_pager_layout_viewpager);
        // swiping near the end of what is loaded loads the next catalog page
        for (int position : new int[]{27, 57, 87}) {
            pager.setCurrentItem(position, false);
            // Each jump is followed by a settle, so the page request it triggers answers before
            // the next jump.
            d.settle();
        }
        java.lang.reflect.Field f = ProductDetailsViewPagerFragment.class.getDeclaredField("mProducts");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<CatalogProduct> products = (List<CatalogProduct>) f.get(d.app.top());
        Set<String> skus = new HashSet<>();
        for (CatalogProduct p : products) skus.add(p.getSku());
        assertEquals(97, products.size());
        // 97 products with 97 distinct SKUs means no catalog page was appended twice, and the
        // adapter count must match the list.
        assertEquals(97, skus.size());
        assertEquals(97, pager.getAdapter().getCount());
    }
}
