/*
 * Runs data requests through RequestRunner against a StubServer that is started on the driver's
 * port before each test. It then checks what the requests left in local tables through the table
 * helper classes. The categories test stops the server partway through to show that a second
 * request is answered from the table. The image test checks how stored resolutions rewrite image
 * URLs. The last-viewed test stores products through a request bundle built by the view helper.
 */
package pt.rocket.view.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;

import pt.rocket.framework.RequestRunner;
import pt.rocket.framework.requests.CatalogCategoriesRequest;
import pt.rocket.framework.requests.CreateProductCategoriesRequest;
import pt.rocket.framework.requests.MainImageResolutionsRequest;
import pt.rocket.framework.requests.SetRecentlyViewedProductsRequest;
import pt.rocket.view.AppDriver;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.ImageResolution;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.utils.ImageResolutionHelper;
import stubserver.StubServer;

/** What the requests store in the categories, image resolutions and last viewed tables, and read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalTablesTest {
    /**
     * This is set to null once a test stops the server itself, so tearDown does not stop it twice.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(AppDriver.PORT);
    }

    @After
    public void tearDown() {
        // The null check covers the categories test, which stops and clears the server partway
        // through.
        if (server != null) server.stop();
    }

    @Test
    public void categoriesAreStoredAsTreeAndServedFromTable() throws Exception {
        assertTrue(RequestRunner.run(new CatalogCategoriesRequest(), null).success);
        ArrayList<Category> top = CategoriesTableHelper.getCategories();
        assertEquals(3, top.size());
        // Index 1 is the second top-level category in the stored order.
        Category fashion = top.get(1);
        assertEquals("Fashion", fashion.getName());
        assertEquals("Shoes", fashion.getChildren().get(0).getName());
        // Parent links are rebuilt on read: the second child's parent equals the top-level object
        // it was read under.
        assertEquals(fashion, fashion.getChildren().get(1).getParent());
        assertEquals("Laptops", CategoriesTableHelper.getCategoryById("12").getName());
        // An unknown id gives back a category whose id is "-1" instead of null, so callers can
        // read getId without a null check.
        assertEquals("-1", CategoriesTableHelper.getCategoryById("99").getId());
        // "SHO" finds "Shoes", so the search matches regardless of case, and it finds only that
        // one category.
        assertEquals("Shoes", CategoriesTableHelper.searchCategoryByName("SHO").get(0).getName());
        assertEquals(1, CategoriesTableHelper.searchCategoryByName("SHO").size());

        // No category has been viewed yet, so there is no top category.
        assertNull(CategoriesTableHelper.getTopCategory());
        CategoriesTableHelper.increaseViewCount("11");
        CategoriesTableHelper.increaseViewCount("21");
        // increaseViewCount returns the new count. With 11 viewed once and 21 viewed twice, the
        // third call returns 2. The unknown id "99" returns 0.
        assertEquals(2, CategoriesTableHelper.increaseViewCount("21"));
        assertEquals(0, CategoriesTableHelper.increaseViewCount("99"));
        // The top category is returned by name. Here Shoes wins with the two views counted above.
        assertEquals("Shoes", CategoriesTableHelper.getTopCategory());

        // once stored, the request answers from the table without the server
        server.stop();
        server = null;
        CatalogCategoriesRequest cached = new CatalogCategoriesRequest();
        assertTrue(RequestRunner.run(cached, null).success);
        assertEquals(3, cached.getResponse().size());
        // The third top category comes back with its three children, so the whole tree was stored,
        // not only the top level.
        assertEquals(3, cached.getResponse().get(2).getChildren().size());
    }

    @Test
    public void listingCategoriesAreFoundByTheirWholeId() throws Exception {
        assertTrue(RequestRunner.run(new CreateProductCategoriesRequest(), null).success);
        // The listing categories are kept by their own helper, separate from the catalog
        // categories table above.
        assertEquals("Electronics", CreateProductCategoriesTableHelper.getCategoryById("1").getName());
    }

    @Test
    public void imageResolutionsReplaceAllAndBuildImageUrls() throws Exception {
        assertTrue(RequestRunner.run(new MainImageResolutionsRequest(), null).success);
        // Resolutions are looked up by identifier strings such as "img_product", and each carries
        // its width.
        assertEquals(600, ImageResolutionTableHelper.getImageResolutionWithID("img_product").getWidth());
        // The size suffix is swapped for the one stored for the requested id. For example,
        // "p-PH100-1-list.jpg" asked for as img_gallery becomes "p-PH100-1-gallery.jpg".
        assertEquals("http://h/img/p-PH100-1-gallery.jpg",
                ImageResolutionHelper.getCompleteImageUrlForId("http://h/img/p-PH100-1-list.jpg", "img_gallery"));
        // A URL with no size suffix gets one added before the extension: "p-PH100-1.jpg" asked for
        // as img_zoom becomes "p-PH100-1-product.jpg".
        assertEquals("http://h/img/p-PH100-1-product.jpg",
                ImageResolutionHelper.getCompleteImageUrlForId("http://h/img/p-PH100-1.jpg", "img_zoom"));

        // Replacing removes every earlier row, so img_product is gone afterward. The new row is
        // found by its id "img_zoom", not by its identifier "zoom".
        ImageResolutionTableHelper.replaceAllImageResolutions(new ArrayList<>(Collections.singletonList(
                new ImageResolution("img_zoom", "zoom", 1200, 1200, "png"))));
        assertNull(ImageResolutionTableHelper.getImageResolutionWithID("img_product"));
        assertEquals("zoom", ImageResolutionTableHelper.getImageResolutionWithID("img_zoom").getIdentifier());
    }

    /**
     * Builds a small DetailedProduct with a fixed price, a share URL and one image. It passes the
     * product to the request as a parcelable under "recently_viewed" and asserts that the request
     * succeeds.
     */
    private static void view(String sku, String name) throws Exception {
        DetailedProduct product = new DetailedProduct();
        product.setSku(sku);
        product.setName(name);
        product.setPrice(10.5);
        product.setShareUrl("http://h/" + sku);
        product.setProductImages(new ArrayList<>(Collections.singletonList("http://h/img/" + sku + ".jpg")));
        Bundle bundle = new Bundle();
        bundle.putParcelable("recently_viewed", product);
        assertTrue(RequestRunner.run(new SetRecentlyViewedProductsRequest(), bundle).success);
    }

    @Test
    public void lastViewedNewestFirstWithoutRepeats() throws Exception {
        view("PH100", "Aurora Smartphone X2");
        view("KT700", "Cast Iron Skillet");
        // Viewing PH100 again moves it to the front instead of adding a second row. That leaves
        // two rows, newest first.
        view("PH100", "Aurora Smartphone X2");
        ArrayList<CatalogProduct> recent = LastViewedTableHelper.loadRecentProducts();
        assertEquals(2, recent.size());
        assertEquals("PH100", recent.get(0).getSku());
        assertEquals("KT700", recent.get(1).getSku());
        // Price and first image survive the trip from the DetailedProduct to the CatalogProduct
        // that is read back.
        assertEquals(10.5, recent.get(1).getPrice(), 0);
        assertEquals("http://h/img/KT700.jpg", recent.get(1).getFirstImage());
        LastViewedTableHelper.clear();
        assertTrue(LastViewedTableHelper.loadRecentProducts().isEmpty());
    }
}
